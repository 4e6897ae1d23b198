/*
 * Parses a packet's payload as UTF-8 JSON text; invalid JSON is printed and yields null.
 */
package com.valvolio.connect.packet;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketJsonParser {
	public static JSONObject parseJson(Packet packet) {
		String jsonText = packet.decodeData("utf-8");
		JSONObject json = null;
		
		try {
			json = new JSONObject(jsonText);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		return json;
	}
}
