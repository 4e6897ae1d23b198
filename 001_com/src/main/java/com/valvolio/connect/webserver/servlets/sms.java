/*
 * Forwards a posted JSON request to ServerApi.dispatchSms and returns its JSON result. A null
 * result or any exception gives a 500 response.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.wps.sms.SmsUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class sms extends wpshttpservlet {

  private SmsUtils smsHelper = null;

  public sms(Context context) {
    super(context);
  }

  @Override
  protected void doPost(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) throws IOException {

    try {
      JSONObject jObject = getJsonFromPostData(httpServletRequest);
      // When the body does not parse into JSON, neither branch runs and nothing is written, so the
      // client gets a response with no body.
      if (jObject != null) {
        JSONObject statusJSO = ServerApi.dispatchSms(jObject, getContext());
        if (statusJSO != null) {
          sendString(statusJSO.toString(), httpServletRequest, httpServletResponse);
        } else {
          httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
              "Internal Server Error");
        }
      }
    } catch (Exception e) {
      httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Internal Server Error");
    }

  }
}
