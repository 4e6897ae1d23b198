// Stands in for the root shell library's Shell (not on Maven Central): names the shell program
// ("su", "sh") a ShellSession starts.
package app.root.shell.core;

public class Shell {

	private final String command;

	private Shell(String command) {
		this.command = command;
	}

	public static Shell open(String command) {
		return new Shell(command);
	}

	String getCommand() {
		return command;
	}
}
