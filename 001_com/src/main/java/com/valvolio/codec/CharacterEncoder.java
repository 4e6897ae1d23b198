package com.valvolio.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This class defines an encoder object that is used to encode some encoder
 * type character buffer and return the matching encoded buffer.
 */
public abstract class CharacterEncoder {
	
	/**	Stream that is used to output to. */
	protected PrintStream printStream;
	
	/** Return the number of bytes per atom of encoding */
	protected abstract int bytesPerAtom();

	/** Encode the prefix to be added before the encoded buffer. */
	protected void encodeStart(OutputStream outStream) {
		printStream = new PrintStream(outStream);
	}

	/** Encode the suffix to be added after the encoded buffer. */
	protected void encodeEnd(OutputStream outStream) {
	}
	
	/** Return the maximum number of bytes that can be encoded per line. */
	protected abstract int bytesPerLine();
	
	/** Encode one buffer of bytes. */
	protected abstract void encodeAtom(OutputStream outStream, byte data[], int offset, int len) throws IOException;

	/** Fills data one byte at a time and returns the number of bytes read. */
	protected int readBlock(InputStream inStream, byte data[]) throws IOException {
		int i = 0, totalBytesRead = 0, numBytesRead = 0, numBytesToRead = data.length;
		for (i = 0; i < numBytesToRead; i++) {
			numBytesRead = inStream.read();
			if (numBytesRead != -1) {
				data[i] = (byte) numBytesRead;
				totalBytesRead++;
			} else {
				break;
			}
		}
		return totalBytesRead;
	}

	/** Encode a (raw) byte array and return the equivalent encoded string. */
	public String encode(byte[] dataBlock) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ByteArrayInputStream inStream = new ByteArrayInputStream(dataBlock);
		try {
			encodeBuffer(inStream, outStream);
			return outStream.toString("8859_1");
		} catch (Exception e) {
			throw new Error("CharacterEncoder.encode internal error");
		}
	}

	/** Encode the buffer in <i>inStream</i> and place the encoded result in <i>outStream</i>. */
	public void encodeBuffer(InputStream inStream, OutputStream outStream) throws IOException {
		int i, numBytes;
		int blockLength = bytesPerLine();
		byte data[] = new byte[blockLength];
		encodeStart(outStream);
		while (true) {
			numBytes = readBlock(inStream, data);
			if (numBytes == 0) break;
			encodeLinePrefix(outStream, numBytes);
			for (i = 0; i < numBytes; i += bytesPerAtom()) {
				if (i + bytesPerAtom() <= numBytes) {
					encodeAtom(outStream, data, i, bytesPerAtom());
				} else {
					encodeAtom(outStream, data, i, (numBytes) - i);
				}
			}
			if (numBytes < blockLength) break;
			encodeLineSuffix(outStream);
		}
		encodeEnd(outStream);
	}
	
	/** Encode the prefix that ought to precede the number of bytes denoted by <i>length</i> encoded.  */
	protected void encodeLinePrefix(OutputStream outStream, int length) {
	}
	
	/** Encode the suffix that ought to follow a line. */
	protected void encodeLineSuffix(OutputStream outStream) {
		printStream.println();
	}
}
