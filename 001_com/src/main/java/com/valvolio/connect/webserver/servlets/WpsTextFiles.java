/*
 * Serves files from the app's assets folder by request path. The leading "/" is dropped to form
 * the asset name, and the Content-Type is chosen from the file extension. Caching is turned off,
 * and the body is gzipped when the client accepts it. Failing to open or copy the asset sets
 * status 404.
 */
package com.valvolio.connect.webserver.servlets;

import Acme.Utils;

import android.content.Context;
import android.net.Uri;

import com.valvolio.util.CommonUtils;
import com.valvolio.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用于请求网络上的普通静态资源文件,主要是http页面,css,js,图片资源等
 *
 */
public class WpsTextFiles extends HttpServlet
{

	private Context context;

	public WpsTextFiles(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns the text after the last dot: "/wps/app.min.js" gives "js". A dot in a directory name
	 * leaks through, so "/a.b/c" gives "b/c". With no dot or a trailing dot, the whole input is
	 * returned.
	 */
	private String getExtensionName(String filePath)
	{
		if ((filePath != null) && (filePath.length() > 0)) {
			int dot = filePath.lastIndexOf('.');
			if ((dot > -1) && (dot < (filePath.length() - 1))) {
				return filePath.substring(dot + 1);
			}
		}
		return filePath;
	}

	private InputStream getFileBodyAsStream(String fileUri) throws IOException
	{
		return context.getAssets().open(fileUri);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		InputStream fileBody = null;
		// getEncodedPath keeps percent escapes, so the asset is looked up under its encoded name.
		Uri u = Uri.parse(request.getRequestURI());
		String path = u.getEncodedPath();
		String mime = FileUtils.getMimeType(getExtensionName(path));
		try {
			// AssetManager names are relative, so "/wps/x.css" becomes "wps/x.css". Opening the
			// asset before any header is set lets a missing asset fall straight to the 404 below.
			fileBody = getFileBodyAsStream(path.substring(1));
			response.setStatus(HttpServletResponse.SC_OK);
			response.setHeader("Content-Type", mime);
			response.setHeader("Cache-Control", "no-cache");

            if (Utils.isGzipAccepted(request.getHeader("Accept-Encoding")) > 0) {
                try {
                    response.setHeader("Content-Encoding", "gzip");
                    ServletOutputStream os = response.getOutputStream();
                    GZIPOutputStream outputStream = new GZIPOutputStream(os);
                    CommonUtils.copyStream(fileBody, outputStream, 4096);
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.copyStream(fileBody, response.getOutputStream(), 4096);
                }
            }
            else {
                CommonUtils.copyStream(fileBody, response.getOutputStream(), 4096);
            }
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
