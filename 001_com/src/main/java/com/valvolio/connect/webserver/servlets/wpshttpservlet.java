/*
 * Base class for the web servlets that require a logged-in session. service lets /lang.js through
 * and otherwise calls checkIfContinu. That method compares the SessionID cookie with AuthState
 * and, when they do not match, sends the login page instead of calling the handler. Subclasses
 * read their input with getJsonFromPostData and reply with sendString, which gzips the text when
 * the client accepts it.
 */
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

  /**
   * Returns false after writing the login page, and the caller must then write nothing else to the
   * response. With no cookies, both values stay null and the check runs on a null session id.
   */
  public boolean checkIfContinu(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

    String sessionId = null;
    String socketClose = null;
    Cookie[] cookies = httpServletRequest.getCookies();

    if (cookies != null) {
      sessionId = findCookie(cookies, SESSION_ID_COOKIE_NAME);
      socketClose = findCookie(cookies, SESSION_ID_SOCKET_CLOSE);
    }
    if (!AuthState.matches(sessionId)) {

      // The Socketclose cookie value, or null, is passed on to build the login page.
      sendString(RealMainActivity.buildLoginPage(socketClose), httpServletRequest, httpServletResponse);
      return false;
    }
    return true;
  }

  /**
   * Returns the value of the first cookie with exactly this name, or null when none matches.
   */
  public String findCookie(Cookie[] cookies, String name) {
    for (Cookie c : cookies) {
      if (c.getName().equals(name)) {
        return c.getValue();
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
      final String body = CommonUtils.readStream(request.getInputStream(), "UTF-8");
      if (body != null) {
        final String prefix = "Msg=";
        final String decoded = URLDecoder.decode(body, "UTF-8");
        // For example, the body "Msg=%7B%22a%22%3A1%7D" decodes to Msg={"a":1} and yields {"a":1}.
        // A body without the prefix yields null.
        if (decoded.startsWith(prefix)) {
          final String json = decoded.substring(decoded.indexOf("=") + 1);
          jsonObject = new JSONObject(json);
        }
      }
    }
    return jsonObject;
  }

  public long lastRequestTime = -1;

  public PrintWriter getWriter(HttpServletResponse httpServletResponse) {
    PrintWriter writer = null;
    try {
      ServletOutputStream os = httpServletResponse.getOutputStream();
      // Closing this writer also finishes the gzip stream and writes its trailer, which sendString
      // does in its finally block.
      writer = new PrintWriter(new GZIPOutputStream(os));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return writer;

  }

  public void sendString(final String str, HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) {
    PrintWriter writer = null;
    try {
      if (Utils.isGzipAccepted(httpServletRequest.getHeader("Accept-Encoding")) > 0) {
        httpServletResponse.setHeader("Content-Encoding", "gzip");
        writer = getWriter(httpServletResponse);
      } else {
        // The length comes from str.getBytes() in the platform charset. The gzip branch sets no
        // length because the compressed size is not known in advance.
        httpServletResponse.setContentLength(str.getBytes().length);
        writer = httpServletResponse.getWriter();
      }

      writer.print(str);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (writer != null) {
        writer.flush();
        writer.close();
      }
    }
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Only the exact URI /lang.js skips the session check.
    if (req.getRequestURI().equals("/lang.js")) {
      super.service(req, resp);
    } else if (checkIfContinu(req, resp)) {
      super.service(req, resp);
    }
  }

}
