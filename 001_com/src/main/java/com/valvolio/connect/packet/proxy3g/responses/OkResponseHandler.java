/*
 * Replies to a POST with a plain-text "OK" and status 200, then calls
 * CommonUtils.stopServer(false).
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.BaseHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.util.CommonUtils;

import java.io.IOException;

/**
 * 返回结果正确.
 */
public class OkResponseHandler extends BaseHandler {

	public OkResponseHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void post(PacketConnection connection, int id, int proxySocket)
			throws IOException {
		// The reply is sent before stopping, so the client receives it.
		sendText(connection, "OK", id, proxySocket, "text/plain", 200);
		CommonUtils.stopServer(false);
	}
}
