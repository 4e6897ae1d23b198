/*
 * Asks the device user to accept a web client's connection and reports the answer back. doPost
 * parses the posted JSON and starts AcceptActivity on a new thread with the session id. It then
 * holds the request thread until RealMainActivity.loginResult changes from -1, maps that value to
 * a status, replies, and resets loginResult to -1 for the next request. getJsonFromPostData is
 * static and login uses it as well.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Intent;

import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.activity.AcceptActivity;
import com.valvolio.wps.activity.LoadingActivity;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.util.RequestHelper;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class login2 extends HttpServlet {

  private static final long serialVersionUID = 3907314784793290107L;

  /**
   * Returns null for non-POST requests and for bodies that do not start with "Msg=" after URL
   * decoding. The body is read without the explicit UTF-8 argument that wpshttpservlet passes to
   * readStream.
   */
  public static JSONObject getJsonFromPostData(final HttpServletRequest request)
      throws IOException, JSONException {
    JSONObject jsonObject = null;
    if (request.getMethod().toLowerCase().equals("post")) {
      final String body = CommonUtils.readStream(request.getInputStream());
      if (body != null) {
        final String prefix = "Msg=";
        final String decoded = URLDecoder.decode(body, "UTF-8");
        if (decoded.startsWith(prefix)) {
          // Everything after the first "=" is the JSON, so "Msg=%7B%7D" decodes to "Msg={}" and
          // yields an empty object.
          final String json = decoded.substring(decoded.indexOf("=") + 1);
          jsonObject = new JSONObject(json);
        }
      }
    }
    return jsonObject;
  }

  @Override
  protected void doPost(HttpServletRequest httpServletRequest,
      final HttpServletResponse httpServletResponse) throws IOException {
    if (MydroidApp.pending != null) {
      MydroidApp.pending.clear();
    }
    JSONObject statusJSO = null;
    try {
      statusJSO = getJsonFromPostData(httpServletRequest);
    } catch (Exception e1) {
    }
    if (statusJSO == null) {
      httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else {
      try {
        String sessionId = statusJSO.optString("sessionid");

        if (sessionId != null) {
          // The activity is started from NetworkService with FLAG_ACTIVITY_NEW_TASK, which Android
          // requires when starting an activity from a context that is not an activity.
          new Thread() {
            @Override
            public void run() {
              super.run();
              Intent intent = new Intent(NetworkService.getInstance(),
                  AcceptActivity.class);
              intent.putExtra("server_session", sessionId);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              NetworkService.getInstance().startActivity(intent);
            }
          }.start();

          // wait until the accept dialog reports a result
          while (RealMainActivity.loginResult == -1) {
            // Each outer pass spins in this inner loop for one second before reading loginResult
            // again, so the reply can come up to about a second after the result is set.
            long currentTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - currentTime) < 1000) {
              continue;
            }
          }
          String status = "";
          // 1 means success. 2, -1 and any other value report fail and close the loading screen if
          // one exists.
          switch (RealMainActivity.loginResult) {
            case 1:
              status = "success";
              RequestHelper.sendUserAction(NetworkService.getInstance(),
                  0, null);
              RequestHelper.pendingRequestType = 0;
              break;

            case 2:
              status = "fail";
              if (LoadingActivity.getInstance() != null) {
                LoadingActivity.getInstance().finish();
              }
              break;
            case -1:
            default:
              status = "fail";
              if (LoadingActivity.getInstance() != null) {
                LoadingActivity.getInstance().finish();
              }
              break;
          }
          statusJSO.put("status", status);
          // Data is success in every case, so only status carries the outcome.
          statusJSO.put("Data", "success");
          WebRootServer.sendString(statusJSO.toString(),
              httpServletRequest, httpServletResponse);
          // loginResult is reset after the reply so the next request waits for a new answer
          // instead of reading this one.
          RealMainActivity.loginResult = -1;
        } else {
          httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
      } catch (Exception e) {
        httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }

  }
}
