/*
 * Passes the JSON body of an authorized request to ServerApi.prepareTargetDir and sends its result
 * back as a JSON response. When the body parses to null, no reply of any kind is sent. Any
 * exception is printed and then reported to the client through sendException.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;

import java.io.IOException;

import org.json.JSONObject;

public class JsonForwardHandler extends JsonBodyHandler {

	public JsonForwardHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void serveAuthorized(PacketConnection connection, int channelID,
			int messageType) throws IOException {
		try {
			JSONObject json = parseJsonBody();
			if (null != json) {
				JSONObject object = ServerApi.prepareTargetDir(
						json, getContext());
				sendJsonResponse(object, connection, channelID, messageType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendException(connection, channelID, messageType, e);
		}
	}

}
