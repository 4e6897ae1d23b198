package com.valvolio.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * This class defines a decoder object that is used to decode some decoder type
 * character buffer and return the matching decoded buffer.
 */
public abstract class CharacterDecoder {
	
	/** Return the number of bytes per atom of decoding. */
	protected abstract int bytesPerAtom();

	/** Return the maximum number of bytes that can be produced per line. */
	protected abstract int bytesPerLine();
	
	/**	Decode one atom of the given length; by default this signals the end of the data. */
	protected void decodeAtom(PushbackInputStream inStream, OutputStream outStream, int length) throws IOException {
		throw new EndOfDataException();
	}

	/** Reads up to length bytes one at a time into the buffer at offset; returns -1 if nothing could be read. */
	protected int readBytes(InputStream inStream, byte[] buffer, int offset, int length) throws IOException {
		int i, totalFilled = 0, numBytesRead = 0, numBytesNeeded = length;
		for (i = 0; i < numBytesNeeded; i++) {
			numBytesRead = inStream.read();
			if (numBytesRead != -1) {
				buffer[i + offset] = (byte) numBytesRead;
				totalFilled++;
			} else {
				return totalFilled == 0 ? -1 : totalFilled;
			}
		}
		return length;
	}
	
	/** This method does the actual work for decoding of a byte array. */
	public void decodeBuffer(InputStream inStream, OutputStream outStream) throws IOException {
		int i;
		int length;
		PushbackInputStream pushStream = new PushbackInputStream(inStream);
		decodeStart(pushStream, outStream);
		try {
			while (true) {
				// Get the length of the line.
				length = decodeLineLength(pushStream, outStream);
				for (i = 0; (i + bytesPerAtom() < length); i += bytesPerAtom()) {
					decodeAtom(pushStream, outStream, bytesPerAtom());
				}
				if (i + bytesPerAtom() == length) {
					decodeAtom(pushStream, outStream, bytesPerAtom());
				} else {
					decodeAtom(pushStream, outStream, length - i);
				}
				decodeLineEnd(pushStream, outStream);
			}
		} catch (EndOfDataException e) {
			decodeEnd(pushStream, outStream);
		}
	}
	
	/** Decode the character buffer at the start of your decoder. */
	protected void decodeStart(PushbackInputStream inStream, OutputStream outStream) {
	}

	/**	Decode the given string and return the decoded bytes. */
	public byte[] decodeString(String dataString) throws IOException {
		byte[] bufArray = new byte[dataString.length()];
		dataString.getBytes(0, dataString.length(), bufArray, 0);
		ByteArrayInputStream inStream = new ByteArrayInputStream(bufArray);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		decodeBuffer(inStream, outStream);
		return outStream.toByteArray();
	}
	
	/** Decode the length encoded at the beginning of a line.
     *	This method may be overridden, but by default, it returns
     *	the maximum number of bytes that can be encoded per
     *	line.
     */
	protected int decodeLineLength(PushbackInputStream inStream, OutputStream outStream) {
		return bytesPerLine();
	}
	
	/** Decode the extra line at the end of a line. */
	protected void decodeLineEnd(PushbackInputStream inStream, OutputStream outStream) {
	}

	/** Decode the buffer at the end of your decoder. */
	protected void decodeEnd(PushbackInputStream inStream, OutputStream outStream) {
	}
}
