/*
 * Packs several files into one zip and sends it as an attachment. With a "type" of music, gallery
 * or video, the comma-separated "ids" are mapped to media paths through playmusic.getPath. Without
 * "type", the first value of every request parameter is taken as a file path. Zip4JUtil builds the
 * archive in a uniquely named temporary file on external storage. The file is streamed to the
 * client, counted in the download statistics and deleted.
 */
package com.valvolio.servlets;

import android.os.Environment;

import com.valvolio.servlet.WpsEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.Zip4JUtil;

public class downloadzip extends wpshttpservlet {

	private static final long serialVersionUID = -8613904679707683078L;

	public downloadzip(WpsEnv wpsenv) {
		super(wpsenv);
	}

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
	 * The suffix is always added: a parent folder "Camera" becomes "Camera.zip".
	 */
	private String downloadFileName(File target) {

		return target.getName() + ".zip";

	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		WpsEnv wps = getWpsEnv();
		ArrayList<File> srcFiles = new ArrayList<File>(); // 压缩文件列表
		File target = null;

		String downlaodType = req.getParameter("type");

		if (downlaodType != null) {
			String ids = req.getParameter("ids");
			String[] array = ids.split(",");
			// Any other type leaves mediaType empty, and it is still passed to playmusic.getPath.
			String mediaType = "";
			if (downlaodType.equals("music"))
				mediaType = "music";
			else if(downlaodType.equals("gallery"))
				mediaType = "gallery";
			else if(downlaodType.equals("video"))
				mediaType = "video";
			File file = null;
			// Only ids whose resolved file exists are kept: ids "3,7,9" with no file for 7 yield
			// two entries.
			for (int i = 0; i < array.length; i++) {
				file = wps.getGFile(playmusic.getPath(wps.getContext(),
						mediaType, array[i]));
				if (file!=null && file.exists())
					srcFiles.add(file);
			}
		} else {
			// Every parameter counts, whatever its name, and only the first value of a repeated
			// parameter is used.
			Map<String, String[]> parameters = req.getParameterMap();
			Collection<String[]> values = parameters.values();
			Iterator<String[]> itr = values.iterator();
			while (itr.hasNext()) {
				String[] parameterValues = itr.next();
				String path = parameterValues[0];
				// Existence is checked on the raw path but the file is taken from getGFile, and
				// directories found this way are skipped. The getFile fallback adds whatever
				// exists, directories included.
				if (path != null && (new File(path)).exists()) {
					if (!wps.getGFile(path).isDirectory())
						srcFiles.add(wps.getGFile(path));
				} else {
					target = wps.getFile(path);
					if (target.exists())
						srcFiles.add(target);
				}
			}
		}
		// The first collected file names the archive through its parent, so
		// /sdcard/DCIM/Camera/a.jpg gives "Camera.zip".
		target = wps.getGFile(srcFiles.get(0).getPath());

		wps.recordMenuClick(2, 1L);
		resp.addHeader("Content-Transfer-Encoding", "binary");
		resp.addHeader("Pragma", "public");
		resp.addHeader("Expires", "0");
		resp.addHeader("Cache-Control", "must-revalidate, pre-check=0");
		resp.addHeader("Content-Type", "application/octet-stream");
		resp.addHeader("Content-Disposition", "attachment; "
				+ parseDownloadFileName(target.getParentFile(), req));
		OutputStream outstream = resp.getOutputStream();
		String dest = null;
		try {
			// 把从前台接受到的文件全部压缩到指定的压缩文件中，这里是保存到sd卡指定路径
			File zip = File.createTempFile("downloadzip", ".zip",
					android.os.Environment.getExternalStorageDirectory());
			zip.delete(); // keep the unique name, the zip is written anew
			dest = zip.getPath();
			// The body is written only when the zip tool reports success; on false the client gets
			// headers and an empty body.
			if (Zip4JUtil.fileToZip(srcFiles, dest, false, "")) {
				wps.moveInputToOutput(new FileInputStream(dest), outstream,
						1024);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The stream is closed first. Then any leftover temp archive has its size recorded as
			// download data and is deleted, so archives do not accumulate on external storage.
			if (outstream != null)
				outstream.close();
			if (dest != null) {
				File temp = new File(dest);
				if (temp != null && temp.exists()) {
					wps.addDownloadData(temp.getPath(), temp.length());
					temp.delete();
				}
			}
		}
	}
}
