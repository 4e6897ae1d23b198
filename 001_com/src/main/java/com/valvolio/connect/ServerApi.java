/*
 * Backs a local HTTP and JSON interface to the device with static handlers that read the file
 * system, MediaStore, PackageManager, SMS and contacts, and answer with JSONObjects whose "status"
 * field is "success", "fail" or a message. dispatchRequest, dispatchSms and dispatchContact route
 * on the request's "type" string; sendFile and sendAsset stream bytes to a servlet response, with
 * support for open-ended byte ranges and for gzip. Client paths are virtual and are turned into
 * real ones through DiskPathRegistry, with the literal path as a fallback. Several methods share
 * WeChatImageScanner.cache, which maps ids of the form "-N" to image paths. buildGalleryList
 * refills that cache on each call, so getThumbnail, getMediaPath and collectMediaFiles can only
 * resolve those ids after a gallery listing. Other shared state lives in MydroidApp: the icon
 * cache, the pending list, zipDownloads and the first-run flag.
 */
package com.valvolio.connect;

import Acme.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.ArrayMap;

import com.valvolio.GFile.DocumentUriUtil;
import com.valvolio.Logger;
import com.valvolio.StatsReporter;
import com.valvolio.connect.packet.proxy3g.InternetService;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.connect.webserver.session.WeChatImageScanner;
import com.valvolio.mediastore.ScannerFiles;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.util.FileUtils;
import com.valvolio.util.PackageUtils;
import com.valvolio.util.StorageUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.UpdateCheckThread;
import com.valvolio.wps.activity.LoadingActivity;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.contacts.ContactUtils;
import com.valvolio.wps.contacts.ContactsHelper;
import com.valvolio.wps.receiver.PackageActionReceiver;
import com.valvolio.wps.sms.SmsUtils;
import com.valvolio.wps.util.AndroidUtils;
import com.valvolio.wps.util.BitmapLoader;
import com.valvolio.wps.util.MediaScanner;
import com.valvolio.wps.util.RequestHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; every piece of shared state it reads or writes belongs
 * to other classes.
 */
public class ServerApi {
    //图库数据查询
    private static Cursor queryImagesCursor(Context context, String selection, String[] selectionArgs) {
        // buildGalleryList looks up each of these six columns by name with getColumnIndexOrThrow,
        // so removing one here makes that lookup throw instead of returning -1.
        String[] columns = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DATE_MODIFIED
        };
        // Rows come back in ascending _id order; a null selection, which buildGalleryList passes,
        // returns every image row on external storage.
        return context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs,
                "_id ASC");
    }

    /**
     * Returns a cursor over only the DATA column of the image whose _id equals selectionArgs[0];
     * the selection has one placeholder, so exactly one argument must be passed, and the caller
     * owns and closes the cursor.
     */
    private static Cursor queryImageDataById(Context context, String[] selectionArgs) {
        String[] columns = {
                MediaStore.Images.ImageColumns.DATA
        };
        return context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media._ID + " = ?",
                selectionArgs, null);
    }

    /**
     * Returns the bitmap inside the APK's icon, or null when getApkIcon yields null or any
     * drawable that is not a BitmapDrawable.
     */
    public static Bitmap getAppIconBitmap(String apkPath, Context context) {
        Drawable drawable = PackageUtils.getApkIcon(context.getPackageManager(),
                apkPath);
        Bitmap bitmap = null;
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable)
                bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        return bitmap;
    }

    /**
     * An id containing "-" is a key into WeChatImageScanner.cache; any other id must parse as a
     * long, or parseLong throws NumberFormatException. Type "1" selects images and "0" selects
     * videos, matching the thumb URLs built by buildGalleryList and buildVideoList. Any other type
     * number leaves bitmap null, so the method returns null.
     */
    public static Bitmap getThumbnail(String id, String type, Context context) {
        long longId = -1;
        String prefix = null;
        if (id.contains("-")) {
            prefix = id;
        } else {
            longId = Long.parseLong(id);
        }
        int intType = Integer.parseInt(type);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 makes the decoder return half the width and half the height, a
        // quarter of the pixels, before resizeThumbnail scales the result further.
        options.inSampleSize = 2;
        Bitmap bitmap = null;
        switch (intType) {
            case 1:
                // Ids with a "-" only resolve after buildGalleryList has filled the cache; until
                // then, or for an unknown key, the bitmap stays null and the method returns null.
                if (prefix != null) {
                    if (WeChatImageScanner.cache != null) {
                        String weixinPath = WeChatImageScanner.cache.get(prefix);
                        if (weixinPath != null) {
                            bitmap = loadDefaultThumbnail(weixinPath, context);
                        }
                    }
                } else {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            context.getContentResolver(), longId, MediaStore.Images.Thumbnails.MINI_KIND, options);
                }
                break;
            // The video branch does not check for a prefix id; an id containing "-" reaches this
            // branch with longId still at -1.
            case 0:
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        context.getContentResolver(), longId, MediaStore.Video.Thumbnails.MINI_KIND, options);
                Logger.debug("cur video thum  id " + longId + "  bitmap " + bitmap);
                break;
        }
        // A non-null bitmap is always rescaled so that its shorter side is 190 pixels.
        if (bitmap != null) {
            return resizeThumbnail(bitmap);
        }
        return null;
    }

    /**
     * Resolves an installed app's icon to a PNG file on disk and remembers packageName -> path in
     * MydroidApp's icon cache. An unknown package makes getApplicationInfo throw
     * NameNotFoundException, which the catch turns into a null return. A null packageName also
     * returns null.
     */
    public static File getAppIconFile(Context context, String packageName) {
        File file = null;
        try {
            if (packageName != null) {
                PackageManager manager = context.getPackageManager();
                int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_UNINSTALLED_PACKAGES
                        | PackageManager.GET_META_DATA;
                ApplicationInfo appInfo = manager.getApplicationInfo(packageName,
                        flags);
                String path = null;
                // The icon cache is created lazily on the first call, so later calls in this
                // method can assume it exists.
                if (MydroidApp.getIconCache() == null) {
                    MydroidApp.setIconCache(new ArrayMap<String, String>());
                }
                // On a cache hit the stored path is reused unless its file was deleted; in that
                // case the icon is written again and the fresh path is cached.
                if (MydroidApp.getIconCache().containsKey(packageName)) {
                    path = MydroidApp.getIconCache().get(packageName);
                    if (path != null) {
                        file = new File(path);
                        if (!file.exists()) {
                            Drawable drawable = appInfo.loadIcon(manager);
                            // saveAppIconToFile names the file after the md5 of the package name,
                            // so repeated calls for the same package land on the same file and
                            // reuse it.
                            path = saveAppIconToFile(drawable, packageName,
                                    CommonUtils.getAppDataDir());
                            if (path != null) {
                                file = new File(path);
                                if (file.exists()) {
                                    MydroidApp.getIconCache().put(packageName,
                                            path);
                                }
                            }
                        }
                    }
                } else {
                    // On a cache miss the icon is written out, and the path is cached only if the
                    // file really exists afterwards, so a failed write is not remembered.
                    Drawable drawable = appInfo.loadIcon(manager);
                    path = saveAppIconToFile(drawable, packageName,
                            CommonUtils.getAppDataDir());
                    if (path != null) {
                        file = new File(path);
                        if (file.exists()) {
                            MydroidApp.getIconCache().put(packageName,
                                    path);
                        }
                    }
                }
                // The file for the path is returned whether or not the path was cached, so a null
                // or empty path from a failed save also reaches toFile.
                return com.valvolio.GFile.FileUtils.toFile(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * URL-decodes a client path and collapses doubled slashes. It then tries the DiskPathRegistry
     * mapping and falls back to the literal path only when that file exists; otherwise it returns
     * null. Example: "%2Fsdcard%2F%2Fa.txt" decodes to "/sdcard//a.txt" and collapses to
     * "/sdcard/a.txt".
     */
    public static File getFileFromPath(String path)
            throws UnsupportedEncodingException {
        // URLDecoder also turns '+' into a space, so a literal plus sign in a name must arrive as
        // %2B.
        path = URLDecoder.decode(path, "utf-8");
        // replace works on non-overlapping pairs in a single pass, so three slashes become two
        // rather than one, e.g. "a///b" -> "a//b".
        path = path.replace("//", "/");
        File file = null;
        String targetPath = DiskPathRegistry.mapToRealPath(path);
        if (targetPath != null) {
            file = com.valvolio.GFile.FileUtils.toFile(targetPath);
        } else {
            File test = new File(path);
            if (test.exists()) {
                file = com.valvolio.GFile.FileUtils.toFile(path);
            }
        }
        return file;
    }

    /**
     * Waits up to four 500 ms sleeps (about 2 s) for MydroidApp.pending to fill. It returns the
     * entries joined with commas, or "" if the list is still empty. An interrupt is swallowed and
     * the loop keeps polling.
     */
    public static String joinPendingPaths() {
        long waited = 0;
        while (MydroidApp.pending.isEmpty() && waited < 2000L) {
            waited += 500L;
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e1) {
            }
            // Leaves the loop as soon as an entry appears rather than sleeping out the remaining
            // time.
            if (!MydroidApp.pending.isEmpty())
                break;
        }
        String result = "";
        if (MydroidApp.pending.size() > 0)
            result = joinStrings(MydroidApp.pending);
        return result;
    }

    /**
     * Maps a MediaStore id to its file path: "music" queries audio, "gallery" queries images or,
     * for "-" ids, the scanner cache, and every other type string queries video. Returns null when
     * no row matches. Each branch closes its cursor on both paths.
     */
    public static String getMediaPath(Context context, String type,
                                      String identifier) {
        String targetPath = null;
        String[] selectionArgs = new String[]{identifier};
        if ("music".equals(type)) {
            Cursor audioCursor = queryAudioById(context, selectionArgs);
            if (audioCursor.moveToFirst()) {
                int columnIndex = audioCursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                targetPath = audioCursor.getString(columnIndex);
                audioCursor.close();
            } else {
                audioCursor.close();
                targetPath = null;
            }
        } else if ("gallery".equals(type)) {
            // Gallery ids with a "-" come from buildGalleryList's scanner entries and resolve only
            // through the cache; a null cache leaves the result null.
            if (identifier.contains("-")) {
                if (WeChatImageScanner.cache != null)
                    targetPath = WeChatImageScanner.cache.get(identifier);
            } else {
                Cursor imageCursor = queryImageDataById(context, selectionArgs);
                if (imageCursor.moveToFirst()) {
                    int columnIndex = imageCursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    targetPath = imageCursor.getString(columnIndex);
                    imageCursor.close();
                } else {
                    imageCursor.close();
                    targetPath = null;
                }
            }
        } else {
            // Any type other than "music" or "gallery", including an unrecognised one, is looked
            // up as a video id.
            Cursor videoCursor = queryVideoById(context, selectionArgs);
            if (videoCursor.moveToFirst()) {
                int columnIndex = videoCursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                targetPath = videoCursor.getString(columnIndex);
                videoCursor.close();
            } else {
                videoCursor.close();
                targetPath = null;
            }

        }
        return targetPath;
    }

    /**
     * Writes the drawable as rootDir/<md5 of packageName>.png unless that file already exists,
     * then returns its path. Returns null when writing fails. The cast to BitmapDrawable sits
     * outside the try, so a non-bitmap drawable throws ClassCastException to the caller, where
     * getAppIconFile's catch turns it into a null result.
     */
    private static String saveAppIconToFile(Drawable drawable,
                                            String packageName, String rootDir) {
        String md5Path = CommonUtils.md5(packageName);
        if (md5Path == "") {
            return "";
        }
        String filePath = "";
        File dirFile = new File(rootDir);
        if (!dirFile.exists()) {
            // Creates the icon directory first, because FileOutputStream cannot create missing
            // parent directories.
            CommonUtils.ensureDirectory(rootDir);
        }
        // java.io.File normalizes the doubled separator, so the path becomes rootDir/md5.png.
        File iconFile = new File(rootDir + "//" + md5Path + ".png");
        if (iconFile.exists()) {
            filePath = iconFile.getPath();
        } else {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            try {
                FileOutputStream outputStream = new FileOutputStream(iconFile);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                // The bitmap recycled here belongs to the drawable that was passed in, so that
                // drawable must not be drawn after this call.
                bitmap.recycle();
                filePath = iconFile.getPath();
            } catch (Exception e) {
                return null;
            }
        }
        return filePath;
    }


    /**
     * Builds only the filename parameter of a Content-Disposition header, with no disposition type
     * before it, so the caller adds that. Example for "a b.txt": URLEncoder gives "a+b.txt", and
     * after the replace it is "a%20b.txt". The "Chrome", "MSIE" and unknown branches produce
     * filename="a%20b.txt". The "Opera" and "Firefox" branch produces the unquoted extended form
     * filename*=UTF-8''a%20b.txt. The "Safari" branch puts the raw UTF-8 bytes into the header,
     * each byte mapped to one ISO-8859-1 char.
     */
    public static String buildContentDisposition(String fileName,
                                                 HttpServletRequest request) {
        String browserName = getBrowserName(request);
        String dispositionPrefix = "filename=";
        // "UTF8" is an alias that Java's charset lookup accepts for UTF-8.
        String encoding = "UTF8";
        try {
            String percentEncodedFileName = URLEncoder
                    .encode(fileName, encoding).replace("+", "%20");
            StringBuilder rtnBuffer = new StringBuilder().append(
                    dispositionPrefix).append("\"");
            if (browserName.equals("MSIE") || browserName.equals("Chrome")) {
                rtnBuffer.append(percentEncodedFileName);
            } else if (browserName.equals("Opera") || browserName.equals("Firefox")) {
                return "filename*=UTF-8''" + percentEncodedFileName;
            } else if (browserName.equals("Safari")) {
                rtnBuffer.append(new String(fileName.getBytes("UTF-8"), "ISO8859-1"));
            } else {
                rtnBuffer.append(percentEncodedFileName);
            }
            rtnBuffer.append("\"");
            return rtnBuffer.toString();
        } catch (UnsupportedEncodingException e) {
            // If the charset lookup fails, the name is quoted as-is, with no encoding.
            return new StringBuilder().append(dispositionPrefix).append("\"")
                    .append(fileName).append("\"").toString();
        }
    }

    /**
     * Joins the elements' string forms with commas and no trailing comma, e.g. ["a","b","c"] ->
     * "a,b,c"; a null or empty list gives "".
     */
    private static String joinStrings(List strings) {
        StringBuilder result = new StringBuilder ();
        if (strings != null && strings.size() > 0) {
            for (int i = 0; i < strings.size(); i++) {
                if (i < strings.size() - 1) {
                    result.append(strings.get(i) + ",");
                } else {
                    result.append(strings.get(i));
                }
            }
        }
        return result.toString();
    }

    /**
     * Classifies the User-Agent header by substring and returns "Chrome" when the header is
     * missing, empty or matches nothing. The order of the checks decides the result: user agents
     * that contain "Chrome" usually also contain "Safari", so "Chrome" is tested first and
     * "Safari" last.
     */
    public static String getBrowserName(HttpServletRequest request) {
        String browser = "Chrome";
        String userAgent = request.getHeader("User-Agent");
        if (userAgent == null) {
            return browser;
        }
        if (userAgent.equals("")) {
            return browser;
        } else if (userAgent.contains("Chrome")) {
            browser = "Chrome";
        } else if (userAgent.contains("Opera")) {
            browser = "Opera";
        } else if (userAgent.contains("MSIE")) {
            browser = "MSIE";
        } else if (userAgent.contains("Firefox")) {
            browser = "Firefox";
        } else if (userAgent.contains("Safari")) {
            browser = "Safari";
        }
        return browser;
    }

    /**
     * Collects the files for a download bundle and stores the list in MydroidApp.zipDownloads
     * under a random UUID, then returns that UUID for a later request to fetch. Media types read
     * "values" as a comma-separated id string; "other" reads it as a JSON array of paths. Any
     * other type stores an empty list. A missing "type" or "values" key throws JSONException to
     * the caller.
     */
    public static String packDownloadZip(JSONObject data, Context context)
            throws JSONException {
        List sources = new ArrayList();
        String type = data.getString("type");
        if (type.equals("music") ||
                type.equals("gallery") ||
                type.equals("video")) {
            String values = data.getString("values");
            String[] items = values.split(",");
            sources = collectMediaFiles(items, type, context, values);
        } else if (type.equals("other")) {
            JSONArray array = data.getJSONArray("values");
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String value = array.getString(i);
                File source = null;
                // A path that exists as written is used first, and directories are left out in
                // that case. A path that does not exist as written is treated as virtual and
                // mapped through DiskPathRegistry, and that branch adds whatever exists.
                if (value != null && new File(value).exists()) {
                    source = com.valvolio.GFile.FileUtils.toFile(value);
                    if (!source.isDirectory()) {
                        sources.add(source);
                    }
                } else {
                    source = DiskPathRegistry.getFileForPath(value);
                    if (source.exists()) {
                        sources.add(source);
                    }
                }
            }
        }
        // A random UUID keeps the keys of concurrent downloads apart in the shared zipDownloads
        // map.
        UUID uuid = UUID.randomUUID();
        String uuidString = uuid.toString();
        Logger.debug("downloadzip " + uuidString);
        MydroidApp.zipDownloads.put(uuidString,
                sources);
        return uuidString;
    }

    /**
     * Turns media ids into existing files with a single "_id IN (?,...)" query on the collection
     * that matches the type. For "gallery", ids containing "-" are resolved through the scanner
     * cache first, without an existence check. Those ids still go into the IN arguments, where
     * they match no numeric _id. Any exception ends collection and returns the files gathered so
     * far; the cursor is always closed.
     */
    public static List collectMediaFiles(String[] items, String type,
                                         Context context, String values) {
        List sources = new ArrayList();
        Cursor cursor = null;
        try {
            Uri uri = null;
            String[] projection = null;
            String where = null;
            // Each id is trimmed because splitting "1, 2" on commas leaves leading spaces, which
            // would not match an _id.
            String[] whereArgs = new String[items.length];
            for (int k = 0; k < items.length; k++) {
                whereArgs[k] = items[k].trim();
            }
            // There is one placeholder per id, so the count of whereArgs always matches the count
            // of '?'; e.g. 3 ids give "?,?,?".
            String placeholders = buildInPlaceholders(items.length);
            if (type.equals("music")) {
                projection = new String[]{MediaStore.Audio.Media.DATA};
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                where = "_id" + " in (" + placeholders + ")";
            } else if (type.equals("gallery")) {

                for (int j = 0; j < items.length; j++) {
                    String val = items[j];
                    if (val.contains("-")) {
                        if (WeChatImageScanner.cache != null) {
                            String weChatPath = WeChatImageScanner.cache
                                    .get(val);
                            File weChatfile = new File(weChatPath);
                            sources.add(weChatfile);
                        }
                    }
                }
                projection = new String[]{MediaStore.Images.Media.DATA};
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                where = MediaStore.Images.Media._ID + " in (" + placeholders + ")";
            } else if (type.equals("video")) {
                projection = new String[]{MediaStore.Video.Media.DATA};
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                where = MediaStore.Video.Media._ID + " in (" + placeholders + ")";
            }
            cursor = context.getContentResolver().query(uri, projection, where,
                    whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Index 0 is the only column, because each branch projects just DATA.
                    String path = cursor.getString(0);
                    if (path != null) {
                        File source = new File(path);
                        // Rows whose file no longer exists on disk are skipped, so the list can be
                        // shorter than the id list.
                        if (source.exists()) {
                            sources.add(source);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sources;
    }

    /**
     * Returns count question marks separated by commas, e.g. 3 -> "?,?,?"; a count of 0 gives "".
     */
    private static String buildInPlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append("?");
        }
        return builder.toString();
    }

    /**
     * Builds the device summary. The first "disk" entry is RAM, marked ismemory true; then comes
     * one entry per registered disk root in sorted order, followed by device, app and media
     * counts. Reading isFirstRun and then clearing it means "first" is true in at most one
     * response after the flag is set.
     */
    private static JSONObject buildStorageInfo(Context context)
            throws JSONException {
        JSONObject result = new JSONObject();
        result.put("status", "success");
        JSONObject data = new JSONObject();
        JSONArray disks = new JSONArray();
        JSONObject memorySpace = new JSONObject();
        long freeMemory = AndroidUtils.getAvailableMemory(context);
        long totalMemory = AndroidUtils.getTotalMemory(context);
        memorySpace.put("free", freeMemory);
        memorySpace.put("total", totalMemory);
        memorySpace.put("ismemory", true);
        disks.put(memorySpace);
        List roots = DiskPathRegistry.listDisks();
        if (roots != null) {
            // File implements Comparable by path, so the roots come out in path order and the disk
            // entries keep a stable order between calls.
            Collections.sort(roots);
        }
        String currentPath = null;
        for (Object file : roots) {
            JSONObject diskSpace = new JSONObject();
            currentPath = ((File) file).getPath();
            long diskFree = CommonUtils.getAvailableSpace(currentPath);
            long diskTotal = CommonUtils.getTotalSpace(currentPath);
            diskSpace.put("free", diskFree);
            diskSpace.put("total", diskTotal);
            diskSpace.put("ismemory", false);
            disks.put(diskSpace);
        }
        data.put("disk", disks);
        data.put("model", Build.MODEL);
        data.put("system",
                "Android " + Build.VERSION.RELEASE);
        data.put("up_dir", CommonUtils.getDownloadPath());
        data.put("product", Build.BRAND);
        data.put("channel", UpdateCheckThread.channel);
        data.put("readonly", com.valvolio.GFile.FileUtils.isReadOnly());
        // Must be read before setFirstRun(false) further down, or it would always report false.
        data.put("first", MydroidApp.getInstance().isFirstRun());
        int appCount = PackageUtils.getCacheSize();
        data.put("appCount", appCount);
        int docCount = ScannerFiles.countFiles(context, FileUtils.documentExtensions);
        data.put("docCount", docCount);
        // A missing external card is sent as "" rather than null, so the "ex_sdcard" key is always
        // present.
        String exSdCard = StorageUtils.findExternalStoragePath();
        if (exSdCard == null) {
            exSdCard = "";
        }
        data.put("ex_sdcard", exSdCard);
        CommonUtils.putMediaStats(context, data);
        result.put("data", data);
        // Clears the flag only after the whole response has been built without throwing, so a
        // failed call leaves it set for the next one.
        MydroidApp.getInstance().setFirstRun(false);
        return result;
    }

    /**
     * "flag" "apks" lists APK files found by ScannerFiles.listMediaFiles; "apps" lists installed
     * applications. Both "flag" and "refresh" must be present, because getString throws on a
     * missing key; the catch then answers with status "fail". An unrecognised flag leaves the
     * result empty, with no status.
     */
    private static JSONObject listApps(Context context, JSONObject data) {
        JSONObject result = new JSONObject();
        JSONObject dataObject = null;
        try {
            dataObject = new JSONObject();
            JSONObject jsonObject = null;
            JSONArray jsonArray = new JSONArray();
            int number = 0;
            long apkSize = 0;
            PackageManager manager = context.getPackageManager();
            String flag = data.getString("flag");
            String refresh = data.getString("refresh");
            boolean isRefresh = false;
            if (refresh != null && refresh.equals("refresh")) {
                isRefresh = true;
            }
            if (flag.equals("apks")) {
                long size = 0;
                List files = ScannerFiles.listMediaFiles(context);
                if (files != null) {
                    for (int i = 0; i < files.size(); i++) {
                        File targetFile = (File) files.get(i);
                        if (targetFile != null && targetFile.exists()) {
                            // The size is read before parsing but added to the total only when the
                            // file parses as a package, so "Size" sums only the listed entries.
                            size = targetFile.length();
                            jsonObject = apkFileToJson(targetFile, manager);
                            if (jsonObject != null && jsonObject.length() > 0) {
                                jsonArray.put(jsonObject);
                                number++;
                                apkSize += size;
                            }
                        }
                    }
                }

                dataObject.put("Num", number);
                dataObject.put("Size", apkSize);
                dataObject.put("List", jsonArray);
                result.put("data", dataObject);
                result.put("status", "success");
                Logger.print("list ------------ " + dataObject);
            } else if (flag.equals("apps")) {
                dataObject = buildAppList(manager, isRefresh, context);
                result.put("status", "success");
                result.put("data", dataObject);
            }
        } catch (Exception e) {
            try {
                result.put("data", dataObject);
                result.put("status", "fail");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Builds one installed-app entry; returns null for an empty package name or on any exception.
     * The entry's size is the length of the APK at sourceDir, and icon is a URL built by
     * MediaScanner.getAppThumbUrl.
     */
    private static JSONObject appInfoToJson(ApplicationInfo appInfo,
                                            PackageManager manager) {
        JSONObject object = null;
        try {
            String pkgname = appInfo.packageName;
            if (pkgname != null && pkgname.length() > 0) {
                PackageInfo packageInfo = manager.getPackageInfo(pkgname, 0);
                if (packageInfo != null) {
                    long lastTime = 0;
                    object = new JSONObject();
                    File source = new File(appInfo.sourceDir);
                    // PackageInfo.lastUpdateTime only exists from API level 9 (Gingerbread), so
                    // older systems fall back to the APK file's modification time.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        lastTime = source.lastModified();
                    } else {
                        lastTime = packageInfo.lastUpdateTime;
                    }
                    object.put("appName", appInfo.loadLabel(manager).toString());
                    object.put("pkgName", pkgname);
                    object.put("vName", packageInfo.versionName);
                    object.put("time", lastTime);
                    object.put("size", source.length());
                    object.put("icon", MediaScanner.getAppThumbUrl(pkgname));
                }
            } else {
                object = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Lists the cached installed apps, counting entries and summing their "size" values. isRefresh
     * is passed to PackageUtils.getCachedApplications. An exception skips the puts, so the
     * returned object can lack Num, Size and List.
     */
    private static JSONObject buildAppList(PackageManager manager,
                                           boolean isRefresh, Context context) {
        JSONObject result = new JSONObject();
        int number = 0;
        long size = 0;
        JSONArray jsonArray = new JSONArray();
        try {
            List installedApps = PackageUtils.getCachedApplications(
                    context, isRefresh);
            if (installedApps != null && installedApps.size() > 0) {
                for (int i = 0; i < installedApps.size(); i++) {
                    JSONObject appObject = appInfoToJson(
                            (ApplicationInfo) installedApps.get(i), manager);
                    if (appObject != null && appObject.length() > 0) {
                        jsonArray.put(appObject);
                        number++;
                        size += appObject.getLong("size");
                    }
                }
            }
            result.put("Num", number);
            result.put("Size", size);
            result.put("List", jsonArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Describes an APK file by its file name, not its app label, plus path, versionName, size and
     * modification time. Returns null when the file is missing or the package manager cannot parse
     * it.
     */
    private static JSONObject apkFileToJson(File targetFile,
                                            PackageManager manager) {
        JSONObject result = null;
        try {
            if (targetFile != null && targetFile.exists()) {
                String absPath = targetFile.getPath();
                PackageInfo packageInfo = manager.getPackageArchiveInfo(
                        absPath, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    result = new JSONObject();
                    String versionName = packageInfo.versionName;
                    result.put("appName", targetFile.getName());
                    result.put("path", absPath);
                    result.put("vName", versionName);
                    result.put("size", targetFile.length());
                    result.put("time", targetFile.lastModified());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists a directory for the client. "attr" must be "dir", "file" or "all"; anything else
     * throws JSONException, and dispatchRequest then returns its preset "fail" response. src "/"
     * lists the disk roots; any other src is mapped through DiskPathRegistry. Error cases return a
     * status message without data.
     */
    private static JSONObject listFiles(JSONObject jsonObject)
            throws JSONException {
        JSONObject result = new JSONObject();

        String src = jsonObject.getString("src");
        String attr = jsonObject.getString("attr");

        boolean isDirIncluded = false;
        boolean isFileIncluded = false;

        if (attr.equals("dir")) {
            isDirIncluded = true;
            isFileIncluded = false;
        } else if (attr.equals("file")) {
            isDirIncluded = false;
            isFileIncluded = true;
        } else if (attr.equals("all")) {
            isDirIncluded = true;
            isFileIncluded = true;
        } else {
            throw new JSONException("Undefined list attr: " + attr);
        }
        // mount points
        if (src.equals("/")) {
            List roots = DiskPathRegistry.listDisks();
            if (roots != null) {
                Collections.sort(roots);
            }
            JSONObject data = new JSONObject();
            String realPath = "/";
            data.put("path", realPath);
            JSONArray files = new JSONArray();

            for (Object f : roots) {
                JSONObject fileObj = new JSONObject();
                File file = (File) f;
                String mountName = DiskPathRegistry.findMountName(file
                        .getPath());
                if (mountName != null) {
                    // The first character of the mount name is dropped, so a name such as "/SD" is
                    // shown as "SD".
                    mountName = mountName.substring(1);
                    fileObj.put("name", mountName);
                } else {
                    fileObj.put("name", file.getName());
                }
                fileObj.put("type",
                        "dir");
                long lastAccess = file.lastModified();
                // A root whose modification time is unknown (0) is shown with the current time
                // instead.
                if (lastAccess <= 0) {
                    lastAccess = System.currentTimeMillis();
                }
                fileObj.put("last", lastAccess);
                files.put(fileObj);
            }
            data.put("files", files);
            result.put("data", data);
            result.put("status", "success");
        } else {
            // Doubled slashes are collapsed before mapping so that "/sdcard//a" and "/sdcard/a"
            // map alike.
            src = src.replace("//", "/");
            String realPath = DiskPathRegistry.mapToRealPath(src);
            if (realPath == null) {
                JSONObject data = new JSONObject();
                data.put("path", "/");
                // org.json drops a key that is put with a null value, so an unmapped path yields
                // success with path "/" and no "files" key.
                data.put("files", null);
                result.put("data", data);
                result.put("status",
                        "success");
            } else {
                File target = new File(realPath);
                if (target.isFile()) {
                    result.put("status",
                            "Can not list on file");
                } else {
                    if (target.exists()) {
                        File[] fileArray = target.listFiles();
                        // listFiles returns null on an I/O error as well as for an unreadable
                        // directory, so those cases and an empty folder all give success with the
                        // path and no "files" key.
                        if (fileArray == null || fileArray.length == 0) {
                            JSONObject data = new JSONObject();
                            data.put("path", src);
                            result.put("data", data);
                            result.put("status",
                                    "success");
                        } else {
                            FileNameComparator fileComparator = new FileNameComparator();
                            if (fileComparator != null) {
                                Arrays.sort(fileArray, fileComparator);
                            }

                            JSONArray files = new JSONArray();
                            boolean isShowHiddenFiles = MydroidApp.getInstance()
                                    .showHiddenFiles();
                            for (File file : fileArray) {
                                // Names that start with "." count as hidden and are listed only
                                // when the app's show-hidden setting is on.
                                if (!isShowHiddenFiles && file.getName().startsWith(".")) {
                                    continue;
                                }
                                long lastModified = file.lastModified();
                                if (file.isDirectory()) {
                                    if (isDirIncluded) {
                                        JSONObject fileObj = new JSONObject();
                                        fileObj.put("name",
                                                file.getName());
                                        fileObj.put("type",
                                                "dir");
                                        fileObj.put("last", lastModified);
                                        // Directories always report size 0; only regular files
                                        // carry their real length.
                                        fileObj.put("size", 0);
                                        files.put(fileObj);
                                    }
                                } else {
                                    if (isFileIncluded) {
                                        JSONObject fileObj = new JSONObject();
                                        fileObj.put("name", file.getName());
                                        fileObj.put("type", "file");
                                        fileObj.put("size", file.length());
                                        fileObj.put("last", lastModified);
                                        files.put(fileObj);
                                    }
                                }
                            }

                            JSONObject data = new JSONObject();
                            // The path echoed back is the client's virtual src, not the real path,
                            // so the client can keep building paths from it.
                            data.put("path", src);
                            data.put("files", files);
                            result.put("data", data);
                            result.put("status",
                                    "success");
                        }
                    } else {
                        result.put("status",
                                "Folder does not exist");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Routes one file, media or app request on its "type". The response starts as
     * {"status":"fail"}, so an unknown type, or an exception thrown before a handler returns,
     * yields that failure. Handlers assigned to response replace the object; the "documents",
     * "openurl", "putclip", "backup", "del_install" and "del_old" branches add fields to the
     * preset instead. reJoin only reaches the "totalcapacity" handler.
     */
    public static JSONObject dispatchRequest(JSONObject request,
                                             Context context, boolean reJoin) {
        JSONObject response = null;
        try {
            response = new JSONObject();
            response.put("status", "fail");
            String type = request.getString("type");
            if (type.equals("list")) {
                response = listFiles(request);
            } else if (type.equals("copy")) {
                response = FileUtils.pasteFiles(request, context);
            } else if (type.equals("delete")) {
                StatsReporter.report(23);
                response = deleteFiles(request, context);
            } else if (type.equals("deletemedia")) {
                StatsReporter.report(23);
                response = deleteMediaFiles(request,
                        context);
            } else if (type.equals("rename")) {
                StatsReporter.report(24);
                response = renameFile( request,
                        context);
            } else if (type.equals("create")) {
                StatsReporter.report(21);
                response = createFolder(request);
            } else if (type.equals("totalcapacity")) {
                response = handleTotalCapacity(
                        request, context, reJoin);
            } else if (type.equals("getgallery")) {
                response = buildGalleryList(context);
            } else if (type.equals("music")) {
                response = buildMusicList(context);
            } else if (type.equals("video")) {
                response = buildVideoList(context);
            } else if (type.equals("documents")) {
                JSONArray array = ScannerFiles.queryFileJson(context,
                        FileUtils.documentExtensions);
                // The documents list is written into the preset response, so a JSON error here
                // still leaves status "fail".
                response.put("data", array);
                response.put("status",
                        "success");
                Logger.debug("getdocuments size " + array.length());
            } else if (type.equals("openurl")) {
                StatsReporter.report(19);
                if (openUrl( request, context)) {
                    response.put("status",
                            "success");
                }
            } else if (type.equals("putclip")) {
                StatsReporter.report(20);
                if (putClipboard(request, context)) {
                    response.put("status",
                            "success");
                }
            } else if (type.equals("setringtone")) {
                response = setRingtone(request, context);
            } else if (type.equals("allapps")) {
                response = listApps(context, request);
            } else if (type
                    .equals("uninstall")) {
                response = uninstallApps( request, context);
            } else if (type
                    .equals("backup")) {
                try {
                    backupApps(request, context);
                    response.put("status",
                            "success");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type.equals("del_install")) {
                // deleteInstallPackages returns the count of failed deletions, or 1 on an early
                // stop, so only a result of 0 marks success.
                int count = deleteInstallPackages(context);
                if (count <= 0) {
                    response.put("status", "success");
                }
            } else if (type.equals("del_old")) {
                try {
                    deleteOldApkVersions(context);
                    response.put("status", "success");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The isRecycled check lets this be called more than once on the same bitmap, or with null.
     */
    public static void recycleBitmap(Bitmap b) {
        if (b != null && !b.isRecycled()) {
            b.recycle();
        }
    }

    /**
     * Streams a file to the client. Only the open-ended "bytes=N-" form of Range is honoured;
     * other forms such as "0-99" or "-500" do not end in '-' and get the whole file with status
     * 200. Example: a 1000-byte file and "bytes=500-" give status 206, "Content-Range: bytes
     * 500-999/1000" and 500 body bytes. A start past the end gives 416, while a start equal to the
     * length is accepted.
     */
    @SuppressWarnings("resource")
    public static void sendFile(File resource,
                                HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        long content_length = resource.length();
        OutputStream outStream = null;
        response.setHeader("Content-Type", FileUtils.getMimeType(resource));
        response.setHeader("Connection", "Keep-Alive");
        String range = request.getHeader("Range");
        if (range != null && range.length() > 0) {
            if (range.startsWith("bytes=")) {
                // Strips the unit prefix so that only the "N-" part remains to be parsed.
                range = range.substring("bytes=".length(),
                        range.length());
            }
            int index = range.length() - 1;
            // Only a range whose last character is '-' takes the partial branch; everything else
            // falls through to the full response below.
            if (range.charAt(index) == '-') {
                range = range.substring(0, index);
                // Long.valueOf throws NumberFormatException on a non-numeric start, and that
                // propagates as an IOException-free runtime error to the caller.
                long range_start = Long.valueOf(range);
                if (range_start > content_length) {
                    response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return;
                }
                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("Content-Range", "bytes " + range_start + "-"
                        + (content_length - 1) + "/" + content_length);
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);// 重要步骤 206表示部分下载
                RandomAccessFile fileOfRead = new RandomAccessFile(resource, "r");
                // Seeking to the start offset is what makes the body begin at byte N instead of
                // byte 0.
                fileOfRead.seek(range_start);
                int content_all_length = (int) fileOfRead.length();
                outStream = response.getOutputStream();
                byte[] buffer = new byte[1024];
                // Only a non-zero start sets Content-Length before the body and switches to a 10
                // KB buffer; "bytes=0-" keeps the 1 KB buffer.
                if (range_start > 0) {
                    int totalLength = (int) (content_length - range_start);
                    response.setContentLength(totalLength);
                    response.setHeader("Content-Range", "bytes " + range_start
                            + "-" + (content_length - 1) + "/"
                            + content_all_length);
                    buffer = new byte[10240];
                }
                int readLength = fileOfRead.read(buffer);
                while (readLength > 0) {
                    outStream.write(buffer, 0, readLength);
                    readLength = fileOfRead.read(buffer);
                }
                outStream.close();
                response.setContentLength((int) (content_all_length - range_start));
                response.setHeader("Content-Range", "bytes " + range_start
                        + "-" + (content_all_length - 1) + "/"
                        + content_all_length);
                return;
            }
        }
        // For a request without a usable Range, the whole file is sent with status 200.
        response.setStatus(HttpServletResponse.SC_OK);
        InputStream inputStream = new FileInputStream(resource);
        // For a FileInputStream that has just been opened, available() reports the bytes left to
        // read, which here is the file length.
        response.setContentLength(inputStream.available());
        outStream = response.getOutputStream();
        byte[] buf = new byte[10240];
        int len = inputStream.read(buf);
        while (len > 0) {
            outStream.write(buf, 0, len);
            len = inputStream.read(buf);
        }
        outStream.close();
    }

    /**
     * Sends a bundled asset with a content type chosen by extension: ".css", ".js", or
     * octet-stream for anything else. The body is gzip-compressed when Utils.isGzipAccepted gives
     * Accept-Encoding a q value above 0. AssetManager.open throws IOException for a missing asset
     * before any body is written.
     */
    public static void sendAsset(String path,
                                 HttpServletRequest request, HttpServletResponse response,
                                 Context context) throws IOException {
        if (path.endsWith(".css")) {
            response.addHeader("Content-Type", "text/css");
        } else if (path.endsWith(".js")) {
            response.addHeader("Content-Type", "application/x-javascript");
        } else {
            response.addHeader("Content-Type", "application/octet-stream");
        }

        AssetManager assetManager = context.getAssets();
        InputStream inStream = assetManager.open(path);

        String acceptGzip = request.getHeader("Accept-Encoding");
        float q = Utils.isGzipAccepted(acceptGzip);

        if (q > 0) {
            try {
                // The encoding header is set before the output stream is obtained, because headers
                // must be in place before the body starts.
                response.setHeader("Content-Encoding", "gzip");
                OutputStream outStream = response.getOutputStream();
                GZIPOutputStream zipOut = new GZIPOutputStream(outStream);
                CommonUtils.copyStream(inStream, zipOut, 4096);
            } catch (Exception e) {
                // If compression throws, the rest of the asset is copied uncompressed to the
                // response output.
                e.printStackTrace();
                OutputStream outStream = response.getOutputStream();
                CommonUtils.copyStream(inStream, outStream, 4096);
            }
        } else {
            OutputStream outStream = response.getOutputStream();
            CommonUtils.copyStream(inStream, outStream, 4096);
        }
    }

    // 音頻根據Id查詢信息
    private static Cursor queryAudioById(Context context,
                                         String[] selectionArgs) {
        // Returns the DATA column of the single audio row whose _id equals selectionArgs[0]; the
        // caller closes the cursor.
        String[] columns = new String[]{MediaStore.Audio.Media.DATA};
        String selection = MediaStore.Audio.Media._ID + " = ?";
        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection,
                selectionArgs, null);
    }

    /**
     * Scales the bitmap so its shorter side becomes 190 px while keeping the aspect ratio; a
     * square image uses its width. Example: 400x300 gives a scale of 190/300 ≈ 0.633, so the
     * result is about 253x190. Images smaller than 190 px are scaled up, e.g. a 95-px short side
     * doubles.
     */
    private static Bitmap resizeThumbnail(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale;
        if (w > h) {
            scale = (float) 190 / h;
        } else {
            scale = (float) 190 / w;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The final true turns on bilinear filtering, which smooths the result when shrinking by
        // large factors.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * Loads the file's bitmap through BitmapLoader with 3 as the last argument. If that yields
     * null, it falls back to the default file icon, which can itself be null if the icon is not a
     * BitmapDrawable.
     */
    public static Bitmap loadThumbnail(String path, Context context) {
        Bitmap thumb = BitmapLoader
                .loadBitmap(context, path, 3);
        if (thumb == null) {
            Drawable d = FileUtils.getDefaultIcon(context);
            if (d instanceof BitmapDrawable) {
                thumb = ((BitmapDrawable) d).getBitmap();
            }
        }
        return thumb;
    }


    public static String resolveMediaPath(Context context, String type,
                                          String identifier) {
        // Passes the call straight through to getMediaPath with the same arguments and result.
        return getMediaPath(context, type, identifier);
    }

    /**
     * Lists images from MediaStore, keeping only rows whose file still exists, then appends images
     * found by WeChatImageScanner. Those extra images get ids "-1", "-2" and so on, which are
     * stored in its cache for later thumbnail and path lookups. The cache is cleared before it is
     * refilled, so the ids restart from -1 on every call and may then point to different files.
     * When external storage is not mounted, the result is success with an empty array.
     */
    private static JSONObject buildGalleryList(Context context)
            throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();
        String status = Environment
                .getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            Cursor cursor = queryImagesCursor(context, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int columnIndex;
                    try {
                        columnIndex = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                        String fullPath = cursor
                                .getString(columnIndex);
                        if (fullPath != null) {
                            File targetFile = new File(fullPath);
                            if (!targetFile.exists()) {
                                // Inside a do-while, continue jumps to the moveToNext() condition,
                                // so a missing file skips just this row.
                                continue;
                            }
                            JSONObject file = new JSONObject();
                            columnIndex = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                            int fileId = cursor.getInt(columnIndex);
                            columnIndex = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                            String fileName = cursor.getString(columnIndex);
                            columnIndex = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                            String fileDir = cursor.getString(columnIndex);
                            columnIndex = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                            long fileSize = cursor.getLong(columnIndex);
                            columnIndex = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
                            long lastModified = cursor.getLong(columnIndex);
                            file.put("id", fileId);
                            file.put("name", fileName);
                            file.put("dir", fileDir);
                            file.put("size", fileSize);
                            file.put("path", fullPath);
                            // MediaStore DATE_MODIFIED is in seconds, so it is multiplied by 1000
                            // to match the millisecond times of the scanner entries further down.
                            file.put("time",
                                    lastModified * 1000);
                            String identifier = fileId + "";
                            file.put(
                                    "thumb",
                                    MediaScanner.getThumbUrl(identifier,
                                            1));
                            resultArray.put(file);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
            if (WeChatImageScanner.cache != null) {
                WeChatImageScanner.cache.clear();
            }
            if (WeChatImageScanner.findImageDirs(context) != null) {
                List weixinImgs = WeChatImageScanner
                        .findImages(context);
                int index = 0;
                for (int i = 0; i < weixinImgs.size(); i++) {
                    File file = (File) weixinImgs.get(i);
                    if (file.exists()) {
                        JSONObject object = new JSONObject();
                        // Pre-increment makes the first scanner id "-1"; the "-" is what
                        // getThumbnail and getMediaPath test to pick the cache over MediaStore.
                        String val = "-" + (++index);
                        object.put("id", val);
                        object.put("name", file.getName());
                        object.put("dir", "WeChat");
                        object.put("size", file.length());
                        object.put("path", file.getPath());
                        object.put("thumb", MediaScanner.getThumbUrl(
                                        val, 1));
                        long lastModifyTime = file.lastModified();
                        // File.lastModified is already in milliseconds, so it is not scaled the
                        // way the MediaStore entries are.
                        object.put("time",
                                lastModifyTime);
                        resultArray.put(object);
                        WeChatImageScanner.cache.put(val, file.getPath());
                    }
                }
            }

        }
        result.put("status", "success");
        result.put("data", resultArray);
        Logger.debug("getGallery size " + resultArray.length());
        return result;
    }

    /**
     * Creates one folder at the mapped src path. mkdir makes only the last path element, so a
     * missing parent or an existing folder gives "Can not create folder".
     */
    private static JSONObject createFolder(JSONObject request)
            throws JSONException {
        JSONObject result = new JSONObject();
        File folder = DiskPathRegistry.getFileForPath(request.getJSONObject("data").getString("src"));
        if (!folder.mkdir()) {
            result.put("status",
                    "Can not create folder");
        } else {
            result.put("status",
                    "success");
        }
        return result;
    }

    /**
     * Makes sure an upload target directory exists and is writable. Paths starting with "music",
     * "video", "image" or "apk" become a folder of that name under the external storage root; note
     * that any path starting with those words, such as "musicbox", is also matched. Other paths
     * are used as written, or mapped through DiskPathRegistry when they do not exist. Success
     * requires DocumentUriUtil.ensurePermission to grant access to the final path.
     */
    public static JSONObject prepareTargetDir(JSONObject request,
                                              Context context) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("status",
                "fail");
        String path = null;
        File target = null;
        if (request != null) {
            path = request.getString("path");
            if (path != null) {
                if (path.startsWith("music")) {
                    path = Environment.getExternalStorageDirectory()
                            .getPath() + File.separator + "music";
                } else if (path.startsWith("video")) {
                    path = Environment.getExternalStorageDirectory()
                            .getPath() + File.separator + "video";
                } else if (path.startsWith("image")) {
                    path = Environment.getExternalStorageDirectory()
                            .getPath() + File.separator + "image";
                } else if (path.startsWith("apk")) {
                    path = Environment.getExternalStorageDirectory()
                            .getPath() + File.separator + "apk";
                } else {
                    File targetDir = com.valvolio.GFile.FileUtils.toFile(path);
                    // The mapping is tried only when the literal path does not exist, so an
                    // existing real path is used as-is.
                    if (!targetDir.exists()) {
                        String realPath = DiskPathRegistry
                                .mapToRealPath(path);
                        target = com.valvolio.GFile.FileUtils.toFile(realPath);
                        path = target.getPath();
                    }
                }
                target = com.valvolio.GFile.FileUtils.toFile(path);
                if (!target.exists()) {
                    // mkdirs creates every missing parent as well, unlike the single mkdir in
                    // createFolder.
                    target.mkdirs();
                }
            }
        }
        boolean isOk = false;
        if (request != null && context != null) {
            isOk = DocumentUriUtil.ensurePermission(context, path);
        }
        if (isOk) {
            result.put("status", "success");
        }
        return result;
    }

    /**
     * Handles the "totalcapacity" request and always answers with buildStorageInfo. With reJoin,
     * it closes LoadingActivity, sends message 1 to RealMainActivity when that exists, and reports
     * a user action of type 1 or 2 for the session token. Without reJoin, it reports type 3 for
     * the request's token, closes LoadingActivity and sends message 5; any exception, such as a
     * missing main activity, is caught.
     */
    private static JSONObject handleTotalCapacity(JSONObject request,
                                                  Context context, boolean reJoin)
            throws JSONException {
        if (reJoin) {
            if (RealMainActivity.getInstance() != null) {
                if (LoadingActivity.getInstance() != null) {
                    LoadingActivity.getInstance().finish();
                }
                Message msg = new Message();
                msg.what = 1;
                RealMainActivity.getInstance().getHandler()
                        .sendMessage(msg);
            }
            String token = AuthState.getToken();
            // A token already present in RequestHelper.pendingTokens is not reported again, which
            // prevents duplicate reports for the same session.
            if (RequestHelper.pendingTokens.size() <= 0
                    || !RequestHelper.pendingTokens
                    .contains(token)) {
                int pendingRequestType = RequestHelper.pendingRequestType;
                int type = 1;
                // Pending request types 0 and 1 both map to action type 1; any other value maps to
                // 2.
                if (pendingRequestType == 0 || pendingRequestType == 1) {
                    type = 1;
                } else {
                    type = 2;
                }
                RequestHelper.sendUserAction(context, type, token);
            }

        } else {
            if (request.has("token")) {
                String token = request.getString("token");
                if (token != null) {
                    if (RequestHelper.pendingTokens.size() <= 0
                            || !RequestHelper.pendingTokens
                            .contains(token)) {
                        RequestHelper.sendUserAction(context, 3, token);
                    }
                }
            }
            try {
                if (LoadingActivity.getInstance() != null) {
                    LoadingActivity.getInstance().finish();
                }
                Message msg = new Message();
                msg.what = 5;
                RealMainActivity.getInstance().getHandler()
                        .sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buildStorageInfo(context);
    }


    // 根據視屏的Id查詢視屏信息
    private static Cursor queryVideoById(Context context,
                                         String[] selectionArgs) {
        // Returns the DATA column of the single video row whose _id equals selectionArgs[0]; the
        // caller closes the cursor.
        String[] columns = new String[]{MediaStore.Video.Media.DATA};
        return context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Video.Media._ID + " = ?", selectionArgs, null);
    }

    /**
     * Lists all audio rows on external storage whose file exists and has a length above zero,
     * checked on disk. The reported "size" is MediaStore's SIZE column, while "date" stays in
     * seconds, unlike the gallery and video lists. An exception stops the listing but still
     * returns success with the entries gathered so far, and the cursor is closed in every case.
     */
    private static JSONObject buildMusicList(Context context)
            throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray resultsArray = new JSONArray();
        String status = Environment
                .getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            Cursor cursor = null;
            try {
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String[] columns = {MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST_ID};
                String selection = null;
                String[] selectionArgs = null;
                String sortOrder = null;
                cursor = context.getContentResolver().query(uri, columns,
                        selection, selectionArgs, sortOrder);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String fullPath = cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Audio.Media.DATA));
                            File targetFile = new File(fullPath);
                            if (!targetFile.exists()) {
                                continue;
                            }
                            long filesize = targetFile.length();
                            // Zero-length files are left out even though MediaStore still lists
                            // them.
                            if (filesize > 0) {
                                JSONObject file = new JSONObject();
                                String audioId = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Audio.Media._ID));
                                String audioName = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                                file.put("id", audioId);
                                file.put("name",
                                        audioName);
                                long duration = cursor.getLong(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.DURATION));
                                file.put("time", duration);
                                String artist = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                                // Angle brackets are removed from artist names, so a placeholder
                                // such as "<unknown>" arrives as "unknown"; a null or empty artist
                                // becomes "".
                                if (artist != null && !artist.equals("")) {
                                    artist = artist.replace("<", "");
                                    artist = artist.replace(">", "");
                                    file.put("artist", artist);
                                } else {
                                    artist = "";
                                    file.put("artist", artist);
                                }

                                String artistId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                                file.put("artistid", artistId);

                                String album = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                                file.put("album",
                                        album);
                                long cursorSize = cursor.getLong(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.SIZE));
                                file.put("size", cursorSize);
                                long dateModified = cursor.getLong(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                                file.put("date",
                                        dateModified);
                                file.put("path", fullPath);
                                resultsArray.put(file);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.print("getMusic exception " + e.getMessage().toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        result.put("data", resultsArray);
        result.put("status", "success");
        Logger.debug("getMusic size " + resultsArray.length());
        return result;
    }

    /**
     * Routes SMS requests to SmsUtils and puts results under "Data" with a capital D. An unknown
     * type, or an exception outside "sendsms", returns an object with no status at all. "sendsms"
     * expects "msg" and a JSON array "number"; a failure there gives status "fail".
     */
    public static JSONObject dispatchSms(JSONObject msgObject,
                                         Context context) {
        JSONObject result = new JSONObject();
        try {
            String type = msgObject.getString("type");
            if (type.equals("getmsglist")) {
                JSONArray smsList = SmsUtils.getSmsList(context);
                result.put("Data", smsList);
                result.put("status",
                        "success");
            } else if (type.equals("getconversation")) {
                String number = msgObject.getString("number");
                JSONObject contact = SmsUtils.getContactByNumber(number, context);
                result.put("Data", contact);
                result.put("status", "success");
            } else if (type.equals("sendsms")) {
                try {
                    String sms_content = msgObject
                            .getString("msg");
                    JSONArray array = msgObject
                            .getJSONArray("number");
                    JSONArray callbackObject = SmsUtils.sendSmsToNumbers(context, sms_content, array);
                    result.put("Data", callbackObject);
                    result.put("status",
                            "success");
                } catch (Exception e) {
                    result.put("status",
                            "fail");
                }
            } else if (type.equals("delsms")) {
                JSONArray jsonArray = SmsUtils.deleteSmsThreads(msgObject,
                        context);
                result.put("Data", jsonArray);
                result.put("status", "success");
            } else if (type.equals("searchsms")) {
                String key = msgObject.getString("key");
                JSONArray jsonArray = SmsUtils.searchThreadIds(key, context);
                result.put("Data", jsonArray);
                result.put("status", "success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(" sms error ");
        }
        return result;
    }

    /**
     * Reports whether a trimmed lang equals the name of a file in the assets folder wps/lang. The
     * match is exact, so any file extension must be part of lang. A listing error leaves the
     * result false.
     */
    public static boolean isLanguageAvailable(String lang, Context context) {
        boolean result = false;
        AssetManager assets = context.getAssets();
        try {
            String languageFiles[] = assets.list("wps/lang");
            for (int i = 0; i < languageFiles.length; i++) {
                if (languageFiles[i].equals(lang.trim())) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same fallback as loadThumbnail, with 1 as the BitmapLoader argument; getThumbnail uses it
     * for cached scanner images.
     */
    private static Bitmap loadDefaultThumbnail(String path, Context context) {
        Bitmap thumb = BitmapLoader.loadBitmap(context, path,
                1);
        if (thumb == null) {
            Drawable d = FileUtils.getDefaultIcon(context);
            if (d instanceof BitmapDrawable) {
                thumb = ((BitmapDrawable) d).getBitmap();
            }
        }
        return thumb;
    }

    /**
     * Lists video rows whose file exists, converting DATE_MODIFIED from seconds to milliseconds.
     * Each thumb URL uses type 0, which matches getThumbnail's video case. An exception stops the
     * listing and returns success with the entries so far; the cursor is always closed.
     */
    @SuppressWarnings("resource")
    private static JSONObject buildVideoList(Context context)
            throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray resultsArray = new JSONArray();
        String status = Environment
                .getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String fullPath = cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Video.Media.DATA));
                            File targetFile = new File(fullPath);
                            if (targetFile.exists()) {
                                JSONObject file = new JSONObject();
                                String videoId = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Video.Media._ID));
                                long dateModified = cursor.getLong(cursor
                                        .getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                                file.put("id", videoId);
                                String videoName = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                                file.put("name",
                                        videoName);
                                long duration = cursor.getLong(cursor
                                        .getColumnIndex(MediaStore.Video.Media.DURATION));
                                file.put("time", duration);
                                long cursorSize = cursor.getLong(cursor
                                        .getColumnIndex(MediaStore.Video.Media.SIZE));
                                file.put("size", cursorSize);
                                file.put("date", dateModified * 1000);
                                file.put("path", fullPath);
                                String videoDir = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                                file.put("dir", videoDir);
                                file.put("thumb",
                                        MediaScanner.getThumbUrl("" + videoId,
                                                0));
                                resultsArray.put(file);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        result.put("data", resultsArray);
        result.put("status", "success");
        Logger.debug("getVideo size " + resultsArray.length());
        return result;
    }

    /**
     * Starts the installer for each path, using the literal path or else the DiskPathRegistry
     * mapping. It then records packageName -> file name with PackageActionReceiver for the install
     * event that follows. A missing file or a null context returns null at once, after the
     * installers for earlier entries have already started. An exception gives status
     * "SC_INTERNAL_SERVER_ERROR".
     */
    public static JSONObject installPackages(JSONObject request,
                                             Context context) {
        JSONObject result = null;
        try {
            result = new JSONObject();
            JSONArray array = request.getJSONArray("src");
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String absPath = array.getString(i);
                File source = com.valvolio.GFile.FileUtils.toFile(absPath);
                if (!source.exists()) {
                    source = DiskPathRegistry.getFileForPath(absPath);
                }
                if (!source.exists()) {
                    result.put("status", "not found ");
                    return null;
                }
                if (context == null) {
                    result.put("status", "not found ");
                    return null;
                }
                PackageManager manager = context.getPackageManager();
                // The installer is started before the archive is parsed, so a file that fails to
                // parse is still handed to the installer but is not recorded.
                AndroidUtils.installApk(source, context);
                int flags = PackageManager.GET_ACTIVITIES;
                PackageInfo packageInfo = manager.getPackageArchiveInfo(
                        source.getPath(), flags);
                if (packageInfo != null) {
                    String packageName = packageInfo.packageName;
                    String filename = source.getName();
                    if (packageName != null && filename != null) {
                        PackageActionReceiver.addInstall(packageName, filename);
                    }
                }
            }
            result.put("status", "success");
        } catch (Exception e) {
            try {
                result.put("status", "SC_INTERNAL_SERVER_ERROR");
            } catch (Exception ex) {
            }
            return result;
        }
        return result;
    }

    /**
     * Deletes scanned APK files whose package is already installed and returns the count of failed
     * deletions. A denied permission stops the whole pass and returns 1. The installed-package set
     * is fetched again for every matching file.
     */
    private static int deleteInstallPackages(Context context) {
        int failCount = 0;
        StatsReporter.report(28);
        PackageManager manager = context.getPackageManager();
        List files = ScannerFiles.listMediaFiles(context);
        if (files != null && files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                File file = (File) files.get(i);
                if (file.exists()) {
                    if (context == null) {
                        return 1;
                    }
                    // Deleting on removable storage may need a document-tree grant, so the grant
                    // is checked before each deletion.
                    if (!DocumentUriUtil.ensurePermission(context, file.getPath())) {
                        return 1;
                    }
                    PackageInfo packageInfo = manager.getPackageArchiveInfo(
                            file.getPath(), PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null) {
                        String packageName = packageInfo.applicationInfo.packageName;
                        Set packages = PackageUtils.getInstalledPackageNames(context);
                        if (packages != null && packages.size() > 0) {
                            if (packages.contains(packageName)) {
                                boolean deleteRet = file.delete();
                                if (!deleteRet) {
                                    failCount++;
                                }
                            }
                        }
                    }

                }

            }
        }
        return failCount;
    }

    /**
     * Routes contact and call-log requests. The result starts as status "fail"; group handlers,
     * "delcontact" and "contactgroup" replace the whole object, while the other branches add
     * fields to it. An unknown type or an outer exception returns the preset failure.
     */
    public static JSONObject dispatchContact(JSONObject msgObject,
                                             Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "fail");
            String type = msgObject.getString("type");
            if (type.equals("contactgroup")) {
                result = ContactsHelper.getGroupsResponse(context);
            } else if (type.equals("addgroup")) {
                result = ContactsHelper.addGroup(msgObject, context);
            } else if (type.equals("editgroup")) {
                result = ContactsHelper.renameGroup(msgObject, context);

            } else if (type.equals("delgroup")) {
                result = ContactsHelper.deleteGroupResponse(msgObject, context);
            } else if (type.equals("getcontact")) {
                JSONArray contacts = ContactsHelper
                        .getAllContacts(context.getContentResolver());
                result.put("Data", contacts);
                result.put("status", "success");

            } else if (type.equals("getsinglecontact")) {
                // "row_contact_id" must be an int, or getInt throws and the outer catch keeps the
                // "fail" status.
                result.put("contact", ContactsHelper.getContactDetail(msgObject.getInt("row_contact_id"), context));
                result.put("status", "success");
            } else if (type.equals("addcontact")) {
                JSONObject object = ContactsHelper.insertContact(msgObject.getJSONObject("Data"), null, context.getContentResolver());
                if (object == null) {
                    result.put("status", "fail");
                } else {
                    result.put("contact", object);
                    result.put("status", "success");
                    StatsReporter.report(48);
                }
            } else if (type.equals("editcontact")) {
                JSONObject object = ContactsHelper.editContact(msgObject.getJSONObject("Data"), context);
                if (object == null) {
                    result.put("status", "fail");
                } else {
                    result.put("contact", object);
                    result.put("status", "success");
                    StatsReporter.report(50);
                }
            } else if (type.equals("delcontact")) {
                result = ContactsHelper.deleteContacts(msgObject, context);
            } else if (type.equals("getcalllog")) {
                JSONArray calllogs = ContactsHelper.getCallLogs(context);
                result.put("Data", calllogs);
                result.put("status", "success");
            } else if (type.equals("delcalllog")) {
                JSONArray array = msgObject.getJSONArray("id");
                int length = array.length();
                // Deleting stops at the first id that fails, and the status is "success" whatever
                // the count of deletions.
                for (int i = 0; i < length; i++) {
                    int id = array.getInt(i);
                    boolean isOK = ContactsHelper.deleteCallLog(id, context);
                    if (!isOK) {
                        break;
                    }
                }
                result.put("status", "success");
            } else if (type.equals("call")) {
                String num = msgObject.getString("number");
                try {
                    // ACTION_CALL needs the CALL_PHONE permission; without it startActivity throws
                    // a SecurityException, which becomes "fail".
                    Intent intent = new Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:" + num));
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that
                    // is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    result.put("status", "success");
                } catch (Exception e) {
                    result.put("status", "fail");
                }

            } else if (type.equals("getshortcontact")) {
                JSONArray contacts = ContactsHelper.getAllShortContacts(context.getContentResolver());
                result.put("Data", contacts);
                result.put("status", "success");

            } else if (type.equals("callend") || type.equals("reject")) {
                try {
                    ContactUtils.endCurrentCall(context);
                    result.put("status", "success");
                } catch (Exception e) {
                    e.printStackTrace();
                    result.put("status", "fail");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(" contact error ");
        }
        return result;
    }

    /**
     * Keeps only the APK with the highest versionCode for each package among the scanned files and
     * deletes the older ones as it goes. Example: files with codes 3, 5, 4 for one package: 3 is
     * kept, 5 replaces it and 3 is deleted, then 4 is lower than 5 and is deleted. Two files with
     * equal codes are both kept.
     */
    private static void deleteOldApkVersions(Context context) {
        StatsReporter.report(27);
        List files = ScannerFiles.listMediaFiles(context);
        if (files != null) {
            PackageManager manager = context.getPackageManager();
            ArrayMap<String, NamedValue> newestApks = new ArrayMap<String, NamedValue>();
            for (int i = 0; i < files.size(); i++) {
                File file = (File) files.get(i);
                if (file.exists()) {
                    int flags = PackageManager.GET_ACTIVITIES;
                    PackageInfo packageInfo = manager.getPackageArchiveInfo(
                            file.getPath(), flags);
                    if (packageInfo != null) {
                        String packageName = packageInfo.applicationInfo.packageName;
                        int versionCode = packageInfo.versionCode;
                        String absPath = file.getPath();
                        // The map holds, per package, the path and code of the newest file seen so
                        // far, which is what each later file is compared with.
                        if (!newestApks.containsKey(packageName)) {
                            newestApks.put(packageName,
                                    new NamedValue(absPath, versionCode));
                        } else {
                            if (newestApks.get(packageName).value < versionCode) {
                                String path = newestApks.get(packageName).name;
                                File source = new File(path);
                                source.delete();
                                newestApks.put(packageName,
                                        new NamedValue(absPath, versionCode));
                            } else if (newestApks.get(packageName).value > versionCode) {
                                file.delete();
                            }

                        }
                    }
                }
            }
            newestApks.clear();
        }
    }

    /**
     * Opens the URL with ACTION_VIEW and pins the stock browser component when that package is
     * installed; otherwise the system picks the handler. Returns false when "url" is missing or
     * startActivity throws, for example when nothing can handle the URL.
     */
    private static boolean openUrl(JSONObject msgObject,
                                   Context context) {
        boolean result = false;
        try {
            String urlString = msgObject
                    .getString("url");
            if (urlString != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri url = Uri.parse(urlString);
                intent.setData(url);
                if (PackageUtils.isInstalled(
                        "com.android.browser",
                        context.getPackageManager())) {
                    ComponentName comp = new ComponentName(
                            "com.android.browser",
                            "com.android.browser.BrowserActivity");
                    intent.setComponent(comp);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes each path in data.src, trying the literal path first and then the DiskPathRegistry
     * mapping. Paths that exist in neither form are skipped and do not count as failures. A null
     * context or a denied permission returns at once with no status, after earlier files have
     * already been deleted. The SD card is rescanned once after the loop, and failures are
     * reported as "notdel" with status "fail".
     */
    private static JSONObject deleteFiles(JSONObject request, Context context)
            throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject data = request.getJSONObject("data");
        JSONArray array = data.getJSONArray("src");
        int length = array.length();
        boolean isAllDeleted = true;
        int notDelete=0;
        for (int i = 0; i < length; i++) {

            String absPath = array.getString(i);
            File source = com.valvolio.GFile.FileUtils.toFile(absPath);
            if (!source.exists()) {
                source = DiskPathRegistry.getFileForPath(absPath);
            }
            if (source.exists()) {
                if (context == null) {
                    return result;
                }
                if (!DocumentUriUtil.ensurePermission(context, source.getPath())) {
                    return result;
                }
                boolean deleted = CommonUtils.deleteFileAndNotify(source, context);
                if (!deleted) {
                    isAllDeleted = false;
                    notDelete++;
                }
            }
        }
        // A single rescan after all deletions keeps the media index in step without scanning once
        // per file.
        CommonUtils.scanSdCard(context);
        if (isAllDeleted) {
            result.put("status", "success");
        } else {
            result.put("notdel",notDelete);
            result.put("status", "fail");
        }
        return result;
    }

    /**
     * Deletes media by id, resolving each id to a path through resolveMediaPath with the request's
     * flag: "music", "gallery", or any other value for video. An empty id array returns "fail"
     * with notdel 0. The parent directory of each existing file is rescanned so that MediaStore
     * drops the entry.
     */
    private static JSONObject deleteMediaFiles(
            JSONObject request, Context context) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray array = request.getJSONArray("id");
        String flag = request.getString("flag");
        int length = array.length();
        if (length <= 0) {
            result.put("notdel",0);
            result.put("status", "fail");
            return result;
        }
        boolean isAllDeleted = true;
        int notDelete=0;
        for (int i = 0; i < length; i++) {
            String identifier = array.getString(i);
            String targetPath = resolveMediaPath(context, flag, identifier);
            File source = com.valvolio.GFile.FileUtils.toFile(targetPath);
            if (source.exists()) {
                if (context == null) {
                    return result;
                }
                // A denied permission returns at once with no status key, leaving earlier
                // deletions in place.
                if (!DocumentUriUtil.ensurePermission(context, source.getPath())) {
                    return result;
                }
                boolean deleteState = CommonUtils.deleteFileAndNotify(source, context);
                if (!deleteState) {
                    isAllDeleted = false;
                    notDelete++;
                }
                MediaScanner.scanDirectory(context, source.getParent());
            }
        }
        if (isAllDeleted) {
            result.put("status", "success");
        } else {
            result.put("notdel",notDelete);
            result.put("status", "fail");
        }
        return result;
    }

    /**
     * Renames src to the name dst inside the same parent directory, so dst is a bare name, not a
     * path. An existing destination gives status "dir_file_exits". Audio, video and image files
     * are rescanned at their new path; other files have their ScannerFiles record moved from the
     * old path to the new one.
     */
    private static JSONObject renameFile(JSONObject request, Context context) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject data = request.getJSONObject("data");
        String src = data.getString("src");
        String dst = data.getString("dst");
        File srcDir = DiskPathRegistry.getFileForPath(src);
        // Falls back to the literal path when DiskPathRegistry returns null for src.
        if (srcDir == null) {
            srcDir = com.valvolio.GFile.FileUtils.toFile(src);
        }
        File dstDir = com.valvolio.GFile.FileUtils.getFile(srcDir.getParent(), dst);
        if (dstDir.exists()) {
            result.put("status", "dir_file_exits");
        } else {
            if (srcDir.renameTo(dstDir)) {
                result.put("status", "success");
                if (FileUtils.isAudio(dstDir.getName()) || FileUtils.isVideo(dstDir.getName()) || FileUtils.isImage(dstDir.getName())){
                    MediaScanner.scanFile(dstDir.getPath());
                } else {
                    ScannerFiles.renamePath(context,dstDir.getPath(),srcDir.getPath());
                }
            } else {
                result.put("status", "Can not rename");
            }
        }
        return result;
    }

    /**
     * Sends the clip text as a broadcast restricted by setPackage to this app's own package, so
     * only its receivers get it. Returns false when "clip" is missing.
     */
    private static boolean putClipboard(JSONObject msgObject, Context context) {
        boolean result = false;
        try {
            String clip = msgObject.getString("clip");
            Intent intentService = new Intent();
            intentService.putExtra("clip", clip);
            intentService
                    .setAction("com.valvolio.wps.widget.server.clipboard");
            intentService.setPackage(context.getPackageName());
            context.sendBroadcast(intentService);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets a music file as a system sound of the given ringtonetype and reports that type to
     * StatsReporter. A false result from setAsSystemSound leaves the result with no status key.
     */
    private static JSONObject setRingtone(JSONObject request,
                                          Context context) throws UnsupportedEncodingException, JSONException {
        JSONObject result = new JSONObject();
        String musicPath = request.getString("music_path");
        // The path is decoded twice to handle double encoding, e.g. "%252F" -> "%2F" -> "/".
        musicPath = URLDecoder.decode(musicPath, "UTF8");
        musicPath = URLDecoder.decode(musicPath, "UTF8");
        int ringtoneType = request.getInt("ringtonetype");
        if (MediaScanner.setAsSystemSound(context, musicPath, ringtoneType)) {
            switch (ringtoneType) {
                case 0:
                    StatsReporter.report(29);
                    break;
                case 1:
                    StatsReporter.report(30);
                    break;
                case 2:
                    StatsReporter.report(31);
                    break;
            }
            result.put("status",
                    "success");
        }
        return result;
    }

    /**
     * Uninstalls each package named in data.src. User apps, and any app on a device that is not
     * rooted, go through the standard uninstall flow and are recorded with PackageActionReceiver.
     * On a rooted device, a non-user app marked FLAG_SYSTEM has its APK file at sourceDir deleted;
     * any other such app goes through uninstallPackage. On success, a message of the form
     * "UNINS:package:label:suffix" goes to CommonUtils.handleMessage and to
     * InternetService.connection when present. An unknown package throws NameNotFoundException,
     * and dispatchRequest then keeps its "fail" response.
     */
    private static JSONObject uninstallApps(JSONObject request, Context context) throws PackageManager.NameNotFoundException, JSONException {
        JSONObject result = new JSONObject();
        JSONObject data = request.getJSONObject("data");
        JSONArray array = data.getJSONArray("src");
        int length = array.length();
        PackageManager manager = context.getPackageManager();
        for (int i = 0; i < length; i++) {
            ApplicationInfo appInfo = manager.getApplicationInfo(array.getString(i), PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_UNINSTALLED_PACKAGES
                    | PackageManager.GET_META_DATA);
            if (appInfo != null) {
                if (PackageUtils.isUserApp(appInfo) || !CommonUtils.isRooted()) {
                    AndroidUtils.uninstallApp(appInfo);
                    try {
                        String packageName = appInfo.packageName;
                        String appName = appInfo.loadLabel(manager).toString();
                        String flag = "systems";
                        if (PackageUtils.isUserApp(appInfo)) {
                            flag = "apps";
                        }
                        PackageActionReceiver.addUninstall(packageName, appName, flag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    boolean uninstalled = false;
                    String packageName = appInfo.packageName;
                    // FLAG_SYSTEM marks apps in the system image, which are removed by deleting
                    // their APK file rather than through the package manager.
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        uninstalled = PackageUtils.deleteSystemFile(appInfo.sourceDir);

                    } else {
                        uninstalled = PackageUtils.uninstallPackage(packageName, manager);
                    }
                    if (uninstalled) {
                        StatsReporter.report(26);
                        String msg = "UNINS:" + packageName + ":"
                                + appInfo.loadLabel(manager).toString() + ":";
                        if (PackageUtils.isUserApp(appInfo)) {
                            msg += "apps";
                        } else {
                            msg += "systems";
                        }
                        CommonUtils.handleMessage(msg);
                        if (InternetService.connection != null) {
                            InternetService.connection.send(msg);
                        }
                    }

                }
            }

        }
        result.put("status", "success");
        return result;
    }

    /**
     * Copies each named app's APK into the backup folder through PackageUtils.extractApkTo and has
     * each copy scanned. mkdir creates only the last folder of the backup path. An unknown package
     * throws NameNotFoundException, which skips the rest of the list; dispatchRequest then leaves
     * its "fail" status.
     */
    private static void backupApps(JSONObject request,
                                   Context context) throws PackageManager.NameNotFoundException,
            JSONException {
        JSONObject data = request.getJSONObject("data");
        JSONArray array = data.getJSONArray("src");
        int length = array.length();
        PackageManager manager = context.getPackageManager();
        String backupDir = CommonUtils.getBackupAppsDir();
        File backupDirFile = new File(backupDir);
        if (!backupDirFile.exists()) {
            backupDirFile.mkdir();
        }
        for (int i = 0; i < length; i++) {
            ApplicationInfo info = manager.getApplicationInfo(array.getString(i), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                // A null target means extraction failed; such an app is neither scanned nor
                // reported.
                File target = PackageUtils.extractApkTo(info, manager, backupDir);
                if (target != null) {
                    ScannerFiles.scanIfMedia(target, context);
                    StatsReporter.report(25);
                }
            }
        }
    }
}
