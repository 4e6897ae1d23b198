/*
 * Redirects the client to the locale script for the device language. It falls back to the en-us
 * script when ServerApi reports that language as unavailable.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.util.CommonUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class lang extends wpshttpservlet {

  private static final long serialVersionUID = 3026256123892972842L;

  public lang(Context context) {
    super(context);
  }

  @Override
  protected void doGet(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) throws IOException {
    String lang = CommonUtils.getLocaleJsFileName();
    // The name from CommonUtils is appended unchanged after /wps/lang/.
    String dest = ServerApi.isLanguageAvailable(lang, getContext()) ? "/wps/lang/"
        + lang
        : "/wps/lang/en-us.js";
    httpServletResponse.sendRedirect(dest);
    return;
  }

}
