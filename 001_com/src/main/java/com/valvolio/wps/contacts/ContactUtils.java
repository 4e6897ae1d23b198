package com.valvolio.wps.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class ContactUtils {
    static final int pinyinBoundaries[] = {
            // These are all the boundaries for Pinyin initials from "A" to "Z"
            1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594,
            2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858,
            4027, 4086, 4390, 4558, 4684, 4925, 5249, 5600};

    static final char pinyinLetters[] = {
            // These are the small case letters which correspond to the boundaries above in "pinyinBoundaries".
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
            'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 't', 'w', 'x', 'y', 'z'};

    /**
     * Modifies the caller's array in place. Because (byte)160 is -96, each signed byte gains 96,
     * the same as its unsigned value minus 160; for example, 0xB0 becomes 16.
     */
    private static char gbkInitial(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] -= (byte) 160;
        }

        // Combine the GBK row and column into a single area-position code.
        int areaCode = bytes[0] * 100 + bytes[1];

        // Search the boundary range of the code, and return the corresponding initial.
        for (int i = 0; i < 23; i++) {
            // The first two adjusted bytes combine as row*100 + column, so 16 and 1 give 1601,
            // which falls in the first range and maps to 'a'. The loop runs to 23 so that i + 1
            // stays within the 24 boundaries.
            if (areaCode >= pinyinBoundaries[i] && areaCode < pinyinBoundaries[i + 1]) {
                return pinyinLetters[i];
            }
        }

        // Codes below 1601 or at or above 5600 have no initial.
        return '-';
    }

    public static Bitmap loadContactBitmap(int contactId, int photoId, Context ctx) {
        // A photoId of zero or below uses the bundled default drawable instead of querying the
        // contact.
        if (photoId > 0)
            return (BitmapFactory.decodeStream(openContactPhoto(contactId, ctx)));
        else
            return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.cw);
    }

    public static InputStream openContactPhoto(int contactId, Context context) {

        InputStream photoDataStream = null;
        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        // Returns null when there is no photo row or the blob is null; the cursor is closed in
        // either case.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        photoDataStream = new ByteArrayInputStream(data);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return photoDataStream;
    }

    public static InputStream openDisplayPhoto(long contactId, Context context) {
        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        try {
            // A contact with no display photo makes this throw an IOException, so the method
            // returns null.
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            return fd.createInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public static Character charToInitial(char c) {
        byte[] bytes;
        try {
            bytes = String.valueOf(c).getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // Only a first byte in 1..127, which is a single-byte GBK character, is returned
        // unchanged; everything else goes through the area-code lookup.
        if (bytes[0] < 128 && bytes[0] > 0) {// 英文或数字
            return Character.valueOf(c);

        } else {
            return Character.valueOf(gbkInitial(bytes));
        }
    }

    public static String getIndexLetter(final String str) {
        String indexLetter = "#";
        if (str == null) {
            return indexLetter;
        } else if (str.trim().length() == 0) {
            return indexLetter;
        } else {
            ///"^[A-Za-z]+$"代表单个字母，实际情况还有带声调的，就不考虑了
            char c = str.trim().substring(0, 1).charAt(0);
            // Only an ASCII letter yields an uppercase index; digits, symbols, other scripts, null
            // and blank input all give "#".
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            if (pattern.matcher(c + "").matches()) {
                indexLetter = (c + "").toUpperCase();
            }
        }
        return indexLetter;
    }

    public static void endCurrentCall(Context context)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        TelephonyManager tm = MydroidApp.getTelephonyManager(context);
        // getITelephony is not public, so it is reached by reflection; every reflection failure
        // propagates to the caller.
        Method method = TelephonyManager.class.getDeclaredMethod("getITelephony");
        method.setAccessible(true);// 私有化函数也能使用
        ITelephony iTelephony = (ITelephony) method.invoke(tm);
        ITelephony.class.getMethod("endCall").invoke(iTelephony);
    }

    /**
     * 把字符串转换成各字符的拼音首字母；遇到第一个非中文字符时只返回该字符
     */
    public static String toPinyin(String inputString) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < inputString.length(); i++) {
            char current = inputString.charAt(i);
            int v = current >> 7;
            // 不是中文
            if (v == 0) {
                // A character below 128 discards the initials collected so far, so an input whose
                // second character is 'x' yields just "x". An empty input yields "".
                buffer.delete(0, buffer.length());
                buffer.append(String.valueOf(current));
                return buffer.toString();
            } else {
                buffer.append(String.valueOf(charToInitial(current).charValue()));
            }
        }
        return buffer.toString();
    }

    public static String getFirstInitial(String str) {
        String initial = "#";
        try {
            // A null or empty string throws here and is caught, which leaves "#".
            initial = charToInitial(str.charAt(0)) == null ? initial : charToInitial(str.charAt(0)).toString();
        } catch (Exception e) {

        }
        return initial;
    }
}
