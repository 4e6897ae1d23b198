/*
 * Collects the body of an authorized upload and parses it as a URL-encoded "Msg=" field holding
 * JSON. onAuthorized starts a new buffer for each request and onAuthorizedData appends each chunk.
 * Subclasses call parseJsonBody once the body is complete, from serveAuthorized.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBodyHandler extends SessionHandler {
	private StringBuilder body;
	private Map extras;
	private String uri;
	private Map headers;

	public JsonBodyHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	@Override
	public final void onAuthorized(PacketConnection connection, int id,
			Map headers, String uri, Map extras) {
		// A new builder for each request keeps an earlier body from mixing into this one.
		body = new StringBuilder();
		this.extras = extras;
		this.uri = uri;
		this.headers = headers;
	}

	@Override
	public final void onAuthorizedData(PacketConnection connection, int id,
			byte[] data, int action) {
		// Each chunk is decoded with the platform default charset before it is appended.
		body.append(new String(data));
	}

	public final JSONObject parseJsonBody() throws JSONException {
		String json = null;
		try {
			json = URLDecoder.decode(body.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			// Fallback decode without an explicit charset, which uses the platform default.
			json = URLDecoder.decode(body.toString());
		}
		// The first four characters are dropped without checking them. Example:
		// "Msg=%7B%22a%22%3A1%7D" decodes to "Msg={"a":1}", and substring(4) leaves {"a":1}.
		int len = "Msg=".length();
		String data = json.substring(len);
		return new JSONObject(data);
	}
}
