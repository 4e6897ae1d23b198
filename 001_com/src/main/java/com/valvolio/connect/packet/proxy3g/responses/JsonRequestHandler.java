/*
 * Passes the JSON body of an authorized request to ServerApi.installPackages and sends the result
 * with sendJson. A null result is answered as not found rather than as a server error. Any
 * exception, including one from parsing the body, goes to sendException.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;

import java.io.IOException;

import org.json.JSONObject;

public class JsonRequestHandler extends JsonBodyHandler {

	public JsonRequestHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void serveAuthorized(PacketConnection connection, int channelID,
			int messageType) throws IOException {
		try {
			JSONObject json = ServerApi.installPackages(parseJsonBody(), getContext());
			if (null == json) {
				sendNotFound(connection, channelID, messageType);
			} else {
				sendJson(connection, json, channelID, messageType);
			}
		} catch (Exception e) {
			sendException(connection, channelID, messageType, e);
		}
	}
}
