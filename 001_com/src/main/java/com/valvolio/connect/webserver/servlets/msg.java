/*
 * Answers the web client's poll with the pending paths joined into one string and echoes back the
 * UUID from the posted JSON. The pending collection is cleared once a non-empty string has been
 * read.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.wps.MydroidApp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class msg extends wpshttpservlet {

  private static final long serialVersionUID = 1L;

  public msg(Context context) {
    super(context);
  }

  @Override
  protected void doPost(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) {

    String ret = ServerApi.joinPendingPaths();
    JSONObject result = null;
    try {
      // A missing body or a missing UUID throws here, leaving result null, so an empty body is
      // sent.
      String uuid = getJsonFromPostData(httpServletRequest).getString("UUID");
      result = new JSONObject();
      result.put("Data", ret);
      result.put("UUID", uuid);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // This runs whether or not the reply JSON was built.
    if (!ret.equals("") && MydroidApp.pending != null) {
      MydroidApp.pending.clear();
    }
    if (result != null) {
      sendString(result.toString(), httpServletRequest, httpServletResponse);
    } else {
      sendString("", httpServletRequest, httpServletResponse);
    }
  }

}
