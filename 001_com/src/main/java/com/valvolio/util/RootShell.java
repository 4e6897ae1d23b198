package com.valvolio.util;

import app.root.shell.core.Shell;
import app.root.shell.core.ShellCallback;
import app.root.shell.core.ShellException;
import app.root.shell.core.ShellSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Root Shell on Java
 */
public class RootShell {
	
	private static RootShell instance = null;
	private Shell shell = Shell.open("su");
	
	private RootShell()
	{
	}
	
	public static RootShell getInstance()
	{
		if (instance == null)
			instance = new RootShell();

		return instance;
	}
	
	public int exec(String cmds, StringBuffer stdout)
	{
		return exec(cmds, stdout, null);
	}

	public int exec(String cmds, StringBuffer stdout, StringBuffer stderr)
	{
		if (stdout == null)
			stdout = new StringBuffer();
		if (stderr == null)
			stderr = new StringBuffer();
		
		String command = cmds;
		int result = -1;
		ShellCallback cb = new ShellIo(command, stdout, stderr);
		ShellSession session = new ShellSession();

		session.setCallback(cb);

		try {
			result = session.execute(shell);
		} catch (ShellException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private class ShellIo implements ShellCallback {

		private DataOutputStream stdin;
		private DataInputStream stdout;
		private DataInputStream stderr;
		private StringBuffer outBuffer;
		private StringBuffer errBuffer;
		private String command;

		public ShellIo(String command, StringBuffer stdout, StringBuffer stderr) {
			this.outBuffer = stdout;
			this.errBuffer = stderr;
			this.command = command;
		}

		@Override
		public void writeCommand() throws IOException {
			stdin.write(command.getBytes());
			stdin.flush();
			stdin.close();
		}

		@Override
		public void setStderr(InputStream stderr) {
			this.stderr = new DataInputStream(stderr);
		}

		@Override
		public void setStdin(OutputStream stdin) {
			this.stdin = new DataOutputStream(stdin);
		}

		@Override
		public void collectOutput() {
			// stderr is read on its own thread while stdout is read here, so neither pipe can fill
			// and block the command.
			Thread errReader = new Thread() {
				public void run() {
					try {
						if (errBuffer != null && stderr != null) {
							String s = CommonUtils.readStream(stderr);
							errBuffer.append(s);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			errReader.start();
			try {
				if (outBuffer != null && stdout != null) {
					String s = CommonUtils.readStream(stdout);
					outBuffer.append(s);
				}
				errReader.join();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void setStdout(InputStream stdout) {
			this.stdout = new DataInputStream(stdout);
		}
	}

}
