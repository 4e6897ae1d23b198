// Stands in for the root shell library's ShellSession (not on Maven Central): starts the shell
// program with ProcessBuilder, lets the callback write the command to its stdin and read its
// output, and returns the shell's exit code.
package app.root.shell.core;

import java.io.IOException;

public class ShellSession {

	private ShellCallback callback;

	public void setCallback(ShellCallback callback) {
		this.callback = callback;
	}

	public int execute(Shell shell) throws ShellException, IOException {
		Process process = new ProcessBuilder(shell.getCommand()).start();
		callback.setStdin(process.getOutputStream());
		callback.setStdout(process.getInputStream());
		callback.setStderr(process.getErrorStream());
		callback.writeCommand();
		callback.collectOutput();
		try {
			return process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
			throw new ShellException("interrupted: " + shell.getCommand());
		}
	}
}
