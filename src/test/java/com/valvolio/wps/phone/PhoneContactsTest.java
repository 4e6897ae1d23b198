/*
 * Drives the contact command over the web server with a fresh login for each test. The main test
 * covers adding, renaming, listing and deleting a group and a contact in it, and a photo written
 * straight into ContactsContract.Data that must be served as a PNG thumbnail and survive an edit.
 * contact() sends each request with the shared session and type() starts each request object. The
 * other tests check that two email, url and address entries with ids 0 and 1 and no label all come
 * back, and that an edit whose new phone entry has no value reports fail and leaves the stored
 * note in place.
 */
package com.valvolio.wps.phone;

import static com.valvolio.testutil.PhoneTestSupport.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.PhoneTestSupport;
import com.valvolio.testutil.WebTestSupport;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contact groups, contacts and their photos from the browser. */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactsTest {

	/**
	 * Set in setUp for each test; every request made through contact() uses it.
	 */
	private String session;

	@Before
	public void setUp() throws Exception {
		PhoneTestSupport.register();
		WebTestSupport.startServer();
		session = FilesTestSupport.login();
	}

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	/**
	 * Sends the object as a "contact" command under the shared session and returns the parsed
	 * reply.
	 */
	private JSONObject contact(JSONObject command) throws Exception {
		return command("contact", session, command);
	}

	private static JSONObject type(String type) throws Exception {
		return new JSONObject().put("type", type);
	}

	@Test
	public void groupsContactsAndPhotos() throws Exception {
		// The id returned by addgroup is reused for the edit, the contact's group list and the
		// delete.
		int group = contact(type("addgroup").put("name", "Family")).getInt("id");
		assertEquals("success", contact(type("editgroup").put("id", group).put("name", "Friends")).getString("status"));
		assertEquals("Friends", contact(type("contactgroup")).getJSONArray("group").getJSONObject(0).getString("name"));

		JSONObject ann = new JSONObject().put("name", "Ann").put("note", "met in Oslo")
				.put("tel", new JSONArray().put(new JSONObject().put("id", 2).put("val", "555 1234")))
				.put("email", new JSONArray().put(new JSONObject().put("id", 1).put("val", "ann@example.org")))
				.put("group", new JSONArray().put(group));
		// The added contact comes back with its raw contact id and the alpha letter "A", taken
		// from the start of "Ann".
		JSONObject added = contact(type("addcontact").put("Data", ann)).getJSONObject("contact");
		int raw = added.getInt("row_contact_id");
		assertEquals("A", added.getString("alpha"));
		JSONObject detail = contact(type("getsinglecontact").put("row_contact_id", raw)).getJSONObject("contact");
		assertEquals("ann@example.org", detail.getJSONArray("email").getJSONObject(0).getString("val"));
		assertEquals("met in Oslo", detail.getString("note"));
		// The short listing returns the phone number without its space, "555 1234" becoming
		// "5551234", as a JSON array string.
		assertEquals("[\"5551234\"]", contact(type("getshortcontact")).getJSONArray("Data").getJSONObject(0).getString("tel"));

		// The phone's contacts app sets a photo; the browser shows it and keeps it through an edit.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 20 by 20 bitmap compressed to JPEG serves as the photo.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ContentValues photo = new ContentValues();
		photo.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		photo.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, jpeg.toByteArray());
		// The photo row is inserted straight into the provider, bypassing the web commands.
		PhoneTestSupport.insert(ContactsContract.Data.CONTENT_URI, photo);
		JSONObject listed = contact(type("getcontact")).getJSONArray("Data").getJSONObject(0);
		assertEquals("[" + group + "]", listed.getString("group"));
		// The thumbnail path is built from the listed contactId and icon; decoding it to width 20
		// shows it is the inserted photo.
		String thumb = "/cachefile/thumb/contact/" + listed.getInt("contactId") + "_" + listed.getLong("icon") + ".png";
		byte[] png = WebTestSupport.get(thumb, session).bytes;
		assertEquals(20, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

		// Sends the listed object back with only the name changed; the row id must stay the same
		// and the icon must still be set.
		JSONObject edited = contact(type("editcontact").put("Data", listed.put("name", "Anna"))).getJSONObject("contact");
		listed = contact(type("getcontact")).getJSONArray("Data").getJSONObject(0);
		assertEquals("Anna", listed.getString("name"));
		assertEquals(edited.getInt("row_contact_id"), listed.getInt("row_contact_id"));
		assertTrue(listed.getLong("icon") > 0);

		// Deleting the contact and then the group leaves both listings empty.
		assertEquals("success", contact(type("delcontact").put("data", new JSONArray().put(edited.getInt("row_contact_id")))).getString("status"));
		assertEquals(0, contact(type("getcontact")).getJSONArray("Data").length());
		assertEquals("success", contact(type("delgroup").put("id", group)).getString("status"));
		assertEquals(0, contact(type("contactgroup")).getJSONArray("group").length());
	}

	@Test
	public void customTypesWithoutLabelAreAllListed() throws Exception {
		JSONObject ann = new JSONObject().put("name", "Ann")
				.put("email", new JSONArray().put(new JSONObject().put("id", 0).put("val", "a@example.org")).put(new JSONObject().put("id", 1).put("val", "b@example.org")))
				.put("url", new JSONArray().put(new JSONObject().put("id", 0).put("val", "a.example.org")).put(new JSONObject().put("id", 1).put("val", "b.example.org")))
				.put("addr", new JSONArray().put(new JSONObject().put("id", 0).put("val", "1 Main St")).put(new JSONObject().put("id", 1).put("val", "2 Main St")));
		int raw = contact(type("addcontact").put("Data", ann)).getJSONObject("contact").getInt("row_contact_id");
		JSONObject detail = contact(type("getsinglecontact").put("row_contact_id", raw)).getJSONObject("contact");
		assertEquals(2, detail.getJSONArray("email").length());
		assertEquals(2, detail.getJSONArray("url").length());
		assertEquals(2, detail.getJSONArray("addr").length());
		// An entry sent without a label comes back with the empty string as its label.
		assertEquals("", detail.getJSONArray("email").getJSONObject(0).getString("label"));
	}

	@Test
	public void aFailedEditKeepsTheContact() throws Exception {
		JSONObject ann = new JSONObject().put("name", "Ann").put("note", "met in Oslo");
		int raw = contact(type("addcontact").put("Data", ann)).getJSONObject("contact").getInt("row_contact_id");
		// A phone row sent without its number makes the new data fail.
		ann.put("row_contact_id", raw).put("icon", 0).put("tel", new JSONArray().put(new JSONObject().put("id", 2)));
		// The failed edit returns "fail", and the original note is still stored, so the old data
		// was not removed when the new data could not be written.
		assertEquals("fail", contact(type("editcontact").put("Data", ann)).getString("status"));
		assertEquals("met in Oslo", contact(type("getsinglecontact").put("row_contact_id", raw)).getJSONObject("contact").getString("note"));
	}
}
