/*
 * Checks a password posted by the web client and marks the server as logged in when it matches.
 * The posted JSON is parsed with login2.getJsonFromPostData and pending entries are cleared.
 * AuthState is first given the password as its token when the posted flag equals
 * RealMainActivity.sessionToken, or when the password equals AuthState.username. The same JSON
 * object is then sent back with status and Data set to success or fail.
 */
package com.valvolio.connect.webserver.servlets;

import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.activity.RealMainActivity;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class extends HttpServlet directly, so the session cookie check in wpshttpservlet.service
 * does not run for it.
 */
public class login extends HttpServlet {

  private static final long serialVersionUID = -8746924182766658267L;

  @Override
  protected void doPost(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) throws IOException {
    if (MydroidApp.pending != null) {
      MydroidApp.pending.clear();
    }
    JSONObject statusJSO = null;
    try {
      statusJSO = login2.getJsonFromPostData(httpServletRequest);
    } catch (Exception e2) {
      e2.printStackTrace();
    }
    if (statusJSO == null) {
      httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else {
      try {
        String pwd = statusJSO.optString("pwd");
        String flag = statusJSO.optString("flag");
        if (pwd != null) {
          if (flag != null && flag.equals(RealMainActivity.sessionToken)) {
            try {
              if (MydroidApp.pending != null) {
                MydroidApp.pending.clear();
              }
            } catch (Exception e) {

            }
            AuthState.setToken(pwd);
          }

          if (AuthState.username != null && AuthState.username.equals(pwd)) {
            AuthState.setToken(pwd);

          }
          // Only this branch sets loggedIn; a failed match leaves it as it was.
          if (AuthState.matches(pwd)) {
            AuthState.loggedIn = true;
            statusJSO.put("status", "success");
            statusJSO.put("Data", "success");
          } else {
            statusJSO.put("status", "fail");
            statusJSO.put("Data", "fail");
          }
          WebRootServer.sendString(statusJSO.toString(),
              httpServletRequest, httpServletResponse);
        }
      } catch (Exception e) {
        // A failure while building the reply gives 404 rather than 500.
        httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }

  }
}
