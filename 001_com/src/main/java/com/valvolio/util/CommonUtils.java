/*
 * Static helpers used across the app: size and locale formatting, stream reading and copying, MD5
 * digests, unique file names, recursive deletion, storage space, network address lookup, device
 * identity, and short UI actions such as toasts and dialogs. Several methods reach shared app
 * state rather than taking it as arguments. RealMainActivity.getInstance() and
 * NetworkService.getInstance() supply a context or handler, MydroidApp.extras and
 * MydroidApp.pending hold message state, and a running byte total is kept in PrefsStore.
 * handleDownloadedFile, recordFileAction and recordFileOperation report a transfer to StatsManager
 * and add its byte count to that total through addTraffic. Host address lookup tries the Wi-Fi
 * address, then the first usable interface address, and finally falls back to "localhost".
 */
package com.valvolio.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvolio.Logger;
import com.valvolio.UpdateService;
import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.connect.webserver.servlets.base.WpsEnv;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.dialog.WpsDialog;
import com.valvolio.mediastore.ScannerFiles;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.stats.transfer.TransRecordDao;
import com.valvolio.wps.settings.PrefsStore;
import com.valvolio.wps.stats2.StatTypes;
import com.valvolio.wps.stats2.StatsManager;
import com.valvolio.wps.util.MediaScanner;
import com.zxing.encoder.QrEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Has no fields and every method is static, so any state these helpers touch lives in the app
 * singletons and the preference store they call into.
 */
public class CommonUtils {


    /**
     * Shifts right by whole bytes and keeps the low 8 bits, so index 0 is the least significant
     * byte; for 0x04030201, index 0 gives 1 and index 3 gives 4.
     */
    public static byte getByteAt(int value, int index) {
        return (byte) (value >> index * 8);
    }

    /*
     * get current app version code
     */
    public static int getVersionCode(Context context) {
        // The same PackageManager is used both to resolve this app's package name and to read that
        // package's version code.
        PackageManager pkgManager = context.getPackageManager();
        return PackageUtils.getVersionCode(PackageUtils.getCurrentPackageName(context, pkgManager), pkgManager);
    }

    /**
     * Thresholds are powers of 1024, and any value below 1024 (including negatives) prints as a
     * whole number with " Bytes". Larger values always get exactly two decimals: 1536 gives "1.50
     * KB" and 1048576 gives "1.00 MB".
     */
    public static String formatSize(long lSize) {
        DecimalFormat decimalFormat = new DecimalFormat("######0.00");
        if (lSize < 1024) {
            return new String(lSize + " Bytes");
        } else if (lSize < 1024d * 1024d) {
            return new String(decimalFormat.format(lSize / 1024d) + " KB");
        } else if (lSize < 1024d * 1024d * 1024d) {
            return new String(decimalFormat.format(lSize / (1024d * 1024d)) + " MB");
        } else {
            return new String(decimalFormat.format(lSize / (1024d * 1024d * 1024d)) + " GB");
        }
    }

    public static String readStream(InputStream is)
            throws IOException {
        return readStream(is, "UTF-8");
    }

    public static String readStream(InputStream is, String charset)
            throws IOException {
        return readStream(is, charset, "\n");
    }

    /**
     * Reads line by line and appends lineSeparator after every line, the last included. Original
     * \n, \r or \r\n endings are dropped by readLine, so "a\r\nb" read with "\n" becomes "a\nb\n".
     * A null stream yields "" and an unknown charset name falls back to UTF-8.
     */
    public static String readStream(InputStream is, String charset, String lineSeparator)
            throws IOException {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            InputStreamReader txt = null;
            BufferedReader buffreader = null;
            try {
                try {
                    txt = new InputStreamReader(is, charset);
                } catch (UnsupportedEncodingException e) {
                    txt = new InputStreamReader(is, "UTF-8");
                }
                buffreader = new BufferedReader(txt);
                String line = null;
                while ((line = buffreader.readLine()) != null) {
                    sb.append(line).append(lineSeparator);
                }
            } finally {
                // The stream is always closed here, even when reading throws, so the caller gives
                // up ownership of it.
                closeQuietly(is, buffreader, txt);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Hashes the bytes of key in the platform default charset and returns 32 lowercase hex
     * characters, or null if the MD5 algorithm is not available.
     */
    public static String md5(String key) {
        String sig = null;
        try {

            MessageDigest md5 = java.security.MessageDigest
                    .getInstance("MD5");
            md5.update(key.getBytes());
            sig = toHex(md5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sig;
    }

    /**
     * Concatenates before hashing, so ("ab", "c") and ("a", "bc") produce the same digest.
     */
    public static String md5(String appKey, String timeStamp) {
        return md5(appKey + timeStamp);
    }

    /**
     * Tries fileName-N plus extension in directory, where extension must carry its own dot. The
     * first outer pass can only add 1, so it checks N = 1 through 9 in order; each later pass i
     * allows random steps of 1 to 10^i. For "a" and ".txt", a-1.txt is tried first, then a-2.txt
     * up to a-9.txt, then a-10.txt, then larger jumps. After 81 taken candidates the plain name is
     * returned, whether or not it exists.
     */
    public static String generateUniqueFilePath(String directory, String fileName, String extension) {
        String fileFullName = directory + File.separator + fileName + extension;
        int fileNumberSuffix = 1;
        String fileNumberPrefix = fileName + "-";
        // Seeded from uptime, so the jump sequence differs from call to call and the chosen suffix
        // is not reproducible.
        Random random = new Random(SystemClock.uptimeMillis());
        for (int i = 0; i < 9; i++) {//to avoid negtive number when int is over 2^31, so we only search for 9 times, 99999999
            int maxIncrementNumber = (int) Math.pow(10, i);//highest possible number for fileNumberSuffix
            for (int j = 0; j < 9; j++) {//if 9 times of random number is still duplicated, then iterate to next number position
                String candidate = directory + File.separator + fileNumberPrefix + fileNumberSuffix + extension;
                if (!com.valvolio.GFile.FileUtils.getFile(candidate).exists())
                    return candidate;
                fileNumberSuffix += (random.nextInt(maxIncrementNumber) + 1);
            }
        }
        return fileFullName;
    }

    /**
     * Writes the high nibble and then the low nibble of each byte as one hex digit each. Masking
     * with 15 removes sign extension, so the byte -1 gives "ff", and every byte yields exactly two
     * characters.
     */
    private static String toHex(MessageDigest md5) {
        StringBuilder sb = new StringBuilder();
        byte[] digest = md5.digest();
        for (byte b : digest) {
            int hexNibble = b >> 4 & 15;
            sb.append(Integer.toHexString(hexNibble));
            hexNibble = b & 15;
            sb.append(Integer.toHexString(hexNibble));
        }
        return sb.toString();
    }

    /**
     * The least significant byte of value becomes the first octet, so 0x04030201 maps to 1.2.3.4.
     * getWifiInetAddress relies on this order for the Wi-Fi integer address.
     */
    public static InetAddress intToInetAddress(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++)
            bytes[i] = CommonUtils.getByteAt(value, i);
        InetAddress inetAddress = null;
        try {
            // getByAddress only fails on an illegal array length, so with four bytes this does not
            // reach the empty catch.
            inetAddress = InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
        }
        return inetAddress;
    }

    /**
     * Sends the resource text as plain text through a chooser whose title is a second string
     * resource.
     */
    public static void shareText(int resId, Context context) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(resId));
        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.en)));
    }

    public static void showToast(Context mContext, int resId) {
        Toast.makeText(mContext, mContext.getString(resId), Toast.LENGTH_SHORT).show();

    }

    /**
     * Does nothing unless file is an existing regular file. It records upload statistics under the
     * name's category, adds the length to the traffic total and stores a transfer record. It then
     * asks for a media scan: audio, video and image names go straight to MediaScanner by path, and
     * anything else goes through ScannerFiles.scanIfMedia.
     */
    public static void handleDownloadedFile(Context context, File file, int from) {
        if (file != null && file.exists() && file.isFile()) {
            String name = file.getName();
            long size = file.length();

            StatsManager.addUploadData(CommonUtils.getFileCategory(name),size,from);
            CommonUtils.addTraffic(size);
            TransRecordDao transRecordDao = new TransRecordDao(context);
            transRecordDao.addUploadRecord(file);
            if (FileUtils.isAudio(name) || FileUtils.isVideo(name) || FileUtils.isImage(name)) {
                MediaScanner.scanFile(file.getPath());
            } else {
                ScannerFiles.scanIfMedia(file, context);
            }
        }
    }

    public static void showToast(Context mContext, String content) {
        Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the same pass over the external image, video and audio tables. SIZE is summed over
     * every row, but a row is counted only if its DATA path exists on disk, so a total can include
     * rows whose files are gone while the count leaves them out. A null or empty cursor leaves
     * both values at 0.
     */
    public static void putMediaStats(Context context, JSONObject result) {

        long imgTotal = 0;
        long videoTotal = 0;
        long musicTotal = 0;
        int imgCount = 0;
        int videoCount = 0;
        int musCount = 0;
        //IMAGES
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA};
        ContentResolver cr = context.getContentResolver();
        Cursor cu = cr.query(uri, projection, null, null, null);
        if (cu != null && cu.getCount() > 0) {
            cu.moveToFirst();
            imgCount = 0;
            do {
                long imgSize = cu.getLong(cu.getColumnIndex(projection[0]));
                imgTotal += imgSize;
                String path = cu.getString(cu.getColumnIndex(projection[1]));
                if (path != null && new File(path).exists()) {
                    imgCount++;
                }
            } while (cu.moveToNext());
            if (cu != null) {
                if (!cu.isClosed()) {
                    cu.close();
                }
                cu = null;
            }
        }

        //VIDEO
        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        projection = new String[]{MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA};
        cr = context.getContentResolver();
        cu = cr.query(uri, projection, null, null, null);
        if (cu != null && cu.getCount() > 0) {
            cu.moveToFirst();
            videoCount = 0;
            do {
                long videoSize = cu.getLong(cu.getColumnIndex(projection[0]));//获取视频的大小信息
                videoTotal += videoSize;
                String path = cu.getString(cu.getColumnIndex(projection[1]));
                if (path != null && new File(path).exists()) {
                    videoCount++;
                }
            } while (cu.moveToNext());
            if (cu != null) {
                if (!cu.isClosed()) {
                    cu.close();
                }
                cu = null;
            }
        }

        //MUSIC
        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        projection = new String[]{MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA};
        cr = context.getContentResolver();
        cu = cr.query(uri, projection, null, null, null);
        if (cu != null && cu.getCount() > 0) {
            cu.moveToFirst();
            musCount = 0;
            do {
                long musicSize = cu.getLong(cu.getColumnIndex(projection[0]));//获取音乐的大小信息
                musicTotal += musicSize;
                String path = cu.getString(cu.getColumnIndex(projection[1]));
                if (path != null && new File(path).exists()) {
                    musCount++;
                }
            } while (cu.moveToNext());
            if (cu != null) {
                if (!cu.isClosed()) {
                    cu.close();
                }
                cu = null;
            }
        }
        // A JSON failure is swallowed, which can leave result with only some of the six keys.
        try {
            result.put("image", imgTotal);
            result.put("imgCount", imgCount);
            result.put("music", musicTotal);
            result.put("musCount", musCount);
            result.put("video", videoTotal);
            result.put("videoCount", videoCount);
        } catch (Exception e) {
        }
    }

    /**
     * Ignores null, and swallows close failures so that cleanup in a finally block cannot replace
     * the exception that is already propagating.
     */
    private static void closeQuietly(Closeable resource) {
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (IOException exception) {
            ;
        }
    }

    /**
     * Deletes depth first, because File.delete does not remove a non-empty directory. Failures are
     * not reported: a child that cannot be removed does not stop its siblings, and the parent's
     * delete then simply fails. A null listing is treated as an empty directory.
     */
    public static void deleteRecursive(File folder) {
        if (folder.isDirectory()) {
            File[] fileList = folder.listFiles();
            if (fileList != null && fileList.length > 0) {
                for (File f : fileList)
                    deleteRecursive(f);
            }
        }
        folder.delete();

    }

    /**
     * Statistics come from StatsManager for the whole folder, and the traffic total grows by the
     * folder size that StatsManager computes.
     */
    public static void recordFileAction(File folder, Context context, int from) {
        StatsManager.recordDirectoryDownloads(folder, context, from);
        long downloadSize = StatsManager.computeSize(folder);
        CommonUtils.addTraffic(downloadSize);
    }

    @SneakyThrows
    public static void copyStream(InputStream inputStream, OutputStream outputStream, final int bufferSize) {
        if (null == inputStream || null == outputStream) {
            throw new IOException("intput or output is null !");
        }
        final int MAX_BUFFER_SIZE = 1024 * 1024;
        byte[] buffer = new byte[bufferSize > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE
                : bufferSize];
        try {
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            try {
                outputStream.flush();
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                // just ignore
            }
        }
    }

    /**
     * Encodes url as a QR bitmap of requiredSize and shows it. Failures only print a stack trace
     * and leave the view unchanged. NoSuchMethodError is an Error, not an Exception, which is why
     * it needs its own catch.
     */
    public static void showQrCode(String url, ImageView imageView, int requiredSize) {

        try {
            imageView.setImageBitmap(QrEncoder.createQrCode(url, requiredSize));
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
    }

    /**
     * The authentication state is reset only when needStop is true, while the session id
     * collection is cleared on every call. If the main activity is alive and not finishing, a
     * message is posted to its handler. Otherwise a broadcast of WpsEnv.serverStoped is limited to
     * NetworkService's package. Any exception, including a missing NetworkService instance, is
     * only printed.
     */
    public static void stopServer(boolean needStop) {
        try {
            if (needStop)
                AuthState.reset();
            RealMainActivity.sessionIds.clear();
            if (RealMainActivity.getInstance() != null && !RealMainActivity.getInstance().isFinishing()) {//should notify update ui
                Message msg = Message.obtain();
                msg.what = 3;
                RealMainActivity.getInstance().getHandler().sendMessage(msg);
            } else {
                Intent intent = new Intent();
                intent.setAction(WpsEnv.serverStoped);
                intent.setPackage(NetworkService.getInstance().getPackageName());
                NetworkService.getInstance().sendBroadcast(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes from the last argument to the first, so wrappers listed after the stream they wrap
     * are closed before it; readStream passes (is, buffreader, txt) and so closes txt first.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (closeables == null || closeables.length == 0)
            return;
        for (int i = closeables.length - 1; i > -1; i--) {
            closeQuietly(closeables[i]);
        }
    }

    /**
     * True from API level 19 upward.
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /*
     * Deletes the file or directory tree and removes each deleted file from the media store.
     */
    public static boolean deleteFileAndNotify(File file, Context context) {
        // Unlike deleteRecursive, this stops at the first child that cannot be deleted and returns
        // false, leaving the remaining siblings and the directory itself in place.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                if (!deleteFileAndNotify(children[i], context)) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        boolean result = false;
        try {
            result = file.delete();
        } catch (Exception e) {
            // just ignore
        }
        // Media store entries are removed only for files that were actually deleted, so files
        // still on disk keep their entries.
        if (result) {
            ScannerFiles.removeIfMedia(file, context);
        }
        return result;
    }

    /**
     * Both streams are wrapped in buffers, and true is returned only after the input reaches end
     * of stream. IOException and SecurityException are rethrown to the caller, and the finally
     * block flushes and closes the wrappers and then the original streams.
     */
    @SneakyThrows
    public static boolean copyWithProgress(InputStream inputStream, OutputStream outputStream, final int bufferSize, final long size) {
        if (null == inputStream || null == outputStream) {
            throw new IOException("intput or output is null !");
        }
        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        long total = size / bufferSize;
        long p = 20 >= total ? 1 : total / 20;
        byte[] buffer = new byte[bufferSize];
        try {
            int length = 0;
            int i = 1, j = 1;
            while ((length = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
                i++;
                if (i == p) {
                    i = 0;
                    j++;
                }
            }
            return true;
        } catch (IOException e) {
            throw e;
        } catch (SecurityException e) {
            throw e;
        } finally {
            try {
                bos.flush();
                bos.close();
                bos = null;
                outputStream.flush();
                outputStream.close();
                outputStream = null;
                bis.close();
                bis = null;
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                // just ignore
            }
        }
    }

    /**
     * Casting to long before multiplying keeps large volumes correct; 4096-byte blocks times
     * 1000000 blocks is 4096000000, which is more than an int holds. A null path gives 0.
     */
    public static long getTotalSpace(String path) {
        if (path == null) return 0;
        StatFs stat = new StatFs(path);
        stat.restat(path);
        return (long) stat.getBlockSize() * stat.getBlockCount();
    }


    /**
     * Returns null when the asset cannot be opened; otherwise the caller owns the stream and must
     * close it.
     */
    public static InputStream openAsset(Context context, String fileName) {
        InputStream fileInput = null;
        try {
            fileInput = context.getResources().getAssets().open(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileInput;
    }


    /*
     * get current app version name
     */
    public static String getVersionName(Context context) {
        PackageManager pkgManager = context.getPackageManager();
        return PackageUtils.getVersionName(PackageUtils.getCurrentPackageName(context, pkgManager), pkgManager);
    }

    /**
     * Strips any run of the given characters from both ends of path, ignoring case. The end is
     * trimmed by reversing the text and matching at its start, and then the start is trimmed
     * directly: "//a/b//" with "/" becomes "a/b", and "Aba" with "a" becomes "b". chars goes into
     * a regex character class unescaped, so ']', '\\' or a leading '^' act as regex syntax. Null
     * or empty input gives "".
     */
    public static String trimChars(String path, String chars) {
        if (path == null || path.length() == 0 || chars == null || chars.length() == 0)
            return "";
        String starPtn = "[" + chars + "]*+";
        Pattern pattern = Pattern.compile(starPtn, Pattern.CASE_INSENSITIVE);
        StringBuffer reverseBuffer = new StringBuffer(path);
        reverseBuffer = reverseBuffer.reverse();
        Matcher matcher = pattern.matcher(reverseBuffer);
        // The starred pattern can match zero characters, so lookingAt succeeds even when nothing
        // needs trimming and end() is then 0.
        if (matcher.lookingAt()) {
            int offset = matcher.end();
            StringBuffer trimmedBuffer = new StringBuffer(reverseBuffer.substring(offset));
            path = trimmedBuffer.reverse().toString();
        }
        matcher = pattern.matcher(path);
        if (matcher.lookingAt()) {
            path = path.substring(matcher.end());
        }
        return path;
    }

    /**
     * Callable from any thread: the toast is posted to the main activity's UI thread. Nothing
     * happens when there is no activity instance.
     */
    public static void showToastOnUi(int resId) {
        try {
            final Activity activity = RealMainActivity.getInstance();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the absolute value of amount to the stored running total. If the app settings are not
     * yet available, a PrefsStore built from the main activity is used instead, and any failure is
     * only printed.
     */
    private static void addTraffic(long amount) {
        try {
            amount = Math.abs(amount);
            PrefsStore settings = MydroidApp.getSettings();
            if (settings == null) {
                settings = new PrefsStore(RealMainActivity.getInstance());
            }
            long oldAmount = settings.getAllTranslateData();
            settings.setAllTranslateData(amount + oldAmount);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openImage(File file, Context context) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "image/*");
        context.startActivity(intent);
    }


    /**
     * A missing file has length 0, so it adds nothing to the traffic total.
     */
    public static void recordFileOperation(File file, Context context, int from) {
        StatsManager.addDownloadData(file, context, from);
        long length = file.length();
        length = Math.abs(length);
        addTraffic(length);
    }

    /**
     * True from API level 21 upward.
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Multiplying an int by a long is done in long arithmetic, so the product cannot overflow an
     * int. A null path gives 0.
     */
    public static long getAvailableSpace(String path) {
        if (path == null) return 0;
        StatFs stat = new StatFs(path);
        stat.restat(path);
        return stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    /**
     * Falls back in steps. If the telephony id is empty or equals one of the two literal values,
     * it uses the Wi-Fi MAC when connection info exists; otherwise it goes through the
     * secure-settings branch and possibly Build.SERIAL. Any null or empty result finally becomes
     * "Emulator".
     */
    public static String getDeviceId(Context context) {
        String deviceId = "";
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = tm.getDeviceId();
        if (TextUtils.isEmpty(deviceId)
                || deviceId.equals("000000000000000")
                || deviceId.equals("00000000000000")) {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                deviceId = wifiInfo.getMacAddress();
            } else {
                deviceId = Settings.Secure.ANDROID_ID;
                if (TextUtils.isEmpty(deviceId)
                        || Settings.Secure.ANDROID_ID.equals(deviceId)) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                        deviceId = android.os.Build.SERIAL;
                    }
                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = "Emulator";
                    }
                }
            }
        }
        if (deviceId == null || deviceId.equals("")) {
            deviceId = "Emulator";
        }
        return deviceId;
    }

    /**
     * Confirming starts UpdateService with the URL in the "downloadUrl" extra, and the cancel
     * listener has an empty body.
     */
    public static void showUpdateDialog(final Context context, final String downloadUrl) {
        WpsDialog.Builder builder = new WpsDialog.Builder(context);
        builder.setTitle(R.string.fg)
                .setMessage(R.string.ba)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, UpdateService.class);
                        intent.putExtra("downloadUrl", downloadUrl);
                        context.startService(intent);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();

    }

    public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Binds a server socket on all local addresses and releases it at once, so the answer can be
     * stale by the time the caller binds. Port 0 binds an ephemeral port and returns true. A port
     * outside 0 to 65535 throws IllegalArgumentException, which this catch does not handle.
     */
    public static boolean isPortAvailable(int port) {
        boolean portAvailable = false;
        try {
            ServerSocket socket = new ServerSocket(port);
            socket.close();
            portAvailable = true;

        } catch (IOException e) {
        }
        return portAvailable;
    }

    /**
     * The first matching test wins, in the order audio, video, image, apk, archive, document. The
     * result is the enum name in lower case, such as "music", "pic" or "zip", and anything
     * unmatched is "other".
     */
    public static String getFileCategory(String name){
        if (FileUtils.isAudio(name)) {
            return StatTypes.StatEntry.FileType.MUSIC.name().toLowerCase();
        } else if (FileUtils.isVideo(name)) {
            return StatTypes.StatEntry.FileType.VIDEO.name().toLowerCase();
        } else if (FileUtils.isImage(name)) {
            return StatTypes.StatEntry.FileType.PIC.name().toLowerCase();
        } else if (FileUtils.isApk(name)) {
            return StatTypes.StatEntry.FileType.APK.name().toLowerCase();
        } else if (FileUtils.isArchive(name)) {
            return StatTypes.StatEntry.FileType.ZIP.name().toLowerCase();
        } else if (FileUtils.isDocument(name)) {
            return StatTypes.StatEntry.FileType.DOC.name().toLowerCase();
        } else {
            return StatTypes.StatEntry.FileType.OTHER.name().toLowerCase();
        }
    }

    /**
     * ensureDirectory uses mkdir, so each of these folders is created only when the external
     * storage root already exists.
     */
    public static void createDirectories() {
        ensureDirectory(getDownloadDirectory());
        ensureDirectory(getBackupAppsDir());
        ensureDirectory(getAppDataDir());
    }

    /**
     * Scans the external storage root on a new thread, using the NetworkService instance as the
     * context, with no MIME types and no completion callback.
     */
    public static void scanSdCard(Context mContext) {
        new Thread() {
            public void run() {
                MediaScannerConnection.scanFile(
                        NetworkService.getInstance(),
                        new String[]{Environment
                                .getExternalStorageDirectory().getPath()
                        }, null, null);
            }
        }.start();
    }

    /**
     * Returns the first non-loopback IPv4 address whose dotted text starts with "192"; if there is
     * none, or enumeration throws, it returns "".
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr
                            .nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        if (inetAddress.getHostAddress().toString()
                                .startsWith("192")) {
                            return inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Create a directory if it doesn't currently exist.
     */
    public static void ensureDirectory(String dirPath) {
        // mkdir creates only the last path component and its result is not checked; if a file
        // already has this path, nothing happens.
        File dir = com.valvolio.GFile.FileUtils.getFile(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * An active network with type code 13 counts as available without checking its state. Wi-Fi
     * counts only when connected, Ethernet always counts, and every other type, or no active
     * network, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == 13) {
                return true;
            }

            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return info.isConnected();
            }

            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return true;
            }
        }
        return false;
    }

    /**
     * After one failed lookup, retries up to 9 times at 500 ms intervals, so it can block for
     * about 4.5 seconds; keep it off the UI thread. An interrupt ends the loop and returns
     * whatever was found, usually "".
     */
    public static String getLocalIpAddressWithRetry() {
        String ip = getLocalIpAddress();
        if (ip.equals("")) {
            int retry_count = 0;
            while (retry_count < 9) {
                try {
                    Thread.sleep(500);
                    ip = getLocalIpAddress();
                    if (!ip.equals(""))
                        break;
                    retry_count++;
                } catch (Exception e) {
                    break;
                }
            }
        }
        return ip;
    }

    /**
     * Gives "available / total", for example "1.50 GB / 16.00 GB".
     */
    public static String formatSpaceInfo(String path) {
        String left = formatSize(getAvailableSpace(path));
        String all = formatSize(getTotalSpace(path));
        return left.trim() + " / " + all.trim();
    }

    /**
     * Only WIFI_STATE_ENABLED counts, so Wi-Fi that is still turning on reports false.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * For an existing file, splits the name at its last '.' with the dot kept in the extension and
     * delegates to generateUniqueFilePath. If /d/a.txt exists, the result is /d/a-1.txt when that
     * name is free. A path that does not exist is returned unchanged.
     */
    public static String generateUniqueFileName(String fileFullName) {
        File file = com.valvolio.GFile.FileUtils.getFile(fileFullName);
        String fileName = file.getName();
        if (file != null && file.exists()) {
            return generateUniqueFilePath(file.getParent(), fileName.substring(0, fileName.lastIndexOf(".")), fileName.substring(fileName.lastIndexOf("."), fileName.length()));
        } else {
            return fileFullName;
        }
    }

    /**
     * Returns null when Wi-Fi is not enabled or the connection reports address 0; otherwise it
     * converts the integer through intToInetAddress.
     */
    public static InetAddress getWifiInetAddress(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (isWifiEnabled(context)) {
            int ipaddress = wifiManager.getConnectionInfo().getIpAddress();
            return ipaddress == 0 ? null : intToInetAddress(ipaddress);
        } else {
            return null;
        }


    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    public static String getDownloadDirectory() {
        return Environment.getExternalStorageDirectory().getPath()
                + File.separator + "Download";
    }

    /**
     * Falls back from the Wi-Fi address to getNonLoopbackAddress and then to "localhost", so the
     * result is never null.
     */
    public static String getHostAddress(Context context) {
        InetAddress ipAddr = getWifiInetAddress(context);
        if (ipAddr == null) {
            ipAddr = getNonLoopbackAddress();
            if (ipAddr == null)
                return "localhost";
        }
        return ipAddr.getHostAddress();
    }

    /**
     * Builds the full 32-character zero-padded hex digest and keeps characters 8 to 23. A digest
     * reading "0123456789abcdef0123456789abcdef" gives "89abcdef01234567". Returns null if MD5 is
     * unavailable.
     */
    public static String md5Short(String key) {
        String sig = null;
        try {

            MessageDigest md5 = java.security.MessageDigest
                    .getInstance("MD5");
            md5.update(key.getBytes());
            byte[] b = md5.digest();
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                int i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            sig = buf.toString().substring(8, 24);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sig;
    }

    /**
     * getDir creates the private "webroot" directory when it is missing; any exception gives null.
     */
    public static File getWebRootDir(Context context) {
        File mWebRootDir = null;
        try {
            mWebRootDir = context.getDir("webroot",
                    Context.MODE_PRIVATE);
        } catch (Exception e) {
        }
        return mWebRootDir;
    }

    public static String getAppDataDir() {
        return Environment.getExternalStorageDirectory().getPath()
                + File.separator + ".airBird";
    }

    /**
     * Returns the text after the last '.' in lower case, so "Photo.JPG" gives "jpg" and "a." gives
     * "". The search runs over the whole string, so "x.d/file" gives "d/file". Null or no dot
     * gives the literal "unkown".
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null)
            return "unkown";

        int i = fileName.lastIndexOf('.');
        if (i != -1) {
            String ext = fileName.substring(i + 1);
            ext = ext.toLowerCase();
            return ext;
        } else {
            return "unkown";
        }
    }

    public static String getBackupAppsDir() {
        return Environment.getExternalStorageDirectory().getPath()
                + File.separator + "BackupApps";
    }

    /**
     * Messages containing "INCOMING" are split on ':', with field 1 as the file name and field 3
     * as a number. The first message for a name is stored in MydroidApp.extras and queued without
     * its last field. A later one counts only if its number is more than 3000 above the stored
     * one; it then replaces the stored message, and the previous stored text, cut at its last ':',
     * is queued. Any other message is queued as is.
     */
    public static void handleMessage(String msg) {
        try {
            if (msg.contains("INCOMING")) {
                String[] results = msg.split(":");
                String fileName = results[1];
                long time = Long.valueOf(results[3]);
                if (MydroidApp.extras.keySet().contains(fileName)) {
                    String last = MydroidApp.extras.get(fileName);
                    String[] lastResults = last.split(":");
                    long lastTime = Long.valueOf(lastResults[3]);
                    // The stored message is not updated inside the window, so the gap is measured
                    // from the last accepted message. "INCOMING:a:x:1000" queues "INCOMING:a:x"; a
                    // message ending in 2500 is ignored, and one ending in 5000 queues
                    // "INCOMING:a:x" again.
                    if (time - lastTime > 3000) {
                        MydroidApp.extras.put(fileName, msg);
                        msg = last.substring(0, last.lastIndexOf(":"));
                        MydroidApp.pending.add(msg);
                        Logger.log(" msg has -->" + msg);
                    }
                } else {
                    MydroidApp.extras.put(fileName, msg);
                    msg = msg.substring(0, msg.lastIndexOf(":"));
                    MydroidApp.pending.add(msg);
                    Logger.log(" msg  -->" + msg);
                }

            } else {
                MydroidApp.pending.add(msg);
                Logger.log(" msg -->" + msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    /**
     * Returns the first non-loopback address, IPv6 included, whose text does not start with "172",
     * and null when there is none or enumeration throws.
     */
    private static InetAddress getNonLoopbackAddress() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String addr = inetAddress.getHostAddress().toString();
                        String addrPrefix = addr.substring(0, 3);
                        if (addrPrefix.compareTo("172") != 0)
                            return inetAddress;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Prefers the main activity as context and otherwise uses the NetworkService instance. The
     * result is a separator, the label from DiskPathRegistry, and "/Download"; with a label of
     * "sdcard" it is "/sdcard/Download".
     */
    public static String getDownloadPath() {
        ContextWrapper contextWrapper = RealMainActivity.getInstance();
        if (contextWrapper == null) {
            contextWrapper = NetworkService.getInstance();
        }
        return File.separator + DiskPathRegistry.getInternalLabel(contextWrapper) + File.separator + "Download";
    }

    /**
     * With external storage mounted, uses ".wps" under its root and creates it with mkdir if
     * missing; otherwise uses the app-private "fe_private" directory, which getDir creates.
     */
    public static String getWpsDir(Context context) {
        String folder = null;
        if (isExternalStorageMounted()) {
            folder = Environment.getExternalStorageDirectory()
                    .getPath() + File.separator
                    + ".wps";
            File wpsDirFile = new File(folder);
            if (!wpsDirFile.exists()) {
                wpsDirFile.mkdir();
            }
        } else {
            folder = context.getDir("fe_private",
                    Context.MODE_PRIVATE).getAbsolutePath();

        }
        return folder;
    }


    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Unlike isNetworkAvailable, ignores the network type and checks only whether the active
     * network reports CONNECTED.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();// 获取当前网络可用的网络连接网络信息
        if (networkInfo != null) {
            return networkInfo.getState() == NetworkInfo.State.CONNECTED; // 判断是否已经连接
        }
        return false;
    }

    public static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperator();
    }

    /**
     * True only when RootShell reports exit code 0 for "id" and the captured output contains
     * "uid=0".
     */
    public static boolean isRooted() {
        StringBuffer sb = new StringBuffer();
        int retval = RootShell.getInstance().exec("id", sb);
        String ret = sb.toString();
        return (retval == 0 && ret.contains("uid=0"));
    }

    /**
     * Language "zh" maps to "cn", then the country overrides the result: CN gives "cn", TW "tw"
     * and HK "hk", whatever the language. en-CN gives "cn", zh-TW "tw", zh-SG "cn" and fr-FR "fr".
     */
    public static String getLanguageCode() {
        String mLanguageCode = Locale.getDefault().getLanguage();
        if (mLanguageCode.equals("zh"))
            mLanguageCode = "cn";

        String mRegionCode = Locale.getDefault().getCountry();
        if (mRegionCode.equals("CN")) {
            mLanguageCode = "cn";
        } else if (mRegionCode.equals("TW")) {
            mLanguageCode = "tw";
        } else if (mRegionCode.equals("HK")) {
            mLanguageCode = "hk";
        }
        return mLanguageCode;

    }

    /**
     * True for any result of "cn", which covers zh in any region other than TW or HK, and any
     * language in region CN.
     */
    public static boolean isChinese() {
        String languageCode = getLanguageCode();
        return languageCode.equals("cn")
                || languageCode.equals("zh");
    }

    /**
     * Formats today's date in the default time zone, for example "2000-01-31" style text with
     * year, month and day.
     */
    public static String getCurrentDate() {
        long currentTime = System.currentTimeMillis();
        Date currentDate = new Date(currentTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(currentDate);
    }

    /**
     * Arabic always maps to "ar-eg". Otherwise, for a listed country the result is language plus
     * "-" plus lower-case country, so pt-BR gives "pt-br" and en-IN gives "en-in". Every other
     * country gives "en-us", and only this non-Arabic branch logs the pair.
     */
    public static String getLocaleCode() {
        String countryCode = Locale.getDefault().getCountry().toLowerCase();
        String languageLocale = Locale.getDefault().getLanguage();
        String theLocale = "";
        if (languageLocale.equals("ar"))
            theLocale = "ar-eg";
        else {
            if (countryCode.equals("cn") || countryCode.equals("tw") || countryCode.equals("jp") || countryCode.equals("kr") || countryCode.equals("tr") || countryCode.equals("pt") || countryCode.equals("ro") || countryCode.equals("ru") || countryCode.equals("br") || countryCode.equals("th") || countryCode.equals("de") || countryCode.equals("it") || countryCode.equals("id") || countryCode.equals("in") || countryCode.equals("fr") || countryCode.equals("es") || countryCode.equals("eg")) {
                theLocale = languageLocale + "-" + countryCode;
            } else
                theLocale = "en-us";
            Logger.log("----------------------:  " + (languageLocale + "-" + countryCode));
        }
        return theLocale;
    }

    /**
     * Appends ".js" to the locale code, so pt-BR gives "pt-br.js" and an unlisted country gives
     * "en-us.js".
     */
    public static String getLocaleJsFileName() {
        return getLocaleCode() + ".js";
    }

    /**
     * Each digit is drawn separately from 0 to 9 by SecureRandom, so leading zeros are kept and
     * the result is always 6 characters, one of 10^6 values.
     */
    public static String random6Digits() {
        SecureRandom rd = new SecureRandom();
        String result = "";
        for (int i = 0; i < 6; i++) {
            result += Integer.toString(rd.nextInt(10));
        }
        return result;
    }

    /**
     * Same scheme with 8 digits, giving one of 10^8 values, always 8 characters long.
     */
    public static String random8Digits() {
        SecureRandom rd = new SecureRandom();
        String result = "";
        for (int i = 0; i < 8; i++) {
            result += Integer.toString(rd.nextInt(10));
        }
        return result;
    }

}
