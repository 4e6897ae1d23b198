package com.valvolio.wps.stats2;

import android.content.Context;

import com.valvolio.Logger;
import com.valvolio.codec.TripleDesEncryptor;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.NetworkUtil;
import com.valvolio.wps.stats.StatsDatabase;
import com.valvolio.wps.stats.transfer.TransRecordDao;
import com.valvolio.wps.util.RequestHelper;
import com.valvolio.wps.util.UrlBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsManager implements StatTypes {

    /**
     * key is mimeType_category
     */
    public static Map<String, StatEntry> entries = new ConcurrentHashMap<String, StatEntry>();
    public static Map<String, JSONObject> otherAppRecords = new HashMap<String, JSONObject>();
    public static Map<String, JSONObject> webAppRecords = new HashMap<String, JSONObject>();

    /**
     * Returns the total byte length of every file under a directory, recursing into
     * subdirectories; a plain file returns its own length.
     */
    public static long computeSize(File file) {
        if (file.isDirectory()) {
            long size = 0;
            // An unreadable directory lists as null and adds nothing.
            File[] children = file.listFiles();
            for (File child : children != null ? children : new File[0]) {
                size += computeSize(child);
            }
            return size;
        }
        return file.length();
    }

    public static void clearEntries() {

        entries.clear();
    }

    public static void uploadOtherAppData(final Context context) {
        // Takes a snapshot of the current records on the calling thread; the worker thread only
        // sees this array.
        if (otherAppRecords != null && otherAppRecords.size() > 0) {
            final JSONArray data = new JSONArray();
            for (JSONObject obj : otherAppRecords.values()) {
                if (obj != null)
                    data.put(obj);
            }
            if (data.length() > 0) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            String deviceId = CommonUtils.getDeviceId(context);
                            JSONObject object = new JSONObject();
                            // Here "Code" carries the plain device id and "Mcode" the encrypted
                            // one; reportReferrer uses the opposite pairing.
                            object.put("Code", deviceId);
                            object.put("Mcode", TripleDesEncryptor.encryptString(deviceId));
                            object.put("Data", data);
                            Logger.debug("other app befor " + object);
                            JSONObject json = NetworkUtil.postJson(UrlBuilder.getOtherAppsUrl(), null, object, true);
                            Logger.debug("other app after " + json);
                            // Throws when the reply has no "Status" field; that exception and any
                            // post failure are only printed.
                            json.getInt("Status");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The records are cleared whether or not the post succeeded, so failed
                        // uploads are not retried.
                        otherAppRecords.clear();
                    }
                }.start();

            }
        }
    }

    public static void reportReferrer(Context context, String referrer) {
        try {
            JSONObject obj = new JSONObject();
            String deviceId = CommonUtils.getDeviceId(context);
            // "Code" is the encrypted id and "MCode" the plain id; "MCode" is left out when the
            // device id is null.
            obj.put("Code", TripleDesEncryptor.encryptString(deviceId));
            if (deviceId != null)
                obj.put("MCode", deviceId);
            obj.put("Referrer", referrer);
            RequestHelper.sendReferrer(context, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在后台线程中递归遍历目录，把其中每个文件记为下载
     */
    public static void recordDirectoryDownloads(final File dir, final Context context, final int category) {
        // Returns at once; the tree is walked on its own thread, and every regular file in it is
        // counted as a download under the same category.
        new Thread() {
            @Override
            public void run() {
                scanDirectory(dir);
            }

            private void scanDirectory(File dir) {
                File[] files = dir.listFiles();
                // An unreadable directory lists as null and is skipped.
                if (files == null)
                    return;
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (f.isDirectory()) {
                        scanDirectory(f);
                    } else {
                        StatsManager.addDownloadData(f, context, category);
                    }
                }
            }

        }.start();
    }

    /**
     * Upload and download totals share one StatEntry per "mimeType_category" key; for example, "X"
     * with category 2 becomes key "X_2".
     */
    public static synchronized void addUploadData(String mimeType, long size, int category) {
        // A negative size is counted by its magnitude, so -500 adds 500.
        long absSize = Math.abs(size);
        String key = mimeType + "_" + category;
        if (entries.containsKey(key)) {
            entries.get(key).uploadCount++;
            entries.get(key).uploadSize += absSize;
        } else {
            entries.put(key, new StatEntry(mimeType, 1, 0, absSize, 0, category));
        }
        Logger.verbose("addUploadData mimeType " + mimeType + " size " + absSize);
    }

    /**
     * Sums uploadSize across every key; returns 0 when there are no entries.
     */
    public static long getTotalUploadSize() {
        long size = 0;
        if (entries != null && entries.size() > 0) {
            for (StatEntry entry : entries.values()) {
                size += entry.uploadSize;
            }
        }
        return size;
    }

    public static void uploadWebAppData(final Context context) {
        if (webAppRecords != null && webAppRecords.size() > 0) {
            final JSONArray data = new JSONArray();
            for (JSONObject obj : webAppRecords.values()) {
                if (obj != null) {
                    // This removes "Clicktime" from the stored record itself, not from a copy,
                    // before it is posted.
                    obj.remove("Clicktime");
                    data.put(obj);
                }
            }
            if (data.length() > 0) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            String deviceId = CommonUtils.getDeviceId(context);
                            JSONObject object = new JSONObject();
                            object.put("Name", deviceId);
                            object.put("Code", TripleDesEncryptor.encryptString(deviceId));
                            object.put("Lang", CommonUtils.getLanguageCode());
                            object.put("Data", data);
                            Logger.debug("web app befor " + object);
                            JSONObject json = NetworkUtil.postJson(UrlBuilder.getInstallAppsUrl(), null, object, true);
                            Logger.debug("web app after " + json);
                            json.getInt("Status");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Cleared after the post whatever its outcome, as with the other-app
                        // records.
                        webAppRecords.clear();
                    }
                }.start();

            }
        }
    }

    /**
     * The mime type comes from the file name alone; each call also adds a pending transfer record
     * for the file.
     */
    public static synchronized void addDownloadData(File f, Context context, int category) {
        String mimeType = CommonUtils.getFileCategory(f.getName());
        long size = Math.abs(f.length());
        String key = mimeType + "_" + category;
        if (entries.containsKey(key)) {
            entries.get(key).downloadCount++;
            entries.get(key).downloadSize += size;
        } else {
            entries.put(key, new StatEntry(mimeType, 0, 1, 0, size, category));
        }
        new TransRecordDao(context).addPendingRecord(f);
        Logger.verbose("addDownloadData mimeType " + mimeType + " size " + size);
    }

    public static long getTotalDownloadSize() {
        long size = 0;
        if (entries != null && entries.size() > 0) {
            for (StatEntry entry : entries.values()) {
                size += entry.downloadSize;
            }
        }
        return size;
    }

    /**
     * Writes the in-memory traffic entries and the reporter statistics to the local database on a
     * background thread; entries are not cleared here.
     */
    public static void uploadStatsData(final Context context) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                StatsDatabase statsDatabase = new StatsDatabase(context);
                statsDatabase.saveTrafficRecords(entries, context, statsDatabase);
                statsDatabase.saveStatics(com.valvolio.StatsReporter.getStats(), context, statsDatabase);
            }
        }.start();

    }

}
