/*
 * Checks a password that arrives as a form-encoded "Msg=" field holding JSON. prepareUpload starts
 * an empty buffer and writeChunk appends each received chunk to it. post then decodes the buffer,
 * may pass the password to AuthState.setToken, and replies with the posted JSON plus a status.
 * post therefore needs prepareUpload to have run for the same upload.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.BaseHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.activity.RealMainActivity;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordCheckHandler extends BaseHandler {
	/**
	 * Holds the uploaded body between the upload calls; there is one buffer per handler instance.
	 */
	private StringBuilder buffer;

	public PasswordCheckHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public void post(PacketConnection connection, int channelID, int type)
			throws IOException {
		// The app-wide pending collection is cleared before every check.
		if (null != MydroidApp.pending) {
			MydroidApp.pending.clear();
		}
		String content = URLDecoder.decode(buffer.toString(), "utf-8");
		JSONObject json = null;
		// The first four characters are dropped on the basis that the body starts with "Msg=". A
		// decoded body shorter than that throws StringIndexOutOfBoundsException.
		content = content.substring("Msg=".length());

		try {
			json = new JSONObject(content);
			String pwd = json.optString("pwd");
			// pwd is passed to AuthState.setToken when "flag" equals the current session token or
			// pwd equals AuthState.username. The AuthState.matches check below runs in both cases.
			if (json.optString("flag").equals(RealMainActivity.sessionToken)
					|| pwd.equals(AuthState.username)) {
				AuthState.setToken(pwd);
			}
			if (AuthState.matches(pwd)) {
				json.put("status", "success");
				json.put("Data", "success");
			} else {
				json.put("status", "fail");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sendException(connection, channelID, type, e);
			return;
		}
		// The reply echoes every posted field along with "status", and "Data" when the check
		// succeeds.
		sendJson(connection, json, channelID, type);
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
		// Each chunk becomes text with the platform default charset; URL decoding happens later,
		// in post.
		buffer.append(new String(data));
	}
}
