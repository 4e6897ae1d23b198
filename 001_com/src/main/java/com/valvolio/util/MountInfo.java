package com.valvolio.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The mount information
 */
public class MountInfo {

    public String device; // the device of this mount
    public String mountPoint; // the mount point of this mount
    public String fsType; // the FS type of the mount
    public String options; // the options of the mount
    public int dump; // Dump frequency (in days)
    public int pass; // Pass number on parallel fsck

    /**
     * Reads /proc/mounts by running cat through the shell
     * 
     * @return String which contains the content of the mounts file, or an empty string
     */
    public static String readProcMounts() {
        // An empty result means the command produced no output.
        ShellExecutor.CommandResult out = ShellExecutor.execute("cat /proc/mounts", false, true);
        String result = "";
        if (!TextUtils.isEmpty(out.output)) {
            result = out.output;
        }
        return result;
    }

    /**
     * Return the mount points found in a text string
     * 
     * @param input
     *            the mounts file
     * @return a list of mount points
     */
    static List parseMounts(String input) {
        try {
            BufferedReader in = new BufferedReader(new StringReader(input));

            List lMountpoints = new ArrayList();

            try {
                for (String line; (line = in.readLine()) != null;) {
                    String[] parts = line.split(" ");
                    if(parts.length>=6){
                        MountInfo mountInfo = new MountInfo();
                        mountInfo.device = parts[0];
                        mountInfo.mountPoint = parts[1];
                        mountInfo.fsType = parts[2];
                        mountInfo.options = parts[3];

                        mountInfo.dump = Integer.parseInt(parts[4]);
                        mountInfo.pass = Integer.parseInt(parts[5]);

                        lMountpoints.add(mountInfo);
                    }
                }
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return lMountpoints;
        } catch (IOException e) {
            throw new RuntimeException("Unable to open /proc/mounts to get mountpoint info");
        }
    }
}
