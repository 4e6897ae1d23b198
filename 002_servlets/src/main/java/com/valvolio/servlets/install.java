/*
 * Installs the package archives listed in the POST body's JSON "src" array and reports success as
 * JSON. Each path resolves through getGFile, falling back to getFile. After install is called on
 * an archive, its package name is read with PackageManager and stored with the archive file name
 * through putApps. A missing file or context stops the loop with 404 after earlier entries were
 * already handed to install. Any exception becomes a 500 carrying its message.
 */
package com.valvolio.servlets;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valvolio.servlet.WpsEnv;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class install extends wpshttpservlet {

	private static final long serialVersionUID = 594326425039359146L;

	public install(WpsEnv wpsenv) {
		super(wpsenv);
	}

	/**
	 * The name and type are fixed placeholders; only the status varies.
	 */
	private JSONObject generateStatusReportJson(String status)
			throws JSONException {

		JSONObject json = new JSONObject();
		json.put("name", "name");
		json.put("type", "type");
		json.put("status", status);

		return json;
	}

	/**
	 * This is an instance field, so it is shared by every request this servlet object handles.
	 */
	private String result;

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		WpsEnv wps = getWpsEnv();
		try {
			JSONObject json = getJsonFromPostData(req);
			JSONArray array = json.getJSONArray("src");
			String path;
			File target;
			int count = array.length();
			for (int i = 0; i < count; i++) {
				path = array.getString(i);
				target = wps.getGFile(path);
				if (!target.exists()) {
					target = wps.getFile(path);
				}
				if (target.exists()) {
					Context context = wps.getContext();
					if (context == null) {
						resp.sendError(HttpServletResponse.SC_NOT_FOUND);
						return;
					}
					PackageManager pm = context.getPackageManager();
					wps.install(target, context);
					// The package name is parsed from the archive file itself rather than from the
					// installed packages.
					PackageInfo pkginfo = pm
							.getPackageArchiveInfo(target.getPath(),
									PackageManager.GET_ACTIVITIES);
					if (pkginfo != null) {
						String packageName = null;
						String apkName = null;
						packageName = pkginfo.packageName;
						apkName = target.getName();
						if (packageName != null && apkName != null) {
							wps.putApps(packageName, apkName);
						}
					}
				} else {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
			}
			result = generateStatusReportJson("success").toString();
			if (result == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			sendString(result, req, resp);
		} catch (Exception e) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}

	}

}
