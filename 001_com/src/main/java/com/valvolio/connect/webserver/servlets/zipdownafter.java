/*
 * Streams a zip archive of the files registered under a uuid in MydroidApp.zipDownloads, sent as
 * an attachment download.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.GFile.FileUtils;
import com.valvolio.StatsReporter;
import com.valvolio.connect.ServerApi;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class zipdownafter extends wpshttpservlet{

	public zipdownafter(Context context) {
		super(context);
	}
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		String uuid = req.getParameter("uuid");
		boolean found = MydroidApp.zipDownloads.containsKey(uuid);
		// An unknown uuid gets 404 before any header or body is written.
		if (!found) {
    		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		List<File> list = MydroidApp.zipDownloads.get(uuid);
		// The archive is named after the first file's parent folder, so /sdcard/DCIM/a.jpg gives
		// DCIM.zip. An empty list makes get(0) throw.
		File f = FileUtils.getFile(list.get(0).getPath());
		StatsReporter.report(15);
		resp.addHeader("Content-Transfer-Encoding", "binary");
		resp.addHeader("Pragma", "public");
		resp.addHeader("Expires", "0");
		resp.addHeader("Cache-Control", "must-revalidate, pre-check=0");
		resp.addHeader("Content-Type", "application/octet-stream");
		resp.addHeader("Content-Disposition", "attachment; "
				+ ServerApi.buildContentDisposition(f.getParentFile().getName() + ".zip", req));
		OutputStream output = resp.getOutputStream();
		try {
			// The zip is written straight into the response stream. An error partway through is
			// only printed, so the client can receive a cut-off archive, and the stream is closed
			// either way.
			ZipUtil.zipFiles(list, output, getContext(), -1, 0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null) output.close();
		}
	}

}
