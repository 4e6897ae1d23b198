/*
 * Serves a download of a file or folder picked by the query's "path" and "type" values.
 * serveRequest resolves the path to a File, then acts on the type. For "txt" it streams the file
 * as plain text, for "file" it sends it with sendFileRange, and for "zip" it zips the path on the
 * fly into a chunked packet stream. getFileName and buildContentDisposition read the file and
 * downloadType fields that serveRequest sets, so they only make sense during a request. After the
 * transfer the action is recorded against the file or directory.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.Logger;
import com.valvolio.StatsReporter;
import com.valvolio.GFile.FileUtils;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.PacketOutputStream;
import com.valvolio.connect.packet.proxy3g.handler.BaseHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class FileDownloadHandler extends SessionHandler {

	/**
	 * file and downloadType are replaced on each request to this handler instance.
	 */
	private File file;
	/**
	 * The type value that selects the plain-text path.
	 */
	private String defaultType = "txt";
	private String downloadType = "file";

	public FileDownloadHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	/**
	 * Only zip downloads get ".zip" added, so a folder "Photos" is offered as "Photos.zip". Other
	 * types use the bare name.
	 */
	private String getFileName() {
		String filename;
		if ("file".equals(downloadType)) {
			filename = file.getName();
		} else if ("zip".equals(downloadType)) {
			filename = file.getName() + ".zip";
		} else {
			filename = file.getName();
		}
		return filename;
	}

	/**
	 * Spaces end up as %20 rather than "+". Opera and Firefox get the filename*=UTF-8'' form, and
	 * Safari gets the UTF-8 bytes reread as ISO-8859-1 inside quotes. Because getFileName is used,
	 * zip downloads carry the ".zip" suffix here too.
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
			dispositionValue = "filename=\"" + getFileName() + "\"";
		}
		return dispositionValue;
	}

	@Override
	public void serveRequest(PacketConnection connection, int channelID,
			int type, Map headers, String path,
			Map query) throws IOException {
		Logger.log("download id " + channelID);
		MydroidApp.sharedData.put(channelID, false);
		BufferedInputStream serverInputStream = null;

		String filePath = (String) query.get("path");
		downloadType = (String) query.get("type");

		// A path that exists on disk is used as is. Otherwise, including a null path,
		// DiskPathRegistry maps the path to a file.
		if (null != filePath && FileUtils.getFile(filePath).exists()) {
			this.file = FileUtils.getFile(filePath);
		} else {
			this.file = DiskPathRegistry.getFileForPath(filePath);
		}

		// A missing file gets a not-found reply and nothing is recorded.
		if (!this.file.exists()) {
			sendNotFound(connection, channelID, type);
		} else {
			BaseHandler.ResponseHeaders responseHeaders = new BaseHandler.ResponseHeaders();
			// When the query has no "type", downloadType is null and this call throws.
			if (downloadType.equals(defaultType)) {
				StatsReporter.report(32);
				// The "encoder" query value only changes the charset label, falling back to utf-8.
				// The bytes are sent unchanged.
				String encoding = (String) query.get("encoder");
				if (null == encoding)
					encoding = "utf-8";
				responseHeaders.setContentType("text/plain;charset=" + encoding);

				// The stream is opened before any header is sent, so a file that can't be opened
				// still gets a clean not-found reply.
				try {
					FileInputStream fis = new FileInputStream(this.file);
					serverInputStream = new BufferedInputStream(fis);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					sendNotFound(connection, channelID, type);
					return;
				}
			} else {
				StatsReporter.report(15);
				// Every type other than "txt" is sent as an attachment, with the name built from
				// getFileName.
				responseHeaders.put("Content-Transfer-Encoding", "binary");
				responseHeaders.put("Pragma", "public");
				responseHeaders.put("Expires", "0");
                responseHeaders.put("Cache-Control", "must-revalidate, pre-check=0");
                responseHeaders.put("Content-Type", "application/octet-stream");
				responseHeaders.put("Content-Disposition", "attachment; "
						+ buildContentDisposition(headers));
			}

			try {

				if ("file".equals(downloadType)) {
					// sendFileRange gets the request headers, the prepared response headers and a
					// piece size of 512.
					sendFileRange(connection, channelID, type, this.file,
							headers, 512, responseHeaders);
				} else if ("zip".equals(downloadType)) {
					// A zip's size is not known ahead of time, so the headers declare chunked
					// transfer and go out as one packet. ZipUtil then writes the archive straight
					// into the PacketOutputStream.
					responseHeaders.put("Transfer-Encoding", "chunked");
					connection.send(toPacket(channelID, type, responseHeaders.toJson()));
					final PacketOutputStream outputStream = new PacketOutputStream(
							connection, channelID, type, 512);
					ZipUtil.zipFile(this.file.getPath(), outputStream, channelID);

				} else if (defaultType.equals(downloadType)) {

					// The text path streams the buffered file in pieces of 256.
					sendJsonStream(connection, channelID, type,
							responseHeaders.toJson(), serverInputStream, 256);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (!defaultType.equals("downlaodType")) {
					// This is in finally, so it also runs when sending threw. Directories are
					// recorded with recordFileAction and plain files with recordFileOperation.
					if (this.file.isDirectory()) {
						CommonUtils.recordFileAction(this.file, getContext(),
								1);
					} else {
						CommonUtils.recordFileOperation(this.file, getContext(),
								1);
					}
				}
			}

		}
	}

}
