/*
 * Base64 decoding, four characters at a time, into the bytes they stand for, using the alphabet of
 * ByteEncoder.
 */
package com.valvolio.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/** Base64 (RFC 2045 alphabet): reads 4-character atoms, skipping line breaks, '=' pads the end. */
public class KeyDecoder extends CharacterDecoder {

	@Override
	protected int bytesPerAtom() {
		return 4;
	}

	@Override
	protected int bytesPerLine() {
		return 72;
	}

	@Override
	protected void decodeAtom(PushbackInputStream inStream, OutputStream outStream, int length) throws IOException {
		// Whitespace is skipped only before an atom's first character; the other three must follow
		// directly, or their value lookup fails.
		int c;
		do {
			c = inStream.read();
			if (c == -1) {
				throw new EndOfDataException();
			}
		} while (c == '\n' || c == '\r' || c == ' ' || c == '\t');
		byte[] atom = new byte[4];
		atom[0] = (byte) c;
		if (readBytes(inStream, atom, 1, 3) != 3) {
			throw new EndOfDataException();
		}
		int[] v = new int[4];
		// n ends as the index of the first '=' (4 if none), which sets how many bytes are written:
		// "QQ==" gives n = 2, so only 16<<2 | 16>>4 = 65 is written.
		int n = 4;
		for (int i = 0; i < 4; i++) {
			if (atom[i] == '=') {
				n = Math.min(n, i);
				continue;
			}
			v[i] = valueOf(atom[i]);
		}
		outStream.write(v[0] << 2 | v[1] >> 4);
		if (n > 2) {
			outStream.write((v[1] << 4 | v[2] >> 2) & 0xff);
		}
		if (n > 3) {
			outStream.write((v[2] << 6 | v[3]) & 0xff);
		}
	}

	/**
	 * Linear search of the encoder's 64-character alphabet; any other byte, line breaks inside an
	 * atom included, raises CodecException.
	 */
	private static int valueOf(byte c) throws IOException {
		for (int i = 0; i < ByteEncoder.ALPHABET.length; i++) {
			if (ByteEncoder.ALPHABET[i] == c) {
				return i;
			}
		}
		throw new CodecException("not a Base64 character: " + (char) c);
	}
}
