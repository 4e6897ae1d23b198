/*
 * Replies with {"Data": paths, "UUID": uuid}, joining the pending paths from
 * ServerApi.joinPendingPaths and taking the UUID from the authorized JSON body. It clears the
 * shared pending collection once a non-empty path string has been reported.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.ServerApi;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.wps.MydroidApp;

import java.io.IOException;

import org.json.JSONObject;

public class UuidHandler extends JsonBodyHandler {

	public UuidHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void serveAuthorized(PacketConnection connection, int channelID,
			int messageType) throws IOException {
		// The paths are read before the body is parsed, so they are reported even if parsing
		// fails.
		String path = ServerApi.joinPendingPaths();
                JSONObject object = null;
		try {
			JSONObject obj = parseJsonBody();
			String uuid = obj.getString("UUID");
			object = new JSONObject();
			object.put("Data", path);
			object.put("UUID", uuid);

		} catch (Exception e) {
			e.printStackTrace();
			// After sendException, execution still goes on to the clearing step and to sendJson
			// below.
			sendException(connection, channelID, messageType, e);
		}
		// Pending entries are cleared only when something was reported, so an empty join leaves
		// them in place.
		if (!path.equals("")) {
			if (null != MydroidApp.pending) {
				MydroidApp.pending.clear();
			}
		}
		sendJson(connection, object, channelID, messageType);
	}

}
