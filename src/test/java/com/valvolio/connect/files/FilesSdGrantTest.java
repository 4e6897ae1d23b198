/*
 * Runs DialogPerssionAct to obtain write access to an external SD card. The activity shows a
 * dialog, whose positive button opens the system folder picker, and the picker's result is either
 * stored as the card's tree or rejected so the dialog shows again. FileUtils.permissionState and
 * MydroidApp.pending are static and shared between tests, so start resets both before building the
 * activity.
 */
package com.valvolio.connect.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valvolio.GFile.FileUtils;
import com.valvolio.testutil.AppTestSupport;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.activity.DialogPerssionAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The external SD card's write grant: the dialog, the system's folder picker, and the stored tree. */
@RunWith(RobolectricTestRunner.class)
public class FilesSdGrantTest {

	private DialogPerssionAct start() {
		// The dialog only shows in this state, and the list is cleared so it holds only this
		// activity's events.
		FileUtils.permissionState = 1;
		MydroidApp.pending.clear();
		DialogPerssionAct act = Robolectric.buildActivity(DialogPerssionAct.class).setup().get();
		assertTrue(DialogPerssionAct.sdDialog.isShowing());
		// Showing the dialog records SDCONFIRM.
		assertEquals("[SDCONFIRM]", MydroidApp.pending.toString());
		return act;
	}

	@Test
	public void chosenCardRootIsStored() {
		DialogPerssionAct act = start();
		((AlertDialog) DialogPerssionAct.sdDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pending work runs so the picker launch is recorded.
		AppTestSupport.idle();
		Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

		// A tree for a card volume, not for internal storage.
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A");
		shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
		// The stored value is the tree URI, then "/document/", then the same encoded volume id.
		assertEquals(tree + "/document/1234-ABCD%3A", MydroidApp.getSettings().getLollipopExternalUri());
		assertEquals(0, FileUtils.permissionState);
		// Accepting the card resets the state, adds CLOSESDTIP and closes the activity.
		assertEquals("[SDCONFIRM, CLOSESDTIP]", MydroidApp.pending.toString());
		assertTrue(act.isFinishing());
	}

	@Test
	public void internalStorageTreeAsksAgain() {
		DialogPerssionAct act = start();
		((AlertDialog) DialogPerssionAct.sdDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
		shadowOf(act).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
		assertEquals(1, FileUtils.permissionState);
		assertTrue(DialogPerssionAct.sdDialog.isShowing());
		// Nothing is stored, and the state stays 1 with the dialog shown again.
		assertEquals(null, MydroidApp.getSettings().getLollipopExternalUri());
	}
}
