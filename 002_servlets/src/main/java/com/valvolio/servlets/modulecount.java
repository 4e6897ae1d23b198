/*
 * Counts how often each named module is used. A POST with JSON {"name": ...} increments that
 * module's counter inside a JSON string stored on the environment. The reply is a status JSON
 * reading success or fail.
 */
package com.valvolio.servlets;

import com.valvolio.servlet.WpsEnv;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class modulecount extends wpshttpservlet {
	
	private static final long serialVersionUID = 5477075335362986707L;

	public modulecount(WpsEnv wpsenv) {
		super(wpsenv);
	}
	
	private JSONObject generateStatusReportJson(String status)
			throws JSONException {

		JSONObject json = new JSONObject();
		json.put("name", "name");
		json.put("type", "type");
		json.put("status", status);

		return json;
	}
	
	/**
	 * Performs a read-modify-write of the whole string: stored {"files":2} with name "files" gives
	 * {"files":3}, and a new name "apps" adds "apps":1. With nothing stored, a fresh object
	 * {"files":1} is created.
	 */
	private void incrementCount(String moduleName,WpsEnv env) throws JSONException {
		String countString = env.getCUR_USER_MODULE_COUNT();
		JSONObject json = null;
		if(countString != null) {
			json = new JSONObject(countString);
			if(json.has(moduleName)) {
				int count = json.getInt(moduleName);
				count ++;
				json.put(moduleName, count);
			} else {
				json.put(moduleName, 1);
			}
		} else {
			json = new JSONObject();
			json.put(moduleName, 1);
		}
		env.setCUR_USER_MODULE_COUNT(json.toString());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String result = null;
		try {
			JSONObject fromPostData = getJsonFromPostData(req);
			String moduleName = fromPostData.getString("name");
			incrementCount(moduleName, getWpsEnv());
			result = generateStatusReportJson("success").toString();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				result = generateStatusReportJson("fail").toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		sendString(result, req, resp);
	}

}
