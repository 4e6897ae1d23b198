/*
 * Passes the JSON body of an authorized request to ServerApi.dispatchRequest with false as its
 * third argument and sends the result back. Before sending, it stores false for the channel in
 * sharedData. A null result gets a server-error reply, and exceptions are printed and then passed
 * to sendException.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.Logger;
import com.valvolio.connect.ServerApi;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.wps.MydroidApp;

import java.io.IOException;

import org.json.JSONObject;

public class SendToWebHandler extends JsonBodyHandler {

	/**
	 * The result is kept in a protected field, so it stays set after the call and subclasses can
	 * see it.
	 */
	protected JSONObject jsonResult;
	private JSONObject json;

	public SendToWebHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void serveAuthorized(PacketConnection connection, int channelID,
			int messageType) throws IOException {
		try {
			// The parsed body is also kept in a field, so it stays set after the call.
			json = parseJsonBody();
			if (null != json) {
				jsonResult = ServerApi.dispatchRequest(json,
						getContext(), false);
				Logger.log("proxy3g sendtoWeb json " + jsonResult);
			}
			if (null != jsonResult) {
				MydroidApp.sharedData.put(channelID, false);
				sendJsonResponse(jsonResult, connection, channelID, messageType);
			} else {
				sendServerError(connection, channelID, messageType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendException(connection, channelID, messageType, e);
		}
	}
}
