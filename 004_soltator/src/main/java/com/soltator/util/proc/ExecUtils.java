package com.soltator.util.proc;

import com.soltator.util.exception.RuntimeInterruptedException;
import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs local processes and waits for them to finish.
 */
public class ExecUtils {

    public static ExecResult execBlocking(List<String> cmd) throws IOException {
        return execBlocking(cmd.toArray(new String[cmd.size()]));
    }

    /**
     * Runs the command, collecting stdout and stderr, and waits for it to end.
     */
    public static ExecResult execBlocking(String... cmd) throws IOException {
        Process process = new ProcessBuilder(cmd).start();
        // The child's stdin is closed at once, so a command reading input sees end of stream
        // instead of waiting.
        process.getOutputStream().close();
        // Starts empty, so stderr is "" if reading fails before anything is set.
        final AtomicReference<byte[]> stderr = new AtomicReference<byte[]>(new byte[0]);
        // stderr is drained on another thread while stdout is read here; reading one after the
        // other could block once the child fills the other pipe's buffer.
        Thread stderrReader = gobble(process.getErrorStream(), stderr);
        byte[] stdout = ByteStreams.toByteArray(process.getInputStream());
        int exitval = waitFor(process, stderrReader);
        // Bytes are decoded with the platform's default charset.
        return new ExecResult(exitval, new String(stdout), new String(stderr.get()));
    }

    /**
     * As {@link #execBlockingAndLog(String, Logger, Level, Level, String...)}, with both outputs
     * logged at the one level and the command as description.
     */
    public static int execBlockingAndLog(Logger log, Level level, String... cmd) throws IOException {
        // e.g. cmd {"ls", "-l"} gives the description "[ls, -l]".
        return execBlockingAndLog(Arrays.toString(cmd), log, level, level, cmd);
    }

    /**
     * Runs the command and waits for it, logging each line of stdout and of stderr (at their
     * levels) as it comes; returns the exit value.
     */
    public static int execBlockingAndLog(final String description, final Logger log, Level stdoutLevel, final Level stderrLevel, String... cmd) throws IOException {
        Process process = new ProcessBuilder(cmd).start();
        process.getOutputStream().close();
        final InputStream errorStream = process.getErrorStream();
        // Started before stdout is read, for the same reason as in execBlocking.
        Thread stderrLogger = CloudsoftThreadFactory.createThread(description+"-stderr", new Runnable() {
            @Override
            public void run() {
                logLines(description+" stderr: ", errorStream, log, stderrLevel);
            }
        }, true);
        // Blocks until the child closes stdout, normally when it exits.
        logLines(description+" stdout: ", process.getInputStream(), log, stdoutLevel);
        return waitFor(process, stderrLogger);
    }

    private static void logLines(String prefix, InputStream in, Logger log, Level level) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                log.log(level, prefix+line);
            }
        } catch (IOException e) {
            // A read error ends logging for that stream only, at FINE; the exit value is still
            // returned.
            log.log(Level.FINE, prefix+"stream ended with error", e);
        }
    }

    private static Thread gobble(final InputStream in, final AtomicReference<byte[]> result) {
        return CloudsoftThreadFactory.createThread("exec-output-reader", new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(ByteStreams.toByteArray(in));
                } catch (IOException e) {
                    // keeps what was set before
                }
            }
        }, true);
    }

    private static int waitFor(Process process, Thread outputReader) throws IOException {
        try {
            int result = process.waitFor();
            // Joined after the process ends, so all of stderr has been read before returning.
            outputReader.join();
            return result;
        } catch (InterruptedException e) {
            // On interrupt the child is destroyed and the interrupt surfaces as
            // RuntimeInterruptedException.
            process.destroy();
            throw new RuntimeInterruptedException(e);
        }
    }
}
