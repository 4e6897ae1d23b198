/*
 * Reads and writes the Android contacts provider and call log, converting rows to and from
 * org.json objects in one shared shape with keys such as name, tel, group, email, url, addr and
 * note. The two list readers run a fixed chain of queries: contacts, then raw contacts, then
 * phones, then group memberships. A map keyed by contact id links the first two passes, and a map
 * keyed by raw contact id links the rest, so each pass only adds data to rows found by an earlier
 * one. insertContact writes the same shape back as one batch, and editContact chains insertContact
 * and deleteContact. Several small wrappers turn provider row counts and ids into {"status": ...}
 * objects.
 */
package com.valvolio.wps.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.sun.xml.messaging.saaj.util.ByteOutputStream;

import com.valvolio.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class has no fields, so it keeps no state between calls.
 */
public class ContactsHelper {

    /**
     * Renames a group by setting TITLE on the row URI built from the id. It returns the number of
     * rows the provider changed, so 0 means no group had that id; renameGroup treats any value
     * above 0 as success.
     */
    public static int updateGroup(String name, int id, Context context) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, name);
        return context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Inserts a group with only a title. It returns the new group id, or -1 when the insert
     * returns no URI or anything throws; addGroup reports "fail" on that -1.
     */
    public static int createGroup(String name, Context context) {
        int groupId = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Groups.TITLE, name);
            Uri uri = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);

            // The id is the text after the last slash of the returned URI. For example,
            // ".../groups/17" yields 17. Text that is not a number makes parseInt throw, and the
            // catch leaves the result at -1.
            if (uri != null)
                groupId = Integer.parseInt(uri.toString().substring(uri.toString().lastIndexOf("/") + 1));

        } catch (Exception e) {

            e.printStackTrace();
        }

        return groupId;
    }

    /**
     * Builds one JSON object per raw contact whose aggregate contact exists. Each object carries
     * the contact's id, lookup key, photo id and name, plus the raw contact's own id, SIM flag,
     * sort key, initial, phone list and group id list. The four queries must run in this order
     * because each pass looks up the map filled by the one before.
     */
    public static JSONArray getAllContacts(ContentResolver resolver) {
        JSONArray contactJsonArray = new JSONArray();
        long startTime = System.currentTimeMillis();
        // contactsById is filled by the contacts pass and read only by the raw-contact pass.
        // rawContactsById holds the objects that the phone and group passes add to, and its values
        // become the result.
        Map<Integer, JSONObject> contactsById = new ConcurrentHashMap<>();
        Map<Integer, JSONObject> rawContactsById = new ConcurrentHashMap<>();
        Cursor contactsCur = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.DISPLAY_NAME
        }, null, null, null);
        try {
            if (contactsCur != null)
                while (contactsCur.moveToNext()) {
                    JSONObject jsonObject = new JSONObject();
                    int contactId = contactsCur.getInt(contactsCur.getColumnIndex(ContactsContract.Contacts._ID));
                    jsonObject.put("contactId", contactId);
                    jsonObject.put("lookupkey", contactsCur.getString(contactsCur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                    // The photo id is kept as a long. editContact later treats a value above 0 as
                    // a sign that the contact has a display photo to carry over.
                    jsonObject.put("icon", contactsCur.getLong(contactsCur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)));
                    String name = contactsCur.getString(contactsCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // A null display name is stored as "" so that the raw-contact pass can always
                    // copy the name with getString, and can fall back to it for the initial.
                    if (name == null)
                        jsonObject.put("name", "");
                    else
                        jsonObject.put("name", name);

                    contactsById.put(contactId, jsonObject);
                }
        } catch (Exception e) {
            // A failure part-way through keeps the contacts read so far. The later passes still
            // run and simply match fewer rows.
            Logger.error("Contacts Exception" + e.getMessage());
        } finally {
            if (contactsCur != null)
                contactsCur.close();
        }
        // The CONTACT_ID > 0 selection leaves out raw contacts that have not been joined to a
        // contact. Such rows could not be matched against contactsById anyway.
        Cursor rawCur = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.SORT_KEY_PRIMARY,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.CONTACT_ID
        }, ContactsContract.RawContacts.CONTACT_ID + " > 0", null, null);
        try {
            if (rawCur != null)
                while (rawCur.moveToNext()) {
                    int id = rawCur.getInt(rawCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                    // A raw contact whose contact id was not seen in the first pass is dropped.
                    // Every object that reaches rawContactsById therefore has the contact-level
                    // fields.
                    if (contactsById.keySet().contains(id)) {
                        JSONObject jsonObject = contactsById.get(id);
                        int idRaw = rawCur.getInt(rawCur.getColumnIndex(ContactsContract.RawContacts._ID));
                        // A contact with several raw contacts reaches this branch from its second
                        // raw contact on. The first raw contact takes the shared object from
                        // contactsById. Each later one gets a fresh copy of the contact-level
                        // fields. That way every raw contact ends up with its own row_contact_id,
                        // tel and group entries instead of all of them overwriting one object.
                        if (jsonObject.has("row_contact_id")) {
                            int contactId = jsonObject.getInt("contactId");
                            String lookupkey = jsonObject.getString("lookupkey");
                            long icon = jsonObject.getLong("icon");
                            String displayName = jsonObject.getString("name");
                            jsonObject = new JSONObject();
                            jsonObject.put("contactId", contactId);
                            jsonObject.put("lookupkey", lookupkey);
                            jsonObject.put("icon", icon);
                            jsonObject.put("name", displayName);
                            jsonObject.put("row_contact_id", idRaw);

                        } else
                            jsonObject.put("row_contact_id", idRaw);

                        // A lower-cased account type that contains "uim" or "sim", or equals the
                        // one listed name, sets isSim to true. For example, "SIM" lowercases to
                        // "sim" and is flagged. A null account type counts as not SIM.
                        String accountType = rawCur.getString(rawCur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                        if (accountType != null) {
                            accountType = accountType.toLowerCase();

                            if (accountType.contains("uim") || accountType.contains("sim") || accountType.equals("com.card.contacts.sub1"))
                                jsonObject.put("isSim", true);
                            else
                                jsonObject.put("isSim", false);
                        } else
                            jsonObject.put("isSim", false);

                        // When the provider gives a sort key, the initial comes from it. Otherwise
                        // sort_key is stored as "" and the initial is taken from the display name,
                        // which is never null here because of the earlier "" default.
                        String sortKey = rawCur.getString(rawCur.getColumnIndex(ContactsContract.RawContacts.SORT_KEY_PRIMARY));
                        if (sortKey != null && sortKey.length() > 0) {
                            jsonObject.put("sort_key", sortKey);
                            jsonObject.put("alpha", ContactUtils.getFirstInitial(sortKey));
                        } else {
                            jsonObject.put("sort_key", "");
                            jsonObject.put("alpha", ContactUtils.getFirstInitial(jsonObject.getString("name")));

                        }

                        // The key is the raw contact id, not the contact id. That lets the phone
                        // and group passes find each raw contact directly by the RAW_CONTACT_ID
                        // column of their data rows.
                        rawContactsById.put(idRaw, jsonObject);
                    }

                }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("exception rawContactsCur ");
        } finally {
            if (rawCur != null)
                rawCur.close();
        }


        // Phone rows are tied to their raw contact through RAW_CONTACT_ID. A row for a raw contact
        // that was not collected above is skipped.
        Cursor phoneCur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.Contacts.Data.RAW_CONTACT_ID}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " > 0", null, null);
        try {

            if (phoneCur != null)
                while (phoneCur.moveToNext()) {
                    int id = phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.Contacts.Data.RAW_CONTACT_ID));
                    if (rawContactsById.keySet().contains(id)) {
                        JSONObject jsonObject = rawContactsById.get(id);
                        JSONArray phoneJson;
                        // The existing tel array is reused so that several numbers on one raw
                        // contact build up in order. Putting the same array back under "tel" just
                        // sets the key again.
                        if (jsonObject.has("tel"))
                            phoneJson = jsonObject.getJSONArray("tel");

                        else
                            phoneJson = new JSONArray();

                        JSONObject phone = new JSONObject();

                        String phnum = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String phLabel = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        // Only custom-typed numbers carry a label, upper-cased and "" when null.
                        // Other types store just the type id and the number. A non-custom row with
                        // a null number is still appended, as an object with no fields.
                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                            phone.put("id", type);
                            phone.put("val", phnum);
                            if (phLabel == null)
                                phone.put("label", "");
                            else
                                phone.put("label", phLabel.toUpperCase());

                        } else {
                            if (phnum != null) {
                                phone.put("id", type);
                                phone.put("val", phnum);
                            }
                        }

                        phoneJson.put(phone);

                        jsonObject.put("tel", phoneJson);

                    }

                }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("exception phoneCur ");

        } finally {
            if (phoneCur != null)
                phoneCur.close();
        }

        // Group membership rows are picked by MIMETYPE from the general data table. DATA1 is read
        // by index 0 because it is the first projected column. It holds the group row id that
        // insertContact later writes back as GROUP_ROW_ID.
        Cursor groupCursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1,
                ContactsContract.Data.RAW_CONTACT_ID}, ContactsContract.Data.MIMETYPE +
                "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'", null, null);

        try {

            if (groupCursor != null) {
                while (groupCursor.moveToNext()) {

                    int id = groupCursor.getInt(groupCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID));
                    if (rawContactsById.keySet().contains(id)) {
                        JSONObject jsonObject = rawContactsById.get(id);
                        JSONArray groupJsonArray;
                        if (jsonObject.has("group")) {
                            groupJsonArray = jsonObject.getJSONArray("group");
                        } else
                            groupJsonArray = new JSONArray();

                        // A raw contact in several groups gets one array entry per membership row.
                        // For example, membership in groups 3 and 7 gives "group": [3,7] in cursor
                        // order.
                        groupJsonArray.put(groupCursor.getInt(0));
                        jsonObject.put("group", groupJsonArray);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("exception groupCursor ");
        } finally {
            if (groupCursor != null) {
                groupCursor.close();
            }
        }

        // The result follows the map's iteration order, which is not the order in which rows were
        // read.
        for (JSONObject jsonObject : rawContactsById.values()) {
            contactJsonArray.put(jsonObject);
        }
        Logger.debug("lastAllContact size " + contactJsonArray.length());
        Logger.debug("getAllcontact end time" + (System.currentTimeMillis() - startTime));

        return contactJsonArray;
    }

    /**
     * Lists groups as {"id","name"} objects. The columns are read by position, so index 0, 1 and 2
     * must stay in step with the projection order _ID, TITLE, DELETED.
     */
    public static JSONArray getGroups(Context context) {
        Cursor cursor = null;
        JSONArray groupJsonArray = new JSONArray();
        try {
            cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                    new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.DELETED}, //Which columns to return.
                    null,   // WHERE clause.
                    null,   // WHERE clause value substitution
                    null);  // Sort order.
            if (cursor != null)
                while (cursor.moveToNext()) {
                    // Rows flagged DELETED = 1 are skipped, so groups still waiting to be removed
                    // by sync do not appear.
                    if (cursor.getInt(2) == 1)
                        continue;
                    JSONObject group = new JSONObject();

                    int id = cursor.getInt(0);
                    String name = cursor.getString(1);

                    group.put("id", id);
                    group.put("name", name);
                    groupJsonArray.put(group);
                }
        } catch (Exception e) {
            // On an exception the groups gathered up to that point are returned.
            Logger.error("getGroup exception ");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupJsonArray;
    }

    /**
     * Gathers emails, websites, postal addresses and notes for one id. The id is matched against
     * the RAW_CONTACT_ID column in every query, so callers pass a raw contact id. Each of the four
     * sections has its own try/finally and writes its key in the finally block. A failing section
     * therefore still yields an empty array, or "" for the note, and does not stop the sections
     * after it.
     */
    public static JSONObject getContactDetail(int contactId, Context context) {

        JSONObject contactJsonObject = new JSONObject();
        try {

            ContentResolver cr = context.getContentResolver();

            JSONArray jsonArray = new JSONArray();

            // The email URI only returns email rows, so filtering by raw contact is enough here.
            // The website, address and note queries use the general data URI and add a MIMETYPE
            // filter.
            Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.LABEL
            }, ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID + " = ? ",
                    new String[]{contactId + ""}, null);
            try {
                if (emailCursor != null) {
                    while (emailCursor.moveToNext()) {
                        JSONObject email = new JSONObject();
                        String emailAddress = emailCursor.getString(0);
                        int type = emailCursor.getInt(1);
                        String emailLabel = emailCursor.getString(2);
                        // As in the phone pass, only custom types carry an upper-cased label.
                        // Every other type is stored as its type id and value.
                        if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {

                            email.put("id", type);
                            email.put("val", emailAddress);
                            email.put("label", emailLabel == null ? "" : emailLabel.toUpperCase());

                            jsonArray.put(email);
                        } else {
                            email.put("id", type);
                            email.put("val", emailAddress);
                            jsonArray.put(email);
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("getEmail exception");
            } finally {
                if (emailCursor != null)
                    emailCursor.close();

                contactJsonObject.put("email", jsonArray);
            }
            // Each section starts a fresh array. Reusing the email array would put its entries
            // under the later keys as well.
            jsonArray = new JSONArray();
            Cursor urlCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Website.URL,
                            ContactsContract.CommonDataKinds.Website.LABEL,
                            ContactsContract.CommonDataKinds.Website.TYPE},
                    ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'",
                    new String[]{contactId + ""}, null);
            try {
                if (urlCursor != null) {

                    // The moveToFirst/do-while walk visits the same rows as a while(moveToNext)
                    // loop and does nothing on an empty cursor.
                    if (urlCursor.moveToFirst()) {
                        do {
                            JSONObject website = new JSONObject();
                            String urlAddress = urlCursor.getString(0);
                            String label = urlCursor.getString(1);
                            int type = urlCursor.getInt(2);
                            if (type == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
                                website.put("id", type);
                                website.put("val", urlAddress);
                                website.put("label", label == null ? "" : label.toUpperCase());

                                jsonArray.put(website);

                            } else {
                                website.put("id", type);
                                website.put("val", urlAddress);
                                jsonArray.put(website);
                            }

                        } while (urlCursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("getUrl exception");
            } finally {
                if (urlCursor != null)
                    urlCursor.close();

                contactJsonObject.put("url", jsonArray);
            }

            jsonArray = new JSONArray();
            Cursor addrCursor = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                    },
                    ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID
                            + " = ? " + " AND "
                            + ContactsContract.Data.MIMETYPE
                            + "='"
                            + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                            + "'",
                    new String[]{
                            contactId + ""
                    }, null);

            try {
                if (addrCursor != null) {
                    if (addrCursor.moveToFirst()) {
                        do {
                            JSONObject address = new JSONObject();
                            String addr = addrCursor.getString(0);
                            int type = addrCursor.getInt(1);
                            String label = addrCursor.getString(2);
                            if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                                address.put("id", type);
                                address.put("val", addr);
                                address.put("label", label == null ? "" : label.toUpperCase());

                                jsonArray.put(address);

                            } else {
                                address.put("id", type);
                                address.put("val", addr);
                                jsonArray.put(address);
                            }

                        } while (addrCursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                Logger.error("getaddr exception");
            } finally {
                if (addrCursor != null)
                    addrCursor.close();

                contactJsonObject.put("addr", jsonArray);
            }

            Cursor cursorNote = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Note.NOTE
                    },
                    ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + "=? AND "
                            + ContactsContract.Data.MIMETYPE + "='"
                            + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'",
                    new String[]{
                            contactId + ""
                    }, null);
            // All note rows are joined with no separator. For example, two rows "a" and "b" give
            // "ab", and with no rows the note stays "".
            String note = "";
            try {

                if (cursorNote != null) {
                    if (cursorNote.moveToFirst()) {
                        do {
                            note += cursorNote.getString(0);
                        } while (cursorNote.moveToNext());
                    }
                }
            } catch (Exception e) {
                Logger.error("getNote exception");
            } finally {
                if (cursorNote != null)
                    cursorNote.close();

                contactJsonObject.put("note", note);


            }
        } catch (Exception e) {

            // Only a failure outside the four section blocks ends up here, such as a query call
            // throwing. The object still holds every section finished before it.
            Logger.error("getDetal exception");
        }
        return contactJsonObject;

    }

    /**
     * Editing is an insert followed by a delete of the old raw contact. The raw contact gets a new
     * id, and the result carries that new row_contact_id. Returns null when the insert fails, when
     * nothing was deleted or when anything throws.
     */
    public static JSONObject editContact(JSONObject jsonObject, Context context) {
        JSONObject result = null;
        try {
            // A missing "icon" or "row_contact_id" key throws here before anything is written, so
            // the method returns null without touching the provider.
            long icon = jsonObject.getLong("icon");
            int rawcontactId = jsonObject.getInt("row_contact_id");
            Bitmap bitmap = null;
            // The current display photo is decoded to a bitmap so that insertContact can attach it
            // to the new raw contact. Without this step the edited contact would lose its picture.
            if (icon > 0) {
                InputStream input = ContactUtils.openDisplayPhoto(jsonObject.getInt("contactId"), context);
                bitmap = BitmapFactory.decodeStream(input);
            }
            // The old contact is deleted only once the new one is in, so a failed insert loses
            // nothing. An unknown row_contact_id deletes nothing, and the new contact is removed
            // again, so the store is left unchanged.
            result = insertContact(jsonObject, bitmap, context.getContentResolver());
            int count = result == null ? 0 : deleteContact(rawcontactId, context);
            Logger.debug("delete pepel " + count);
            if (result != null && count == 0) {
                deleteContact(result.getInt("row_contact_id"), context);
                result = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("editeContact exception");
        }

        return result;
    }

    /**
     * Creates an empty raw contact to get its id, then adds one insert per name, phone, group,
     * email, website, address, note and photo row, all pointing at that id, and applies them as
     * one batch. Afterwards it reads back the contact id, sort key and lookup key that the
     * provider assigned. It returns null when the raw contact insert gives no URI, when anything
     * throws, or when the new raw contact cannot be found again.
     */
    public static JSONObject insertContact(JSONObject jsonObject, Bitmap photo, ContentResolver cr) {

        JSONObject contactJson = null;
        try {
            // Empty values give a raw contact with no account columns set. The data rows are added
            // afterwards in the batch.
            ContentValues values = new ContentValues();
            Uri rawContactUri = cr.insert(ContactsContract.RawContacts.CONTENT_URI, values);
            if (rawContactUri == null) {
                return null;
            }
            long rawContactId = ContentUris.parseId(rawContactUri);
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // Each key is optional and a missing one adds no rows. From each list entry only "id"
            // (the type) and "val" are read.
            if (jsonObject.has("name")) {
                String name = jsonObject.getString("name");
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                        .build());
            }


            if (jsonObject.has("tel")) {
                JSONArray telJsonArray = jsonObject.getJSONArray("tel");
                if (telJsonArray != null) {
                    int phoneCount = telJsonArray.length();
                    for (int i = 0; i < phoneCount; i++) {
                        JSONObject phoneObject = telJsonArray.getJSONObject(i);
                        int phoneType = phoneObject.getInt("id");
                        String phoneNumber = phoneObject.getString("val");

                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
                                .build());

                    }
                }
            }

            if (jsonObject.has("group")) {
                JSONArray groupArray = jsonObject.getJSONArray("group");
                if (groupArray != null) {
                    int groupCount = groupArray.length();
                    for (int i = 0; i < groupCount; i++) {
                        // Group entries are plain ints, matching the "group" arrays built by the
                        // list readers. Each one becomes a membership row pointing at that group's
                        // row id.
                        int groupId = groupArray.getInt(i);
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                                .build());

                    }
                }
            }

            if (jsonObject.has("email")) {
                JSONArray emailArray = jsonObject.getJSONArray("email");
                if (emailArray != null) {
                    int count = emailArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject emailJson = emailArray.getJSONObject(i);
                        int label = emailJson.getInt("id");
                        String emailAdd = emailJson.getString("val");
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailAdd)
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, label)
                                .build());
                    }

                }
            }

            if (jsonObject.has("url")) {
                JSONArray urlArray = jsonObject.getJSONArray("url");
                if (urlArray != null) {
                    int count = urlArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject urlJson = urlArray.getJSONObject(i);
                        int urlType = urlJson.getInt("id");
                        String url = urlJson.getString("val");

                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Website.URL, url)
                                .withValue(ContactsContract.CommonDataKinds.Website.TYPE, urlType)
                                .build());

                    }

                }
            }

            if (jsonObject.has("addr")) {
                JSONArray addrArray = jsonObject.getJSONArray("addr");
                if (addrArray != null) {
                    int addrCount = addrArray.length();
                    for (int j = 0; j < addrCount; j++) {
                        JSONObject addrObject = addrArray.getJSONObject(j);
                        int addrType = addrObject.getInt("id");
                        String address = addrObject.getString("val");


                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactId)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address)
                                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addrType).build());

                    }

                }
            }

            if (jsonObject.has("note")) {
                String note = jsonObject.getString("note");
                // An empty note adds no row, so a round trip through getContactDetail, which gives
                // "" when there is no note, does not create a blank note.
                if (note != null && note.length() > 0) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactId)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
                            .build());
                }

            }
            // The bitmap is compressed to JPEG at quality 100 into an in-memory stream. Its bytes
            // are stored in the PHOTO column of a photo data row.
            if (photo != null) {
                ByteOutputStream bos = new ByteOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bos.getBytes()).build());
            }


            // All data rows go to the provider in a single applyBatch call. If it throws, the
            // catch returns null and nothing after this line runs.
            cr.applyBatch(ContactsContract.AUTHORITY, ops);

            int contactId = -1;
            String sortKey = "";

            // The contact id and sort key can only be read after the batch, because the provider
            // links the new raw contact into a contact and computes its sort key itself. If no row
            // is found, contactId stays -1 and the method returns null.
            Cursor rawContact = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{
                            ContactsContract.RawContacts.SORT_KEY_PRIMARY,
                            ContactsContract.RawContacts.CONTACT_ID},
                    ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawContactId)}, null);
            if (rawContact != null && rawContact.moveToFirst()) {
                contactId = rawContact.getInt(rawContact.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                sortKey = rawContact.getString(rawContact.getColumnIndex(ContactsContract.RawContacts.SORT_KEY_PRIMARY));
                rawContact.close();
            }
            if (contactId != -1) {
                contactJson = new JSONObject();
                String alpha;
                String lookupKey;
                Cursor contact = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{
                                ContactsContract.Contacts.LOOKUP_KEY,
                                ContactsContract.Contacts.DISPLAY_NAME},
                        ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(contactId)}, null);
                if (contact != null && contact.moveToFirst()) {
                    lookupKey = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    String name = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // With a null sort key the initial comes from toPinyin of the display name and
                    // sort_key becomes "". Otherwise it comes from getIndexLetter of the sort key.
                    // These are different helpers from the getFirstInitial used by getAllContacts.
                    if (sortKey == null) {
                        alpha = ContactUtils.toPinyin(name);
                        sortKey = "";
                    } else {
                        alpha = ContactUtils.getIndexLetter(sortKey);
                    }
                    contact.close();
                } else {
                    lookupKey = "";
                    alpha = "";
                }
                // The result holds only ids and sort fields, not the data rows that were written.
                contactJson.put("row_contact_id", rawContactId);
                contactJson.put("lookupkey", lookupKey);
                contactJson.put("contactId", contactId);
                contactJson.put("alpha", alpha);
                contactJson.put("sort_key", sortKey);

            }
        } catch (Exception e) {

            e.printStackTrace();
            Logger.debug("new contact error");
        } finally {
            // The bitmap is recycled on every path. After this call a caller's bitmap, including
            // the one editContact decoded, can no longer be drawn or compressed.
            if (photo != null) {
                photo.recycle();
            }
        }


        return contactJson;

    }

    /**
     * With caller_is_syncadapter=true the provider removes the group row outright instead of only
     * flagging it DELETED. The return value is the number of rows removed.
     */
    public static int deleteGroup(int groupId, Context context) {

        return context.getContentResolver().delete
                (Uri.parse(ContactsContract.Groups.CONTENT_URI + "?caller_is_syncadapter=true"),
                        ContactsContract.Groups._ID + "=" + groupId, null);
    }

    /**
     * Runs the same four-pass join as getAllContacts with fewer fields: name, row_contact_id, a
     * tel array of bare number strings, and group ids.
     */
    public static JSONArray getAllShortContacts(ContentResolver resolver) {
        JSONArray contactJsonArray = new JSONArray();
        long startTime = System.currentTimeMillis();
        Map<Integer, JSONObject> contactsById = new ConcurrentHashMap<>();
        Map<Integer, JSONObject> rawContactsById = new ConcurrentHashMap<>();
        Cursor contactsCur = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME
                }, null, null,

                ContactsContract.Contacts.DISPLAY_NAME + " asc");
        try {

            if (contactsCur != null)
                while (contactsCur.moveToNext()) {
                    JSONObject jsonObject = new JSONObject();
                    int contactId = contactsCur.getInt(contactsCur.getColumnIndex(ContactsContract.Contacts._ID));
                    jsonObject.put("contactId", contactId);
                    String name = contactsCur.getString(contactsCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if (name == null)
                        jsonObject.put("name", "");
                    else
                        jsonObject.put("name", name);

                    contactsById.put(contactId, jsonObject);
                }
        } catch (Exception e) {
            Logger.error("getAllShortContacts Exception" + e.getMessage());
        } finally {
            if (contactsCur != null)
                contactsCur.close();
        }
        Cursor rawCur = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{
                        ContactsContract.RawContacts._ID,
                        ContactsContract.RawContacts.CONTACT_ID
                }, ContactsContract.RawContacts.CONTACT_ID + " > 0",
                null, null);
        try {

            if (rawCur != null)
                while (rawCur.moveToNext()) {
                    int id = rawCur.getInt(rawCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                    if (contactsById.keySet().contains(id)) {
                        JSONObject jsonObject = contactsById.get(id);
                        int idRaw = rawCur.getInt(rawCur.getColumnIndex(ContactsContract.RawContacts._ID));
                        // From the second raw contact of a contact on, the new object gets only
                        // the name and raw id. Those entries carry no contactId, unlike the first
                        // raw contact's object.
                        if (jsonObject.has("row_contact_id")) {
                            String displayName = jsonObject.getString("name");
                            jsonObject = new JSONObject();
                            jsonObject.put("name", displayName);
                            jsonObject.put("row_contact_id", idRaw);

                        } else
                            jsonObject.put("row_contact_id", idRaw);
                        rawContactsById.put(idRaw, jsonObject);
                    }

                }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("getAllShortContacts exception rawContactsCur ");
        } finally {
            if (rawCur != null)
                rawCur.close();
        }


        Cursor phoneCur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.Contacts.Data.RAW_CONTACT_ID},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " > 0",
                null, null);
        try {

            if (phoneCur != null)
                while (phoneCur.moveToNext()) {

                    int id = phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.Contacts.Data.RAW_CONTACT_ID));
                    if (rawContactsById.keySet().contains(id)) {
                        JSONObject jsonObject = rawContactsById.get(id);
                        JSONArray phoneJson;
                        if (jsonObject.has("tel"))
                            phoneJson = jsonObject.getJSONArray("tel");

                        else
                            phoneJson = new JSONArray();
                        // Spaces are removed before storing, so "138 0013 8000" becomes
                        // "13800138000". A number that is empty after this adds nothing, and a raw
                        // contact with no non-empty numbers has no "tel" key.
                        String phnum = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(" ", "");

                        if (phnum.length() > 0) {
                            phoneJson.put(phnum);
                            jsonObject.put("tel", phoneJson);
                        }

                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("getAllShortContacts exception phoneCur ");
        } finally {
            if (phoneCur != null)
                phoneCur.close();
        }

        Cursor groupCursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1,
                ContactsContract.Data.RAW_CONTACT_ID}, ContactsContract.Data.MIMETYPE +
                "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'", null, null);
        try {

            if (groupCursor != null) {
                while (groupCursor.moveToNext()) {

                    int id = groupCursor.getInt(groupCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID));
                    if (rawContactsById.keySet().contains(id)) {
                        JSONObject jsonObject = rawContactsById.get(id);
                        JSONArray groupJsonArray;
                        if (jsonObject.has("group")) {
                            groupJsonArray = jsonObject.getJSONArray("group");
                        } else
                            groupJsonArray = new JSONArray();

                        groupJsonArray.put(groupCursor.getInt(0));
                        jsonObject.put("group", groupJsonArray);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("getAllShortContacts exception groupCursor ");
        } finally {
            if (groupCursor != null) {
                groupCursor.close();
            }
        }


        // The result follows the map's iteration order, not the display-name order in which the
        // contacts query returned rows.
        for (JSONObject jsonObject : rawContactsById.values()) {
            contactJsonArray.put(jsonObject);
        }
        Logger.debug("getAllShortContacts size " + contactJsonArray.length());

        // The whole serialized array is written to the debug log.
        Logger.debug("getAllShortContacts  " + contactJsonArray.toString());

        Logger.debug("getAllShortContacts end time" + (System.currentTimeMillis() - startTime));

        return contactJsonArray;
    }

    /**
     * Wraps getGroups with status "success". getGroups handles its own exceptions, so an error
     * there still gives "success", with whatever groups were read.
     */
    public static JSONObject getGroupsResponse(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("group", getGroups(context));
            jsonObject.put("status", "success");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Expects {"name": ...}. It returns {"id", "status":"success"} when createGroup gives an id,
     * and "fail" on -1. A missing name throws, and the response is then an empty object with no
     * status.
     */
    public static JSONObject addGroup(JSONObject jsonObject, Context context) {
        JSONObject response = new JSONObject();
        try {
            String name = jsonObject.getString("name");
            int groupId = ContactsHelper.createGroup(name, context);
            if (groupId != -1) {
                response.put("id", groupId);
                response.put("status", "success");
            } else
                response.put("status", "fail");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Deletes one raw contact by its row id and returns the count removed, so 0 means the id
     * matched nothing. Exceptions are not caught here; editContact and deleteContacts catch them.
     */
    public static int deleteContact(int id, Context context) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Builds the call list newest first. Each entry is matched to a contact when its logged number
     * is exactly the same string as a stored phone number.
     */
    public static JSONArray getCallLogs(Context context) {

        JSONArray callsJsonArray = new JSONArray();
        long startTime = System.currentTimeMillis();
        // Maps each stored number string to its contact's name, id and photo id. When two phone
        // rows share a number string, the later row wins.
        Map<String, JSONObject> numberCache = new HashMap<>();
        Cursor cursor = null;
        Cursor cursorCallLog = null;
        ContentResolver resolver = null;
        try {

            resolver = context.getContentResolver();
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]
                            {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID, "contact_id"},
                    null, null, null);

            if (cursor != null)
                if (cursor.moveToFirst()) {

                    do {
                        String phonenumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Empty numbers are not cached, so an empty logged number never matches a
                        // contact.
                        if (phonenumber.length() > 0) {
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                            int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
                            int icon = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                            JSONObject obj = new JSONObject();
                            obj.put("contact", name);
                            obj.put("contactid", contactId);
                            obj.put("photoid", icon);
                            numberCache.put(phonenumber, obj);
                        }

                    } while (cursor.moveToNext());
                }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("getCallsInfo Exception");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        try {
            cursorCallLog = resolver.query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls._ID}, null, null,
                    CallLog.Calls.DATE + " DESC");
            // moveToFirst returns false for an empty log, so the do-while body never runs on a
            // cursor with no rows.
            if (cursorCallLog.moveToFirst()) { // must check the result to prevent exception
                do {
                    JSONObject call = new JSONObject();
                    String number = cursorCallLog.getString(cursorCallLog.getColumnIndex(CallLog.Calls.NUMBER));
                    call.put("number", number);
                    // The type column is parsed as an int, while the date is kept as the string
                    // the cursor returns.
                    call.put("type", Integer.parseInt(cursorCallLog.getString(cursorCallLog.getColumnIndex(CallLog.Calls.TYPE))));
                    call.put("time", cursorCallLog.getString(cursorCallLog.getColumnIndexOrThrow(CallLog.Calls.DATE)));
                    long duration = cursorCallLog.getLong(cursorCallLog.getColumnIndexOrThrow(CallLog.Calls.DURATION));
                    // Negative durations are clamped to 0.
                    if (duration < 0)
                        duration = 0;

                    call.put("duration", duration);
                    call.put("id", cursorCallLog.getString(cursorCallLog.getColumnIndex(CallLog.Calls._ID)));

                    // The lookup needs an exact string match, so "+1 555" and "+1555" count as
                    // different numbers. On Android's org.json, getString turns the stored ints
                    // into text, so contactid and photoid come out as strings here.
                    if (numberCache.keySet().contains(number)) {
                        JSONObject contact = numberCache.get(number);
                        if (contact != null) {
                            call.put("name", contact.getString("contact"));
                            call.put("contactid", contact.getString("contactid"));
                            call.put("photoid", contact.getString("photoid"));
                        }
                    }
                    callsJsonArray.put(call);

                } while (cursorCallLog.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("cursorCallLog Exception ");
        } finally {
            if (cursorCallLog != null)
                cursorCallLog.close();
        }
        Logger.debug("callslog size " + callsJsonArray.length());
        Logger.debug("callslog end time" + (System.currentTimeMillis() - startTime));
        Logger.debug("callsData" + callsJsonArray.toString());


        return callsJsonArray;
    }

    /**
     * Expects {"id","name"} and gives "success" only when updateGroup changed at least one row. A
     * missing key throws and leaves the response with no status.
     */
    public static JSONObject renameGroup(JSONObject jsonObject, Context context) {
        JSONObject response = new JSONObject();
        try {
            int groupId = jsonObject.getInt("id");
            String name = jsonObject.getString("name");
            int retVal = ContactsHelper.updateGroup(name, groupId, context);
            if (retVal > 0)

                response.put("status", "success");

            else
                response.put("status", "fail");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Expects {"id"} and gives "success" only when deleteGroup removed at least one row.
     */
    public static JSONObject deleteGroupResponse(JSONObject jsonObject, Context context) {
        JSONObject response = new JSONObject();
        try {
            int groupId = jsonObject.getInt("id");
            if (ContactsHelper.deleteGroup(groupId, context) > 0) {
                response.put("status", "success");
            } else
                response.put("status", "fail");
        } catch (Exception e) {
            e.printStackTrace();

        }


        return response;
    }

    /**
     * Deletes a call log row by _ID, passing the id as a bound argument. It returns true only when
     * a row was removed, and false on zero rows or any exception.
     */
    public static boolean deleteCallLog(int id, Context context) {
        try {
            String where = CallLog.Calls._ID + "=?";
            final int count = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, new String[]{id + ""});
            if (count > 0) {
                return true;

            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("deleteCallsInfo Exception");
        }
        return false;
    }

    /**
     * Expects {"data": [rawContactId, ...]} and deletes each one in turn. The delete counts are
     * ignored, so ids that match nothing still end in "success". A delete that throws stops the
     * loop and reports "fail", but the earlier deletes stay done.
     */
    public static JSONObject deleteContacts(JSONObject jsonObject, Context context) {
        JSONObject response = new JSONObject();
        try {
            JSONArray array = jsonObject.getJSONArray("data");
            int count = array.length();
            for (int i = 0; i < count; i++)
                deleteContact(array.getInt(i), context);

            response.put("status", "success");
        } catch (Exception e) {
            Logger.error("delcontact Exception");
            // put declares a checked JSONException, so it needs its own catch inside the handler.
            try {
                response.put("status", "fail");
            }catch (Exception e1){}
        }


        return response;


    }


}
