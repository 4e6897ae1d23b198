// Stands in for the root shell library's ShellException (not on Maven Central).
package app.root.shell.core;

public class ShellException extends Exception {
	public ShellException(String message) {
		super(message);
	}
}
