/*
 * Serves cached thumbnails, media files and bundled icon resources through the packet proxy,
 * choosing a branch by the prefix of the decoded request path. serveRequest runs only after
 * SessionHandler.get has accepted the SessionID cookie. It URL-decodes the path and takes its last
 * segment, minus the extension, as a lookup key. Each branch then does one of three things:
 * streams a file behind a header that carries its length, sends a header packet and then
 * PNG-compresses a bitmap through a PacketOutputStream, or hands a media file to sendFileRange.
 * Several branches mark the request id false in MydroidApp.sharedData before streaming, and a path
 * matching no prefix gets no reply here.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;

import com.valvolio.Logger;
import com.valvolio.StatsReporter;
import com.valvolio.connect.ServerApi;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.PacketOutputStream;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.util.FileUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.contacts.ContactUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存文件处理.
 * 
 */
public class CacheFileHandler extends SessionHandler {

	public CacheFileHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	/**
	 * Frees a bitmap's pixel memory. It skips null and already recycled bitmaps, so finally blocks
	 * can call it whether or not loading succeeded.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@Override
	public void serveRequest(PacketConnection connection, int id, int proxySocket,
			Map headers, final String url, Map extras) throws IOException {
		String path = Uri.parse(url).toString();
		// Decoding turns percent escapes into real characters, so the prefix tests and file
		// lookups see the names that are stored on disk.
		path = URLDecoder.decode(path, "UTF-8");

		// Example: "/cachefile/thumb/contact/12_34.png" gives "12_34". "a.b.png" gives "a.b",
		// because only the text after the last dot is dropped.
		String name = path.substring(path.lastIndexOf("/") + 1);
		name = name.lastIndexOf(".") < 0 ? name : name.substring(0, name.lastIndexOf("."));

		ResponseHeaders rh = new ResponseHeaders();
		// only handle cache files
		if (path.startsWith("/cachefile/thumb/app/")) {
			File file = ServerApi.getAppIconFile(getContext(), name);
			if (file != null) {
				FileInputStream inp = new FileInputStream(file);
				BufferedInputStream stream = new BufferedInputStream(inp);
				long len = file.length();
				// The request id is marked false before streaming, as in the other file and
				// resource branches.
				MydroidApp.sharedData.put(id, false);

				// The header carries the exact file length and an hour of caching (60 * 60 = 3600
				// seconds) before the stream is sent.
				JSONObject json = rh.setContentLength(len).setContentType("image/png")
						.setStatus(200).toJson();
				try {
					json.put("Cache-Control", "max-age=" + (60 * 60));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The length is passed as an int, with 4096 as the last argument.
				sendJsonStream(connection, id, proxySocket, json, stream,
						(int) len, 4096);
			} else {
				// A null icon file yields a not-found reply, not an empty image.
				sendNotFound(connection, id, proxySocket);
			}

		} else if (path.startsWith("/cachefile/thumb/contact/")) {
			// The key is split at its first underscore: "12_34" gives contact 12 and photo 34. A
			// key with no underscore, or with non-numeric parts, throws here, outside any try, so
			// the exception leaves serveRequest.
			String contactId = name.substring(0, name.indexOf("_"));
			String photoId = name.substring(name.indexOf("_") + 1);
			Bitmap bitmap = ContactUtils.loadContactBitmap(
					Integer.parseInt(contactId), Integer.parseInt(photoId),
					getContext());

			// No content length is set, because the PNG size is only known once compression has
			// written it.
			rh.setContentType("image/png");
			rh.put("status", 200);
			rh.put("Cache-Control", "max-age=" + (60 * 60));

			OutputStream os = new PacketOutputStream(connection, id, proxySocket,
					512);
			// The header packet goes out before any body bytes, so a later failure can only follow
			// an already started reply.
			connection.send(toPacket(id, proxySocket, rh.toJson()));
			try {
				// A null bitmap still ends with flush and close, giving a header with an empty
				// body.
				if (bitmap != null)
					bitmap.compress(CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				sendException(connection, id, proxySocket, ex);
			} finally {
				// The bitmap is recycled even when compression or sending failed.
				recycleBitmap(bitmap);
			}

		} else if (path.startsWith("/cachefile/thumb/video/")) {
			rh.setContentType("image/png");
			rh.put("status", 200);
			rh.put("Cache-Control", "max-age=" + (60 * 60));
			Bitmap bitmap = null;
			OutputStream os = new PacketOutputStream(connection, id, proxySocket, 512);
			connection.send(toPacket(id, proxySocket, rh.toJson()));

			try {
				// The second argument is "0" here and "1" in the img branch; the rest of the flow
				// is the same.
				bitmap = ServerApi.getThumbnail(name, "0", getContext());

				// If getThumbnail returns null, this throws NullPointerException, which the catch
				// below handles by closing the stream.
				bitmap.compress(CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				// the head went out: end the reply
				os.close();
			} finally {
				ServerApi.recycleBitmap(bitmap);
			}

		} else if (path.startsWith("/cachefile/thumb/img/")) {
			rh.setContentType("image/png");
			rh.put("status", 200);
			rh.put("Cache-Control", "max-age=" + (60 * 60));
			Bitmap bitmap = null;
			OutputStream os = new PacketOutputStream(connection, id, proxySocket, 512);
			connection.send(toPacket(id, proxySocket, rh.toJson()));

			try {
				bitmap = ServerApi.getThumbnail(name, "1", getContext());

				bitmap.compress(CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				// the head went out: end the reply
				os.close();
			} finally {
				ServerApi.recycleBitmap(bitmap);
			}

		} else if (path.startsWith("/cachefile/thumb/apk")) {
			// Example: "/cachefile/thumb/apk/sdcard/a.apk" gives "/sdcard/a.apk". The prefix has
			// no trailing slash, so the remainder keeps its leading slash.
			int index = path.lastIndexOf("/cachefile/thumb/apk");
			int len = "/cachefile/thumb/apk".length();
			String file_path = path.substring(index + len);

			File file = new File(file_path);
			if (!file.exists()) {
				// When the literal path does not exist, DiskPathRegistry resolves it to another
				// file before the existence check repeats.
				file = DiskPathRegistry.getFileForPath(file_path);
			}

			if (!file.exists()) {
				sendNotFound(connection, id, proxySocket);
				return;
			}

			Bitmap bitmap = ServerApi.getAppIconBitmap(
					file.getAbsolutePath(), getContext());
			OutputStream os = new PacketOutputStream(connection, id, proxySocket,
					512);
			// rh is sent as the constructor built it; this branch sets no status, type or cache
			// header.
			connection.send(toPacket(id, proxySocket, rh.toJson()));

			try {
				if (bitmap != null) {
					try {
						// PNG is lossless, so a quality of 0 does not shrink the output.
						bitmap.compress(CompressFormat.PNG, 0, os);
					} catch (Exception ex) {
						sendException(connection, id, proxySocket, ex);
					}
				}
			} finally {
				// The finally block always flushes and closes, so the reply ends even when the
				// bitmap is null or compression failed.
				os.flush();
				os.close();
			}

		} else if (path.startsWith("/cachefile/thumb/fileimg")) {
			int index = path.lastIndexOf("/cachefile/thumb/fileimg");
			int len = "/cachefile/thumb/fileimg".length();
			String file_path = path.substring(index + len);
			try {
				// A null result makes getAbsolutePath throw, and the outer catch reports it
				// through sendException.
				File file = ServerApi.getFileFromPath(file_path);

				Bitmap bitmap = ServerApi.loadThumbnail(file.getAbsolutePath(), getContext());
				OutputStream os = new PacketOutputStream(connection, id, proxySocket,
						512);
				connection.send(toPacket(id, proxySocket, rh.toJson()));

				try {
					if (bitmap != null) {
						try {
							bitmap.compress(CompressFormat.PNG, 0, os);
						} catch (Exception ex) {
							sendException(connection, id, proxySocket, ex);
						}
					}
				} finally {
					os.flush();
					os.close();
				}
			} catch (Exception ex) {
				sendException(connection, id, proxySocket, ex);
			}

		} else if (path.startsWith("/cachefile/file/music")) {
			// Example: "/cachefile/file/music/sdcard/a.mp3" gives "/sdcard/a.mp3".
			int index = path.lastIndexOf("/cachefile/file/music");
			int len = "/cachefile/file/music".length();
			String file_path = path.substring(index + len);

			// Cache-Control goes into the request headers map, which is the map handed to
			// sendFileRange.
			headers.put("Cache-Control", "max-age=" + (60 * 60));
			// The statistic is reported before the lookup, so it also counts requests for missing
			// files.
			StatsReporter.report(16);
			try {
				if (file_path != null) {
					// Two lookups are tried: the path through ServerApi, then the path mapped by
					// DiskPathRegistry. Each must be an existing regular file.
					File file0 = ServerApi.getFileFromPath(file_path);
					if (file0 != null && file0.exists() && file0.isFile()) {
						Logger.info("playmusic id " + id);
						MydroidApp.sharedData.put(id, false);
						sendFileRange(connection, id, proxySocket, file0, headers, 512);
						return;
					} else {
						File file1 = com.valvolio.GFile.FileUtils
								.getFile(DiskPathRegistry
										.mapToRealPath(file_path));
						if (file1 != null && file1.exists() && file1.isFile()) {
							Logger.info("playmusic id " + id);
							MydroidApp.sharedData.put(id, false);
							sendFileRange(connection, id, proxySocket, file1, headers, 512);
							return;
						}
					}
				}
				sendNotFound(connection, id, proxySocket);
			} catch (Exception ex) {
				// Any exception during lookup or sending turns into a not-found reply.
				sendNotFound(connection, id, proxySocket);
			}

		} else if (path.startsWith("/cachefile/file/video")) {
			// Same flow as the music branch, with its own statistic code.
			headers.put("Cache-Control", "max-age=" + (60 * 60));
			int index = path.lastIndexOf("/cachefile/file/video");
			int len = "/cachefile/file/video".length();
			String file_path = path.substring(index + len);

			StatsReporter.report(17);
			try {
				if (file_path != null) {
					File file0 = ServerApi.getFileFromPath(file_path);
					if (file0 != null && file0.exists() && file0.isFile()) {
						Logger.info("playmusic id " + id);
						MydroidApp.sharedData.put(id, false);
						sendFileRange(connection, id, proxySocket, file0, headers, 512);
						return;
					} else {
						File file1 = com.valvolio.GFile.FileUtils
								.getFile(DiskPathRegistry
										.mapToRealPath(file_path));
						if (file1 != null && file1.exists() && file1.isFile()) {
							MydroidApp.sharedData.put(id, false);
							sendFileRange(connection, id, proxySocket, file1, headers, 512);
							return;
						}
					}
				}
				sendNotFound(connection, id, proxySocket);
			} catch (Exception ex) {
				sendNotFound(connection, id, proxySocket);
			}

		} else if (path.startsWith("/cachefile/file/img")) {
			int index = path.lastIndexOf("/cachefile/file/img");
			int len = "/cachefile/file/img".length();
			String file_path = path.substring(index + len);

			StatsReporter.report(18);
			try {
				File file = ServerApi.getFileFromPath(file_path);
				// A null or missing file makes FileInputStream throw, and the catch turns that
				// into a not-found reply.
				FileInputStream inp = new FileInputStream(file);
				BufferedInputStream stream = new BufferedInputStream(inp);
				if (stream != null) {
					// A fresh header with no length or cache settings; the stream is sent with 256
					// as the last argument.
					rh = new ResponseHeaders();
					JSONObject json = rh.toJson();

					sendJsonStream(connection, id, proxySocket, json, stream, 256);

				} else {
					sendNotFound(connection, id, proxySocket);
				}
			} catch (Exception ex) {
				sendNotFound(connection, id, proxySocket);
			}
		} else if (path.startsWith("/cachefile/resource/")) {
			// The resource branch maps the name through FileUtils.getIconResource to a raw
			// resource, reads its length from the file descriptor, then opens it again as a
			// stream.
			long len = 0;
			BufferedInputStream stream = null;
			if (name != null) {
				AssetFileDescriptor afd = getContext()
						.getResources().openRawResourceFd(
								FileUtils.getIconResource(name));
				if (afd != null) {
					len = afd.getLength();
					stream = new BufferedInputStream(getContext()
							.getResources().openRawResource(
									FileUtils.getIconResource(name)));
				}
			}

			// len stays 0 when no descriptor was obtained, and also for an empty resource; both
			// give not-found.
			if (len == 0) {
				sendNotFound(connection, id, proxySocket);
			} else {
				MydroidApp.sharedData.put(id, false);
				rh = new ResponseHeaders();
				rh.put("Cache-Control", "max-age=" + (60 * 60));
				JSONObject json = rh.setContentLength(len).toJson();
				
				sendJsonStream(connection, id, proxySocket, json, stream, 256);
			}
		}
	}
}
