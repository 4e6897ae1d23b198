/*
 * Tracks package installs and removals that the app has queued and turns each match into a status
 * message. addInstall and addUninstall append PackageRecords to a static pending list. On a
 * PACKAGE_ADDED or PACKAGE_REMOVED broadcast, onReceive refreshes the PackageUtils cache and calls
 * consumePending to take the matching record and build the message. It then passes that message to
 * CommonUtils.handleMessage, and to InternetService.connection when that exists. When
 * CommonUtils.isChinese() is true, an install also updates the click-to-install counts in
 * StatsManager.webAppRecords.
 */
package com.valvolio.wps.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valvolio.StatsReporter;
import com.valvolio.connect.packet.proxy3g.InternetService;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.PackageUtils;
import com.valvolio.wps.stats2.StatsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PackageActionReceiver extends BroadcastReceiver {
    /**
     * Shared by all instances; clearPending sets it to null and the add methods recreate it on the
     * next call.
     */
    private static List pendingPackages = new ArrayList();
    
    public static void clearPending() {
        if (pendingPackages != null) {
            pendingPackages.clear();
            pendingPackages  = null;
        }
    }
    
    public static void addInstall(String pkg, String label) {
        if (pendingPackages == null) {
            pendingPackages = new ArrayList();
        }
        
        pendingPackages.add(new PackageRecord(pkg, label));
    }
    
    public static void addUninstall(String pkg, String label, String version) {
      if (pendingPackages == null) {
        pendingPackages = new ArrayList();
      }
      
      pendingPackages.add(new PackageRecord(pkg, label, version));
    }
    
    /**
     * Scans for the first record with this package name, removes it and returns at once; returning
     * right after the remove keeps the iterator from being used on the changed list. If that
     * record's kind differs from the event, it is still removed and null is returned. With no
     * list, an empty list or no match, the result is null.
     */
    public String consumePending(String pkg, boolean isUninstall, Context ctx) {
        String ret = null;
        PackageManager pm = ctx.getPackageManager();
        if (pendingPackages == null || pendingPackages.size() <= 0) {
            return ret;
        }
        Iterator iter = pendingPackages.iterator();
        while(iter.hasNext()) {
            PackageRecord pr = (PackageRecord) iter.next();
            if (pr != null && pr.packageName.equals(pkg)) {
              if (isUninstall  && pr.uninstall) {
                StatsReporter.report(26);
                // For example, package com.a with label A and version 1.2 gives
                // "UNINS:com.a:A:1.2".
                ret = "UNINS:" + pr.packageName + ":" + pr.label + ":" + pr.extra; 
              } else if (!isUninstall && !pr.uninstall) {
                StatsReporter.report(22);
                try {
                  // Prefers the label now reported by PackageManager, and falls back to the queued
                  // label if the package cannot be found.
                  ret = "INSOK:" + pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(pm).toString();
               } catch (PackageManager.NameNotFoundException e) {
                 e.printStackTrace();
                 ret = "INSOK:" + pr.label;
               }

              }
                
                pendingPackages.remove(pr);
                return ret;
            }
        }
        return ret;
    }
    
    public void countInstall(String pkg) {
      try {
        Map<String, JSONObject> webAppRecords = StatsManager.webAppRecords;
        // Each record with Clicked above 0 and the same Pkg gets its Install count raised by one.
        // A missing key throws JSONException, which is caught below and stops the scan.
        if (webAppRecords != null && webAppRecords.size()>0) {
          Iterator<JSONObject> iter = webAppRecords.values().iterator();
          while (iter.hasNext()) {
              JSONObject webAppObject = iter.next();
              long clickedTime = webAppObject.getLong("Clicktime");
              webAppObject.getInt("Id");
              int clicked = webAppObject.getInt("Clicked");
              int installed = webAppObject.getInt("Install");
              String clickedPkg = webAppObject.getString("Pkg");
              // an install counts only within 15 minutes after the click
              boolean inClickWindow = System.currentTimeMillis() - clickedTime < 900000L;
              if (inClickWindow && clickedPkg.equals(pkg)) {
                if (clicked > 0) {
                  webAppObject.put("Install", installed + 1);
                }
              }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      
    }
    @Override
    public void onReceive(Context ctx, Intent i) {
        // Package broadcasts carry data like "package:com.a", so the part after the colon is the
        // package name.
        String packageName = i.getData().toString().split(":")[1];
        try {
            if (i.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                PackageUtils.removeFromCache(packageName);
                String uninsMsg = consumePending(packageName, true, ctx);
                if (uninsMsg != null) {
                    CommonUtils.handleMessage(uninsMsg);
                    if (InternetService.connection != null)
                        InternetService.connection.sendMessage(uninsMsg);
                }
            } else if (i.getAction().equals(
                    "android.intent.action.PACKAGE_ADDED")) {
                // A lookup failure is caught here, so the pending message is still handled.
                try {
                    PackageInfo info=ctx.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    if (info != null && info.applicationInfo != null) {
                        PackageUtils.updateCache(info.applicationInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String insMsg = consumePending(packageName, false, ctx);
                if (insMsg != null) {
                    CommonUtils.handleMessage(insMsg);
                    if (InternetService.connection != null)
                        InternetService.connection.sendMessage(insMsg);
                }
              
              if (CommonUtils.isChinese()) {
                countInstall(packageName);
              }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
