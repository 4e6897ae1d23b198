/*
 * Checks FeedbackActivity against a fresh ApiServer. A picture is chosen through the activity's
 * own pick request, whose result the test feeds back, and then the form is sent. The first test
 * expects the feedback request to carry the name, email, message and picture, with the picture
 * keyed by its file name. The second answers the pick with a media URI the test never created and
 * expects the screen to stay open. Native graphics mode lets image code work on real pixels.
 */
package com.valvolio.wps.account;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.valvolio.stub.api.ApiServer;
import com.valvolio.testutil.AccountApiSupport;
import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.FeedbackActivity;
import com.valvolio.wps.activity.RealMainActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Feedback with text and a picture reaches the API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		api = AccountApiSupport.startApi();
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void feedbackWithPictureReachesApi() throws Exception {
		Robolectric.buildActivity(RealMainActivity.class).setup();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		File picture = new File(feedback.getFilesDir(), "shot.png");
		// A new TYPE_INT_RGB image is all zeros, so this writes a black 40 by 30 PNG into the
		// activity's files dir, which the pick result points at.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);

		feedback.findViewById(R.id.cy).performClick();
		// The intent that R.id.cy started is answered with RESULT_OK and a file URI, as the
		// picker's choice.
		shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		((TextView) feedback.findViewById(R.id.cw)).setText("Ann");
		((EditText) feedback.findViewById(R.id.ct)).setText("ann@example.com");
		((EditText) feedback.findViewById(R.id.cx)).setText("The transfer stopped at 90%");
		feedback.findViewById(R.id.cq).performClick();

		// The recorded request is read only after the screen finishes, because the test uses
		// finishing as the sign that sending is done.
		waitFor(() -> feedback.isFinishing());
		JSONObject data = api.received("feedback").get(0).getJSONObject("Data");
		assertEquals("Ann", data.getString("UserName"));
		assertEquals("ann@example.com", data.getString("Email"));
		assertEquals("The transfer stopped at 90%", data.getString("Message"));
		// The file is a PNG, yet the attachment value must be a JPEG data URI, so the picture is
		// expected to be re-encoded before upload.
		assertTrue(data.getJSONArray("Attachments").getJSONObject(0).getString("shot.png").startsWith("data:image/jpeg;base64,"));
	}

	@Test
	public void pickedPictureNoLongerInTheMediaStoreAttachesNothing() {
		FilesTestSupport.setUpDevice();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.cy).performClick();
		// With no media row behind this URI there is nothing to attach, and the activity must not
		// finish.
		shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/999")));
		assertFalse(feedback.isFinishing());
	}
}
