/*
 * Serves the share download page, an HTML asset whose placeholder words are replaced with
 * localized string resources. It extends HttpServlet directly, so unlike wpshttpservlet
 * subclasses, no session cookie is checked before doGet runs.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;
import android.content.res.AssetManager;

import com.valvolio.Logger;
import com.valvolio.wps.R;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.util.EncodingUtils;

public class shareservlets extends HttpServlet {
  private Context context;

  public shareservlets(Context context) {
    this.context = context;
  }

  @Override
  protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
    try {
      Logger.info(" httpServletRequest " + httpServletRequest.getRequestURI());
      AssetManager assetManager = context.getAssets();
      String fileStr = loadDownloadHtml(assetManager, context);
      httpServletResponse.addHeader("Content-Type", "text/html; charset=UTF-8");
      // Content-Length is the UTF-8 byte count of the finished page, so non-ASCII text in the
      // resources is counted in bytes, not characters.
      httpServletResponse.addHeader("Content-Length", String.valueOf(fileStr.getBytes("UTF-8").length));
      httpServletResponse.getWriter().print(fileStr);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String loadDownloadHtml(AssetManager assetManager, Context context) {
    String indexStr = "";
    InputStream in = null;
    try {
      in = assetManager.open("clientpage/download.html");
      // The buffer is sized from available() and filled with a single read call.
      int length = in.available();
      byte[] buffer = new byte[length];

      in.read(buffer);
      // If the asset cannot be opened or read, indexStr stays empty and the replacements below
      // find nothing.
      indexStr = EncodingUtils.getString(buffer, "UTF-8");

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    String title = context.getString(R.string.ai);
    String summary = context.getString(R.string.f8);
    String download = context.getString(R.string.de);
    // Each placeholder is replaced at every occurrence, since String.replace substitutes all
    // matches.
    indexStr = indexStr.replace("soso_title", title);
    indexStr = indexStr.replace("soso_summary", summary);

    indexStr = indexStr.replace("soso_download", download);

    return indexStr;
  }
}
