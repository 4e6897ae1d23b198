/*
 * Answers every GET for the favicon with a redirect to /wps/favicon.png, whatever the headers,
 * path or query are.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.BaseHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;

import java.io.IOException;
import java.util.Map;

public class FaviconHandler extends BaseHandler {

	public FaviconHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void get(PacketConnection connection, int channelID, int type,
			Map headers, String path, Map query)
			throws IOException {
		sendRedirect(connection, channelID, type, "/wps/favicon.png");
	}
}
