/*
 * Holds one queued package event: the two-argument constructor makes an install record, and the
 * three-argument one makes an uninstall record whose extra holds the version name.
 */
package com.valvolio.wps.receiver;

public class PackageRecord {
    public String packageName;
    public String label;
    public boolean uninstall;
    public String extra;
    public PackageRecord(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
        this.uninstall = false;
    }
    
    public PackageRecord(String packageName, String label, String versionName) {
        this.packageName = packageName;
        this.label = label;
        this.extra = versionName;
        this.uninstall = true;
    }
}
