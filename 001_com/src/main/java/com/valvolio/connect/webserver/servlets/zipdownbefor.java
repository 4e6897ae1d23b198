/*
 * Takes a POST JSON body, asks ServerApi.packDownloadZip to prepare a zip download, and replies
 * with {"status":"success","data":uuid}.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.connect.ServerApi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class zipdownbefor extends wpshttpservlet{

	public zipdownbefor(Context context) {
		super(context);
	}
	protected void doPost(HttpServletRequest req, HttpServletResponse resp){
		try {
			JSONObject json = getJsonFromPostData(req);
			String uuid = ServerApi.packDownloadZip(json, getContext());
			// A null uuid becomes HTTP 500. Any exception is only printed, and no reply is
			// written.
			if (uuid != null) {
				JSONObject jsonresp = new JSONObject();
				jsonresp.put("status", "success");
				jsonresp.put("data", uuid);
				sendString(jsonresp.toString(), req, resp);
			} else {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
