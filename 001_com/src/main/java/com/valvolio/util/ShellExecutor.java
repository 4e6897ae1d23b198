/*
 * Runs lists of shell commands in one of two ways, chosen by run and execute from a root flag.
 * runSh starts a new sh process for each call: it writes the commands and an exit, optionally
 * collects stdout and stderr, waits for the exit code and destroys the process. runSu reuses one
 * su process for all calls and serializes callers on a lock. It writes the commands followed by an
 * echo of a marker and reads stdout up to that marker, which keeps the shared stream in step
 * between calls. Any exception drops the su process so the next call starts a new one.
 */
package com.valvolio.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellExecutor {

    private static Process shellProcess = null;
    private static final Object lock = new Object();

    public static class CommandResult {

        /**
         * From runSh this is the process exit value, or -1 for empty input or an exception. From
         * runSu it is 0, or -1 on an exception, whatever the commands themselves returned.
         */
        public int exitCode;
        /**
         * Null when output was not requested. error is always null from runSu.
         */
        public String output;
        public String error;

        public CommandResult(int code, String output, String error) {
            this.exitCode = code;
            this.output = output;
            this.error = error;
        }
    }

    public static CommandResult execute(String command, boolean root, boolean waitAndGetOutput) {
        return run(new String[]{command}, root, waitAndGetOutput);
    }

    public static CommandResult runSh(String[] cmds, boolean waitAndGetOutput) {
        if (cmds == null || cmds.length == 0) {
            // Empty input gives -1 here but 0 in runSu.
            return new CommandResult(-1, null, null);
        }

        Process process = null;
        DataOutputStream os = null;
        StringBuilder builder = null;
        StringBuilder errBuilder = null;
        BufferedReader reader = null;
        BufferedReader err = null;
        int exitValue = -1;

        try {
            process = Runtime.getRuntime().exec("sh");
            os = new DataOutputStream(process.getOutputStream());
            if (!waitAndGetOutput) {
                // Output that nobody reads goes to /dev/null, so sh cannot block on a full pipe.
                os.writeBytes("exec >/dev/null 2>&1\n");
            }
            // Null entries are skipped. Commands are encoded with the platform default charset.
            for (String cmd : cmds) {
                if (cmd != null) {
                    os.write(cmd.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
            }
            // The final exit makes sh end, so the stdout read reaches end of stream and waitFor
            // returns.
            os.writeBytes("exit\n");
            os.flush();

            if (waitAndGetOutput) {
                builder = new StringBuilder();
                errBuilder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                err = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                // Stderr is read on its own thread while stdout is read here, both before waitFor,
                // so neither pipe can fill and block sh.
                final BufferedReader errReader = err;
                final StringBuilder errText = errBuilder;
                Thread errThread = new Thread() {
                    public void run() {
                        try {
                            String s;
                            while ((s = errReader.readLine()) != null) {
                                // Stderr lines are joined without separators, so the lines "a" and
                                // "b" become "ab", while stdout lines keep their newline.
                                errText.append(s);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };
                errThread.start();

                String s;
                while ((s = reader.readLine()) != null) {
                    builder.append(s).append("\n");
                }
                // Joining before building the result ensures errBuilder holds all of stderr.
                errThread.join();
            }

            // Runs even when no output is wanted, so every runSh call blocks until sh exits.
            exitValue = process.waitFor();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (err != null) {
                    err.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (process != null) {
                process.destroy();
            }
        }

        return new CommandResult(exitValue, builder == null ? null : builder.toString(), errBuilder == null ? null : errBuilder.toString());
    }

    public static CommandResult run(String[] cmds, boolean isRoot, boolean waitAndGetOutput) {
        return isRoot ? runSu(cmds, waitAndGetOutput) : runSh(cmds, waitAndGetOutput);
    }

    public static CommandResult runSu(String[] cmds, boolean waitAndGetOutput) {
        // Every runSu caller shares one process and its stdout, so the lock keeps one call's
        // commands and marker from mixing with another's.
        synchronized(lock) {
            StringBuilder builder = null;
            int res = 0;

            if (cmds == null || cmds.length == 0) {
                return new CommandResult(0, null, null);
            }

            try {
                if (shellProcess == null) {
                    // su is started only when no shared process exists; later calls reuse it.
                    shellProcess = Runtime.getRuntime().exec("su");
                    // Nothing reads the shared shell's stderr, so it goes to /dev/null instead of
                    // filling its pipe.
                    shellProcess.getOutputStream().write("exec 2>/dev/null\n".getBytes());
                }

                DataOutputStream os = new DataOutputStream(shellProcess.getOutputStream());

                for (String cmd : cmds) {
                    if (cmd != null) {
                        os.write(cmd.getBytes());
                        os.writeBytes("\n");
                        os.flush();
                    }
                }
                //su进程常驻不退出，输出return作为命令执行结束的标记
                os.writeBytes("echo return\n");
                os.flush();

                // Every call reads up to its own marker, so no output is left for the next call;
                // the lines are kept only when output is asked for.
                if (waitAndGetOutput) {
                    builder = new StringBuilder();
                }
                // A new reader is wrapped around the same shared stdout on each call.
                BufferedReader br = new BufferedReader(new InputStreamReader(shellProcess.getInputStream()));
                String s;
                while (true) {
                    s = br.readLine();
                    // If su has exited, readLine returns null and the equals call throws. The
                    // catch then reports -1 and clears the process so the next call starts su
                    // again.
                    if (s.equals("return")) {
                        break;
                    } else if (builder != null) {
                        builder.append(s).append("\n");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                res = -1;
                shellProcess = null;
            }
            // The code is 0 whenever the marker is reached, even if a command failed.
            return new CommandResult(res, builder != null ? builder.toString() : null, null);
        }
    }
}
