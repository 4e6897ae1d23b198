/*
 * Keeps a static table from mount names to real storage directories and translates paths between
 * the two. addDefaultDisks fills it from primary external storage and the writable storage
 * directories. mapToRealPath and getFileForPath resolve paths that start with a mount name,
 * findMountName does the reverse, and listDisks returns the real roots. Entries stay until
 * removeDisk or clear.
 */
package com.valvolio.util;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.ArrayMap;

import com.valvolio.GFile.FileUtils;
import com.valvolio.Logger;
import com.valvolio.wps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiskPathRegistry {

    /**
     * Keys start with the separator, which addDisk adds. Values are absolute paths, and addDisk
     * keeps each value unique.
     */
    private static final Map mountMap = new ArrayMap(); //key:/mountName, value:/mnt/sdcard

    public static void clear() {
        try {
            if (mountMap != null)
                mountMap.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void addDefaultDisks(Context ctx) {
        try {
            File internalDir = Environment.getExternalStorageDirectory();
            if (internalDir.exists()) {
                addDisk(getInternalLabel(ctx), internalDir.toString());
            }
            List<File> externalDirs = StorageUtils.getWritableStorageDirs();

            if (externalDirs != null) {
                if (externalDirs.size() > 0) {
                    // A single directory gets the plain external label. With several, each gets
                    // the label followed by its index (0, 1, 2 and so on), so the names stay
                    // distinct.
                    if (externalDirs.size() == 1) {
                        addDisk(getExternalLabel(ctx), externalDirs.get(0).getAbsolutePath());
                    } else {
                        for (int i = 0; i < externalDirs.size(); i++) {
                            addDisk(getExternalLabel(ctx) + i, externalDirs.get(i).getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void removeDisk(String realPath) {
        // Removes at most one entry. The loop stops right after the removal instead of advancing
        // the iterator over the changed key set.
        if (mountMap.values().contains(realPath)) {

            Set<String> arKeys = mountMap.keySet();
            Iterator<String> iter = arKeys.iterator();

            while (iter.hasNext()) {
                String key = iter.next();
                String diskPath = (String) mountMap.get(key);
                if (diskPath.equals(realPath)) {
                    mountMap.remove(key);
                    Logger.info("removeDisk  path " + realPath);
                    break;
                }
            }
        }
    }

    public static void addDisk(String mountPoint, String realPath) {
        if (mountMap.containsKey(mountPoint) || mountMap.values().contains(realPath)) {
            return;
        } else {
            // A label L is later matched as /L. A real path that is already registered is not
            // added a second time.
            mountMap.put(File.separator + mountPoint, realPath);
            Logger.info("addDisk  path " + realPath);
        }
    }

    public static String getInternalLabel(Context ctx) {
        return ctx.getString(R.string.gn);
    }

    public static String getExternalLabel(Context ctx) {
        return ctx.getString(R.string.gm);
    }

    /*
     * Find mount name for a files real path
     * @param realPath
     * @return mountName mapped to real path passed in
     */

    public static String findMountName(String realPath) {
        // Matches by exact equality, so a subdirectory of a disk root returns null, as does an
        // empty table.
        if (!mountMap.isEmpty()) {
            Set<String> arKeys = mountMap.keySet();
            Iterator<String> iter = arKeys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String diskPath = (String) mountMap.get(key);
                if (realPath.equals(diskPath)) {
                    return key;
                }
            }
        }
        return null;
    }

    public static List listDisks() {
        List<File> result = new ArrayList<File>();

        Set<String> arKeys = mountMap.keySet();
        Iterator<String> enIter = arKeys.iterator();
        while (enIter.hasNext()) {
            String name = enIter.next();
            File file = FileUtils.toFile((String) mountMap.get(name));
            result.add(file);
        }

        return result;
    }

    /**
     * Paths that match no mount name, and any path while the table is empty, are used as real
     * paths unchanged.
     */
    public static File getFileForPath(String path) {
        String realPath = mapToRealPath(path);
        if (realPath == null) {
            return FileUtils.toFile(path);
        } else {
            return FileUtils.toFile(realPath);
        }
    }

    //将以mount名称开头的路径替换为真实路径
    public static String mapToRealPath(String path) {
        // For key /Disk mapped to /storage/emulated/0, /Disk/Doc/a.txt becomes
        // /storage/emulated/0/Doc/a.txt, and /Disk alone becomes the root. "/" is returned as it
        // is, while an unmatched path or an empty table gives null. The first key in iteration
        // order that is a plain prefix wins.
        if (!mountMap.isEmpty()) {
            if (!File.separator.equals(path)) {
                Set<String> arKeys = mountMap.keySet();
                Iterator<String> iter = arKeys.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (path.startsWith(key)) {
                        String diskPath = (String) mountMap.get(key);
                        String suffix = null;
                        if (path.length() > key.length()) {
                            suffix = path.substring(key.length());
                        }

                        if (suffix == null)
                            return diskPath;

                        return diskPath + suffix;
                    }
                }
                return null;
            }
            return path;
        } else {
            return null;
        }
    }
}
