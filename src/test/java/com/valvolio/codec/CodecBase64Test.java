/*
 * Checks that ByteEncoder and KeyDecoder match the JDK MIME Base64 codec on random data of every
 * length from 0 to 200 bytes, and that the encoder breaks its output into lines.
 */
package com.valvolio.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.Random;

import org.junit.Test;

/** ByteEncoder and KeyDecoder are Base64: they agree with the JDK's MIME codec at every length. */
public class CodecBase64Test {

	@Test
	public void encodesAndDecodesLikeTheJdk() throws Exception {
		// A fixed seed gives the same bytes on every run.
		Random random = new Random(7);
		for (int length = 0; length <= 200; length++) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			String jdk = Base64.getMimeEncoder().encodeToString(data);

			String encoded = new ByteEncoder().encode(data);
			// The MIME encoder ends lines with CRLF, so both sides have their line breaks removed
			// and only the Base64 text is compared.
			assertEquals(jdk.replace("\r\n", ""), encoded.replace("\r", "").replace("\n", ""));

			assertArrayEquals(data, new KeyDecoder().decodeString(jdk));
		}
	}

	@Test
	public void breaksLinesAfterFiftySevenBytes() {
		// 57 bytes encode to exactly 76 characters (57 / 3 * 4), so 58 bytes give one full line
		// and a second line of 4 characters for the last byte.
		String encoded = new ByteEncoder().encode(new byte[58]);
		String[] lines = encoded.split("\r?\n");
		assertEquals(2, lines.length);
		assertEquals(76, lines[0].length());
	}
}
