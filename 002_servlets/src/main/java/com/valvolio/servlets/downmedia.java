/*
 * Sends one media file as an attachment, identified by "id" and a media "type". Its path comes
 * from playmusic.getPath and is resolved through getGFile. Unlike the other download servlets, it
 * sets Content-Length from the file size and records the download under the file's content type
 * rather than its path.
 */
package com.valvolio.servlets;

import com.valvolio.servlet.WpsEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class downmedia extends wpshttpservlet {

	private static final long serialVersionUID = 2394798466582033489L;

	private static final int BUFFER = 1024;

	public downmedia(WpsEnv wpsenv) {
		super(wpsenv);
	}

	/**
	 * Uses the same browser-specific rules as the other download servlets, so Firefox gets "song
	 * one.mp3" as filename*=UTF-8''song%20one.mp3.
	 */
	private String parseDownloadFileName(File target, HttpServletRequest req) {
		String browserType = getBrowerType(req);
		try {
			String name = URLEncoder.encode(downloadFileName(target), "UTF8");
			name = name.replace("+", "%20");
			String result = "filename=\"" + name + "\"";

			if (browserType.equals("MSIE") || browserType.equals("Chrome")) {
				result = "filename=\"" + name + "\"";
			} else if (browserType.equals("Opera") || browserType.equals("Firefox")) {
				result = "filename*=UTF-8''" + name;
			} else if (browserType.equals("Safari")) {
				result = "filename=\""
						+ new String(downloadFileName(target).getBytes("UTF-8"),
								"ISO8859-1") + "\"";
			}
			return result;
		} catch (UnsupportedEncodingException e) {
			return "filename=\"" + downloadFileName(target) + "\"";
		}
	}

	/**
	 * The name is used as is, with no suffix, because a single file is sent unpacked.
	 */
	private String downloadFileName(File target) {

		return target.getName();

	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		WpsEnv wps = getWpsEnv();

		String id = req.getParameter("id");

		String downlaodType = req.getParameter("type");

		File target = wps.getGFile(playmusic.getPath(wps.getContext(), downlaodType,
				id));

		resp.addHeader("Content-Transfer-Encoding", "binary");
		resp.addHeader("Pragma", "public");
		resp.addHeader("Expires", "0");
		resp.addHeader("Cache-Control", "must-revalidate, pre-check=0");
		resp.addHeader("Content-Type", "application/octet-stream");
		resp.addHeader("Content-Disposition", "attachment; "
				+ parseDownloadFileName(target, req));
		// Statistics are recorded before any bytes are sent, so a request that fails while
		// streaming is still counted.
		wps.addDownloadData(wps.getContentType(target), target.length());
		wps.recordMenuClick(2, 1L);
		// Content-Length announces the full size before streaming, and the response is not reset
		// if copying later fails.
		resp.addHeader("Content-Length", String.valueOf(target.length()));
		OutputStream outstream = resp.getOutputStream();
		try {
			wps.moveInputToOutput(new FileInputStream(target), outstream,
					BUFFER);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outstream != null)
				outstream.close();
		}
	}
}
