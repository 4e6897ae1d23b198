/*
 * Sends the asset named by the "path" query parameter. "/lang.js" is swapped for the locale's
 * script under wps/lang/, and en-us.js is used when ServerApi reports the locale file unavailable.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.util.CommonUtils;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class assetslogin extends HttpServlet
{
	private static final long serialVersionUID = 4906438930345815986L;
	private Context context;

	public assetslogin(Context context)
	{
		this.context = context;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			response.setHeader("Cache-Control", "no-cache");
			String path = request.getParameter("path");
			// A missing parameter leaves path null, and the resulting exception is only logged by
			// the catch below. For example, if the locale name is "fr-fr.js" and it is available,
			// the asset becomes "wps/lang/fr-fr.js".
			if (path.equals("/lang.js")) {

				String loc = CommonUtils.getLocaleJsFileName();

				if (!ServerApi.isLanguageAvailable(loc, context)) {
					loc = "en-us.js";
					path = "wps/lang/" + loc;
				} else {
					path = "wps/lang/" + loc;
				}
			}

			ServerApi.sendAsset(path, request, response, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
