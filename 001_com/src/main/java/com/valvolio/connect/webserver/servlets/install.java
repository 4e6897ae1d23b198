/*
 * Forwards a posted JSON request to ServerApi.installPackages and returns its JSON status. A null
 * status gives 404, and an exception gives 500 carrying the exception message.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.connect.ServerApi;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class install extends wpshttpservlet {

  private static final long serialVersionUID = 594326425039359146L;

  public install(Context context) {
    super(context);
  }

  @Override
  protected void doPost(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) throws IOException {

    try {
      // The parsed body may be null when the request is not a POST or the body lacks the "Msg="
      // prefix, and it is passed on as is.
      JSONObject statusJSO = ServerApi.installPackages(
          getJsonFromPostData(httpServletRequest), getContext());
      if (statusJSO == null) {
        httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
      } else {
        sendString(statusJSO.toString(), httpServletRequest, httpServletResponse);
      }
    } catch (Exception e) {
      httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

}
