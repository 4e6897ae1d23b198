package com.valvolio.GFile;

import android.os.Build;

import java.io.File;

/**
 * Turns the paths the browser and the app use into Files. Writes to the external SD card on
 * Lollipop and later go through the tree DocumentUriUtil asks for; permissionState tells its
 * waiting callers how that request ended: 0 granted, 1 waiting, 2 refused.
 */
public class FileUtils {

	public static volatile int permissionState = 0;

	/** Returns null for a null path, as a path the disk registry cannot map. */
	public static File getFile(String path) {
		return path == null ? null : new File(path);
	}

	public static File getFile(String parent, String name) {
		return new File(parent, name);
	}

	public static File getChildFile(String parent, String name) {
		return new File(parent, name);
	}

	public static File getChildFile(File parent, String name) {
		return new File(parent, name);
	}

	public static File toFile(String path) {
		return getFile(path);
	}

	/** KitKat lets apps read the external SD card but not write it, and has no tree to ask for. */
	public static boolean isStorageRestricted() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isReadOnly() {
		return isStorageRestricted();
	}
}
