/*
 * Writes files and folders into a deflated ZIP stream on a caller-supplied OutputStream. zipFile
 * handles one path and zipFiles a list; both pass folders to zipDirectory, which recurses and
 * stores entries under paths that start with the folder's own name. A running job can be cancelled
 * by putting Boolean true under its id in MydroidApp.sharedData. The check consumes that flag, and
 * an id of -1 turns checking off. Closing the ZipOutputStream at the end also closes the caller's
 * stream.
 */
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
    /**
     * Entry paths are joined with the platform separator, which on Android is the slash that ZIP
     * paths use.
     */
    private static final char SEPARATOR = File.separatorChar;

    /**
     * A folder path becomes a tree rooted at the folder's name, and a plain file becomes one entry
     * named after it. On cancellation the read loop stops and the archive is closed with that
     * entry cut short.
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
                // The name's UTF-8 bytes are turned into a string with one char per byte before it
                // becomes the entry name.
                ZipEntry entry = new ZipEntry(new String(file.getName().getBytes("UTF-8"), "ISO8859-1"));
                zOut.putNextEntry(entry);
                int count;
                while ((count = bIn.read(buffer, 0, bufSize)) != -1) {
                    if (id != -1) {
                        // Values in sharedData must be Boolean, or the cast fails.
                        if (MydroidApp.sharedData.keySet().contains(id)
                                && (Boolean) MydroidApp.sharedData.get(id)) {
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
     * own name. Only directories are checked for cancellation, and a cancelled one ends the
     * archive.
     */
    public static void zipFiles(List files, OutputStream toOutputStream,
                                Context context, int id, int operationType) throws IOException {
        FileInputStream fIn = null;
        BufferedInputStream bIn = null;
        ZipOutputStream zOut = new ZipOutputStream(new BufferedOutputStream(
                toOutputStream));
        zOut.setMethod(ZipOutputStream.DEFLATED);
        for (int i = 0; i < files.size(); i++) {
            File file = (File) files.get(i);
            if (file.isDirectory()) {
                boolean zipped = zipDirectory(FileUtils.getFile(file.getPath()), "", zOut, id);
                // A folder is recorded with recordFileAction before its cancel result is checked,
                // so a cancelled folder is still recorded. Plain files are recorded with
                // recordFileOperation after their data is written.
                CommonUtils.recordFileAction(file, context,
                        operationType);
                if (!zipped) {
                    break;
                }
            } else {
                int bufSize = 16384;
                byte buffer[] = new byte[bufSize];
                try {
                    fIn = new FileInputStream(FileUtils.getFile(file.getPath()));
                    bIn = new BufferedInputStream(fIn, bufSize);
                    String fileName = file.getName();
                    ZipEntry entry = new ZipEntry(fileName);
                    try {
                        // ZipOutputStream throws on a second entry with the same name, so the name
                        // is rebuilt with the list index: a second report.pdf at index 3 becomes
                        // report_3.pdf. If the new name clashes too, the exception propagates.
                        zOut.putNextEntry(entry);
                    } catch (Exception e) {
                        // A name without a dot gets the number at its end.
                        int dot = fileName.lastIndexOf(".");
                        if (dot < 0) {
                            dot = fileName.length();
                        }
                        String replacedFileName = fileName.substring(0, dot)
                                + "_"
                                + i
                                + fileName.substring(dot);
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
                CommonUtils.recordFileOperation(file, context, operationType);
            }
        }
        zOut.close();
    }

    /**
     * A folder docs holding img/a.png yields the entries docs/, docs/img/ and docs/img/a.png. The
     * result is false when the copy was cancelled, which stops the rest of the folder too.
     */
    private static boolean zipDirectory(File inFile, String rootFilePath,
                                        ZipOutputStream zOut, int id) throws IOException {
        // rootFilePath arrives as the parent's entry path, empty at the top level, and gains this
        // folder's name and a separator; recursive calls pass it on, so each level adds one
        // segment.
        rootFilePath += inFile.getName() + SEPARATOR;
        // The entry ending in the separator records the folder itself, so empty folders still
        // appear in the archive.
        zOut.putNextEntry(new ZipEntry(rootFilePath));
        zOut.closeEntry();
        // listFiles() returns null for an unreadable directory, which is then stored empty.
        File[] files = inFile.listFiles();
        if (files == null) {
            return true;
        }
        // Children are stored in the order listFiles returns, which is not guaranteed to be
        // sorted.
        for (File f : files) {
            String newRootFilePath = rootFilePath + f.getName();
            if (f.isDirectory()) {
                // A false result from a subfolder unwinds every enclosing level at once.
                if (!zipDirectory(f, rootFilePath, zOut, id)) {
                    return false;
                }
            } else {
                byte[] buffer = new byte[16384];
                FileInputStream input = null;
                try {
                    // The file is opened before its entry is started, so a file that cannot be
                    // opened throws before any entry for it exists.
                    input = new FileInputStream(f);
                    zOut.putNextEntry(new ZipEntry(newRootFilePath));
                    int count = 0;
                    while ((count = input.read(buffer)) != -1) {
                        if (id != -1) {
                            if (MydroidApp.sharedData.containsKey(id)
                                    && (Boolean) MydroidApp.sharedData.get(id)) {
                                // The flag is consumed, and the false result stops the later
                                // files too; finally still closes this entry.
                                MydroidApp.sharedData.remove(id);
                                Logger.debug("cancle close +++++++++++++++++++++++");
                                return false;
                            }
                        }
                        zOut.write(buffer, 0, count);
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
