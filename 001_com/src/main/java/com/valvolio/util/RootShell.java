/*
 * Runs shell commands through su using Apache Commons Exec. exec starts su with no arguments, and
 * ShellIo writes the command text to su's standard input. ShellIo then collects standard output
 * and standard error into the caller's buffers on background threads. getInstance returns one
 * shared instance, created on first use.
 */
package com.valvolio.util;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteStreamHandler;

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
	/**
	 * Commands never become arguments of su; they reach it only through standard input.
	 */
	private CommandLine shell = CommandLine.parse("su");
	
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

	/**
	 * Returns the exit value, or -1 when execution fails. DefaultExecutor throws ExecuteException
	 * for a non-zero exit, so the result is 0 or -1. Null buffers are replaced so output always
	 * has somewhere to go.
	 */
	public int exec(String cmds, StringBuffer stdout, StringBuffer stderr)
	{
		if (stdout == null)
			stdout = new StringBuffer();
		if (stderr == null)
			stderr = new StringBuffer();
		
		int result = -1;
		ExecuteStreamHandler cb = new ShellIo(cmds, stdout, stderr);
		DefaultExecutor session = new DefaultExecutor();

		session.setStreamHandler(cb);

		try {
			result = session.execute(shell);
		} catch (ExecuteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The executor passes in the process streams through the set methods before start, and calls
	 * stop after the process ends.
	 */
	private class ShellIo implements ExecuteStreamHandler {

		private DataOutputStream stdin;
		private DataInputStream stdout;
		private DataInputStream stderr;
		private StringBuffer outBuffer;
		private StringBuffer errBuffer;
		private String command;
		private Thread collector;

		public ShellIo(String command, StringBuffer stdout, StringBuffer stderr) {
			this.outBuffer = stdout;
			this.errBuffer = stderr;
			this.command = command;
		}

		@Override
		public void start() throws IOException {
			stdin.write(command.getBytes());
			stdin.flush();
			// Closing stdin ends su's input, so it exits after running the written commands.
			stdin.close();
			// The executor waits for the command before it calls stop(), so the output is read
			// while the command runs, or a full pipe would block it.
			collector = new Thread() {
				public void run() {
					collectOutput();
				}
			};
			collector.start();
		}

		@Override
		public void stop() {
			try {
				// Joining the collector means both buffers are complete when exec returns.
				collector.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void setProcessErrorStream(InputStream stderr) {
			this.stderr = new DataInputStream(stderr);
		}

		@Override
		public void setProcessInputStream(OutputStream stdin) {
			this.stdin = new DataOutputStream(stdin);
		}

		private void collectOutput() {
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
		public void setProcessOutputStream(InputStream stdout) {
			// The process's standard output arrives here as an InputStream, which collectOutput
			// reads.
			this.stdout = new DataInputStream(stdout);
		}
	}

}
