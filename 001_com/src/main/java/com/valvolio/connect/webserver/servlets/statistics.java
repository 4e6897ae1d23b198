/*
 * Records a usage event sent by the web client. The integer opeaid from the posted JSON goes to
 * StatsReporter.report, and status success is returned.
 */
package com.valvolio.connect.webserver.servlets;

import android.content.Context;

import com.valvolio.StatsReporter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class statistics extends wpshttpservlet {

  public statistics(Context context) {
    super(context);
  }

  @Override
  protected void doPost(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) {
    try {
      JSONObject jObject = getJsonFromPostData(httpServletRequest);
      if (jObject != null) {
        final int opeaid = jObject.getInt("opeaid");
        StatsReporter.report(opeaid);
      }
      // Success is also returned when no JSON was posted. A missing or non-integer opeaid throws
      // before this line, and then nothing is sent.
      JSONObject returnStatus = new JSONObject();
      returnStatus.put("status", "success");
      sendString(returnStatus.toString(), httpServletRequest, httpServletResponse);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
