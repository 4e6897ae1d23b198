/*
 * Serves an Android raw resource as the response body. The resource is chosen by a numeric
 * resource id in "id" or by a file extension in "type", mapped through getResourceIdByExt. The
 * descriptor's length becomes Content-Length, and the bytes are copied with moveInputToOutput in
 * 1024-byte steps.
 */
package com.valvolio.servlets;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import com.valvolio.servlet.WpsEnv;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class resources extends wpshttpservlet {

	private static final long serialVersionUID = -2920935088280846936L;

	public resources(WpsEnv wps) {
		super(wps);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		final WpsEnv wps = getWpsEnv();
		BufferedInputStream bis = null;
		Resources resource = wps.getContext().getResources();
		long fileSize = 0;

		String ids = req.getParameter("id");
		if (ids != null) {
			// A non-numeric id makes parseInt throw NumberFormatException, which propagates out of
			// doGet.
			int id = Integer.parseInt(ids);
			AssetFileDescriptor sfd = resource.openRawResourceFd(id);
			if (sfd != null) {
				fileSize = sfd.getLength();
				bis = new BufferedInputStream(resource.openRawResource(id));
			}
		}
		// When both parameters are present, this lookup runs second and replaces the stream and
		// size found for "id".
		String ext = req.getParameter("type");
		if (ext != null) {
			AssetFileDescriptor sfd = resource.openRawResourceFd(wps
					.getResourceIdByExt(ext));
			if (sfd != null) {
				fileSize = sfd.getLength();
				bis = new BufferedInputStream(resource.openRawResource(wps
						.getResourceIdByExt(ext)));
			}
		}

		// fileSize stays 0 when neither parameter resolved a resource or the resource is empty;
		// both cases send 404 with no body.
		if (fileSize == 0) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			resp.addHeader("Content-Length", String.valueOf(fileSize));
			OutputStream outstream = resp.getOutputStream();
			if (bis != null) {
				wps.moveInputToOutput(bis, outstream, 1024);
			}
		}
	}
}
