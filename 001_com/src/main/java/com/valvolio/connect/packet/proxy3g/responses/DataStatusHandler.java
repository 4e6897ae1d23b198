/*
 * Handles an authorized JSON request by passing the parsed body to ServerApi.packDownloadZip and
 * sending back {"status":"success","data":result}. A null result or any exception leads to a
 * server-error reply.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;

import java.io.IOException;

import org.json.JSONObject;

public class DataStatusHandler extends JsonBodyHandler {

	public DataStatusHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void serveAuthorized(PacketConnection connection, int channelID, int type) 
			throws IOException {
		String jsonString = null;
		try {
			jsonString = ServerApi.packDownloadZip(parseJsonBody(), getContext());
			if (null != jsonString) {
				JSONObject json = new JSONObject();
				json.put("status", "success");
				// The returned string is stored as a plain string value under "data" and is not
				// parsed as JSON.
				json.put("data", jsonString);
				sendJsonResponse(json, connection, channelID, type);
			} else {
				sendServerError(connection, channelID, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendServerError(connection, channelID, type);
		}
	}
}
