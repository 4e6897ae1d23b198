/*
 * Finds candidate secondary storage directories. getStorageCandidates chooses by API level: on
 * Marshmallow and later it scans /proc/mounts text through findStoragePathFromMounts and keeps the
 * result only if Environment reports it mounted. On earlier versions it runs mount, parses the
 * entries and keeps writable mount points that differ from the primary external storage.
 * findExternalStoragePath and getWritableStorageDirs both filter that candidate list.
 */
package com.valvolio.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    /**
     * 获取外置存储设备的路径，比较一般的判断，无法保证完全准确性
     * @return 路径或null
     */
    public static String findExternalStoragePath() {
        String externalPath = null;
        List<String> candidates = getStorageCandidates();
        for (String path : candidates) {
            // Plain substring tests on the whole path, so "/storage/1234-ABCD" matches through
            // "storage". The first match wins; null if none match.
            if (path.contains("sd") || path.contains("card") || path.contains("ext") || path.contains("storage")) {
                externalPath = path;
                break;
            }
        }
        return externalPath;
    }

    private static String findStoragePathFromMounts(String internalPath) {
        String path = "";
        try {
            String mounts = MountInfo.readProcMounts();
            BufferedReader reader = new BufferedReader(new StringReader(mounts));
            String fullLine;
            while ((fullLine = reader.readLine()) != null) {

                // Lines mentioning secure or asec are never chosen, whichever filesystem they
                // name.
                if (fullLine.contains("secure")) continue;
                if (fullLine.contains("asec")) continue;

                // Each qualifying line overwrites path, so the last qualifying /storage/ line in
                // the file wins.
                if (fullLine.contains("/storage/")) {

                    // A fat or fuse line is taken even if it contains "self"; only legacy and
                    // emulated exclude it. A "self" line of another type is skipped at the next
                    // check.
                    if (fullLine.contains("fat") && !fullLine.contains("legacy") && !fullLine.contains("emulated")) {
                        path = pickMountPath(fullLine, internalPath);
                        continue;
                    }
                    if (fullLine.contains("fuse") && !fullLine.contains("legacy") && !fullLine.contains("emulated")) {
                        path = pickMountPath(fullLine, internalPath);
                        continue;
                    }

                    if (fullLine.contains("legacy") || fullLine.contains("self") || fullLine.contains("emulated")) {
                        continue;
                    }

                    // Other /storage/ lines that are not legacy, self or emulated are also taken,
                    // whatever their filesystem.
                    path = pickMountPath(fullLine, internalPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    private static String pickMountPath(String fullLine, String internalPath) {
        // The second space-separated field of a mounts line is the mount point; for example
        // "/dev/fuse /storage/1234-ABCD fuse rw" yields "/storage/1234-ABCD".
        String[] lineElements = fullLine.split(" ");
        if (lineElements.length > 1) {
            if (internalPath.trim().equals(lineElements[1].trim())) {
                // The empty string for the primary storage also overwrites any path chosen from an
                // earlier line.
                return "";
            } else {
                return lineElements[1];
            }
        } else {
            return "";
        }
    }

    /**
     * 返回所有存在的候选存储目录
     */
    public static List getWritableStorageDirs() {
        // Keeps candidates that exist on disk; writability is not checked here.
        File f;
        List dirs = new ArrayList();
        List<String> candidates = getStorageCandidates();
        for (String candidate : candidates) {
            if (candidate != null) {
                f = com.valvolio.GFile.FileUtils.getFile(candidate);
                if (f.exists()) {
                    dirs.add(f);
                }
            }
        }
        return dirs;
    }

    private static List getStorageCandidates() {
        List<String> pathLst = new ArrayList<String>();

        // 默认内置存储路径
        String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        if (CommonUtils.isMarshmallowOrLater()) {
            String storagePath = "";
            // Dropping a trailing slash lets the path compare equal to the mount point field,
            // which has none.
            if (internalPath.endsWith("/")) {
                storagePath = internalPath.substring(0, internalPath.length() - 1);
            } else {
                storagePath = internalPath;
            }

            try {
                String path = findStoragePathFromMounts(storagePath);
                // At most one path is added on this branch, and only when Environment reports it
                // as MEDIA_MOUNTED.
                if (!TextUtils.isEmpty(path) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(path)))) {
                    pathLst.add(path);
                }
            } catch (Exception e) {
            }

        } else {

            Process process = null;
            try {
                process = Runtime.getRuntime().exec("mount");
                // The exit code is checked before stdout is read. A non-negative code leads to
                // parsing; a negative one leaves the list empty.
                int exitVal = process.waitFor();
                if (exitVal >= 0) {
                    String output = CommonUtils.readStream(process.getInputStream());
                    List<MountInfo> mounts = MountInfo.parseMounts(output);
                    for (MountInfo mount : mounts) {
                        File storage = new File(mount.mountPoint);
                        if (storage.canWrite()) {
                            if (mount.mountPoint.equals(internalPath)) continue;
                            // A mount whose formatted space info equals the primary storage's is
                            // treated as the same volume and skipped.
                            if (!(CommonUtils.formatSpaceInfo(mount.mountPoint).equals(CommonUtils.formatSpaceInfo(internalPath)))) {
                                pathLst.add(mount.mountPoint);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return pathLst;
    }

}
