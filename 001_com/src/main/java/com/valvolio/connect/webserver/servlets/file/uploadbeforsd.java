/*
 * Handles a POST whose JSON body is passed to ServerApi.prepareTargetDir, and writes back the
 * string form of the result.
 */
package com.valvolio.connect.webserver.servlets.file;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.connect.webserver.servlets.wpshttpservlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class uploadbeforsd extends wpshttpservlet{

	public uploadbeforsd(Context context) {
		super(context);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp){
		try {
			JSONObject json = getJsonFromPostData(req);
			// When the body yields no JSON object, nothing is written.
			if (json != null) {
				String result = ServerApi.prepareTargetDir(json,getContext())
						.toString();
				sendString(result, req, resp);
			}
		} catch (Exception e) {
			// Any exception produces {"status":"fail"}, and an error while sending that reply is
			// swallowed.
			try {
				JSONObject json = new JSONObject();
				json.put("status", "fail");
				sendString(json.toString(), req, resp);
			} catch (Exception jsonException) {
			}
		}
	}

}
