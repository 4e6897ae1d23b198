/*
 * Checks that package events on the phone reach a browser polling /relay/events. Once the link's
 * connection exists, the receiver gets the app details through addUninstall and addInstall. It is
 * then fed the removed and added broadcasts, and the event lines it produces are read back through
 * the relay.
 */
package com.valvolio.connect.packet.proxy3g;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.valvolio.testutil.RelayTestSupport;
import com.valvolio.wps.receiver.PackageActionReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's events go out on the link and reach the browser's poll. */
@RunWith(RobolectricTestRunner.class)
public class RelayEventsTest {

	@Test
	public void packageEventsReachTheBrowser() throws Exception {
		RelayTestSupport s = RelayTestSupport.startLink();
		// The events travel over InternetService.connection, so the broadcasts wait until it
		// exists.
		RelayTestSupport.waitFor(() -> InternetService.connection != null);
		PackageActionReceiver.addUninstall("com.example.notes", "Notes", "apps");
		PackageActionReceiver.addInstall("com.example.maps", "Maps");
		new PackageActionReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
		new PackageActionReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));

		// Two polls are joined because the two events may arrive in separate replies; each event
		// line ends with a newline.
		String events = new String(RelayTestSupport.read(s.open("GET", "/relay/events", null)), "UTF-8");
		events += new String(RelayTestSupport.read(s.open("GET", "/relay/events", null)), "UTF-8");
		assertTrue(events, events.contains("UNINS:com.example.notes:Notes:apps\n"));
		assertTrue(events, events.contains("INSOK:Maps\n"));
		s.stop();
	}
}
