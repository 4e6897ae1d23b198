package com.valvolio.codec;

import java.io.IOException;
import java.io.OutputStream;

/** Base64 (RFC 2045 alphabet): 3 bytes to a 4-character atom, 57 bytes (76 characters) a line. */
public class ByteEncoder extends CharacterEncoder {

	static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	@Override
	protected int bytesPerAtom() {
		return 3;
	}

	@Override
	protected int bytesPerLine() {
		return 57;
	}

	/** Writes one atom; a short last atom is padded with '='. */
	@Override
	protected void encodeAtom(OutputStream outStream, byte[] data, int offset, int len) throws IOException {
		int b0 = data[offset] & 0xff;
		int b1 = len > 1 ? data[offset + 1] & 0xff : 0;
		int b2 = len > 2 ? data[offset + 2] & 0xff : 0;
		outStream.write(ALPHABET[b0 >> 2]);
		outStream.write(ALPHABET[(b0 << 4 | b1 >> 4) & 0x3f]);
		outStream.write(len > 1 ? ALPHABET[(b1 << 2 | b2 >> 6) & 0x3f] : '=');
		outStream.write(len > 2 ? ALPHABET[b2 & 0x3f] : '=');
	}
}
