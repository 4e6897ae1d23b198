// Stands in for the buffer library's ByteOutputStream (not on Maven Central): an in-memory
// stream whose getBytes() returns what was written.
package base.common.io.output.buffer;

import java.io.ByteArrayOutputStream;

public class ByteOutputStream extends ByteArrayOutputStream {

	public byte[] getBytes() {
		return toByteArray();
	}
}
