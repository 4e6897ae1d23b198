/*
 * Wraps PackageManager lookups (version, label, icon, install state) and keeps a static cache of
 * ApplicationInfo keyed by package name. It also runs root-shell operations that remount
 * filesystems, delete files and uninstall packages. For the cache, loadCache goes through
 * waitForCache, which starts a background load on first use or reloads on the calling thread when
 * forced. It then polls cacheLoaded until it is true; getCachedApplications and
 * getInstalledPackageNames read the map after that, and updateCache, removeFromCache and
 * clearCache edit it. Root commands go through RootShell.getInstance().exec, and a negative return
 * counts as failure. deleteSystemFile chains getMountEntries, remountMountsContaining and rm, then
 * puts the read-only mounts back.
 */
package com.valvolio.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class PackageUtils {
    /**
     * Maps package name to ApplicationInfo. It is null until loadCacheSync builds a
     * ConcurrentHashMap and null again after clearCache. A load keeps only entries that pass
     * isUserApp, but updateCache inserts whatever it is given.
     */
    private static Map appCache = null;
    /**
     * Three states: null means no load has started, false means a load is running or was reset by
     * a forced reload, and true means appCache is filled.
     */
    private static volatile AtomicBoolean cacheLoaded = null;

    public static int getVersionCode(String packageName, PackageManager packageManager) {
        PackageInfo packageInfo;
        // Stays 0 when the package is not installed, so callers cannot tell a missing package from
        // a real version code of 0.
        int versionCode = 0;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static Intent getMarketIntent(String packageName) {
        String marketUrl = "market://details?id=" + packageName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Limiting the intent to the com.android.vending package means only that app can handle
        // it; there is no fallback to other handlers.
        intent.setPackage("com.android.vending");
        intent.setData(Uri.parse(marketUrl));
        return intent;
    }

    public static Drawable getApkIcon(PackageManager packageManager, String apkPath) {
        Drawable icon;
        try {
            // The parsed archive's applicationInfo has no source paths. If the file cannot be
            // parsed, the null result makes the field access throw, and the catch returns the
            // default activity icon.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (CommonUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
                // Pointing sourceDir and publicSourceDir at the archive is what lets loadIcon read
                // the icon from the uninstalled APK's resources.
                packageInfo.applicationInfo.sourceDir = apkPath;
                packageInfo.applicationInfo.publicSourceDir = apkPath;
                icon = packageInfo.applicationInfo.loadIcon(packageManager);
            } else {
                icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
            }
        } catch (Exception e) {
            icon = packageManager.getDefaultActivityIcon();
        }
        return icon;
    }

    public static File extractApkTo(ApplicationInfo appInfo, PackageManager packageManager, String destDir) {
        return copyApkToDirectory(appInfo, packageManager, destDir);
    }

    public static String getCurrentPackageName(Context context, PackageManager packageManager) {
        String packageName = null;
        try {
            // Looks up the app's own package through PackageManager; any exception leaves the
            // result null.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                packageName = packageInfo.packageName;
            }
        } catch (Exception e) {
        }
        return packageName;
    }

    public static String getApkFileName(ApplicationInfo appInfo, PackageManager packageManager) {
        String fileName;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_META_DATA);
            // Builds label_versionName.apk, for example a label "Notes" and version "1.2" give
            // "Notes_1.2.apk". If the lookup fails, only the label is used, giving "Notes.apk".
            fileName = packageManager.getApplicationLabel(appInfo) + "_" + packageInfo.versionName + ".apk";
        } catch (PackageManager.NameNotFoundException e) {
            fileName = packageManager.getApplicationLabel(appInfo) + ".apk";
        }
        return fileName;
    }

    public static Set getInstalledPackageNames(Context context) {
        Set nameSet = new HashSet();
        // Passing false means this can block until the first load finishes, but it never forces a
        // reload.
        List apps = getCachedApplications(context, false);
        if (apps != null) {
            Iterator appIter = apps.iterator();
            while (appIter.hasNext()) {
                nameSet.add(((ApplicationInfo) appIter.next()).packageName);
            }
        }
        return nameSet;
    }

    /**
     * The map is emptied and dropped, and cacheLoaded goes back to null so the next call loads it
     * again.
     */
    public static void clearCache() {
        if (appCache != null) {
            appCache.clear();
            appCache = null;
            cacheLoaded = null;
        }
    }

    /**
     * The first call loads on a background thread. Later calls with forceReload reload on the
     * calling thread. InterruptedException is swallowed and polling continues.
     */
    private static void waitForCache(Context context, int sleepMs, boolean forceReload) {
        if (cacheLoaded == null) {
            loadCacheAsync(context, forceReload);
        } else if (forceReload) {
            loadCacheSync(context, forceReload);
        }
        // Spins without sleeping until the background thread from loadCacheAsync has assigned the
        // flag, so the get on the next line has an object to read.
        while (cacheLoaded == null) {
        }
        // Polls every sleepMs until the flag is true. After a synchronous forced reload that
        // completed, the flag is already true and the loop exits at once.
        while (!cacheLoaded.get()) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void loadCache(Context context, boolean forceReload) {
        // Polls at 500 ms steps, so a caller that started the first load waits in multiples of
        // half a second.
        waitForCache(context, 500, forceReload);
    }

    public static boolean isUserApp(ApplicationInfo appInfo) {
        // True for apps without FLAG_SYSTEM, and also for system apps that have been updated. A
        // preinstalled app that was never updated has only FLAG_SYSTEM and is excluded.
        return (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    /**
     * Remounts, in the given mode, every mount whose comma-separated options include optionKeyword
     * as one whole option. Returns false if the mount list cannot be read or any remount returns a
     * negative code. Returns true when nothing matched.
     */
    public static boolean remountMountsContaining(String optionKeyword, String mode) {
        boolean allSuccess = false;
        List<MountInfo> mountList = getMountEntries();
        if (mountList != null) {
            allSuccess = true;
            for (MountInfo mount : mountList) {
                // Wrapping both sides in commas matches whole options only. With keyword "ro",
                // options "ro,relatime" become ",ro,relatime," and match, but
                // "rw,errors=remount-ro" do not, because ",ro," never appears.
                if (!TextUtils.isEmpty(mount.options) && ("," + mount.options + ",").contains("," + optionKeyword + ",")) {
                    // Produces, for example, mount -o rw,remount -t ext4 '<device>'
                    // '<mountpoint>'. Device and mount point are single-quoted so spaces stay in
                    // one argument.
                    String remountCmd = "mount -o " + mode + ",remount -t " + mount.fsType + " '" + mount.device + "' '" + mount.mountPoint + "'";
                    if (RootShell.getInstance().exec(remountCmd, null) < 0) {
                        allSuccess = false;
                    }
                }
            }
        }
        return allSuccess;
    }

    private static File copyApkToDirectory(ApplicationInfo appInfo, PackageManager packageManager, String destDir) {
        File result = null;
        if (appInfo != null && packageManager != null) {
            File sourceFile = com.valvolio.GFile.FileUtils.getFile(appInfo.sourceDir);
            if (sourceFile.exists()) {
                File destDirFile = com.valvolio.GFile.FileUtils.getFile(destDir);
                // mkdir creates only the last directory level, so if destDir's parent is missing
                // the method returns null.
                if (destDirFile.exists() || destDirFile.mkdir()) {
                    // Slashes are removed from the label-based name so a label containing "/"
                    // cannot turn into a subdirectory path.
                    File destFile = com.valvolio.GFile.FileUtils.getFile(destDir, getApkFileName(appInfo, packageManager).replaceAll("/", ""));
                    try {
                        // The destination file is returned only when copyWithProgress reports
                        // true; false or any exception leaves the result null.
                        if (CommonUtils.copyWithProgress(new FileInputStream(sourceFile),
                                new com.valvolio.GFile.FileOutput(destFile), 4096, sourceFile.length())) {
                            result = destFile;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    public static String getVersionName(String packageName, PackageManager packageManager) {
        // Defaults to an empty string for a missing package, unlike getVersionCode, which returns
        // 0.
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static List getMountEntries() {
        StringBuffer mountOutput = new StringBuffer();
        // exec fills mountOutput with the command's output, which is parsed only when the return
        // code is non-negative. Otherwise the method returns null, and callers treat that as
        // failure.
        int exitCode = RootShell.getInstance().exec("cat /proc/mounts", mountOutput);
        List<MountInfo> mountList = null;
        if (exitCode >= 0) {
            mountList = MountInfo.parseMounts(new String(mountOutput));
        }
        return mountList;
    }

    public static void loadCacheAsync(final Context context, final boolean forceReload) {
        // Runs the load on an unnamed thread that nobody joins; waitForCache observes completion
        // only through cacheLoaded.
        new Thread() {
            public void run() {
                PackageUtils.loadCacheSync(context, forceReload);
            }
        }.start();
    }

    public static void updateCache(ApplicationInfo appInfo) {
        if (appCache != null) {
            // Removing first also drops any other entry whose value has this package name, not
            // just the entry under this key.
            removeFromCache(appInfo.packageName);
            appCache.put(appInfo.packageName, appInfo);
        }
    }

    /**
     * 删除系统文件，使用su权限，然后再恢复原挂载权限
     * @param filePath 文件路径
     */
    public static boolean deleteSystemFile(String filePath) {
        boolean success = false;
        // Every read-only mount is remounted read-write before the file is checked. The list read
        // first keeps which ones were read-only, since their options say rw after the switch.
        List<MountInfo> mountList = getMountEntries();
        if (!TextUtils.isEmpty(filePath) && mountList != null && remountMountsContaining("ro", "rw")) {
            File locFile = com.valvolio.GFile.FileUtils.getFile(filePath);
            if (locFile.exists()) {
                // 转义单引号，避免路径中的引号破坏命令
                String deleteCmd = "rm '" + filePath.replace("'", "'\\''") + "'";
                int rc = RootShell.getInstance().exec(deleteCmd, null);
                // Success depends only on the shell call's return code, not on a check that the
                // file is gone.
                if (rc >= 0) {
                    success = true;
                }
            }
            // Those mounts are switched back whether or not the file exists and rm succeeded.
            for (MountInfo mount : mountList) {
                // Uses the list read before the remount, so only mounts that were read-only then
                // are switched back. Null options become ",null," and never match.
                if (("," + mount.options + ",").contains(",ro,")) {
                    RootShell.getInstance().exec("mount -o ro,remount -t " + mount.fsType + " '" + mount.device + "' '" + mount.mountPoint + "'", null);
                }
            }
        }
        return success;
    }

    public static int getCacheSize() {
        // Returns 0 before the first load and after clearCache, without triggering a load.
        return appCache != null ? appCache.size() : 0;
    }

    public static List getCachedApplications(Context context, boolean forceReload) {
        List appList;
        loadCache(context, forceReload);
        // Returns a new list, so callers can reorder or edit it without touching the cache.
        appList = new ArrayList();
        appList.addAll(appCache.values());
        return appList;
    }

    public static void removeFromCache(String packageName) {
        if (appCache != null && appCache.containsKey(packageName)) {
            // Scans the values rather than removing by key, so every entry whose ApplicationInfo
            // has this package name is dropped. The ConcurrentHashMap iterator supports remove.
            Iterator<ApplicationInfo> appIter = appCache.values().iterator();
            while (appIter.hasNext()) {
                ApplicationInfo appInfo = appIter.next();
                if (appInfo != null && appInfo.packageName.equals(packageName)) {
                    appIter.remove();
                }
            }
        }
    }

    public static boolean isInstalled(String packageName, PackageManager packageManager) {
        boolean installed = false;
        try {
            if (packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA) != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * 执行卸载应用程序，使用 su 权限，卸载后通过包管理器判断是否卸载成功
     *
     * @param packageName 应用包名
     * @return 是否已卸载
     */
    public static boolean uninstallPackage(String packageName, PackageManager packageManager) {
        boolean success = true;
        // An app that is not installed counts as uninstalled, so the method returns true without
        // running pm.
        if (isInstalled(packageName, packageManager)) {
            RootShell.getInstance().exec("pm uninstall " + packageName, null);
            // The exit code of pm uninstall is ignored; the result comes only from asking
            // PackageManager again afterwards.
            if (isInstalled(packageName, packageManager)) {
                success = false;
            }
        }
        return success;
    }

    private static void loadCacheSync(Context context, boolean forceReload) {
        if (cacheLoaded == null) {
            // The flag is created here with the value false, which is what the spin loop in
            // waitForCache is waiting for.
            cacheLoaded = new AtomicBoolean(false);
        } else if (forceReload) {
            // A forced reload sets the flag back to false so waiters keep polling until the new
            // map is ready.
            cacheLoaded.set(false);
        } else if (cacheLoaded.get()) {
            return;
        }
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            // A fresh map replaces the old one before it is filled; waitForCache callers do not
            // read it until the flag turns true.
            appCache = new ConcurrentHashMap();
            // GET_UNINSTALLED_PACKAGES also lists apps that were removed but kept their data, so
            // they can appear in the cache.
            List apps = packageManager.getInstalledApplications(PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA | PackageManager.GET_UNINSTALLED_PACKAGES);
            Iterator appIter = apps.iterator();
            while (appIter.hasNext()) {
                ApplicationInfo appInfo = (ApplicationInfo) appIter.next();
                if (isUserApp(appInfo)) {
                    appCache.put(appInfo.packageName, appInfo);
                }
            }
            // Set only after every entry is in, and only when a Context was given; with a null
            // Context the flag keeps its false value.
            cacheLoaded.set(true);
        }
    }
}
