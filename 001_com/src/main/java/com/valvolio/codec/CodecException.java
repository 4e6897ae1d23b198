/*
 * Checked I/O exception that carries a codec error message.
 */
package com.valvolio.codec;

import java.io.IOException;

public class CodecException extends IOException {
	public CodecException(String message) {
		super(message);
	}
}
