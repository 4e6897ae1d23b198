/*
 * Finds .jpg images under the "image2" folders of one installed app's account directories on the
 * primary or external storage. findImageDirs picks the folders, and findImages walks each one with
 * three threads. Each thread takes a third of the top-level entries and fills its own list, then
 * sets its flag. The caller waits for all three flags before merging the lists. A missing app,
 * storage or folder gives null, not an empty list.
 */
package com.valvolio.connect.webserver.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.valvolio.GFile.FileUtils;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class WeChatImageScanner {

	public static final String				WXID_TAG		= "-";
	public static Map<String, String>		cache		= new HashMap<String, String>();								

	/**
	 * Null only when no image folders are found; an exception during the walk is swallowed and the
	 * images gathered so far are returned.
	 */
	public static List<File> findImages(Context context) {
		List<File> fileList = new ArrayList<File>();
		List<File> fileResultList = findImageDirs(context);
		if (fileResultList == null) {
			return null;
		}

		try {
			for (File file : fileResultList) {
				File[] files = file.listFiles();

				List<File> listPic1 = new ArrayList<File>();
				List<File> listPic2 = new ArrayList<File>();
				List<File> listPic3 = new ArrayList<File>();

				AtomicBoolean flag1 = new AtomicBoolean(false);
				AtomicBoolean flag2 = new AtomicBoolean(false);
				AtomicBoolean flag3 = new AtomicBoolean(false);

				getSearchResult(0, files, ".jpg", flag1, listPic1);
				getSearchResult(1, files, ".jpg", flag2, listPic2);
				getSearchResult(2, files, ".jpg", flag3, listPic3);

				// 等待三组线程全部返回
				while (!(flag1.get() && flag2.get() && flag3.get())) {
				}
				// The lists are merged only after all three flags are set, since each worker
				// thread adds to its list until it sets its flag.
				fileList.addAll(listPic1);
				fileList.addAll(listPic2);
				fileList.addAll(listPic3);
			}
		} catch (Exception ex) {

		}
		return fileList;
	}

	/**
	 * Primary storage is preferred when mounted; otherwise the external storage path is used, and
	 * with neither, null is returned.
	 */
	public static List<File> findImageDirs(Context context) {
		try {
			// 判断是否已经安装了微信
			if (!isPackageInstalled("com.tencent.mm", context.getPackageManager(), 0)) {
				return null;
			}

			String endPath = "tencent" + File.separator + "MicroMsg";
			String wxPath = null;
			// 判断sdcard是不是存在
			if (CommonUtils.isExternalStorageMounted()) {
				wxPath = Environment.getExternalStorageDirectory().getPath() + File.separator + endPath;
			}
			// 判断extsdcard是不是存在
			else if (StorageUtils.findExternalStoragePath() != null) {
				wxPath = StorageUtils.findExternalStoragePath() + File.separator + endPath;
			} else {
				return null;
			}

			File dir = FileUtils.getFile(wxPath);
			if (dir.exists()) {

				List<File> filelist = new ArrayList<File>();
				File[] files = dir.listFiles();

				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					// Only subdirectories whose names are longer than 25 characters are taken as
					// account folders.
					if (file.isDirectory() && file.getName().length() > 25) {
						filelist.add(file);
					}
				}

				if (filelist == null || filelist.size() < 1) {
					return null;
				}

				List<File> fileResult = new ArrayList<File>();
				for (File file : filelist) {
					files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						File fileTemp = files[i];
						if (fileTemp.isDirectory() && fileTemp.getName().equals("image2")) {
							fileResult.add(fileTemp);
						}
					}
				}
				if (fileResult.size() < 1) {
					fileResult = null;
				}
				return fileResult;

			}
		} catch (Exception e) {
			// An exception, such as listFiles returning null for an unreadable folder, is printed
			// and the method returns null.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A null listing sets the flag at once and starts no thread, so the caller's wait still ends.
	 */
	public static void getSearchResult(final int tag, final File[] files, final String fileEndWith,
			final AtomicBoolean flag, final List<File> list) throws Exception {
		if (files == null) {
			flag.set(true);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {

				// 目录画廊对象 需要遍历的目录
				LinkedList<File> album = new LinkedList<File>();

				// Slices are files.length / 3 wide and the last takes the remainder: with 10
				// entries, threads get 0–2, 3–5 and 6–9.
				int sliceEnd = files.length / 3 * (tag + 1);
				if (tag == 2) {
					sliceEnd = files.length;
				}

				for (int i = files.length / 3 * tag; i < sliceEnd; i++) {
					album.addFirst(files[i]);
				}

				// album is used as a stack, because addFirst and remove both work at its head, so
				// the walk goes depth-first until no directory is left.
				while (true) {

					if (album != null && album.isEmpty())
						break;

					File file = album.remove();
					if (file != null) {
						File[] files = file.listFiles();
						if (files != null && files.length != 0) {

							// entries are checked four at a time, then the remainder
							final int length = files.length;
							final int unit = 4;
							// With 10 entries, step is 2 and remaining is 2: the loop checks 0–7
							// in groups of four, then 8 and 9 separately.
							final int step = length >> 2;
							final int remaining = length % unit;
							int end = 0;

							for (int j = 0, i = 0; j < step; j++, i += unit) {
								if (isQualified(files[i], album)) {
									// endsWith is case-sensitive, so only names ending in exactly
									// the given suffix are collected.
									if (files[i].getName().endsWith(fileEndWith)) {
										list.add(files[i]);
									}
								}
								if (isQualified(files[i + 1], album)) {
									if (files[i + 1].getName().endsWith(fileEndWith)) {
										list.add(files[i + 1]);
									}
								}
								if (isQualified(files[i + 2], album)) {
									if (files[i + 2].getName().endsWith(fileEndWith)) {
										list.add(files[i + 2]);
									}
								}
								if (isQualified(files[i + 3], album)) {
									if (files[i + 3].getName().endsWith(fileEndWith)) {
										list.add(files[i + 3]);
									}
								}
							}

							if (remaining > 0) {
								end = length - remaining;
								for (int i = end; i < length; i++) {
									if (isQualified(files[i], album)) {
										if (files[i].getName().endsWith(fileEndWith)) {
											list.add(files[i]);
										}
									}
								}
							}
						}
					}
				}

				// Set only after the whole slice has been walked; an exception in this thread
				// would leave it unset.
				flag.set(true);

			}
		}).start();
	}

	/**
	 * Queues a directory for a later walk and reports false for it, so only plain files are tested
	 * against the suffix.
	 */
	protected static boolean isQualified(File file, LinkedList<File> albums) {
		boolean isFile = true;
		if (file.isDirectory()) {
			albums.addFirst(file);
			isFile = false;
		}
		return isFile;
	}

	/**
	 * An unknown package shows up as NameNotFoundException and is reported as not installed.
	 */
	public static boolean isPackageInstalled(String packagename, PackageManager pm, int flag) {
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(packagename, flag);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		return packageInfo != null;
	}
}
