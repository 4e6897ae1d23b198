// Stands in for the root shell library's ShellCallback (not on Maven Central): receives the
// shell's streams, writes the command and collects the output.
package app.root.shell.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ShellCallback {
	void setStdin(OutputStream stdin);

	void setStdout(InputStream stdout);

	void setStderr(InputStream stderr);

	void writeCommand() throws IOException;

	void collectOutput();
}
