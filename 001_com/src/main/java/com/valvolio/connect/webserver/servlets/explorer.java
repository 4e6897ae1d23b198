/*
 * Takes a JSON command posted by the web client, hands it to ServerApi.dispatchRequest and returns
 * the resulting JSON. A body that does not parse into a command, a null result, or any exception
 * each produce a 500 response instead.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.Logger;
import com.valvolio.connect.ServerApi;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class explorer extends wpshttpservlet {
  private static final long serialVersionUID = 3555263786778741236L;

  public explorer(Context context) {
    super(context);
  }

  @Override
  protected void doPost(HttpServletRequest httpServletRequest,
                        HttpServletResponse httpServletResponse) throws IOException {
    JSONObject statusJson = null;
    try {
      JSONObject cmdJson = getJsonFromPostData(httpServletRequest);
      if (cmdJson != null) {
        // The third argument is true for every command that passes through this servlet.
        statusJson = ServerApi.dispatchRequest(cmdJson,
                getContext(), true);

        Logger.debug("local sendtoWeb json "
                + statusJson);
      }
      if (statusJson != null) {

        // The reply is written through sendString, which gzips it when the client's
        // Accept-Encoding allows that.
        sendString(statusJson.toString(), httpServletRequest,
                httpServletResponse);
      } else {
        httpServletResponse.sendError(
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Internal Server Error");
      }
    } catch (Exception e) {
      e.printStackTrace();
      httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
    }

  }

}
