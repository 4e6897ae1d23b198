/*
 * Sends a file as plain text, as a raw attachment, or as a zip of a file or directory, chosen by
 * the "type" parameter ("txt", "file" or "zip"). The path resolves through getGFile, or through
 * getFile when that file does not exist. Non-text downloads get attachment headers with a
 * browser-specific filename form. They are recorded in the environment's download statistics
 * before the body is written.
 */
package com.valvolio.servlets;

import com.valvolio.servlet.WpsEnv;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class download extends wpshttpservlet {

	private static final long serialVersionUID = -8616030076647272478L;

	private static final int BUFFER = 1024;

	public download(WpsEnv wpsenv) {
		super(wpsenv);
	}

	/**
	 * Builds the Content-Disposition filename part from a UTF-8 URL-encoded name with "+" turned
	 * into "%20", so "my file.txt" becomes "my%20file.txt". Opera and Firefox get
	 * filename*=UTF-8''my%20file.txt. Safari gets the raw UTF-8 bytes reread as ISO-8859-1. Every
	 * other browser, MSIE and Chrome included, gets the quoted encoded name.
	 */
	private String parseDownloadFileName(File target, String downlaodType,
			HttpServletRequest req) {
		String browserType = getBrowerType(req);
		try {
			String name = URLEncoder.encode(downloadFileName(target, downlaodType), "UTF8");
			name = name.replace("+", "%20");
			String result = "filename=\"" + name + "\"";

			if (browserType.equals("MSIE") || browserType.equals("Chrome")) {
				result = "filename=\"" + name + "\"";
			} else if (browserType.equals("Opera") || browserType.equals("Firefox")) {
				result = "filename*=UTF-8''" + name;
			} else if (browserType.equals("Safari")) {
				result = "filename=\""
						+ new String(downloadFileName(target, downlaodType).getBytes("UTF-8"),
								"ISO8859-1") + "\"";
			}
			return result;
		} catch (UnsupportedEncodingException e) {
			return "filename=\"" + downloadFileName(target, downlaodType) + "\"";
		}
	}

	private String readtextType = "txt";

	/**
	 * With "zip", a directory "Photos" downloads as "Photos.zip"; "file" and any other type use
	 * the plain name.
	 */
	private String downloadFileName(File target, String downlaodType) {
		if ("file".equals(downlaodType))
			return target.getName();
		else if ("zip".equals(downlaodType))
			return target.getName() + ".zip";
		return target.getName();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		WpsEnv wps = getWpsEnv();
		BufferedInputStream bis = null;
		String path = req.getParameter("path");
		String downlaodType = req.getParameter("type");
		File target;
		// getGFile wins only when its file exists; otherwise getFile is used, even for a null
		// path.
		if (path != null && wps.getGFile(path).exists()) {
			target = wps.getGFile(path);
		} else {
			target = wps.getFile(path);
		}
		// Text mode sets no Content-Disposition. The charset comes from "encoder", defaults to
		// utf-8, and is applied both to the response encoding and to the Content-Type header.
		if (downlaodType.equals(readtextType)) {
			wps.recordMenuClick(12, 1L);
			String sCharset = req.getParameter("encoder");
			if (sCharset == null)
				sCharset = "utf-8";
			resp.setCharacterEncoding(sCharset);
			resp.addHeader("Content-Type", "text/plain;charset=" + sCharset);
			try {
				// An open failure is only logged; the write step later checks target.exists() and
				// answers 404 when the file is missing.
				FileInputStream iss = new FileInputStream(target);
				bis = new BufferedInputStream(iss);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			wps.recordMenuClick(2, 1L);
			resp.addHeader("Content-Transfer-Encoding", "binary");
			resp.addHeader("Pragma", "public");
			resp.addHeader("Expires", "0");
			resp.addHeader("Cache-Control", "must-revalidate, pre-check=0");
			resp.addHeader("Content-Type", "application/octet-stream");
			resp.addHeader("Content-Disposition", "attachment; "
					+ parseDownloadFileName(target, downlaodType, req));
			// Directories are recorded through addDownloadDir, and files by path and byte length.
			if (target.isDirectory())
				wps.addDownloadDir(target);
			else
				wps.addDownloadData(target.getPath(), target.length());
		}
		OutputStream outstream = resp.getOutputStream();
		try {
			// A type other than file, zip or txt still gets the attachment headers but no body.
			if ("file".equals(downlaodType)) {
				wps.moveInputToOutput(new FileInputStream(target), outstream,
						BUFFER);
			} else if ("zip".equals(downlaodType)) {
				wps.zip(target.getPath(), outstream);
			} else if (readtextType.equals(downlaodType)) {
				if (target.exists())
					wps.moveInputToOutput(bis, outstream, BUFFER);
				else
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The output stream is closed in every case, which ends the response.
			outstream.close();
		}
	}
}
