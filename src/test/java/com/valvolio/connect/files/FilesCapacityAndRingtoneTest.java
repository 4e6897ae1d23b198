/*
 * Drives the file manager's explorer endpoint over a logged-in web session. It first asks for
 * storage totals and per-kind media counts for one image, song, video and document. It then sets
 * the song as ringtone and as alarm, checking each against the system default. setUp must seed the
 * files before the server starts and the session is taken.
 */
package com.valvolio.connect.files;

import static com.valvolio.testutil.FilesTestSupport.explorer;
import static com.valvolio.testutil.FilesTestSupport.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.provider.MediaStore;

import com.valvolio.testutil.AppTestSupport;
import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.WebTestSupport;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File manager: storage and media counts, and a music file as a system sound. */
@RunWith(RobolectricTestRunner.class)
public class FilesCapacityAndRingtoneTest {

	private String session;
	private File song;

	@Before
	public void setUp() throws Exception {
		FilesTestSupport.setUpDevice();
		file("DCIM/p.jpg", "jpeg bytes");
		// The song is kept because setringtone is addressed by its file path.
		song = file("Music/tone.mp3", "ID3 tone");
		file("Movies/v.mp4", "movie");
		file("Documents/r.pdf", "%PDF");
		WebTestSupport.startServer();
		session = FilesTestSupport.login();
	}

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	/**
	 * Each call fetches fresh totals, so the polling below sees later counts.
	 */
	private JSONObject capacity() throws Exception {
		JSONObject reply = explorer(session, new JSONObject().put("type", "totalcapacity"));
		assertEquals("success", reply.getString("status"));
		return reply.getJSONObject("data");
	}

	@Test
	public void reportsCapacityAndSetsSystemSounds() throws Exception {
		JSONObject data = capacity();
		// The disk entry at index 1 must report a positive total size.
		assertTrue(data.getJSONArray("disk").getJSONObject(1).getLong("total") > 0);
		assertEquals(1, data.getInt("imgCount"));
		assertEquals(1, data.getInt("musCount"));
		assertEquals(1, data.getInt("videoCount"));
		// "ID3 tone" is 8 bytes, so the music total equals the one song's size.
		assertEquals(8, data.getLong("music"));
		// The document count is polled rather than asserted, because it may reach 1 only after the
		// first reply.
		WebTestSupport.waitFor(() -> {
			try {
				return capacity().getInt("docCount") == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		String songId = explorer(session, new JSONObject().put("type", "music")).getJSONArray("data")
				.getJSONObject(0).getString("id");
		// The expected ringtone URI is the external audio content URI followed by the song's id
		// from the music list.
		String songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + songId;
		// Each pair maps the request's ringtonetype value to the RingtoneManager type to read
		// back: 0 is the ringtone, 2 the alarm.
		for (int[] type : new int[][] {{0, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_ALARM}}) {
			JSONObject set = explorer(session, new JSONObject().put("type", "setringtone")
					.put("music_path", URLEncoder.encode(song.getPath(), "UTF-8")).put("ringtonetype", type[0]));
			assertEquals("success", set.getString("status"));
			assertEquals(songUri, RingtoneManager.getActualDefaultRingtoneUri(AppTestSupport.app(), type[1]).toString());
		}
	}
}
