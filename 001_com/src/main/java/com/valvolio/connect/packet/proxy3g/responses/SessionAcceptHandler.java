/*
 * Handles a posted session request by showing an accept dialog on the device and replying with the
 * user's answer. prepareUpload resets the buffer, writeChunk appends chunks, and post decodes the
 * "Msg=" JSON. post starts AcceptActivity with the session id on a new thread, then polls
 * RealMainActivity.loginResult until it is no longer -1. It maps 1 to success and any other value
 * to fail, replies, and sets loginResult back to -1.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;
import android.content.Intent;

import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.BaseHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.activity.AcceptActivity;
import com.valvolio.wps.activity.RealMainActivity;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionAcceptHandler extends BaseHandler {
	private StringBuilder buffer;

	public SessionAcceptHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void post(PacketConnection connection, int channelID, int type)
			throws IOException {
		if (null != MydroidApp.pending) {
			MydroidApp.pending.clear();
		}
		final String content = URLDecoder.decode(buffer.toString(), "utf-8")
				.substring("Msg=".length());

		JSONObject json = null;

		try {
			json = new JSONObject(content);
			// optString gives an empty string when the key is missing, so the branch below is
			// taken for any body that parses, even one without "sessionid".
			final String sessionId = json.optString("sessionid");
			if (null != sessionId) {
				new Thread() {

					@Override
					public void run() {
						super.run();

						// The activity is started with RealMainActivity's instance as the context.
						// FLAG_ACTIVITY_NEW_TASK is set because the start happens from a plain
						// thread.
						Intent intent = new Intent(RealMainActivity.getInstance(),
								AcceptActivity.class);
						intent.putExtra("server_session", sessionId);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						RealMainActivity.getInstance().startActivity(intent);
					}
				}.start();

				// wait until the user has answered the accept dialog
				while (RealMainActivity.loginResult == -1) {
					// Each outer pass spins on the clock for about one second. This request thread
					// stays occupied until something else changes loginResult.
					long beginTime = System.currentTimeMillis();
					while (System.currentTimeMillis() - beginTime < 1000);
				}

				String status = "fail";
				// Only 1 gives success; 2 and any other value leave the default "fail".
				switch (RealMainActivity.loginResult) {
				case 1:
					status = "success";
					break;
				case 2:
					status = "fail";
					break;
				}

				json.put("status", status);
				json.put("Data", "success");
				sendJson(connection, json, channelID, type);
				// The reset comes after the reply, so the next request waits for a new answer.
				RealMainActivity.loginResult = -1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sendException(connection, channelID, type, e);
			return;
		}
	}

	@Override
	public void prepareUpload(PacketConnection connection, int channelID,
			int messageType, Map headers,
			String path, Map query) {
		buffer = new StringBuilder();

	}

	@Override
	public void writeChunk(PacketConnection connection, int channelID, int type,
			byte[] data, int action) {
		buffer.append(new String(data));
	}
}
