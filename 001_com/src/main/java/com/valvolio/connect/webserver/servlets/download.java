/*
 * Streams a file from device storage to an HTTP client, either raw, as a zip built on the fly, or
 * as plain text in a chosen charset. doGet resolves the path parameter to a File, sets headers
 * that depend on the type, then writes through the response output stream. For every type except
 * text, the access is recorded in the finally block, so it is recorded even after a failed copy.
 * Requests reach doGet only after the session check in wpshttpservlet.service.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.GFile.FileUtils;
import com.valvolio.StatsReporter;
import com.valvolio.connect.ServerApi;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.wps.R;
import com.valvolio.wps.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class download extends wpshttpservlet {

  private static final long serialVersionUID = -8616030076647272478L;

  /**
   * Buffer size in bytes that CommonUtils.copyStream uses for each copy.
   */
  private static final int BUFFER = 1024;
  private String readtextType = "txt";

  public download(Context context) {
    super(context);
  }

  @Override
  protected void doGet(HttpServletRequest httpServletRequest,
                       HttpServletResponse httpServletResponse) throws IOException {
    String path = httpServletRequest.getParameter("path");
    OutputStream os = null;
    BufferedInputStream bis = null;
    File target;
    // A missing type defaults to "file". Any value other than "file", "zip" or "txt" still gets
    // the attachment headers but writes no body.
    String downloadType = httpServletRequest.getParameter("type");
    if (downloadType == null) {
      downloadType = "file";
    }
    // An existing path wins. Otherwise, and also for a null path, DiskPathRegistry maps the path
    // to a File.
    if ((path != null) && (FileUtils.getFile(path).exists())) {
      target = FileUtils.getFile(path);
    } else {
      target = DiskPathRegistry.getFileForPath(path);
    }
    if (downloadType.equals(readtextType)) {
      StatsReporter.report(32);
      String encoder = httpServletRequest.getParameter("encoder");
      if (encoder == null) {
        encoder = "utf-8";
      }
      httpServletResponse.setCharacterEncoding(encoder);
      httpServletResponse.addHeader("Content-Type", "text/plain;charset=" + encoder);
      try {
        // The text stream is opened here, before the output stream is taken, and stays null if
        // opening fails.
        FileInputStream fis = new FileInputStream(target);
        bis = new BufferedInputStream(fis);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else {
      StatsReporter.report(15);

      httpServletResponse.addHeader("Content-Transfer-Encoding", "binary");
      httpServletResponse.addHeader("Pragma", "public");
      httpServletResponse.addHeader("Expires", "0");
      httpServletResponse.addHeader("Cache-Control", "must-revalidate, pre-check=0");
      // For example, type "zip" on a target named Photos gives the download name Photos.zip, while
      // "file" and any other type keep the plain name.
      String filename = "file".equals(downloadType) ? target.getName() : ("zip".equals(downloadType) ? target.getName() + ".zip" : target.getName());

      httpServletResponse.addHeader("Content-Type",
              "application/octet-stream");
      httpServletResponse.addHeader("Content-Disposition", "attachment; " +
              ServerApi.buildContentDisposition(filename, httpServletRequest));
    }
    os = httpServletResponse.getOutputStream();
    try {

      if ("file".equals(downloadType)) {
        FileInputStream fileInputStream = new FileInputStream(target);
        CommonUtils.copyStream(fileInputStream, os, BUFFER);

      } else if ("zip".equals(downloadType)) {
        ZipUtil.zipFile(target.getPath(), os, -1);

      } else if (readtextType.equals(downloadType)) {
        // A missing file gets the text of string resource f9 instead of an empty body.
        if (target.exists()) {
          CommonUtils.copyStream(bis, os, BUFFER);

        } else {
          InputStream stream = new ByteArrayInputStream(
                  getContext().getString(R.string.f9).getBytes());
          CommonUtils.copyStream(stream, os, BUFFER);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (os != null) {
        os.close();
      }
      // Text reads are not recorded, and directories and files go to different recording calls.
      if (!readtextType.equals(downloadType)) {
        if (target.isDirectory()) {
          CommonUtils.recordFileAction(target, getContext(), 0);
        } else {
          CommonUtils.recordFileOperation(target, getContext(), 0);
        }
      }
    }
  }
}
