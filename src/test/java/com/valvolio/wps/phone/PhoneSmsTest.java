/*
 * Seeds the SMS inbox through the content provider, then drives the contact and sms commands over
 * a logged-in session. This checks the thread list, contact matching, sending, searching and
 * deleting. A second test calls the list helper directly and scans the Robolectric log for a
 * message body or sender number. Both tests call PhoneTestSupport.register before inserting any
 * row.
 */
package com.valvolio.wps.phone;

import static com.valvolio.testutil.PhoneTestSupport.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.valvolio.testutil.AppTestSupport;
import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.PhoneTestSupport;
import com.valvolio.testutil.WebTestSupport;
import com.valvolio.wps.sms.SmsUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Message threads, a conversation, sending, deleting and searching SMS. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSmsTest {

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	/**
	 * Inserts one received message; the test below expects the row with the larger date to come
	 * first in the thread list.
	 */
	private static void received(String from, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		v.put("date", date);
		PhoneTestSupport.insert(Telephony.Sms.Inbox.CONTENT_URI, v);
	}

	private static JSONObject type(String type) throws Exception {
		return new JSONObject().put("type", type);
	}

	@Test
	public void threadsConversationSendDeleteAndSearch() throws Exception {
		PhoneTestSupport.register();
		WebTestSupport.startServer();
		String session = FilesTestSupport.login();
		// The contact's phone entry has the same number as the first inbox message, so that thread
		// is expected to carry the name Bob.
		JSONObject bob = new JSONObject().put("name", "Bob").put("tel", new JSONArray().put(new JSONObject().put("id", 2).put("val", "5550100")));
		int bobId = command("contact", session, type("addcontact").put("Data", bob)).getJSONObject("contact").getInt("contactId");
		received("5550100", "see you at six", 1000);
		received("5550199", "hello there", 2000);

		// Expected order is newest first: index 0 is 5550199 (date 2000), index 1 is Bob's 5550100
		// (date 1000).
		JSONArray threads = command("sms", session, type("getmsglist")).getJSONArray("Data");
		assertEquals("5550199", threads.getJSONObject(0).getString("number"));
		assertEquals("Bob", threads.getJSONObject(1).getString("contact"));
		String bobThread = threads.getJSONObject(1).getString("thread_id");
		// Looking up by number must give the same thread id as the list and the contact id
		// returned by addcontact.
		JSONObject conversation = command("sms", session, type("getconversation").put("number", "5550100")).getJSONObject("Data");
		assertEquals(bobThread, conversation.getString("thread_id"));
		assertEquals(bobId, conversation.getInt("contactid"));

		// Two recipients: 5550100 reuses Bob's thread and 5550123 gets a new one; being last,
		// 5550123 is what the shadow SmsManager reports as the last sent message.
		JSONArray sent = command("sms", session, type("sendsms").put("msg", "on my way")
				.put("number", new JSONArray().put("5550100").put("5550123"))).getJSONArray("Data");
		assertEquals(bobThread, sent.getJSONObject(0).getString("thread_id"));
		assertEquals("5550123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// Each recipient gets its own row in the sent box, hence a count of 2.
		try (Cursor box = AppTestSupport.app().getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, null, null, null, null)) {
			assertEquals(2, box.getCount());
		}
		// Both sent messages contain "my way", and the expected answer lists Bob's thread before
		// the new one.
		assertEquals("[" + bobThread + "," + sent.getJSONObject(1).getString("thread_id") + "]",
				command("sms", session, type("searchsms").put("key", "my way")).getString("Data"));

		// delsms answers with the thread ids it deleted; two threads remain afterwards, 5550199
		// and the new thread for 5550123.
		assertEquals("[" + bobThread + "]", command("sms", session, type("delsms").put("data", new JSONArray().put(bobThread))).getString("Data"));
		assertEquals(2, command("sms", session, type("getmsglist")).getJSONArray("Data").length());
	}

	@Test
	public void listingMessagesLogsNoMessageText() throws Exception {
		PhoneTestSupport.register();
		received("5550100", "see you at six", 1000);
		// No server is started here; the helper is called directly, and the single inserted row
		// gives a list of length one.
		assertEquals(1, SmsUtils.getSmsList(AppTestSupport.app()).length());
		// The failure message is the offending log line itself, so a failing run shows what
		// leaked.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("see you at six") || item.msg.contains("5550100"));
	}
}
