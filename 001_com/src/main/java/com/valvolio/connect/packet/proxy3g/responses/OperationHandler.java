/*
 * Reports a statistic whose id is the integer in the "opeaid" field of an authorized JSON body,
 * then replies {"status":"success"}. A null body skips the report but still gets the success
 * reply. A missing or non-integer field throws; that error is only printed, so no reply is sent.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.StatsReporter;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;

import org.json.JSONObject;

public class OperationHandler extends JsonBodyHandler {

	public OperationHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void serveAuthorized(PacketConnection connection, int channelID,
			int messageType) {
		try {
			JSONObject json = parseJsonBody();
			if (null != json) {
				StatsReporter.report(json.getInt("opeaid"));
			}

			JSONObject result = new JSONObject();
			result.put("status", "success");
			sendJsonResponse(result, connection, channelID, messageType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
