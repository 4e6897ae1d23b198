/*
 * Serves a JSON command interface for browsing and managing a phone's files, media and installed
 * apps over HTTP. A POST body is parsed into a command object whose "name" must be "file" and
 * whose "type" picks one handler. Each handler writes its reply into a per-thread JSON object
 * through generateStatusReportJson and then adds a "data" entry. doPost sends that object back, or
 * a 500 error if no handler set one. The first request also registers the other servlets on the
 * servlet context, so this servlet has to be reached before those paths exist.
 */
package com.valvolio.servlets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.valvolio.servlet.NewApp;
import com.valvolio.servlet.WpsEnv;
import com.valvolio.servlets.file.uploader;
import com.valvolio.servlets.weixin.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class explorer extends wpshttpservlet {

    private static final long serialVersionUID = 3555263786778741236L;
    // each request thread builds its own reply
    protected final ThreadLocal<JSONObject> statusJson = new ThreadLocal<JSONObject>();

    /**
     * Stores the environment that every handler reads through getWpsEnv() or the wps argument.
     */
    public explorer(WpsEnv wpsEnv) {
        super(wpsEnv);
    }

    /**
     * Handles every command. A body that parses to JSON is dispatched as a command. A missing or
     * unparsable body (null from getJsonFromPostData) is answered with a listing of "/" with attr
     * "all". Any exception from a handler is only printed, so the client then gets no explicit
     * reply.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		/*if servlet is called the first time,
		install all other servlets*/
        if (getWpsEnv().getfirstCallServlet()) {
            // The flag is cleared before installing so that later requests skip the registration;
            // the registration runs at most once per environment flag.
            getWpsEnv().setFirstCallServlet(false);
            installAllServlets();
            Log.d("nizi", "explorer add all servlet");
        }
        WpsEnv wps = getWpsEnv();
        try {
            // Clears any reply left on this pooled thread by an earlier request. Without this, a
            // command that sets no reply would resend the previous request's JSON instead of
            // failing with a 500.
            statusJson.remove();
            JSONObject cmdJson = getJsonFromPostData(req);
            if (cmdJson != null) {
                executeJsonCommand(cmdJson, wps);
            } else {
                runList("/", wps);
            }

            // A null here means the handler returned without calling generateStatusReportJson.
            if (statusJson.get() != null) {
                sendString(statusJson.get().toString(), req, resp);
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh reply that echoes the command's "name" and "type" and adds the status text.
     * It replaces any earlier reply on this thread, so a later call (for example a "fail" after a
     * partial success) discards what was built before. getString throws JSONException if the
     * command lacks "name" or "type".
     */
    private void generateStatusReportJson(JSONObject cmdJson, String status) throws JSONException {
        statusJson.set(new JSONObject());
        statusJson.get().put("name", cmdJson.getString("name"));
        statusJson.get().put("type", cmdJson.getString("type"));
        statusJson.get().put("status", status);
    }

    /**
     * Routes a command by its "type" string to one handler. It returns false only for a null
     * command; every other path returns true or throws. An unknown name or type throws
     * JSONException, which reaches doPost's catch and leaves no reply. Some branches record a
     * numbered menu click before running.
     */
    private boolean executeJsonCommand(JSONObject cmdJson, WpsEnv wps) throws Exception {
        boolean status = true;
        boolean res;
        if (cmdJson == null) {
            status = false;
        } else {
            // getString throws JSONException when "name" is absent, so a body without it is
            // handled like an undefined command.
            if (cmdJson.getString("name").equals("file")) {
                String cmd = cmdJson.getString("type");
                if (cmd.equals("list")) {
                    runList(cmdJson, wps);
                } else if (cmd.equals("copy")) {
                    runCopy(cmdJson, wps);
                } else if (cmd.equals("delete")) {
                    runDelete(cmdJson, wps);
                } else if (cmd.equals("deletemedia")) {
                    runDeleteMedia(cmdJson, wps);
                } else if (cmd.equals("rename")) {
                    // recordMenuClick is called with a fixed counter number and an amount of 1;
                    // the numbers are passed through unchanged.
                    wps.recordMenuClick(8, 1);
                    runRename(cmdJson, wps);
                } else if (cmd.equals("create")) {
                    wps.recordMenuClick(9, 1);
                    runCreate(cmdJson, wps);
                } else if (cmd.equals("detail")) {
                    runDetail(cmdJson, wps);
                } else if (cmd.equals("totalcapacity")) {
                    runTotalCapacity(cmdJson, wps);
                } else if (cmd.equals("getgallery")) {
                    runGallery(cmdJson, wps);
                } else if (cmd.equals("music")) {
                    runMusic(cmdJson, wps);
                } else if (cmd.equals("video")) {
                    runVideo(cmdJson, wps);
                } else if (cmd.equals("openurl")) {
                    wps.recordMenuClick(15, 1);
                    // openurl, putclip and setringtone report only success or fail, taken from the
                    // boolean of their helper.
                    res = openWebhtml(cmdJson, wps);
                    if (res) {
                        generateStatusReportJson(cmdJson, "success");
                    } else {
                        generateStatusReportJson(cmdJson, "fail");
                    }
                } else if (cmd.equals("putclip")) {
                    wps.recordMenuClick(16, 1);
                    res = copyToClip(cmdJson, wps);
                    if (res) {
                        generateStatusReportJson(cmdJson, "success");
                    } else {
                        generateStatusReportJson(cmdJson, "fail");
                    }
                } else if (cmd.equals("setringtone")) {
                    wps.recordMenuClick(17, 1);
                    // The path is URL-decoded twice, so a doubly encoded value such as "%252F"
                    // becomes "%2F" and then "/". A singly encoded path is unchanged by the second
                    // pass unless it still holds a literal '%' sequence.
                    String namepath = URLDecoder.decode(cmdJson.getString("music_path"), "UTF8");
                    namepath = URLDecoder.decode(namepath, "UTF8");
                    // getInt throws JSONException if "ringtonetype" is missing, so no ringtone
                    // call is made.
                    int ringtonetype = cmdJson.getInt("ringtonetype");
                    res = wps.setVoice(wps.getContext(), namepath, ringtonetype);
                    if (res) {
                        generateStatusReportJson(cmdJson, "success");
                    } else {
                        generateStatusReportJson(cmdJson, "fail");
                    }
                } else if (cmd.equals("allapps")) {
                    wps.recordMenuClick(20, 1);
                    getAppsAndApks(wps.getContext(), cmdJson, wps);
                } else if (cmd.equals("uninstall")) {
                    // Any exception during uninstall, such as an unknown package name, turns the
                    // reply into "fail". Packages processed before the failure stay processed.
                    try {
                        runUninstall(cmdJson, wps);
                    } catch (Exception e) {
                        generateStatusReportJson(cmdJson, "fail");
                    }
                } else if (cmd.equals("backup")) {
                    // Backup always replies "success", even if runbackup threw partway through the
                    // list.
                    try {
                        runbackup(cmdJson, wps);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    generateStatusReportJson(cmdJson, "success");
                } else if (cmd.equals("del_install")) {
                    // Both cleanup commands swallow every exception and still reply "success", so
                    // the client cannot tell how many files were removed.
                    try {
                        deleteIntallApk(cmdJson, wps);
                    } catch (Exception e) {

                    }
                    generateStatusReportJson(cmdJson, "success");
                } else if (cmd.equals("del_old")) {
                    try {
                        deleteOldApk(cmdJson, wps);
                    } catch (Exception e) {

                    }
                    generateStatusReportJson(cmdJson, "success");
                } else {
                    throw new JSONException("Undefined json command: " +
                            cmd);
                }
            } else {
                throw new JSONException("Undefined json name: " +
                        cmdJson.getString("name"));
            }
        }
        return status;
    }

    /**
     * Keeps one archive per package: among the listed APK files it deletes every one whose version
     * code is lower than another file of the same package. For example, with a.apk at version 3,
     * b.apk at 5 and c.apk at 4, all of one package, a.apk is deleted when b.apk is seen and c.apk
     * is deleted because 4 < 5. Files with equal version codes are all kept. Archives the package
     * manager cannot parse are skipped.
     */
    private void deleteOldApk(JSONObject cmdJson, WpsEnv wps) {
        List<File> tempResult = wps.listAllApk(false);
        if (tempResult != null) {
            PackageManager pm = getWpsEnv().getContext().getPackageManager();
            // Maps a package name to the path and version code of the newest archive seen so far
            // for that package.
            Map<String, NameCode> namecodes = new HashMap<String, NameCode>();
            for (int i = 0; i < tempResult.size(); i++) {
                File cur = tempResult.get(i);
                if (cur.exists()) {
                    PackageInfo pakinfo = pm.getPackageArchiveInfo(cur.getPath(), PackageManager.GET_ACTIVITIES);
                    if (pakinfo != null) {
                        ApplicationInfo appInfo = pakinfo.applicationInfo;
                        String packageName = appInfo.packageName;
                        int curCode = pakinfo.versionCode;
                        String path = cur.getPath();
                        if (namecodes.containsKey(packageName)) {
                            NameCode code = namecodes.get(packageName);
                            int befor = code.code;
                            // The stored archive is older, so its file is removed and the current
                            // one becomes the newest for this package.
                            if (befor < curCode) {
                                String pathbefor = namecodes.get(packageName).path;
                                File beforFile = new File(pathbefor);
                                beforFile.delete();
                                getWpsEnv().recordMenuClick(21, 1);
                                namecodes.put(packageName, new NameCode(path, curCode));
                            } else if (curCode < befor) {
                                cur.delete();
                                getWpsEnv().recordMenuClick(21, 1);
                            }
                        } else {
                            namecodes.put(packageName, new NameCode(path, curCode));
                        }
                    }
                }
            }
            namecodes.clear();
        }
    }

    /**
     * Deletes each listed APK file whose package name appears in the set from listsAllAppPkg,
     * which is treated as the installed packages. Each deletion adds one to counter 22. The set is
     * fetched again for every archive file inside the loop.
     */
    private void deleteIntallApk(JSONObject cmdJson, WpsEnv wps) {
        PackageManager pm = wps.getContext().getPackageManager();
        List<File> tempResult = wps.listAllApk(false);
        if (tempResult != null && tempResult.size() > 0) {
            for (int i = 0; i < tempResult.size(); i++) {
                File file = tempResult.get(i);
                if (file.exists()) {
                    PackageInfo pkgInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES);
                    if (pkgInfo != null) {
                        ApplicationInfo appInfo = pkgInfo.applicationInfo;
                        String packageName = appInfo.packageName;
                        Set<String> apkNames = wps.listsAllAppPkg(wps.getContext());
                        if (apkNames != null && apkNames.size() > 0) {
                            if (apkNames.contains(packageName)) {
                                file.delete();
                                wps.recordMenuClick(22, 1);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Builds the app or APK listing selected by "flag": "apks" lists archive files, "systems" and
     * "apps" split the application list by wps.filterApp, and "newapps" returns the entries from
     * listAllApp. When "refresh" equals "refresh", the lists are reloaded instead of served from
     * the environment's cache. A missing "flag" or "refresh" key throws inside the try, so the
     * reply becomes "fail" with whatever object existed. An unknown flag sets no reply, which
     * gives a 500.
     */
    private void getAppsAndApks(Context context, JSONObject cmdjson, WpsEnv wps) {
        JSONObject object = null;
        try {
            object = new JSONObject();
            JSONArray array = new JSONArray();
            long size = 0l;
            int num = 0;
            PackageManager pm = context.getPackageManager();
            String flag = cmdjson.getString("flag");
            String reload = cmdjson.getString("refresh");
            boolean needReload = false;
            if (reload != null && reload.equals("refresh")) {
                needReload = true;
            }
            if (flag.equals("apks")) {
                List<File> listTemp = wps.listAllApk(needReload);
                if (listTemp != null) {
                    for (int i = 0; i < listTemp.size(); i++) {
                        File cur = listTemp.get(i);
                        if (cur != null && cur.exists()) {
                            JSONObject obj = getApkInfo(cur, pm);
                            if (obj != null && obj.length() > 0) {
                                array.put(obj);
                                // Size is the sum of the file lengths of the archives actually
                                // listed. For example, two parsable files of 1000 and 2500 bytes
                                // give Num 2 and Size 3500. Unparsable archives count toward
                                // neither value.
                                size += cur.length();
                                num++;
                            }
                        }
                    }
                }


                object.put("Num", num);
                object.put("Size", size);
                object.put("List", array);
                generateStatusReportJson(cmdjson, "success");
                statusJson.get().put("data", object);
            } else if (flag.equals("systems")) {
                object = getAppInfo(true, pm, needReload, wps);
                generateStatusReportJson(cmdjson, "success");
                statusJson.get().put("data", object);
            } else if (flag.equals("apps")) {
                object = getAppInfo(false, pm, needReload, wps);
                generateStatusReportJson(cmdjson, "success");
                statusJson.get().put("data", object);
            } else if (flag.equals("newapps")) {
                JSONArray arrays = getnewAppInfo(context, wps);
                generateStatusReportJson(cmdjson, "success");
                statusJson.get().put("data", arrays);
            }
        } catch (Exception e) {
            // Replaces any partial success reply with "fail". It attaches the object built so far,
            // which is either empty or the last value assigned before the exception.
            try {
                generateStatusReportJson(cmdjson, "fail");
                statusJson.get().put("data", object);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    }


    /**
     * Returns the entries of listAllApp as a JSON array, one object per entry with a non-null pkg.
     * Before an entry is serialized, any entry whose package is among the installed applications
     * is marked with updateData(id, 1). If the cached map is null or empty, the map is fetched
     * again with reload set to true.
     */
    private JSONArray getnewAppInfo(Context context, WpsEnv wps) throws JSONException {

        JSONArray array = new JSONArray();
        List<ApplicationInfo> allApps = wps.listAllApplications(wps.getContext(), false);
        HashMap<Integer, NewApp> apps = wps.listAllApp(context, false);
        if (apps == null || apps.size() <= 0) {
            apps = wps.listAllApp(context, true);
        }
        // The installed package names are collected into a list first, so that each entry can be
        // checked with contains.
        List<String> appsApkName = new ArrayList<String>();
        if (allApps != null) {
            for (ApplicationInfo app : allApps) {
                if (app != null) {
                    String pkgName = app.packageName;
                    if (pkgName != null) {
                        appsApkName.add(pkgName);
                    }
                }
            }
        }
        // An iterator from values() is never null, so the loop always runs and the else branch is
        // not reached.
        Iterator<NewApp> newapps = apps.values().iterator();
        if (newapps != null) {
            while (newapps.hasNext()) {
                NewApp app = newapps.next();
                if (app != null && app.pkg != null) {
                    if (appsApkName.contains(app.pkg)) {
                        wps.updateData(app.id, 1);
                    }
                    JSONObject jsonCur = new JSONObject();
                    jsonCur.put("id", app.id);
                    jsonCur.put("appver", app.appver);
                    jsonCur.put("des", app.des);
                    jsonCur.put("ico", app.ico);
                    jsonCur.put("name", app.name);
                    jsonCur.put("pkg", app.pkg);
                    jsonCur.put("size", app.size);
                    jsonCur.put("url", app.url);
                    jsonCur.put("banner", app.banner);
                    jsonCur.put("install", app.install);
                    if (jsonCur != null) {
                        array.put(jsonCur);
                    }
                }
            }

        } else {
            return array;
        }
        return array;
    }

    /**
     * Lists the installed applications on one side of wps.filterApp. Apps for which it returns
     * false go to the system list (systemApp true); apps for which it returns true go to the user
     * list. Num counts the entries added and Size sums their "size" values in bytes. An exception
     * ends the loop early, and the counts gathered so far are still written only if the exception
     * happened before the puts.
     */
    private JSONObject getAppInfo(boolean systemApp, PackageManager pm, boolean needreload, WpsEnv wps) {
        JSONObject result = new JSONObject();
        JSONArray jsons = new JSONArray();
        JSONObject obj = null;
        try {
            long size = 0l;
            int num = 0;
            List<ApplicationInfo> allApps = wps.listAllApplications(wps.getContext(), needreload);
            if (allApps != null && allApps.size() > 0) {
                for (int i = 0; i < allApps.size(); i++) {
                    obj = null;
                    ApplicationInfo appinfo = allApps.get(i);
                    if (!wps.filterApp(appinfo)) {
                        if (systemApp) {
                            // getAppInfo returns null for packages the package manager can no
                            // longer find, so those apps are left out of both the list and the
                            // totals.
                            obj = getAppInfo(appinfo, pm, wps);
                            if (obj != null && obj.length() > 0) {
                                jsons.put(obj);
                                size += obj.getLong("size");
                                num++;
                            }
                        }
                    } else {
                        if (!systemApp) {
                            obj = getAppInfo(appinfo, pm, wps);
                            if (obj != null && obj.length() > 0) {
                                jsons.put(obj);
                                size += obj.getLong("size");
                                num++;
                            }
                        }
                    }
                }
            }
            result.put("Num", num);
            result.put("Size", size);
            result.put("List", jsons);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Wraps a count and a byte total into an object with lowercase "num" and "size" keys. It
     * returns null if building the object fails.
     */
    private JSONObject getCountSize(int num, long sizes) {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("num", num);
            object.put("size", sizes);
        } catch (Exception e) {
            object = null;
        }
        return object;
    }

    /**
     * Returns the length in bytes of the app's installed APK (sourceDir), or 0 if the package name
     * is empty or the package lookup throws.
     */
    private long getappSize(ApplicationInfo appinfo, PackageManager pm) {
        long size = 0;
        try {
            String pkgName = appinfo.packageName;
            if (pkgName != null && pkgName.length() > 0) {
                // getPackageInfo throws NameNotFoundException rather than returning null for an
                // unknown package; the catch below turns that case into a size of 0.
                PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
                if (packageInfo != null) {
                    File sourDir = new File(appinfo.sourceDir);
                    size = sourDir.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Describes one installed app: its label, package, version name, a time, the APK size and an
     * icon path from the environment. It returns null when the package lookup throws, for example
     * when the app was removed after the list was cached. Callers skip null or empty results.
     */
    private JSONObject getAppInfo(ApplicationInfo appinfo, PackageManager pm, WpsEnv wps) {
        JSONObject obj = null;
        try {
            String pkgName = appinfo.packageName;
            if (pkgName != null && pkgName.length() > 0) {
                PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
                if (packageInfo != null) {
                    obj = new JSONObject();

                    File sourDir = new File(appinfo.sourceDir);
                    long firstInstallTime;
                    // Before Gingerbread, PackageInfo has no lastUpdateTime field, so the APK
                    // file's modification time is used. Later versions report the last update
                    // time, despite the variable's name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        firstInstallTime = sourDir.lastModified();
                    } else {
                        firstInstallTime = packageInfo.lastUpdateTime;
                    }
                    obj.put("appName", appinfo.loadLabel(pm).toString());
                    obj.put("pkgName", pkgName);
                    obj.put("vName", packageInfo.versionName);
                    obj.put("time", firstInstallTime);
                    obj.put("size", sourDir.length());
                    obj.put("icon", wps.getAppThumbPath(pkgName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return obj;

    }


    /**
     * Describes an APK archive for the "apks" listing. Its appName is the file name, not the app
     * label, and its time is the file's modification time. It returns null when the file is
     * missing or the package manager cannot parse the archive.
     */
    private JSONObject getApkInfo(File file, PackageManager pm) {
        JSONObject obj = null;
        try {
            if (file != null && file.exists()) {
                String apkPath = file.getPath();
                PackageInfo pakinfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                if (pakinfo != null) {
                    obj = new JSONObject();
                    String appName = file.getName();
                    String versionName = pakinfo.versionName;
                    long apkSize = file.length();
                    long lastModifity = file.lastModified();
                    obj.put("appName", appName);
                    obj.put("path", apkPath);
                    obj.put("vName", versionName);
                    obj.put("size", apkSize);
                    obj.put("time", lastModifity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;

    }


    /**
     * Opens the given URL in a viewer activity and returns true once startActivity returns without
     * throwing. If the stock browser package is installed, the intent is pinned to its
     * BrowserActivity; otherwise Android resolves ACTION_VIEW normally.
     */
    private boolean openWebhtml(JSONObject cmdjson, WpsEnv wps) {
        boolean opened = false;
        try {
            String url = cmdjson.getString("url");
            if (url != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                if (wps.isPackageInstalled("com.android.browser", wps.getContext().getPackageManager())) {
                    intent.setClassName("com.android.browser",
                            "com.android.browser.BrowserActivity");
                }
                // NEW_TASK is required because the intent is started from an application context
                // rather than an Activity; without it Android throws instead of opening the page.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                wps.getContext().startActivity(intent);
                opened = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return opened;
    }

    /**
     * Hands the text to a broadcast receiver under the custom clipboard action. Success means only
     * that the broadcast was sent, not that any receiver stored the text. A missing "clip" key
     * gives false.
     */
    private boolean copyToClip(JSONObject cmdjson, WpsEnv wps) {
        boolean success = false;
        try {
            String clip = cmdjson.getString("clip");
            Intent intent = new Intent();
            intent.putExtra("clip", clip);
            intent.setAction("com.valvolio.wps.widget.server.clipboard");
            wps.getContext().sendBroadcast(intent);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Reports storage and device facts. Free and total sizes are given for both the internal
     * storage path and the external card path, along with device model, Android release, upload
     * folder, brand, channel and the external card's read-only flag. getdata may add further
     * fields to the same object. The success reply is created first so that statusJson.get() is
     * non-null when "data" is attached at the end.
     */
    private void runTotalCapacity(JSONObject cmdJson, WpsEnv wps) throws JSONException {
        generateStatusReportJson(cmdJson, "success");
        JSONObject dataJObject = new JSONObject();
        String sdcard = wps.getSdPath();
        String extSdcard = wps.getExternalSdCardPath();

        dataJObject.put("free", wps.getDirFreeSize(sdcard));
        dataJObject.put("total", wps.getDirTotalSize(sdcard));
        dataJObject.put("free_ext", wps.getDirFreeSize(extSdcard));
        dataJObject.put("total_ext", wps.getDirTotalSize(extSdcard));
        dataJObject.put("model", android.os.Build.MODEL);
        dataJObject.put("system", "Android " + android.os.Build.VERSION.RELEASE);
        dataJObject.put("up_dir", wps.getTempDownloadName());
        dataJObject.put("product", Build.BRAND);
        dataJObject.put("channel", wps.getDIS_CHANNEL());
        dataJObject.put("readonly", wps.extsdcardReadonly());
        wps.getdata(wps.getContext(), dataJObject);
        statusJson.get().put("data", dataJObject);
    }

    /**
     * Lists a folder given by "src" with "attr" choosing directories, files or both. When external
     * storage is present, root becomes the parent of the storage directory; for example
     * "/storage/emulated/0" gives "/storage/emulated". If the request is for "/" and that root
     * matches the storage-volume path, a read-only virtual root of storage volumes is returned.
     * Otherwise the logical path is mapped with getActualPath and the real folder is listed,
     * sorted with directories first and then by case-insensitive name.
     */
    private void runList(JSONObject cmdJson, WpsEnv wps) throws JSONException {
        File srcFile;
        String root = File.separator;
        if (wps.isSDCardInstalled()) {
            root = Environment.getExternalStorageDirectory().getParent(); //默认sd卡存储位置
        }

        String file = cmdJson.getString("src");
        String attr = cmdJson.getString("attr");

        // which entry kinds to list
        boolean listDir;
        boolean listFile;

        // Any other attr value throws before any reply is built, which leaves doPost without a
        // reply and gives a 500.
        if (attr.equals("dir")) {
            listDir = true;
            listFile = false;
        } else if (attr.equals("file")) {
            listDir = false;
            listFile = true;
        } else if (attr.equals("all")) {
            listDir = true;
            listFile = true;
        } else {
            throw new JSONException("Undefined list attr: " + attr);
        }

        if (file.equals("/") && (root.equals(wps.getSTORGE_PATH_ALL()) || root.equals("/" + wps.getSTORGE_PATH_ALL()))) { //比较是否是"storage"目录
            List<File> fileList = wps.listFiles(file);
            if (fileList != null) Collections.sort(fileList);
            generateStatusReportJson(cmdJson, "success");
            JSONObject dataJObject = new JSONObject();
            dataJObject.put("path", "/");
            dataJObject.put("readonly", 1);
            JSONArray dataArray = new JSONArray();
            for (File f : fileList) {
                JSONObject obj = new JSONObject();
                // getLogicName returns a path that begins with "/", and the first character is cut
                // so that the name is shown without the slash.
                obj.put("name", wps.getLogicName(f.getPath()).substring(1)); //去掉"/"
                obj.put("type", "dir");
                obj.put("last", f.lastModified());
                obj.put("size", "");
                // "empty" ignores files and is true when the folder has no subfolders; "fullempty"
                // is true only when it has no entries at all.
                obj.put("empty", isDirEmpty(f, true));
                obj.put("fullempty", isDirEmpty(f, false));
                dataArray.put(obj);
            }
            dataJObject.put("files", dataArray);
            statusJson.get().put("data", dataJObject);
            return;
        }
        // Collapses doubled slashes that come from joining client paths; for example "/a//b"
        // becomes "/a/b".
        file = file.replace("//", "/");
        String sr = wps.getActualPath(file);
        // A logical path that maps to no real folder is answered as a read-only root with a null
        // "files" value, not as an error.
        if (sr == null) {
            generateStatusReportJson(cmdJson, "success");
            JSONObject dataJObject = new JSONObject();
            dataJObject.put("path", "/");
            dataJObject.put("readonly", 1);
            dataJObject.put("files", (Object) null);
            statusJson.get().put("data", dataJObject);
        } else {
            srcFile = new File(sr);
            // These error statuses come with no "data" entry.
            if (srcFile.isFile()) {
                generateStatusReportJson(cmdJson, "Can not list on file");
            } else if (srcFile.exists() == false) {
                generateStatusReportJson(cmdJson, "Folder does not exist");
            } else {
                File[] files = srcFile.listFiles();
                // listFiles returns null when the folder cannot be read. Both that case and an
                // empty folder produce a success reply whose data has no "files" key.
                if (files == null || files.length == 0) {
                    generateStatusReportJson(cmdJson, "success");
                    JSONObject datajson = new JSONObject();
                    datajson.put("path", file);
                    datajson.put("readonly", 0);
                    statusJson.get().put("data", datajson);
                } else {

                    Comparator<File> comparator = new ComparatorUtil();

                    if (comparator != null) Arrays.sort(files, comparator);

                    JSONArray array = new JSONArray();

                    // Names starting with "." are left out unless the environment is set to show
                    // hidden entries.
                    boolean show = wps.isShowHiddenDirs();
                    for (File entry : files) {
                        if (show || !entry.getName().startsWith(".")) {
                            JSONObject obj;
                            long date = entry.lastModified();
                            if (entry.isDirectory()) {
                                if (listDir) {
                                    obj = new JSONObject();
                                    obj.put("name", entry.getName());
                                    obj.put("type", "dir");
                                    obj.put("last", date);
                                    obj.put("size", "");
                                    obj.put("empty", isDirEmpty(entry, true));
                                    obj.put("fullempty", isDirEmpty(entry, false));
                                    array.put(obj);
                                }
                            } else {
                                if (listFile) {
                                    obj = new JSONObject();
                                    obj.put("name", entry.getName());
                                    obj.put("extendname", wps.getExtendFileName(entry));
                                    obj.put("type", "file");
                                    obj.put("size", wps.getPrettyFileSize(entry.length()));
                                    obj.put("last", date);
                                    array.put(obj);
                                }
                            }
                        }
                    }
                    generateStatusReportJson(cmdJson, "success");
                    JSONObject datajson = new JSONObject();
                    datajson.put("path", file);

                    datajson.put("readonly", 0);
                    datajson.put("files", array);
                    // Only a listing of the logical root also reports the real folder's name as
                    // "rootname".
                    if (file.equals("/")) {
                        datajson.put("rootname", srcFile.getName());
                    }
                    statusJson.get().put("data", datajson);
                }
            }
        }
    }


    /**
     * Builds a list command with attr "all" for the given path and runs it, so the default listing
     * follows the same rules as a client request.
     */
    private void runList(String path, WpsEnv wps) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", "file");
        json.put("type", "list");
        json.put("src", path);
        json.put("attr", "all");
        runList(json, wps);
    }


    /**
     * Deletes each path in data.src and rescans storage afterwards. Each path is first resolved
     * with getGFile and, if that file does not exist, with getFile. A failed delete sets the
     * status but the loop continues, so the other entries are still removed. Counter 10 is
     * increased by the number of requested paths before any delete happens.
     */
    private void runDelete(JSONObject cmdJson, WpsEnv wps) throws JSONException {
        JSONObject dataJson = cmdJson.getJSONObject("data");
        JSONArray srcArray = dataJson.getJSONArray("src");
        int count = srcArray.length();
        // 删除图片或者文件管理记录item点击数
        wps.recordMenuClick(10, count);
        String status = "success";
        for (int i = 0; i < count; ++i) {
            String file = srcArray.getString(i);
            File curFile = wps.getGFile(file);
            if (!curFile.exists()) {
                curFile = wps.getFile(file);
            }
            if (wps.delete(curFile) == false) {
                status = "Can not delete file";
            }
        }
        wps.scanSdCard(wps.getContext());
        generateStatusReportJson(cmdJson, status);
    }

    /**
     * Deletes media items by id. Each id is turned into a file path by playmusic.getPath using the
     * "flag" media kind, and that file's parent folder is rescanned after each delete so that the
     * media store drops the removed entry. As in runDelete, one failure sets the status without
     * stopping the loop.
     */
    private void runDeleteMedia(JSONObject cmdJson, WpsEnv wps) throws JSONException {
        JSONArray idsArray = cmdJson.getJSONArray("id");
        String flag = cmdJson.getString("flag");
        int count = idsArray.length();
        String status = "success";
        for (int i = 0; i < count; ++i) {
            String idString = idsArray.getString(i);
            String path = playmusic.getPath(wps.getContext(), flag, idString);
            File curFile = wps.getGFile(path);
            if (wps.delete(curFile) == false) {
                status = "Can not delete file";
            }
            wps.scanDirAsync(wps.getContext(), curFile.getParent());
        }
        generateStatusReportJson(cmdJson, status);
    }

    /**
     * Copies or moves each source in "src" into the "dst" folder. The only difference between the
     * two modes is the fifth localCopyTo argument, which is true for "cut". An unknown attr throws
     * on the first item, before anything is copied; with an empty "src" nothing throws and the
     * reply is "success". Any failed item makes the whole reply "copy failed".
     */
    private void runCopy(JSONObject cmdJson, WpsEnv wps) throws Exception {


        JSONArray srcArray = cmdJson.getJSONArray("src");
        int count = srcArray.length();

        String dst = cmdJson.getString("dst");
        String mode = cmdJson.getString("attr");

        if (mode.equals("copy")) {
            wps.recordMenuClick(6, count);
        } else if (mode.equals("cut")) {
            wps.recordMenuClick(7, count);
        }

        String status = "success";
        for (int i = 0; i < count; i++) {
            boolean res;
            String src = srcArray.getString(i);
            File srcFile = wps.getFile(src);
            File dstFile = wps.getFile(dst);
            if (mode.equals("copy")) {
                res = wps.localCopyTo(null, srcFile.getParent(), srcFile.getName(), dstFile.getAbsolutePath(), false, true, false);
            } else if (mode.equals("cut")) {
                res = wps.localCopyTo(null, srcFile.getParent(), srcFile.getName(), dstFile.getAbsolutePath(), true, true, false);
            } else {
                throw new JSONException("No copy attr set");
            }

            if (res == false) {
                status = "copy failed";
            }
        }
        generateStatusReportJson(cmdJson, status);


    }

    /**
     * Creates one folder at data.src. File.mkdir creates only the last path component, so it fails
     * if the parent is missing or the entry already exists, and both cases reply "Can not create
     * folder".
     */
    private void runCreate(JSONObject cmdJson, WpsEnv wps) throws JSONException {

        String file = cmdJson.getJSONObject("data").getString("src");
        File entry = wps.getFile(file);

        if (entry.mkdir() == false) {
            generateStatusReportJson(cmdJson, "Can not create folder");
        } else {
            generateStatusReportJson(cmdJson, "success");
        }
    }

    /**
     * Describes one entry, adding size and MIME type only for files. A path that does not exist
     * has a lastModified of 0 and is not a directory, so it is reported as a "file" of size 0 with
     * status success.
     */
    private void runDetail(JSONObject cmdJson, WpsEnv wps) throws JSONException {
        String file = cmdJson.getJSONObject("data").getString("src");
        File entry = wps.getFile(file);

        long date = entry.lastModified();

        JSONObject obj = new JSONObject();
        obj.put("name", entry.getName());
        obj.put("last", date);
        if (entry.isDirectory()) {
            obj.put("type", "dir");
        } else {
            obj.put("type", "file");
            long size = entry.length();
            obj.put("size", size);
            obj.put("mime", wps.getContentType(entry));
        }
        generateStatusReportJson(cmdJson, "success");
        statusJson.get().put("data", obj);
    }

    /**
     * Renames data.src to the name data.dst inside the same folder. The new name is resolved
     * against the source's parent and then checked with isInSameFolder, so a name such as "../x"
     * or "sub/x" that would move the entry elsewhere replies "Can not rename". An existing target
     * replies "dir_file_exits" and is never overwritten.
     */
    private void runRename(JSONObject cmdJson, WpsEnv wps) throws JSONException {
        JSONObject dataJson = cmdJson.getJSONObject("data");
        String srcFile = dataJson.getString("src");
        String dstFile = dataJson.getString("dst");
        File entry = wps.getFile(srcFile);
        File new_entry = wps.getGFile(entry.getParent(), dstFile);
        if (!isInSameFolder(entry, new_entry)) {
            generateStatusReportJson(cmdJson, "Can not rename");
        } else if (new_entry.exists()) {
            generateStatusReportJson(cmdJson, "dir_file_exits");
        } else {
            if (entry.renameTo(new_entry)) {
                generateStatusReportJson(cmdJson, "success");
            } else {
                generateStatusReportJson(cmdJson, "Can not rename");
            }
        }
    }

    /**
     * Compares canonical parent folders, which resolves ".." and symbolic links. For example,
     * "/a/b/f" and "/a/b/../b/g" share the parent "/a/b". It returns false when either file has no
     * parent or canonicalisation fails.
     */
    private boolean isInSameFolder(File entry, File newEntry) {
        File parent = entry.getParentFile();
        File newParent = newEntry.getParentFile();
        if (parent == null || newParent == null) {
            return false;
        }
        try {
            return parent.getCanonicalFile().equals(newParent.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uninstalls each package in data.src. Apps for which filterApp is false are removed directly
     * when root execution is available: system apps through their source path and others silently
     * through the package manager. On success a message is queued through addMsg. All other apps
     * are passed to uninstallAppInBatch and recorded with putApps as "apps" or "systems". The
     * reply is "success" whatever each call returned. An unknown package name throws
     * NameNotFoundException and ends the loop.
     */
    private void runUninstall(JSONObject cmdJson, WpsEnv wps) throws Exception {
        JSONObject dataJson = cmdJson.getJSONObject("data");
        JSONArray srcArray = dataJson.getJSONArray("src");
        int count = srcArray.length();

        PackageManager pm = wps.getContext().getPackageManager();
        for (int i = 0; i < count; i++) {
            boolean res;
            String packageName = srcArray.getString(i);
            ApplicationInfo info = pm.getApplicationInfo(
                    packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES |
                            PackageManager.GET_META_DATA |
                            PackageManager.GET_ACTIVITIES);
            if (info != null) {
                if (!wps.filterApp(info) && wps.canExecRoot()) {
                    String pkgName = info.packageName;
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        res = wps.uninstallSystemApp(info.sourceDir);
                    } else {
                        res = wps.uninstallPackageSilent(pkgName, pm);
                    }
                    if (res) {
                        wps.recordMenuClick(18, 1);
                        String message = "UNINS:" + pkgName + ":" + info.loadLabel(pm).toString() + ":";
                        if (wps.filterApp(info)) {
                            message += "apps";
                        } else {
                            message += "systems";
                        }
                        wps.addMsg(message);
                    }
                } else {
                    wps.uninstallAppInBatch(info);
                    try {
                        String apkName = info.packageName;
                        String appname = info.loadLabel(pm).toString();
                        String type = "systems";
                        if (wps.filterApp(info)) {
                            type = "apps";
                        }
                        wps.putApps(apkName, appname, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        generateStatusReportJson(cmdJson, "success");
    }

    /**
     * Backs up each package in data.src into the backup folder, creating that folder with mkdir if
     * needed. Each file that is produced is registered with addApk and counted. An unknown package
     * name throws and stops the remaining backups. No reply is set here; executeJsonCommand adds
     * it.
     */
    private void runbackup(JSONObject cmdJson, WpsEnv wps) throws Exception {
        JSONObject dataJson = cmdJson.getJSONObject("data");
        JSONArray srcArray = dataJson.getJSONArray("src");
        int count = srcArray.length();
        PackageManager pm = wps.getContext().getPackageManager();
        String backUppath = wps.getTempBackupApp();
        File backFile = new File(backUppath);
        if (!backFile.exists()) {
            backFile.mkdir();
        }
        for (int i = 0; i < count; i++) {
            File res;
            String packageName = srcArray.getString(i);
            ApplicationInfo info = pm.getApplicationInfo(
                    packageName, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                res = wps.backupAppAndGetFile(info, pm, backUppath);
                if (res != null) {
                    wps.addApk(res);
                    wps.recordMenuClick(19, 1);
                }
            }
        }
    }


    /**
     * With ingoreFile set, only subdirectories are counted, so a folder holding just files counts
     * as empty. listFiles returns null for a path that is not a readable directory, and that is
     * also treated as empty.
     */
    private boolean isDirEmpty(File dir, boolean ingoreFile) {
        File[] files;
        if (ingoreFile) {
            FileFilter dirFilter = new DirFilter();
            files = dir.listFiles(dirFilter);
        } else {
            files = dir.listFiles();
        }
        if (files == null || files.length == 0) {
            return true;
        }
        return false;
    }

    /**
     * Lists the audio files known to the media store. Rows whose file is missing or has zero
     * length are skipped. If external storage is not mounted, the reply is "success" with a null
     * "data" value.
     */
    private void runMusic(JSONObject cmdJson, WpsEnv wps) throws Exception {
        JSONArray array = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final Uri URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            final String[] columns = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ARTIST_ID};
            Cursor cursor = wps.getContext().getContentResolver().query(URI, columns,
                    null, null, null);
            // moveToNext runs at the end of every pass, including skipped rows, so the cursor
            // stays on row i. The loop is bounded by getCount rather than by the cursor's return
            // value.
            cursor.moveToFirst();
            array = new JSONArray();
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                File cur = new File(path);
                if (cur.exists() && cur.length() > 0) {
                    JSONObject obj = new JSONObject();
                    String songid = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String name = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    obj.put("id", songid);
                    obj.put("name", name);
                    obj.put("time", cursor.getLong(
                            cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    // strip '<' and '>' from the artist, e.g. from "<unknown>"
                    String artist = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    if (artist == null || artist.equals("")) {
                        obj.put("artist", "");
                    } else {
                        // Every angle bracket is removed, so "<unknown>" becomes "unknown" and
                        // other artist names keep all their other characters.
                        artist = artist.replace("<", "").replace(">", "");
                        obj.put("artist", artist);
                    }
                    obj.put("artistid", cursor.getString(
                            cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
                    obj.put("album", cursor.getString(
                            cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                    obj.put("size", cursor.getLong(
                            cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));
                    obj.put("date", cursor.getLong(
                            cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)));
                    obj.put("path", path);

                    array.put(obj);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        generateStatusReportJson(cmdJson, "success");
        statusJson.get().put("data", array);
    }

    /**
     * Lists the video files known to the media store, skipping rows whose file no longer exists,
     * and attaches a thumbnail path from the environment for each video id. As in runMusic,
     * unmounted storage gives a null "data" value.
     */
    private void runVideo(JSONObject cmdJson, WpsEnv wps) throws Exception {
        JSONArray array = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final Uri URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            final String[] columns = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
            Cursor cursor = wps.getContext().getContentResolver().query(URI, columns,
                    null, null, null);
            cursor.moveToFirst();
            array = new JSONArray();
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

                File curFile = new File(path);
                if (curFile.exists()) {
                    JSONObject obj = new JSONObject();
                    String video_id = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    obj.put("id", video_id);
                    obj.put("name", cursor.getString(
                            cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
                    obj.put("time", cursor.getLong(
                            cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                    obj.put("size", cursor.getLong(
                            cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                    obj.put("date", cursor.getLong(
                            cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)));
                    obj.put("path", path);
                    obj.put("dir", cursor.getString(
                            cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)));

                    // Videos ask for thumbnail kind 0, while the gallery asks for kind 1; the
                    // value is passed through to getImageThumbPath.
                    String thumb = wps.getImageThumbPath(video_id + "", 0);
                    obj.put("thumb", thumb);
                    array.put(obj);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        generateStatusReportJson(cmdJson, "success");
        statusJson.get().put("data", array);
    }

    /**
     * Queries external images with the id, file path, display name, folder name and size columns,
     * ordered by id ascending. The selection and its arguments are passed through unchanged, and a
     * null selection returns every row.
     */
    public static Cursor queryImages(Context context,
                                     String selection, String[] selectionArgs) {
        String imageCols[] = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.SIZE
        };
        return context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageCols, selection, selectionArgs,
                MediaStore.Images.Media._ID + " ASC");
    }

    /**
     * Builds the gallery as media store images whose file exists, followed by images from the
     * Utils list. The Utils images get ids "-1", "-2" and so on, which cannot clash with the
     * unsigned numeric media store ids. Utils.id_to_path is cleared and refilled on every call, so
     * it maps those negative ids only to the paths of the latest gallery reply.
     */
    private void runGallery(JSONObject cmdJson, WpsEnv wps) throws JSONException {
        JSONArray array = new JSONArray();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Cursor cursorImage = queryImages(wps.getContext(), null, null);
            if (cursorImage != null && cursorImage.moveToFirst()) {
                do {
                    // A JSONException on one row is caught inside the loop, so a bad row is
                    // skipped and the rest of the gallery is still built.
                    try {
                        String image_path = cursorImage.getString(
                                cursorImage.getColumnIndexOrThrow(
                                        MediaStore.Images.Media.DATA));

                        if (image_path != null && new File(image_path).exists()) {
                            JSONObject record = new JSONObject();
                            int image_id = cursorImage.getInt(
                                    cursorImage.getColumnIndexOrThrow(
                                            MediaStore.Images.Media._ID));
                            String image_name = cursorImage.getString(
                                    cursorImage.getColumnIndexOrThrow(
                                            MediaStore.Images.Media.DISPLAY_NAME));
                            String bucket_name = cursorImage.getString(
                                    cursorImage.getColumnIndexOrThrow(
                                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            long size = cursorImage.getLong(
                                    cursorImage.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                            record.put("id", image_id);
                            record.put("name", image_name);
                            record.put("dir", bucket_name);
                            record.put("size", size);
                            String thumb = wps.getImageThumbPath(image_id + "", 1);
                            record.put("path", image_path);
                            // thumbnail path shown on the web page
                            record.put("thumb", thumb);
                            array.put(record);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursorImage.moveToNext());
            }
            if (cursorImage != null) {
                cursorImage.close();
            }
            if (Utils.id_to_path != null) {
                Utils.id_to_path.clear();
            }

            if (Utils.isHasWeixinImg(wps.getContext(), wps) != null) {
                JSONObject record;
                List<File> listTemp = Utils.getWeixinImgList(wps.getContext(), wps);
                // index grows only for files that exist, so the generated ids stay consecutive
                // even when listed files are missing.
                int index = 0;
                for (int i = 0; i < listTemp.size(); i++) {
                    File curFile = listTemp.get(i);
                    if (curFile.exists()) {
                        record = new JSONObject();
                        ++index;
                        String imgId = "-" + index;
                        record.put("id", imgId);
                        record.put("name", curFile.getName());
                        record.put("dir", "WeChat");
                        record.put("size", curFile.length());
                        record.put("path", curFile.getPath());
                        // thumbnail path shown on the web page
                        String thumb = wps.getImageThumbPath(imgId, 1);
                        record.put("thumb", thumb);
                        array.put(record);
                        Utils.id_to_path.put(imgId, curFile.getPath());
                    }
                }
            }
        }
        generateStatusReportJson(cmdJson, "success");
        statusJson.get().put("data", array);
    }


    /**
     * Registers the other servlets on their paths through an addServlet(String, Servlet) method
     * found by reflection on the runtime class of the context. Each reflection failure is only
     * printed, and once one registration throws, the remaining paths are not registered.
     * "/lang.js" and "/favicon.ico" each get their own lang instance.
     */
    public void installAllServlets() {
        ServletContext servletContext = getServletContext();
        try {
            Method addServlet = servletContext.getClass().getMethod("addServlet", String.class, Servlet.class);
            addServlet.setAccessible(true);
            addServlet.invoke(servletContext, "/lang.js", new lang(getWpsEnv()));
            addServlet.invoke(servletContext, "/favicon.ico", new lang(getWpsEnv()));
            addServlet.invoke(servletContext, "/webapps/download", new download(getWpsEnv()));
            addServlet.invoke(servletContext, "/webapps/downloadzip", new downloadzip(getWpsEnv()));
            addServlet.invoke(servletContext, "/webapps/appthumb", new appthumb(getWpsEnv())); //应用图标
            addServlet.invoke(servletContext, "/webapps/downmedia", new downmedia(getWpsEnv())); //音频，视频，图片
            addServlet.invoke(servletContext, "/webapps/webthumbnail", new webthumbnail(getWpsEnv())); //图片缩略图
            addServlet.invoke(servletContext, "/webapps/webgalleryimages", new webgalleryimages(getWpsEnv())); //网页图片
            addServlet.invoke(servletContext, "/webapps/modulecount", new modulecount(getWpsEnv())); //应用管理
            addServlet.invoke(servletContext, "/webapps/playmusic", new playmusic(getWpsEnv())); //音乐
            addServlet.invoke(servletContext, "/webapps/playvideo", new playvideo(getWpsEnv())); //视频
            addServlet.invoke(servletContext, "/webapps/resources", new resources(getWpsEnv())); //static resoures
            addServlet.invoke(servletContext, "/webapps/videoorimagethumb", new videoorimagethumb(getWpsEnv())); //视频缩略图
            addServlet.invoke(servletContext, "/webapps/file/uploader", new uploader(getWpsEnv())); //上传文件
            addServlet.invoke(servletContext, "/webapps/newappinstall", new newappinstall(getWpsEnv())); //应用安装
            addServlet.invoke(servletContext, "/webapps/install", new install(getWpsEnv()));
            addServlet.invoke(servletContext, "/webapps/msg", new msg(getWpsEnv()));
            addServlet.invoke(servletContext, "/webapps/closeservice", new closeservice(getWpsEnv()));

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    /**
     * Factory that creates a new explorer for the given environment.
     */
    public static HttpServlet getInstance(WpsEnv wps) {
        return new explorer(wps);
    }

    /**
     * Orders directories before files and names within each group case-insensitively. For example,
     * given "b.txt", "A" (a folder) and "a.txt", the order is "A", "a.txt", "b.txt". When file1 is
     * a folder and file2 is not, the result is 0 - 1 = -1, so file1 sorts first.
     */
    protected class ComparatorUtil implements Comparator<File> {

        @Override
        public int compare(File file1, File file2) {
            boolean f1IsDir = false;
            boolean f2IsDir = false;


            if (file1.isDirectory()) {
                f1IsDir = true;
            }

            if (file2.isDirectory()) {
                f2IsDir = true;
            }

            if (f2IsDir == f1IsDir) {
                String name1 = file1.getName();
                String name2 = file2.getName();
                return name1.toLowerCase().compareTo(name2.toLowerCase());
            } else {
                return (f2IsDir ? 1 : 0) - (f1IsDir ? 1 : 0);
            }
        }

    }

    /**
     * Accepts only directories, so isDirEmpty can count subfolders alone.
     */
    private class DirFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }

    }

    /**
     * Holds the archive path and version code of the newest APK seen for one package in
     * deleteOldApk.
     */
    private class NameCode {
        private String path;
        private int code;

        public NameCode(String path, int code) {
            super();
            this.path = path;
            this.code = code;
        }

    }

}
