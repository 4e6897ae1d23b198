/*
 * Keeps DiskPathRegistry in step with mounted media: mount broadcasts add the path and unmount
 * broadcasts remove it, while other actions or a null action are ignored.
 */
package com.valvolio.wps.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valvolio.Logger;
import com.valvolio.util.DiskPathRegistry;

import java.io.File;

public class UsbStateReceiver extends BroadcastReceiver {
    /**
     * The registry key on mount is the last path segment, so /mnt/usb1 is added as usb1 with its
     * full path, and removal is by full path. An intent without data is ignored.
     */
    public void handleMount(Intent i, boolean mounted) {
        Uri uri = i.getData();
        if (uri != null) {
            String path = uri.getPath();
            File diskPath = new File(path);
            if (diskPath != null) {
                if (mounted) {
                    Logger.info("Mount  path " + path);
                    DiskPathRegistry.addDisk(diskPath.getName(), path);
                } else {
                    Logger.info("mounted   path " + path);
                    DiskPathRegistry.removeDisk(path);
                }
            }
        }
    }

    @Override
    public void onReceive(Context ctx, Intent i) {
        try {
            String action = i.getAction();
            if (action == null)
                return;
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                handleMount(i, true);
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                handleMount(i, false);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
