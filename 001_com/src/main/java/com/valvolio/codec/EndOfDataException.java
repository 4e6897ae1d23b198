/*
 * I/O exception with no message; CharacterDecoder.decodeBuffer catches it to stop decoding.
 */
package com.valvolio.codec;

import java.io.IOException;

public class EndOfDataException extends IOException {
	public EndOfDataException() {
		super();
	}
}
