/*
 * Serves thumbnails, media and resource files under /cachefile/, chosen by prefix of the
 * URL-decoded request path. Thumbnails are drawn as Bitmaps and compressed to PNG straight into
 * the response. Music and video go through ServerApi.sendFile, original images are streamed raw,
 * and resources come from raw app resources. The app, contact, video, image and resource branches
 * use fileName; the apk, fileimg and file branches use everything after their prefix as a path.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.valvolio.Logger;
import com.valvolio.StatsReporter;
import com.valvolio.connect.ServerApi;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.util.FileUtils;
import com.valvolio.wps.contacts.ContactUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 高速缓存文件处理
 *
 */
public class cachefile extends HttpServlet
{

	private Context context;

	public cachefile(Context context)
	{
		this.context = context;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException
    {

		String path = "";
		OutputStream proxyOut;
		Uri uri = Uri.parse(request.getRequestURI());
		// The whole URI is decoded once, so prefix matching and name extraction both work on
		// decoded text.
		String decodedUri = URLDecoder.decode(uri.toString(), "UTF-8");
		// fileName is the last segment without its extension: "/cachefile/thumb/contact/12_34.png"
		// gives "12_34". If the last dot comes before the last slash, as in "/a.b/c", the whole
		// segment "c" is kept.
		String fileName = decodedUri.substring(decodedUri.lastIndexOf("/") + 1, decodedUri.lastIndexOf(".") > decodedUri.lastIndexOf("/") ? decodedUri.lastIndexOf(".") : decodedUri.length());
		response.setHeader("Cache-Control", "max-age=3600");
		if (decodedUri.startsWith("/cachefile/thumb/app/")) {
			// 取得程序图标
			File iconFile = ServerApi.getAppIconFile(context, fileName);
			// With no icon file, nothing is written and the default status stands.
			if (iconFile != null) {
				FileInputStream appfis = new FileInputStream(iconFile);
				BufferedInputStream appbis = new BufferedInputStream(appfis);
				response.addHeader("Content-Length", String.valueOf(iconFile.length()));
				response.addHeader("Content-Type", "image/png");
				CommonUtils.copyStream(appbis, response.getOutputStream(), 1024);

			}
		} else if (decodedUri.startsWith("/cachefile/thumb/contact/")) {
			// 取得联系人缩略图
			Bitmap bitmap = null;
			proxyOut = null;
			// "12_34" splits at the first underscore into 12 and 34. A name without "_" makes
			// substring throw before the try, so the exception leaves doGet. Non-numeric parts
			// fail in parseInt inside the try and are only logged.
			String contactId = fileName.substring(0, fileName.indexOf("_"));
			String photoId = fileName.substring(fileName.indexOf("_") + 1);
			try {
				bitmap =
						ContactUtils
								.loadContactBitmap(Integer.parseInt(contactId),
										Integer.parseInt(photoId), context);
				proxyOut = response.getOutputStream();
				if (bitmap != null) {
					// PNG is lossless, so the quality argument has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, proxyOut);
				}
			} catch (Exception e) {
				Logger.error("contactthumb Exception");
				e.printStackTrace();
			} finally {
				if (proxyOut != null) {
					proxyOut.close();
				}

				// The bitmap is recycled after it has been written, freeing its pixel memory.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} else if (decodedUri.startsWith("/cachefile/thumb/video/")) {
			Bitmap bitmap = null;
			response.addHeader("content-type", "image/png");
			proxyOut = response.getOutputStream();
			try {
				// The video branch passes "0" and the image branch "1"; the two are otherwise
				// alike. A null bitmap throws at compress and is only logged, and recycleBitmap
				// runs either way.
				bitmap = ServerApi.getThumbnail(fileName, "0", context);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, proxyOut);
				proxyOut.flush();
				proxyOut.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (OutOfMemoryError e) {
				System.gc();
			} finally {
				ServerApi.recycleBitmap(bitmap);
			}
		} else if (decodedUri.startsWith("/cachefile/thumb/img/")) {
			Bitmap bitmap = null;
			response.addHeader("content-type", "image/png");
			proxyOut = response.getOutputStream();
			try {
				bitmap = ServerApi.getThumbnail(fileName, "1", context);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, proxyOut);
				proxyOut.flush();
				proxyOut.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (OutOfMemoryError e) {
				System.gc();
			} finally {
				ServerApi.recycleBitmap(bitmap);
			}
		} else if (decodedUri.startsWith("/cachefile/thumb/apk")) {
			// 安装包文件
			path =
					decodedUri.substring(decodedUri.lastIndexOf("/cachefile/thumb/apk")
							+ "/cachefile/thumb/apk".length());

			File file = new File(path);

			if (!file.exists()) {
				// When the path is not a real file, the registry lookup is tried. Its result has
				// exists called on it with no null check.
				file = DiskPathRegistry.getFileForPath(path);
			}

			if (file.exists()) {
				Bitmap bitmap = ServerApi.getAppIconBitmap(file.getAbsolutePath(), context);
				proxyOut = response.getOutputStream();
				try {
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, proxyOut);
					}
				} catch (Exception e) {
				} finally {
					proxyOut.close();
				}
			}
		} else if (decodedUri.startsWith("/cachefile/thumb/fileimg")) {
			// 文件缩略图
			Bitmap bitmap = null;
			path =
					decodedUri.substring(decodedUri.lastIndexOf("/cachefile/thumb/fileimg")
							+ "/cachefile/thumb/fileimg".length());
			proxyOut = null;
			try {
				// Any exception, including a null file, is swallowed, and the stream is still
				// closed in finally.
				File file = ServerApi.getFileFromPath(path);
				bitmap = ServerApi.loadThumbnail(file.getAbsolutePath(), context);
				proxyOut = response.getOutputStream();
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, proxyOut);
				}
			} catch (Exception e) {
			} finally {
				if (proxyOut != null) {
					proxyOut.close();
				}
			}

		} else if (decodedUri.startsWith("/cachefile/file/music")) {
			// 音频播放
			path =
					decodedUri.substring(decodedUri.lastIndexOf("/cachefile/file/music") + "/cachefile/file/music"
							.length());
			String range = request.getHeader("range");
			// A count is reported only for requests with no range or a range starting at byte 0. A
			// player's later range requests for the same track are therefore not counted again.
			if (range == null || range.length() <= 0) {
				StatsReporter.report(16);
			} else if (range.startsWith("bytes=0-")) {
				StatsReporter.report(16);
			}

			if (path != null) {
				try {
					// The path is tried as given, then through its registry mapping. If neither is
					// a file, nothing is written and no error is sent.
					File file = ServerApi.getFileFromPath(path);
					if (file != null && file.exists() && file.isFile()) {
						ServerApi.sendFile(file, request, response);
					} else {
						file =
								com.valvolio.GFile.FileUtils.getFile(DiskPathRegistry.mapToRealPath(path));
						if (file != null && file.exists() && file.isFile()) {
							ServerApi.sendFile(file, request, response);
						}
					}
				} catch (Exception e) {
					// Any exception, including one thrown by sendFile, becomes 404.
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
		} else if (decodedUri.startsWith("/cachefile/file/video")) {
			// 视频播放
			path =
					decodedUri.substring(decodedUri.lastIndexOf("/cachefile/file/video") + "/cachefile/file/video"
							.length());
			String range = request.getHeader("range");
			if (range == null || range.length() <= 0) {
				StatsReporter.report(17);
			} else if (range.startsWith("bytes=0-")) {
				StatsReporter.report(17);
			}

			if (path != null) {
				try {
					File file = ServerApi.getFileFromPath(path);
					if (file != null && file.exists() && file.isFile()) {
						ServerApi.sendFile(file, request, response);
					} else {
						file =
								com.valvolio.GFile.FileUtils.getFile(DiskPathRegistry.mapToRealPath(path));
						if (file != null && file.exists() && file.isFile()) {
							ServerApi.sendFile(file, request, response);
						}
					}
				} catch (Exception e) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
		} else if (decodedUri.startsWith("/cachefile/file/img")) {
			// 显示原始文件
			path =
					decodedUri.substring(decodedUri.lastIndexOf("/cachefile/file/img") + "/cachefile/file/img"
							.length());
			// Unlike music and video, every image request is counted.
			StatsReporter.report(18);

			try {
				File file = ServerApi.getFileFromPath(path);
				// A null file makes this constructor throw, which ends in 404 below.
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);

				proxyOut = response.getOutputStream();

				if (bis != null) {
					byte[] buffer = new byte[1024];
					for (int readLength; (readLength = bis.read(buffer)) != -1;) {
						proxyOut.write(buffer, 0, readLength);
					}
					bis.close();
					proxyOut.flush();
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}

		} else if (decodedUri.startsWith("/cachefile/resource/")) {
			long length = 0;
			BufferedInputStream bis = null;
			if (fileName != null) {
				// getIconResource maps the name to a resource id. The descriptor supplies the
				// length for Content-Length, and the resource is then reopened as a stream for the
				// body.
				AssetFileDescriptor afd =
						context.getResources().openRawResourceFd(
								FileUtils.getIconResource(fileName));
				if (afd != null) {
					length = afd.getLength();
					bis =
							new BufferedInputStream(context.getResources().openRawResource(
									FileUtils.getIconResource(fileName)));
				}
			}

			// Length stays 0 when no descriptor was obtained, so the request gets 404.
			if (length == 0) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				response.setHeader("Cache-Control", "max-age=3600");
				response.addHeader("Content-Length", String.valueOf(length));
				proxyOut = response.getOutputStream();
				if (bis != null) {
					Logger.debug("cache resource " + fileName + "------------------");
					CommonUtils.copyStream(bis, proxyOut, 1024);
				}
			}
		}
	}
}
