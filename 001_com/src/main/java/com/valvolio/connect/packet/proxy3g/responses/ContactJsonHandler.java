/*
 * Answers contact requests after the session check. The JSON body gathered by JsonBodyHandler is
 * parsed and passed to ServerApi.dispatchContact, and its result goes back as a JSON reply.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.wps.contacts.ContactsHelper;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 联系人接口处理.
 */
public class ContactJsonHandler extends JsonBodyHandler {
	private ContactsHelper contactSource = null;

	public ContactJsonHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void serveAuthorized(PacketConnection connection, int id, int proxySocket)
			throws IOException {
		try {
			JSONObject jsonObject = parseJsonBody();
			if (jsonObject != null) {
				JSONObject rs = ServerApi.dispatchContact(jsonObject ,getContext());

				// A null result from the dispatcher becomes a server error reply.
				if (rs != null) {
					sendJsonResponse(rs, connection, id, proxySocket);
				} else {
					sendServerError(connection, id, proxySocket);
				}
			}

		} catch (Exception ex) {
			// Any failure, including JSONException from a malformed body, is reported through
			// sendException.
			sendException(connection, id, proxySocket, ex);
		}

	}

}
