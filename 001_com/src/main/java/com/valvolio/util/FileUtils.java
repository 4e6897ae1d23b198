/*
 * Classifies files by extension and MIME type, picks icon resources for them, and copies or moves
 * files and folder trees for a JSON paste request. pasteFiles reads the source paths, a
 * destination and a copy or cut mode from the request. It checks storage permission through the
 * running main activity, then hands each source to copyOrCut. copyOrCut recurses into folders and
 * copies single files stream by stream. The type checks all go through getExtension, isExtension
 * or getMimeType, and getIconResource chains them in a fixed order so the first match decides the
 * icon.
 */
package com.valvolio.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.webkit.MimeTypeMap;

import com.valvolio.GFile.DocumentUriUtil;
import com.valvolio.GFile.FileOutput;
import com.valvolio.Logger;
import com.valvolio.StatsReporter;
import com.valvolio.mediastore.ScannerFiles;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.util.AndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

	/**
	 * isDocument matches these by exact, case-sensitive equality, so every entry must stay
	 * lowercase.
	 */
	public static String documentExtensions[] = { "doc", "docx", "dotx", "xps",
			"xlsx", "xls", "xltx", "pptx", "ppt", "potx", "pot", "pdf", "chm",
			"help", "umd", "epub" };

	public static String apkExtensions[] = { "apk" };

	public static Drawable getDefaultIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.eu);
	}

	/**
	 * Takes the text after the last dot and lowercases it; with no dot lastIndexOf gives -1, so
	 * the whole name comes back, e.g. "README" gives "readme" and "a.tar.GZ" gives "gz".
	 */
	public static String getFileExtension(File file) {
		String file_name = file.getName();
		return file_name.substring(file_name.lastIndexOf('.') + 1,
				file_name.length()).toLowerCase();
	}

	/**
	 * Null or empty input yields "" rather than throwing.
	 */
	public static String getExtension(String path) {
		String ext;
		if (path == null || path.length() == 0) {
			ext = "";
		} else {
			// A trailing slash is cut off before lowercasing, so "x/y.D/" gives "d"; with no dot,
			// "dir/" gives "dir".
			if (path.toCharArray()[path.length() - 1] == '/') {
				ext = path
						.substring(path.lastIndexOf('.') + 1, path.length() - 1)
						.toLowerCase();
			} else {
				ext = path.substring(path.lastIndexOf('.') + 1, path.length())
						.toLowerCase();
			}
		}
		return ext;
	}

	/**
	 * Expects "src" as an array of paths, "dst" as a path and "attr" as "copy" or "cut". Any other
	 * attr pastes nothing yet still reports success. A missing main activity or a refused
	 * permission returns "fail" at once, even when earlier items were already pasted.
	 */
	public static JSONObject pasteFiles(JSONObject actionObject, Context context)
			throws JSONException {
		int failCount = 0;
		JSONArray array = actionObject.getJSONArray("src");
		int count = array.length();
		String dest = actionObject.getString("dst");
		String action = actionObject.getString("attr");

		if (action.equals("copy")) {
			StatsReporter.report(33);
		} else if (action.equals("cut")) {
			StatsReporter.report(34);
		}

		for (int i = 0; i < count; ++i) {
			String src = array.getString(i);
			File srcPath = DiskPathRegistry.getFileForPath(src);

			File destPath = DiskPathRegistry.getFileForPath(dest);

			// Built from the destination folder and the whole source string, and used only for the
			// permission check below.
			File destFile = com.valvolio.GFile.FileUtils.getChildFile(
					destPath.getPath(), src);

			RealMainActivity activity = RealMainActivity.getInstance();
			if (activity == null) {
				return makeStatusResult(actionObject, "fail");
			}
			// A cut from an external path deletes the source, so permission is checked on the
			// source there. Before Lollipop, KitKat only fails when storage is restricted, and
			// older releases skip the check. Every other case checks the destination.
			if (DocumentUriUtil.isExternalPath(srcPath.getPath())
					&& action.equals("cut")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (!DocumentUriUtil.ensurePermission(activity,
							srcPath.getPath()))
						return makeStatusResult(actionObject, "fail");
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (com.valvolio.GFile.FileUtils.isStorageRestricted())
						return makeStatusResult(actionObject, "fail");
				}
			} else {
				if (!DocumentUriUtil.ensurePermission(activity,
						destFile.getPath())) {
					return makeStatusResult(actionObject, "fail");
				}
			}

			// An exception fails only this item; the loop goes on with the next source.
			try {
				if (action.equals("copy")) {
					if (!copyOrCut(srcPath.getParent(), srcPath.getName(),
							destPath.getAbsolutePath(), false, context)) {
						++failCount;
					}
				} else if (action.equals("cut")) {
					if (!copyOrCut(srcPath.getParent(), srcPath.getName(),
							destPath.getAbsolutePath(), true, context)) {
						++failCount;
						Logger.info("cut srcPath " + srcPath.getParent()
								+ " srcFilename " + srcPath.getName()
								+ " destpath " + destPath.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				++failCount;
			}
		}
		// A single failed item turns the whole result into "fail".
		if (failCount > 0) {
			return makeStatusResult(actionObject, "fail");
		} else {
			return makeStatusResult(actionObject, "success");
		}
	}

	/**
	 * The result object carries only the "status" key.
	 */
	private static JSONObject makeStatusResult(JSONObject actionObject,
			String status) throws JSONException {
		JSONObject res = new JSONObject();
		res.put("status", status);
		return res;
	}

	/**
	 * Returns false only when either argument is null; otherwise true once the copy runs, and I/O
	 * errors propagate as IOException. Folders are recreated level by level through the recursive
	 * call.
	 */
	public static boolean copyRecursive(File src, File dst) throws IOException {
		boolean b = false;
		if (src != null && dst != null) {
			b = true;
			if (src.isDirectory()) {
				dst.mkdir();
				for (File file : src.listFiles()) {
					if (file.isDirectory()) {
						File child = com.valvolio.GFile.FileUtils.getChildFile(
								dst.getAbsolutePath(), file.getName());
						copyRecursive(file, child);
					} else {
						File target = com.valvolio.GFile.FileUtils
								.getChildFile(dst.getAbsolutePath(),
										file.getName());
						target.createNewFile();
						FileInputStream fis = new FileInputStream(file);
						FileOutput fos = new FileOutput(target);
						CommonUtils.copyStream(fis, fos, 4096);
					}
				}
			} else {
				dst.createNewFile();
				FileInputStream fis = new FileInputStream(src);
				FileOutput fos = new FileOutput(dst);
				CommonUtils.copyStream(fis, fos, 4096);
				b = true;
			}
		}
		return b;
	}

	/**
	 * A dot at index 0, as in ".bashrc", counts as no extension. The name's part is lowercased but
	 * ext is not, so callers pass ext in lowercase: isExtension("a.PDF", "pdf") is true.
	 */
	public static boolean isExtension(String fileName, String ext) {
		boolean b = false;
		if (fileName != null) {
			if (fileName.lastIndexOf('.') != -1 && fileName.lastIndexOf('.') != 0) {
				String file_ext = fileName.substring(
						fileName.lastIndexOf('.') + 1, fileName.length())
						.toLowerCase();
				b = file_ext.equals(ext);
			} else if (ext == "") {
				b = true;
			}
		}
		return b;
	}

	/**
	 * srcPath is the folder holding srcFilename and destpath is the folder to paste into. Returns
	 * false when the source does not exist.
	 */
	public static boolean copyOrCut(String srcPath, String srcFilename,
			String destpath, boolean cut, Context context)
			throws FileNotFoundException {
		boolean result = true;

		File dst_file = null;
		File src_file = com.valvolio.GFile.FileUtils.getChildFile(srcPath,
				srcFilename);
		File destFile = com.valvolio.GFile.FileUtils.getChildFile(destpath,
				srcFilename);

		if (!src_file.exists()) {
			return false;
		}
		if (src_file.isDirectory()) {

			// Joins folder and name without doubling the slash: "/" with "a" gives "/a", "/x/"
			// gives "/x/a" and "/x" gives "/x/a".
			String paste_path = (srcPath.compareTo("/") == 0) ? (srcPath + srcFilename)
					: (srcPath.charAt(srcPath.length() - 1) == '/' ? (srcPath + srcFilename)
							: (srcPath + "/" + srcFilename));
			// refuse to paste a folder into itself or one of its subfolders
			if (destpath.length() >= paste_path.length()
					&& (destpath + "/").contains(paste_path + "/")) {
				// Example: paste_path "/sd/a" with destpath "/sd/a/b" gives "/sd/a/b/", which
				// contains "/sd/a/", so it is refused. With destpath "/sd/ab", "/sd/ab/" does not
				// contain "/sd/a/", so it goes ahead. The appended slashes stop a sibling with a
				// shared prefix from matching.
				return false;
			}

			File opendir = com.valvolio.GFile.FileUtils
					.getFile(destFile.getPath());
			File[] entries = src_file.listFiles();
			int dirCount = entries.length;

			// The target folder is created before the loop so each child copy has a parent to land
			// in.
			if (!opendir.exists()) {
				opendir.mkdir();
			}
			// Each entry recurses with this folder as its parent and destpath plus srcFilename as
			// its target; a slash is inserted only when destpath lacks one.
			for (int i = 0; i < dirCount; ++i) {
				boolean res = false;
				if (destpath.charAt(destpath.length() - 1) != '/')
					res = copyOrCut(paste_path, entries[i].getName(), destpath
							+ "/" + srcFilename, cut, context);
				else
					res = copyOrCut(paste_path, entries[i].getName(), destpath
							+ srcFilename, cut, context);
				// Tried after each successful child move. The folder is deleted again after the
				// loop, at 246.
				if (res && cut) {
					File remove = com.valvolio.GFile.FileUtils
							.getFile(paste_path);
					if (remove != null && remove.exists()) {
						remove.delete();
					}
				}

			}
			// A copy counts as done when the target holds at least as many entries as the source,
			// so a target that already had extra entries also passes.
			if (!cut) {
				if (opendir.listFiles().length >= dirCount) {
					Logger.info("dir is copy opea result" + true);
				} else {
					Logger.info("dir is copy opea result" + false);
					result = false;
				}
			} else {
				// For a cut, the result is the deletion of the source folder; if it is already
				// gone, result stays true.
				if (src_file.exists()) {
					result = src_file.delete();
					Logger.info("dir is cut opea result" + result);
				}
			}

		} else if (src_file.isFile()) {
			// The destination name is chosen by AndroidUtils.getUniqueFile from destFile.
			dst_file = AndroidUtils.getUniqueFile(destFile);
			Logger.debug("dst_file path " + dst_file.getPath());

			if (!cut) {
				// copy
				result = CommonUtils.copyWithProgress(new FileInputStream(
						src_file), new FileOutput(dst_file), 4096,
						src_file.length());
				if (result) {
					ScannerFiles.scanIfMedia(dst_file, context);
				}
			} else {
				// move
				File dstFile_new = AndroidUtils.getUniqueFile(dst_file);
				boolean write;
				write = CommonUtils.copyWithProgress(new FileInputStream(
						src_file), new FileOutput(dstFile_new), 4096,
						src_file.length());

				if (write) {
					result = src_file.delete();
				} else {
					result = false;
				}
				// The media store is told about the new path only when both the copy and the
				// delete succeeded.
				if (result) {
					ScannerFiles.renamePath(context, dstFile_new.getPath(),
							src_file.getPath());
				}
			}
			Logger.info("src_file.isFile()  opea  is " + result
					+ " src_file file is " + src_file.getPath());
		}
		return result;
	}

	/**
	 * Null or empty items are rejected before searching; the match is by equals, so it is
	 * case-sensitive.
	 */
	public static boolean arrayContains(String[] array, String item) {
		if (item == null || item.length() <= 0) {
			return false;
		}
		if (Arrays.asList(array).contains(item)) {
			return true;
		} else
			return false;
	}

	/**
	 * Gets mime type using file's extension
	 * 
	 * @param file
	 *            File to analyze
	 * @return Calculated mime type
	 */
	public static String getMimeType(File file) {
		return getMimeType(getFileExtension(file));
	}

	/**
	 * Copies the file at path into the backup apps folder as name with every "/" removed plus
	 * ".apk"; e.g. name "a/b" gives "ab.apk". Returns the copy's path. Returns null when the
	 * source is missing, the folder cannot be made, or the copy fails or throws.
	 */
	public static String cacheApk(String path, String name) {

		String ret = null;

		File src_file = com.valvolio.GFile.FileUtils.getFile(path);
		if (src_file.exists()) {
			String apkDirPath = CommonUtils.getBackupAppsDir();
			File dir = com.valvolio.GFile.FileUtils.getFile(apkDirPath);

			boolean mk = false;
			if (!dir.exists()) {
				mk = dir.mkdir();
			}

			if (dir.exists() || mk) {
				String apkPath = name.replaceAll("/", "") + ".apk";
				File dest = com.valvolio.GFile.FileUtils.getChildFile(
						apkDirPath, apkPath);
				try {
					FileInputStream gfis = new FileInputStream(src_file);
					FileOutput gfos = new FileOutput(dest);
					boolean result = CommonUtils.copyWithProgress(gfis, gfos,
							4096, src_file.length());
					if (result) {
						ret = dest.getPath();
					}
				} catch (Exception e) {

				}
			}

		}
		return ret;
	}

	/**
	 * True when the MIME type for the name's extension contains "audio" anywhere.
	 */
	public static boolean isAudio(String name) {
		String ext = FileUtils.getExtension(name);
		String mime = FileUtils.getMimeType(ext);
		if (mime.contains("audio")) {
			return true;
		}
		return false;
	}

	public static boolean isVideo(String name) {
		String ext = FileUtils.getExtension(name);
		String mime = FileUtils.getMimeType(ext);
		if (mime.contains("video")) {
			return true;
		}
		return false;
	}

	public static boolean isApk(String fName) {
		return isExtension(fName, "apk");
	}

	public static boolean isArchive(String fName) {

		return isExtension(fName, "rar") || isExtension(fName, "zip")
				|| isExtension(fName, "gz");
	}

	public static boolean isPdf(String fName) {
		return isExtension(fName, "pdf");
	}

	public static boolean isWord(String fName) {
		return isExtension(fName, "doc") ? true : isExtension(fName, "docx");
	}

	public static boolean isPpt(String fName) {
		return isExtension(fName, "ppt");
	}

	/**
	 * Uses CommonUtils.getFileExtension rather than this class's getExtension to read the
	 * extension.
	 */
	public static boolean isDocument(String fName) {
		boolean b = false;
		String ext = CommonUtils.getFileExtension(fName);
		if (Arrays.asList(documentExtensions).contains(ext)) {
			b = true;
		}
		return b;
	}

	public static boolean isXls(String fName) {
		return isExtension(fName, "xls");
	}

	public static boolean isXlsx(String fName) {
		return isExtension(fName, "xlsx");
	}

	public static boolean isImage(String fName) {
		String ext = FileUtils.getExtension(fName);
		String mime = FileUtils.getMimeType(ext);
		if (mime.contains("image")) {
			return true;
		}
		return false;
	}

	/**
	 * The fixed table is checked before the platform MimeTypeMap, so it overrides the platform for
	 * these extensions. Anything neither knows becomes "application/octet-stream".
	 */
	public static String getMimeType(String extension) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		if ("rm".equals(extension)) {
			return "video/rm";
		} else if ("html".equals(extension)) {
			return "text/html";
		} else if ("epub".equals(extension)) {
			return "application/epub+zip";
		} else if ("jar".equals(extension)) {
			return "application/java-archive";
		} else if ("jad".equals(extension)) {
			return "text/vnd.sun.j2me.app-descriptor";
		} else if ("umd".equals(extension)) {
			return "application/umd";
		} else if ("chm".equals(extension)) {
			return "application/vnd.ms-htmlhelp";
		} else if ("pdb".equals(extension)) {
			return "application/vnd.palm";
		} else if ("rmvb".equals(extension)) {
			return "video/rmvb";
		} else if ("mkv".equals(extension)) {
			return "video/x-matroska";
		} else if ("flv".equals(extension)) {
			return "video/x-flv";
		} else if ("aac".equals(extension)) {
			return "audio/x-aac";
		} else if (extension.equals("js")) {
			return "application/x-javascript";
		} else if ("ogg".equals(extension)) {
			return "audio/x-ogg";
		} else if (mime.hasExtension(extension)) {
			return mime.getMimeTypeFromExtension(extension);
		} else
			return "application/octet-stream";
	}

	/**
	 * The first matching branch wins. Folder markers, audio and image use the raw name, the rest
	 * use "name." plus the lowercased name. The prefix gives isExtension a dot to split on, so a
	 * bare "PDF" becomes "name.pdf" and counts as a PDF.
	 */
	public static int getIconResource(String name) {
		// Every branch below overwrites this initial value.
		int icon = R.drawable.eq;
		String path = "name." + name.toLowerCase();

		if (name.equals("_empty_folder_")) {
			icon = R.drawable.ep;
		} else if (name.equals("_folder_")) {
			icon = R.drawable.eo;
		} else if (isAudio(name)) {
			icon = R.drawable.es;
		} else if (isImage(name)) {
			icon = R.drawable.eu;
		} else if (isPdf(path)) {
			icon = R.drawable.et;
		} else if (isArchive(path)) {
			icon = R.drawable.ey;
		} else if (isWord(path)) {
			icon = R.drawable.ex;
		} else if (isPpt(path)) {
			icon = R.drawable.ev;
		} else if (isXls(path) || isXlsx(path)) {
			icon = R.drawable.eq;
		} else if (isApk(path)) {
			icon = R.drawable.en;
		} else if (isVideo(path)) {
			icon = R.drawable.ew;
		} else {
			icon = R.drawable.er;
		}
		return icon;
	}

}
