/*
 * Starts index scans on background threads. startFullScan reads MemTotal from /proc/meminfo and
 * takes the shared MediaIndexer when the value passes a threshold. It then clears the index and
 * hands each storage root to scanDir. startDirScan scans one folder with the same MediaIndexer.
 * Exceptions in either thread are printed and logged, not rethrown.
 */
package com.valvolio.scan;

import android.content.Context;
import android.os.Environment;

import com.valvolio.Logger;
import com.valvolio.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScanLauncher {
	private static AtomicBoolean scanDone = null;
	private static MediaIndex indexer = null;
	/**
	 * Skips non-digits up to the end of the line, reads the first run of digits and returns it
	 * times 1024; no digits before the newline gives 0. Example: " 2048000 kB" returns 2097152000.
	 * The String constructor takes a high byte of 0, so each ASCII digit byte becomes its char.
	 */
	private static long parseKilobytes(byte[] buffer, int index) {
		final int size = buffer.length;
		while (index < size && buffer[index] != '\n') {
			/* skip non-digit chars before number */
			if (buffer[index] < '0' || buffer[index] > '9') {
				++index;
				continue;
			}
			/* get end of number */
			int start = index;
			while (++index < size && buffer[index] >= '0'
					&& buffer[index] <= '9')
				;
			int value = Integer.parseInt(new String(buffer, 0, start, index - start));
			return value * 1024l;
		}
		return 0;
	}
	public static void startFullScan(final Context context){
		if(scanDone == null){
			scanDone = new AtomicBoolean(false);
		}else{
			scanDone.set(false);
		}
		new Thread() {
			public void run() {
				try {
					boolean isHighMem = hasHighMemory();
					// indexer is only assigned here; below the threshold the static field keeps
					// its earlier value.
					if(isHighMem){
						indexer = MediaIndexer.getInstance(context);
					}

					indexer.clearIndex();
					List<File> roots = getScanRoots();
					for (final File root : roots) {
						indexer.scanDir(root);
					}
					
					// Set once every root's direct children are handled; worker threads started by
					// scanDir may still be walking subfolders.
					scanDone.set(true);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.log("scanner crad Exception " + e.toString());
				}
			}
		}.start();
	}
	public static void startDirScan(final Context context,final File dir){
		new Thread() {
			public void run() {
				try {
					MediaIndex indexer = MediaIndexer.getInstance(context);
					indexer.scanDir(dir);
					Logger.log("startScanFileDir ok ");
				} catch (Exception e) {
					e.printStackTrace();
					Logger.log("startScanFileDir crad Exception " + e.toString());
				}
			}
		}.start();
	}
	private static boolean matchesAt(byte[] buffer, int index,
			String search) {
		boolean isMatch = false;
		int length = search.length();
		if ((index + length) < buffer.length) {
			for (int i = 0; i < length; i++) {
				if (buffer[index + i] != search.charAt(i)) {
					return isMatch;
				}
			}
			isMatch = true;
		}
		return isMatch;
	}

	private static List getScanRoots() {
		List roots = new ArrayList();

		File defaultExt = Environment.getExternalStorageDirectory();
		if (defaultExt.exists()) {
			roots.add(defaultExt);
		}
		List extDirs = StorageUtils.getWritableStorageDirs();
		roots.addAll(extDirs);

		return roots;
	}

	private static boolean hasHighMemory() {
		boolean isHighMem = true;
		try {
			final long HIGH_MEM_THRESHOLD = 256 * 1024;
			if (readMemTotal() <= HIGH_MEM_THRESHOLD) {
				isHighMem = false;
			}
		} catch (Exception e) {
			
		}
		return isHighMem;
	}

	/**
	 * Reads at most the first 1024 bytes in one read and scans line starts for "MemTotal"; after a
	 * miss the inner loop moves i to the newline and the for step moves past it. A read of -1 or
	 * no match returns 0, which hasHighMemory treats as low; an IOException there leaves the
	 * result true.
	 */
	private static long readMemTotal() throws IOException {
		long memory = 0;
		final int BUFFER_SIZE = 1024;
		/* open and read the file */
		byte[] buffer = new byte[BUFFER_SIZE];

		FileInputStream is;
		is = new FileInputStream("/proc/meminfo");
		int len = is.read(buffer);
		is.close();

		final String search = "MemTotal";
		int i;
		final int size = buffer.length;
		for (i = 0; i < len; i++) {
			if (matchesAt(buffer, i, search)) {
				memory = parseKilobytes(buffer, i + search.length());
				break;
			}
			/* skip ahead to next line */
			while (i < size && buffer[i] != '\n') {
				i++;
			}
		}
		return memory;
	}
}
