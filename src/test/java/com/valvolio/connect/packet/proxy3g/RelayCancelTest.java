/*
 * Checks that a browser leaving a large download ends the phone-side stream. The test writes a raw
 * HTTP request over a socket to the relay's HTTP port and reads 64 KiB. While the stream runs it
 * expects exactly one entry in MydroidApp.sharedData; it then closes the socket and waits for that
 * entry to go away.
 */
package com.valvolio.connect.packet.proxy3g;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.valvolio.testutil.RelayTestSupport;
import com.valvolio.wps.MydroidApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.File;
import java.net.Socket;
import java.net.URLEncoder;

/** A browser that leaves a download stops the phone's stream. */
@RunWith(RobolectricTestRunner.class)
public class RelayCancelTest {

	@Test
	public void leftDownloadStopsItsStream() throws Exception {
		RelayTestSupport s = RelayTestSupport.startLink();
		String session = s.login();
		File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
		big.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// 32L << 20 is 32 MiB of zero bytes, far more than the 64 KiB read, so the download is
		// still running when the socket closes.
		raf.setLength(32L << 20);
		raf.close();
		// Cleared first, so the size check counts only the entry for this download.
		MydroidApp.sharedData.clear();

		Socket browser = new Socket("127.0.0.1", s.relay.getHttpPort());
		OutputStream out = browser.getOutputStream();
		out.write(("GET /webapps/download?type=file&path=" + URLEncoder.encode(big.getPath(), "UTF-8")
				+ " HTTP/1.1\r\nHost: relay\r\nCookie: SessionID=" + session + "\r\n\r\n").getBytes("UTF-8"));
		out.flush();
		InputStream in = browser.getInputStream();
		byte[] buf = new byte[65536];
		int got = 0;
		// Reads until the 65536-byte buffer is full or the stream ends, so the stream has surely
		// started before the entry count is checked.
		for (int n = 0; got < buf.length && n >= 0; got += n) {
			n = in.read(buf, got, buf.length - got);
		}
		assertEquals(1, MydroidApp.sharedData.size());
		browser.close();

		// the stream saw the cancel flag and dropped it
		RelayTestSupport.waitFor(() -> MydroidApp.sharedData.isEmpty());
		s.stop();
	}
}
