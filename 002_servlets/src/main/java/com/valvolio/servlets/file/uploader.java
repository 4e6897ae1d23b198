/*
 * Handles a POST file upload: doPost turns the "path" parameter into a target directory, creates
 * it if absent and passes it to processUpload, which streams each multipart file part into that
 * directory. processUpload returns the JSON description of the last file written, which doPost
 * sends back. A null result, or a JSON or upload parsing failure, ends in a 500 error.
 */
package com.valvolio.servlets.file;

import android.os.Environment;

import com.valvolio.servlet.WpsEnv;
import com.valvolio.servlets.wpshttpservlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONException;
import org.json.JSONObject;

public class uploader extends wpshttpservlet {

	public uploader(WpsEnv wps) {
		super(wps);
	}

	private static final long serialVersionUID = 7638884933405887229L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		String path = request.getParameter("path");
		String result = null;
		final WpsEnv env = getWpsEnv();
		// 统计
		env.recordMenuClick(1, 1L);
		try {
			if (path == null) {
				// With no "path" parameter the upload goes to "/" and the directory-creation step
				// below is skipped.
				path = "/";
			} else {
				// Only the prefix is checked, so "music/foo" still maps to <external
				// storage>/music; the rest of the parameter is ignored.
				if (path.startsWith("music")) {
					path = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append(
							File.separator).append("music").toString();
				} else if (path.startsWith("video")) {
					path = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append(
							File.separator).append("video").toString();
				} else if (path.startsWith("image")) {
					path = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append(
							File.separator).append("image").toString();
				} else if (path.startsWith("apk")) {
					path = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append(
							File.separator).append("apk").toString();
				} else {
					// Any other value is resolved through getActualPath before being turned into a
					// file path.
					path = env.getGFile(env.getActualPath(path)).getPath();
				}

				// Only the non-null branches reach here, so every mapped directory is created with
				// its missing parents before files are written into it.
				final File curFile = env.getGFile(path);
				if (!curFile.exists()) {
					curFile.mkdirs();
				}
			}
			result = processUpload(request, response, path);
		} catch (JSONException e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (FileUploadException e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		if (result != null) {
			sendString(result, request, response);
		} else {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private JSONObject getFileResultJson(File file, String fileType) throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.putOpt("name", file.getName());
		jsonObject.putOpt("size", file.length());
		jsonObject.putOpt("url", null);
		jsonObject.putOpt("thumbnail_url", null);
		jsonObject.putOpt("delete_url", null);
		jsonObject.putOpt("delete_type", "DELETE");
		jsonObject.putOpt("type", fileType);

		return jsonObject;
	}

	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		// Takes whichever separator comes last, so "C:\\tmp\\a.txt" gives "a.txt"; with no
		// separator idx is -1 and the whole name is kept.
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(idx + 1);
	}

	private String processUpload(HttpServletRequest request, HttpServletResponse response, String dirPath)
			throws FileUploadException, IOException, JSONException {

		final WpsEnv env = getWpsEnv();
		String result = null;
		
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);

		if (isMultipart) {
			ServletFileUpload upload = new ServletFileUpload();

			FileItemIterator itr = upload.getItemIterator(request);
			// The iterator streams the request, so each part's stream must be consumed before
			// next() is called.
			while (itr.hasNext()) {
				FileItemStream item = itr.next();
				InputStream in = item.openStream();

				if (!item.isFormField()) {
					String filename = baseName(item.getName());
					// Empty, "." and ".." names are skipped so the joined path cannot be the
					// directory itself or its parent.
					if (filename == null || filename.length() == 0 || filename.equals(".")
							|| filename.equals("..")) {
						continue;
					}

					File outFile = env.getGFile(dirPath, filename);
					OutputStream out = env.getGOutputStream(outFile);
					env.moveInputToOutput(in, out, 1024);
					String mimetype = env.getContentType(outFile);
					// Overwritten on each file, so only the last file's JSON is returned; it stays
					// null when the request is not multipart or has no file parts.
					result = getFileResultJson(outFile, mimetype).toString();
					if(outFile.exists()) {						
						env.afterUploadProcess(mimetype, outFile);
					}
				}
			}
		}
		return result;
	}
}
