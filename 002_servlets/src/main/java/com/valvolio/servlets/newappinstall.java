/*
 * Handles a POST whose JSON body names an app by integer id. It looks that id up in the
 * environment's app list, and when the app has a non-empty url it records the download and then
 * either opens an install activity or hands the url to the download service. The reply is a small
 * JSON status object, "success" or "fail", written through sendString. A missing or unparsable
 * body, or any thrown error, yields a 404 instead.
 */
package com.valvolio.servlets;

import android.content.Context;
import android.content.Intent;

import com.valvolio.servlet.NewApp;
import com.valvolio.servlet.WpsEnv;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class newappinstall extends wpshttpservlet
{
	private static final long			serialVersionUID	= 5468234054181793529L;

	public newappinstall(WpsEnv wps)
	{
		super(wps);
	}

	/**
	 * With no install intent for the url, the download goes to the download server when it is
	 * already started; otherwise a new download service is started for the path. A non-null intent
	 * gets FLAG_ACTIVITY_NEW_TASK, which startActivity requires when the context is not an
	 * activity.
	 */
	private void openMarket(String path, Context context,WpsEnv wps)
	{
		Intent installIntent=wps.newAppInstall(path, context);
		if(installIntent == null)
		{
			if(wps.isDownloadServerStarted())
			{
				wps.goDownload(path, -1);
			}
			else
			{
				wps.startDownloadService(wps.getContext(), path, null, 0, -1, "");
			}

		}
		else
		{
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      context.startActivity(installIntent);
		}
	}

	/**
	 * The "name" and "type" fields are fixed literals; only "status" changes between replies.
	 */
	private JSONObject generateStatusReportJson(String status) throws JSONException
	{
		JSONObject statusJson = new JSONObject();
		statusJson.put("name", "name");
		statusJson.put("type", "type");
		statusJson.put("status", status);

		return statusJson;
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
		throws ServletException, IOException
	{
		final WpsEnv wps = getWpsEnv();
		String result = null;
		try
		{
			// getJsonFromPostData returns null for a non-POST request or a body without the "Msg="
			// prefix; getInt then throws and the catch below answers 404.
			JSONObject postJSON = getJsonFromPostData(req);
			final int pkgId = postJSON.getInt("id");
			HashMap<Integer, NewApp> apps = wps.listAllApp(wps.getContext(), false);
			if(apps.containsKey(pkgId))
			{
				NewApp curApp=apps.get(pkgId);
				String url = null;
				String pkg = null;
				if(curApp != null)
				{
					url = curApp.url;
					pkg = curApp.pkg;
					if(url != null && url.length() > 0)
					{
						wps.addDownloadApp(pkgId, pkg);
						openMarket(url, wps.getContext(), wps);
						result = generateStatusReportJson("success").toString();
					}
					else
					{
						result = generateStatusReportJson("fail").toString();
					}
				}
				else
				{
					result = generateStatusReportJson("fail").toString();
				}
			}
			else
			{
				result = generateStatusReportJson("fail").toString();
			}
			// Every branch above assigns result, so the JSON status is what normally gets sent.
			if(result == null)
			{
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
			else
			{
				sendString(result, req, resp);
			}
		}
		catch (Exception exception)
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			exception.printStackTrace();
		}
	}
}
