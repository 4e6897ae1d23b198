/*
 * Checks the contact command's call features through the web server: reading and deleting call-log
 * rows that the test inserts through PhoneTestSupport, starting a call with ACTION_CALL, the
 * "fail" status of callend on this host, and the events sent to the browser as the telephony state
 * goes from ringing to offhook to idle. A contact named Bob is added first so that the log and the
 * ringing event can show his name for his number.
 */
package com.valvolio.wps.phone;

import static com.valvolio.testutil.PhoneTestSupport.command;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.valvolio.testutil.AppTestSupport;
import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.PhoneTestSupport;
import com.valvolio.testutil.WebTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The call log, calls from the browser, and the phone's call events. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallsTest {

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	/**
	 * Inserts an incoming 30 s call at time date and returns the new row id, which the delcalllog
	 * request uses.
	 */
	private static long call(String number, long date) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.DURATION, 30);
		v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		return PhoneTestSupport.insert(CallLog.Calls.CONTENT_URI, v);
	}

	@Test
	public void callLogCallsAndCallEvents() throws Exception {
		PhoneTestSupport.register();
		WebTestSupport.startServer();
		String session = FilesTestSupport.login();
		JSONObject bob = new JSONObject().put("name", "Bob").put("tel", new JSONArray().put(new JSONObject().put("id", 2).put("val", "5550100")));
		command("contact", session, new JSONObject().put("type", "addcontact").put("Data", bob));
		// Dates 1000 and 2000 ms: the log lists the newer call, 5550199, first and Bob's older
		// call second, with his name looked up from the contact.
		long older = call("5550100", 1000);
		call("5550199", 2000);

		JSONArray log = command("contact", session, new JSONObject().put("type", "getcalllog")).getJSONArray("Data");
		assertEquals("5550199", log.getJSONObject(0).getString("number"));
		assertEquals("Bob", log.getJSONObject(1).getString("name"));
		// Deletes by an array of row ids; one entry is left.
		command("contact", session, new JSONObject().put("type", "delcalllog").put("id", new JSONArray().put(older)));
		assertEquals(1, command("contact", session, new JSONObject().put("type", "getcalllog")).getJSONArray("Data").length());

		assertEquals("success", command("contact", session, new JSONObject().put("type", "call").put("number", "5550100")).getString("status"));
		Intent dial = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		// This host's telephony service has no endCall (hidden API, gone in newer Android).
		assertEquals("fail", command("contact", session, new JSONObject().put("type", "callend")).getString("status"));

		// As on a device, each change of the call state is followed by a PHONE_STATE broadcast.
		TelephonyManager tm = (TelephonyManager) AppTestSupport.app().getSystemService(Context.TELEPHONY_SERVICE);
		// For each state: set it, broadcast the change and idle, so the receiver handles each
		// state before the next one is set.
		for (int state : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE}) {
			shadowOf(tm).setCallState(state, "5550100");
			AppTestSupport.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			AppTestSupport.idle();
		}
		// The events for the three states come back in one poll, comma-joined, with the name
		// attached to the incoming number.
		assertEquals("INCOMING:5550100:Bob,CALLING,CALLEND", PhoneTestSupport.poll(session));
	}
}
