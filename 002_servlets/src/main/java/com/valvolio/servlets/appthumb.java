/*
 * Serves an installed application's icon as a PNG for the package named in the "pkg" query
 * parameter. The icon is written once to a file in the environment's temp-app directory, named by
 * the MD5 of the package name. A package-to-path map stored on WpsEnv lets later requests through
 * the same env reuse that file. Any exception while resolving the icon is swallowed, and the
 * response is then still sent with length 0 and no input stream.
 */
package com.valvolio.servlets;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valvolio.servlet.WpsEnv;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class appthumb extends wpshttpservlet {

	private static final long serialVersionUID = -2053862756509145740L;

	public appthumb(WpsEnv wpsenv) {
		super(wpsenv);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		WpsEnv wps = getWpsEnv();
		String packageName = "";
		BufferedInputStream bis =null;
		long length =0;
		try
		{
			// A missing "pkg" leaves length at 0 and bis null, so the second block still writes
			// the image headers.
			packageName = req.getParameter("pkg");
		// retrieve the file data
			if (packageName != null) {
				PackageManager pm = wps.getContext().getPackageManager();
				//获取指定应用信息，不存在时抛出异常
				ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES|PackageManager.GET_META_DATA|PackageManager.GET_UNINSTALLED_PACKAGES);
				
				String iconPath = null;
				// The cache map is created lazily on first use and stored on the env rather than
				// in this servlet.
				if (wps.getmapThumApps() == null) {
					Map<String, Object> maps = new HashMap<String, Object>();
					wps.setMapThumApps(maps);
				}
				if (wps.getmapThumApps().containsKey(packageName)) {
					iconPath = (String) wps.getmapThumApps().get(
							packageName);
					// A cached path whose file has since disappeared is regenerated, and it is
					// re-cached only if the new file exists.
					if(iconPath !=null && !new File(iconPath).exists()){
						Drawable d = applicationInfo.loadIcon(pm);
						iconPath = getPNG(d, packageName, wps.getTempApp());
						if (iconPath != null && new File(iconPath).exists()) {
							wps.getmapThumApps().put(packageName, iconPath);
						}
					}
				} else {
					Drawable d = applicationInfo.loadIcon(pm);
					iconPath = getPNG(d, packageName, wps.getTempApp());
					if (iconPath != null && new File(iconPath).exists()) {
						wps.getmapThumApps().put(packageName, iconPath);
					}
				}
				// Length is taken from the file on disk, so Content-Length matches the bytes
				// streamed.
				File iconFile = wps.getGFile(iconPath);
				FileInputStream inputStream = new FileInputStream(iconFile);
				bis = new BufferedInputStream(inputStream);
				length = iconFile.length();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			// Headers are added even when the lookup failed, so the client receives a zero-length
			// image/png.
			resp.addHeader("Content-Length", String.valueOf(length));
			resp.addHeader("Content-Type", "image/png");
			OutputStream outstream = resp.getOutputStream();
			wps.moveInputToOutput(bis, outstream, 1024);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the path "<destPath>//<md5>.png" and creates the directory when it is absent. An
	 * existing file is reused without re-encoding. The BitmapDrawable cast happens outside the
	 * try, so a non-bitmap icon throws up to doGet's catch.
	 */
	private String getPNG(Drawable icon, String packageName, String destPath) {
	
		String md5Filename = getWpsEnv().getMD5(packageName);
		if (md5Filename == ""){
			return "";
		}
		File file = new File(destPath);
		if (!file.exists()) {
			getWpsEnv().createTempDir(destPath);
		}
		
		File png = new File(destPath + "//" + md5Filename + ".png");
		if (png.exists()) {
			return png.getPath();
		} else {
			BitmapDrawable bd = (BitmapDrawable) icon;
			Bitmap bm = bd.getBitmap();
			try {
				FileOutputStream outfile = new FileOutputStream(png);
				// Quality 100 has no effect because PNG compression is lossless.
				bm.compress(Bitmap.CompressFormat.PNG, 100, outfile);
				outfile.flush();
				outfile.close();
				bm.recycle();
			} catch (Exception e) {
				// A write failure returns null, so doGet neither caches a path nor streams an
				// icon.
				return null;
			}
			return png.getPath();
		}
	}

}
