/*
 * Receives multipart uploads over POST and writes the first file part into a directory chosen from
 * the path parameter. doPost maps that parameter to a real directory, creating it if missing.
 * processUpload streams the parts, rejects names that resolve outside the directory and copies the
 * data. doPost then turns the outcome into a JSON status.
 */
package com.valvolio.connect.webserver.servlets.file;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.valvolio.GFile.FileOutput;
import com.valvolio.GFile.FileUtils;
import com.valvolio.Logger;
import com.valvolio.connect.webserver.servlets.wpshttpservlet;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DiskPathRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class uploader extends wpshttpservlet{

	private String result;
	private static final long serialVersionUID = 7638884933405887229L;
	public uploader(Context context) {
		super(context);
	}
	/**
	 * Uses the streaming API, so each part is read as it is reached, and form fields are passed
	 * over. A request that is not multipart, or has no file part, still returns true and reports
	 * success.
	 */
	private boolean processUpload(HttpServletRequest request,
			HttpServletResponse response, String target) throws FileUploadException,
			IOException {
		if (ServletFileUpload.isMultipartContent(request)) {
			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator itr = upload.getItemIterator(request);
			while (itr.hasNext()) {
				FileItemStream item = itr.next();
				InputStream in = item.openStream();
				if (!item.isFormField()) {
					File target_file = FileUtils.getFile(target,
							item.getName());
					// Item names such as "../x" that resolve outside target are refused, and the
					// request gets status fail.
					if (!isInsideDir(FileUtils.getFile(target), target_file)) {
						return false;
					}
					Log.d("uploader", " file.getParent()"+target_file.getParent());
					File target_file_dir = FileUtils
							.getFile(target_file.getParent());
					if (!target_file_dir.exists()) {
						boolean created = target_file_dir.mkdirs();
						Log.d("uploader", " dir "+target_file_dir.getPath()+" create "+ created);
						if (!created) {
							return false;
						}
					}
					try {
						CommonUtils.copyStream(in, new FileOutput(target_file), 1024);
					} catch (Exception e) {
						e.printStackTrace();
						if (target_file != null && target_file.exists()) {
							// A partly written file is removed, so the finally block finds no file
							// and skips handleDownloadedFile.
							target_file.delete();
						}
						return false;
					} finally {
						if (target_file.exists()) {
							Logger.log("upload file success "
									+ target_file.getPath());
							CommonUtils.handleDownloadedFile(getContext(), target_file, 0);
						}
					}
					// only the first file item of the request is stored
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * The trailing separator stops sibling prefixes from matching. With base /sdcard/music,
	 * /sdcard/music2/a.mp3 fails and /sdcard/music/a.mp3 passes. The base itself does not count as
	 * inside.
	 */
	public static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException{
		String path = request.getParameter("path");
		if (path == null) {
			// A missing parameter uploads to "/" and skips directory creation.
			path = "/";
		} else {
			// Prefix matches map to fixed folders under external storage, so both "music/foo" and
			// "musicX" become <storage>/music.
			if (path.startsWith("music")) {
				path = Environment.getExternalStorageDirectory().getPath() + File.separator
						+ "music";
			} else if (path.startsWith("video")) {
				path = Environment.getExternalStorageDirectory().getPath()
						+ File.separator + "video";
			} else if (path.startsWith("image")) {
				path = Environment.getExternalStorageDirectory().getPath()
						+ File.separator + "image";
			} else if (path.startsWith("apk")) {
				path = Environment.getExternalStorageDirectory().getPath()
						+ File.separator + "apk";
			} else {
				// A path that does not exist as given is translated with
				// DiskPathRegistry.mapToRealPath.
				File f = FileUtils.getFile(path);
				if (!f.exists()) {
					f = FileUtils.getFile(DiskPathRegistry
							.mapToRealPath(path));
					path = f.getPath();
				}
			}
			File file_path = FileUtils.getFile(path);
			if (!file_path.exists()) {
				Logger.logInfo("uploader create dir is " + file_path.mkdirs());
			}
		}
		try {
			boolean succeeded = processUpload(request, response, path);
			if (succeeded) {
				JSONObject json = new JSONObject();
				json.put("status", "success");
				sendString(json.toString(), request, response);
			} else {
				JSONObject json = new JSONObject();
				json.put("status", "fail");
				sendString(json.toString(), request, response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			response.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (FileUploadException e) {
			e.printStackTrace();
			response.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
