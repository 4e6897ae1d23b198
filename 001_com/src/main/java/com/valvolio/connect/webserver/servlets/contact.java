/*
 * Reads a JSON object from the POST body, passes it to ServerApi.dispatchContact with the
 * servlet's context, and returns the result JSON through sendString. A null result or any
 * exception becomes status 500. A null request object returns with nothing written.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.connect.ServerApi;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**联系人处理服务
 * 
 *
 */
public class contact extends wpshttpservlet {
	public contact(Context mContext) {
		super(mContext);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		try {
			JSONObject params =getJsonFromPostData(request);
			if (params == null)
				return;
			JSONObject resultObject =
					ServerApi.dispatchContact(params, getContext());
			if (resultObject != null) {
				sendString(resultObject.toString(), request,response);
			} else {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
			}
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
		}
	}
}
