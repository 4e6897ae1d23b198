/*
 * Serves one stored media item as a file download over a packet connection. serveRequest finds the
 * file from the query's "id" and "type" values through AndroidUtils.getMediaPath and keeps it in
 * the file field. It then builds the download headers, and buildContentDisposition reads that same
 * field through getFileName, so the field must be set first. The body is streamed in pieces of
 * 512, and only then is the operation recorded and a statistic reported.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.Logger;
import com.valvolio.StatsReporter;
import com.valvolio.GFile.FileUtils;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.BaseHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.util.AndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ByteDownloadHandler extends SessionHandler {

	/**
	 * Set by serveRequest on every request and read by getFileName, so it holds the last requested
	 * file on this handler instance.
	 */
	private File file;

	public ByteDownloadHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	private String getFileName() {
		return file.getName();
	}

	/**
	 * URLEncoder turns spaces into "+", so they are rewritten as %20; "my song.mp3" becomes
	 * filename="my%20song.mp3". Opera and Firefox get the extended form
	 * filename*=UTF-8''my%20song.mp3. Safari gets the raw UTF-8 bytes reread as ISO-8859-1 inside
	 * quotes, and every other browser keeps the quoted encoded form.
	 */
	private String buildContentDisposition(Map headers) {
		String browser = detectBrowser(headers);
		String dispositionValue = "";
		try {
			String encodeFileName = URLEncoder.encode(getFileName(), "UTF8")
					.replace("+", "%20");
			dispositionValue = "filename=\"" + encodeFileName + "\"";
			if (browser.equals("MSIE") || browser.equals("Chrome")) {
				// these browsers take the URL-encoded name as is
			} else if (browser.equals("Opera") || browser.equals("Firefox")) {
				dispositionValue = "filename*=UTF-8''" + encodeFileName;
			} else if (browser.equals("Safari")) {
				dispositionValue = "filename=\""
						+ new String(getFileName().getBytes("UTF-8"),
								"ISO8859-1") + "\"";
			}
		} catch (UnsupportedEncodingException e) {
			// If a charset name is not supported, the unencoded name is used inside quotes.
			dispositionValue = "filename=\"" + getFileName() + "\"";
		}
		return dispositionValue;
	}

	@Override
	public void serveRequest(PacketConnection connection, int channelID,
			int type, Map headers, String path,
			Map query) {
		Logger.log("download id " + channelID);
		// Stores false for this channel in the app-wide sharedData map before any data is sent.
		MydroidApp.sharedData.put(channelID, false);
		String id = (String) query.get("id");
		String postfix = (String) query.get("type");
		file = FileUtils.getFile(AndroidUtils.getMediaPath(getContext(),
				postfix, id));
		BaseHandler.ResponseHeaders responseHeaders = new BaseHandler.ResponseHeaders();
		responseHeaders.setContentType("application/octet-stream");
		responseHeaders.put("Content-Disposition", "attachment; "
				+ buildContentDisposition(headers));
		responseHeaders.put("Cache-Control", "must-revalidate, pre-check=0");
		responseHeaders.put("Expires", 0);
		responseHeaders.put("Pragma", "public");
		responseHeaders.put("Content-Transfer-Encoding", "binary");
		// The content length is the file's size on disk, taken before the stream is opened.
		responseHeaders.setContentLength(file.length());

		try {
			// The JSON headers go out first, then the file stream. The record and the statistic
			// below run only if sending did not throw.
			sendJsonStream(connection, channelID, type, responseHeaders.toJson(),
					new FileInputStream(file), (int) file.length(), 512);
			CommonUtils.recordFileOperation(file, getContext(), 1);
			StatsReporter.report(15);
		} catch (Exception e) {
			// A failure is only printed, and no error reply is sent back on the channel.
			e.printStackTrace();
		}
	}

}
