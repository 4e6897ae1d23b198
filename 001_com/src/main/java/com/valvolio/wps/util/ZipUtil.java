package com.valvolio.wps.util;

import android.content.Context;

import com.valvolio.Logger;
import com.valvolio.GFile.FileUtils;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    private static final char SEPARATOR = File.separatorChar;

    /**
     * Closing zOut also closes toOutputStream. A directory is stored under its own name. An id of
     * -1 disables cancellation; otherwise a true Boolean under id in MydroidApp.sharedData stops
     * the copy.
     */
    public static void zipFile(String path, OutputStream toOutputStream,
                               int id) throws IOException {
        FileInputStream fIn = null;
        BufferedInputStream bIn = null;
        ZipOutputStream zOut = new ZipOutputStream(new BufferedOutputStream(
                toOutputStream));
        zOut.setMethod(ZipOutputStream.DEFLATED);
        File file = FileUtils.getFile(path);
        if (file.isDirectory()) {
            zipDirectory(FileUtils.getFile(file.getPath()), "", zOut, id);
        } else {
            int bufSize = 16384;
            byte buffer[] = new byte[bufSize];
            try {
                fIn = new FileInputStream(FileUtils.getFile(file.getPath()));
                bIn = new BufferedInputStream(fIn, bufSize);
                // ASCII names pass through unchanged. Every other character becomes one char per
                // UTF-8 byte before ZipOutputStream encodes the name.
                ZipEntry entry = new ZipEntry(new String(file.getName().getBytes("UTF-8"), "ISO8859-1"));
                zOut.putNextEntry(entry);
                int count;
                while ((count = bIn.read(buffer, 0, bufSize)) != -1) {
                    if (id != -1) {
                        if (MydroidApp.sharedData.keySet().contains(id)
                                && (Boolean) MydroidApp.sharedData.get(id)) {
                            // The flag is consumed here, and the truncated entry is still closed
                            // along with the archive.
                            MydroidApp.sharedData.remove(id);
                            Logger.debug("cancle close +++++++++++++++++++++++++++");
                            break;
                        }
                    }
                    zOut.write(buffer, 0, count);
                }

            } finally {
                try {
                    if (fIn != null) {
                        fIn.close();
                    }
                    if (bIn != null) {
                        bIn.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        zOut.close();
    }

    /**
     * Every element must be a File. Plain files go at the archive root, directories under their
     * own name. Only directories are checked for cancellation.
     */
    public static void zipFiles(List temdir, OutputStream toOutputStream,
                                Context context, int id, int opetaionType) throws IOException {
        FileInputStream fIn = null;
        BufferedInputStream bIn = null;
        ZipOutputStream zOut = new ZipOutputStream(new BufferedOutputStream(
                toOutputStream));
        zOut.setMethod(ZipOutputStream.DEFLATED);
        for (int i = 0; i < temdir.size(); i++) {
            File file = (File) temdir.get(i);
            if (file.isDirectory()) {
                zipDirectory(FileUtils.getFile(file.getPath()), "", zOut, id);
                CommonUtils.recordFileAction(file, context,
                        opetaionType);
            } else {
                int bufSize = 16384;
                byte buffer[] = new byte[bufSize];
                try {
                    fIn = new FileInputStream(FileUtils.getFile(file.getPath()));
                    bIn = new BufferedInputStream(fIn, bufSize);
                    String fileName = file.getName();
                    ZipEntry entry = new ZipEntry(fileName);
                    try {
                        zOut.putNextEntry(entry);
                    } catch (Exception e) {
                        String replacedFileName = fileName.substring(0,
                                fileName.lastIndexOf("."))
                                + "_"
                                + i
                                + fileName.substring(fileName.lastIndexOf("."));
                        entry = new ZipEntry(replacedFileName);
                        zOut.putNextEntry(entry);
                    }
                    int count;
                    while ((count = bIn.read(buffer, 0, bufSize)) != -1) {
                        zOut.write(buffer, 0, count);
                    }
                } finally {
                    try {
                        if (fIn != null) {
                            fIn.close();
                        }
                        if (bIn != null) {
                            bIn.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                CommonUtils.recordFileOperation(file, context, opetaionType);
            }
        }
        zOut.close();
    }

    /**
     * A folder docs holding img/a.png yields the entries docs/, docs/img/ and docs/img/a.png. The
     * result is always true.
     */
    private static boolean zipDirectory(File inFile, String rootFilePath,
                                        ZipOutputStream zOut, int id) throws IOException {
        rootFilePath += inFile.getName() + SEPARATOR;
        zOut.putNextEntry(new ZipEntry(rootFilePath));
        zOut.closeEntry();
        // listFiles() returns null for an unreadable directory, and the loop then throws
        // NullPointerException.
        for (File f : inFile.listFiles()) {
            String newRootFilePath = rootFilePath + f.getName();
            if (f.isDirectory()) {
                zipDirectory(f, rootFilePath, zOut, id);
            } else {
                byte[] buffer = new byte[16384];
                FileInputStream input = null;
                try {
                    input = new FileInputStream(f);
                    zOut.putNextEntry(new ZipEntry(newRootFilePath));
                    int temp = 0;
                    while ((temp = input.read(buffer)) != -1) {
                        if (id != -1) {
                            if (MydroidApp.sharedData.containsKey(id)
                                    && (Boolean) MydroidApp.sharedData.get(id)) {
                                // Removing the flag stops only the file being copied. Later files
                                // in the directory are still written in full.
                                MydroidApp.sharedData.remove(id);
                                Logger.debug("cancle close +++++++++++++++++++++++");
                                break;
                            }
                        }
                        zOut.write(buffer, 0, temp);
                    }
                } finally {
                    if (input != null) {
                        input.close();
                    }
                    zOut.closeEntry();
                }
            }
        }
        return true;
    }
}
