/*
 * Passes the JSON body of an authorized request to ServerApi.dispatchSms and sends the returned
 * object back as JSON. A null result gets a server-error reply, and a null body gets no reply at
 * all. Exceptions are passed to sendException without being printed.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;

import java.io.IOException;

import org.json.JSONObject;

public class JsonLookupHandler extends JsonBodyHandler {
	public JsonLookupHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void serveAuthorized(PacketConnection connection, int channelID,
			int messageType) throws IOException {
		try {
			JSONObject json = parseJsonBody();
			if (json != null) {
				JSONObject jsonResult = ServerApi.dispatchSms(json,
						getContext());
				if (jsonResult != null) {
					sendJsonResponse(jsonResult, connection, channelID,
							messageType);
				} else {
					sendServerError(connection, channelID, messageType);
				}
			}
		} catch (Exception e) {
			sendException(connection, channelID, messageType, e);
		}
	}
}
