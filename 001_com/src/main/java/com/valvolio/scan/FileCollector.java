/*
 * Sorts directory entries for the index walk and turns matching files into rows. visitFile skips
 * hidden names, queues folders on the caller's queue and reports plain files; collectIfMatch then
 * adds a row when the file's extension is in the given list.
 */
package com.valvolio.scan;

import android.content.ContentValues;

import com.valvolio.util.CommonUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileCollector   {

	/**
	 * Static and rebuilt by every constructor, and null until a FileCollector is first created.
	 * Names are lower-case to match the lower-cased names MediaIndexer.scanDir checks.
	 */
	protected  static HashSet excludedDirs= null;

	public FileCollector(){
		initExcludedDirs();
	}

	private static void initExcludedDirs(){
		excludedDirs = new HashSet();
		excludedDirs.add("lost.dir");
		excludedDirs.add("android");
		excludedDirs.add("brut.googlemaps");
		excludedDirs.add("navione");
		excludedDirs.add("picstore");
		excludedDirs.add("tencent");
	}
	protected void collectIfMatch(final List fileValuesList, File file,
			List formatList) {
		String suffix = CommonUtils.getFileExtension(file.getName());
		if (formatList.contains(suffix)) {
			ContentValues values = MediaIndexer.buildValues(file);
			fileValuesList.add(values);
		}
	}

	/**
	 * 
	 * @param file
	 * @param pendingQueue
	 * @return 是否是文件
	 */
	protected boolean visitFile(File file, ConcurrentLinkedQueue pendingQueue) {
		if (file.getName().startsWith("."))
			return false;
		if (file.isDirectory()) {
			pendingQueue.add(file);
			return false;
		} else {
			return true;
		}
	}
}
