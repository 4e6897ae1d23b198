/*
 * Sends a media item, looked up by id and media type, to the client as an attachment. doGet turns
 * the two request parameters into a path through ServerApi.resolveMediaPath and sets download
 * headers, including a length taken from the file. It then copies the bytes and records the access
 * only when the copy finishes without an exception.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.GFile.FileUtils;
import com.valvolio.StatsReporter;
import com.valvolio.connect.ServerApi;
import com.valvolio.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class downmedia extends wpshttpservlet {

  private static final long serialVersionUID = 2394798466582033489L;

  private static final int BUFFER = 1024;

  public downmedia(Context context) {
    super(context);
  }

  @Override
  protected void doGet(HttpServletRequest httpServletRequest,
                       HttpServletResponse httpServletResponse) throws IOException {
    String id = httpServletRequest.getParameter("id");
    String downloadType = httpServletRequest.getParameter("type");
    OutputStream os = null;
    File target = FileUtils.getFile(ServerApi.resolveMediaPath(getContext(), downloadType,
            id));

    httpServletResponse.addHeader("Content-Transfer-Encoding", "binary");
    httpServletResponse.addHeader("Pragma", "public");
    httpServletResponse.addHeader("Expires", "0");
    httpServletResponse.addHeader("Cache-Control",
            "must-revalidate, pre-check=0");

    httpServletResponse.addHeader("Content-Type", "application/octet-stream");

    httpServletResponse.addHeader("Content-Disposition",
            "attachment; " + ServerApi.buildContentDisposition(target.getName(), httpServletRequest));

    StatsReporter.report(15);
    // File.length reports 0 for a file that does not exist, so a missing item is announced with
    // length 0 before the open below fails.
    httpServletResponse.addHeader("Content-Length",
            String.valueOf(target.length()));
    os = httpServletResponse.getOutputStream();
    try {

      FileInputStream fileInputStream = new FileInputStream(target);

      CommonUtils.copyStream(fileInputStream, os, BUFFER);
      // This call comes after the copy, so a failed open or copy is not recorded.
      CommonUtils.recordFileOperation(target, getContext(), 0);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closing the output stream ends the response even when the copy failed.
      if (os != null) {
        os.close();
      }
    }
  }

}
