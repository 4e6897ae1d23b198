package com.valvolio.connect.webserver.servlets;

import Acme.Utils;

import android.content.Context;

import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.activity.RealMainActivity;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class wpshttpservlet extends HttpServlet {
  public static final String WPS_LANG = "wpslang";
  public static final String SESSION_ID_COOKIE_NAME = "SessionID";
  public static final String SESSION_ID_SOCKET_CLOSE = "Socketclose";
  private static final long serialVersionUID = 2795949656850264998L;
  private Context context;

  public wpshttpservlet(Context context) {
    this.context = context;
  }

  public boolean checkIfContinu(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

    String SESSION_ID_COOKIE_NAME_Value = null;
    String SESSION_ID_SOCKET_CLOSE_Value = null;
    Cookie[] cookie = httpServletRequest.getCookies();

    if (cookie != null) {
      SESSION_ID_COOKIE_NAME_Value = findCookie(cookie, SESSION_ID_COOKIE_NAME);
      SESSION_ID_SOCKET_CLOSE_Value = findCookie(cookie, SESSION_ID_SOCKET_CLOSE);
    }
    if (!AuthState.matches(SESSION_ID_COOKIE_NAME_Value)) {

      sendString(RealMainActivity.buildLoginPage(SESSION_ID_SOCKET_CLOSE_Value), httpServletRequest, httpServletResponse);
      return false;
    }
    return true;
  }

  public String findCookie(Cookie[] cookie, String name) {
    for (Cookie tmp : cookie) {
      if (tmp.getName().equals(name)) {
        return tmp.getValue();
      }
    }
    return null;
  }

  /**
   * @return the context
   */
  public Context getContext() {
    return context;
  }

  public JSONObject getJsonFromPostData(final HttpServletRequest request) throws IOException, JSONException {
    JSONObject jsonObject = null;
    if (request.getMethod().toLowerCase().equals("post")) {
      final String str = CommonUtils.readStream(request.getInputStream(), "UTF-8");
      if (str != null) {
        final String command = "Msg=";
        final String str1 = URLDecoder.decode(str, "UTF-8");
        if (str1.startsWith(command)) {
          final String substr = str1.substring(str1.indexOf("=") + 1);
          jsonObject = new JSONObject(substr);
        }
      }
    }
    return jsonObject;
  }

  public long lastRequestTime = -1;

  public PrintWriter getWriter(HttpServletResponse httpServletResponse) {
    PrintWriter nps = null;
    try {
      ServletOutputStream os = httpServletResponse.getOutputStream();
      nps = new PrintWriter(new GZIPOutputStream(os));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return nps;

  }

  public void sendString(final String str, HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) {
    PrintWriter nps = null;
    try {
      if (Utils.isGzipAccepted(httpServletRequest.getHeader("Accept-Encoding")) > 0) {
        httpServletResponse.setHeader("Content-Encoding", "gzip");
        nps = getWriter(httpServletResponse);
      } else {
        httpServletResponse.setContentLength(str.getBytes().length);
        nps = httpServletResponse.getWriter();
      }

      nps.print(str);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (nps != null) {
        nps.flush();
        nps.close();
      }
    }
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    if (req.getRequestURI().equals("/lang.js")) {
      super.service(req, resp);
    } else if (checkIfContinu(req, resp)) {
      super.service(req, resp);
    }
  }

}
