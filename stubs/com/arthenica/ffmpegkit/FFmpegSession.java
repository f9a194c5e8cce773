/*
 * Stand-in for FFmpegKit's session: runs one ffmpeg process and keeps what it printed and how it
 * ended (see FFmpegKit).
 */
package com.arthenica.ffmpegkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.function.Consumer;

public class FFmpegSession implements Session {
    private final long sessionId;
    private final List<String> arguments;
    private final StringBuffer output = new StringBuffer();
    private volatile State state = State.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;
    private volatile boolean cancelled;
    private Process process;

    FFmpegSession(long sessionId, List<String> arguments) {
        this.sessionId = sessionId;
        this.arguments = arguments;
    }

    void run(Consumer<FFmpegKit.Log> logCallback, Consumer<Statistics> statisticsCallback) {
        try {
            synchronized (this) {
                // This stub starts ffmpeg as a separate process and reads its output from a pipe.
                // The real FFmpegKit runs ffmpeg inside the app through its native library.
                process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
                state = State.RUNNING;
                // A cancel that came before the start ends the process at once.
                if (cancelled) {
                    process.destroy();
                }
            }
            // ffmpeg ends each progress line with \r and every other line with \n.
            Scanner lines = new Scanner(process.getInputStream(), StandardCharsets.UTF_8).useDelimiter("[\r\n]");
            while (lines.hasNext()) {
                String line = lines.next();
                if (line.isEmpty()) {
                    continue;
                }
                output.append(line).append('\n');
                logCallback.accept(new FFmpegKit.Log(line));
                if (Statistics.isProgressLine(line)) {
                    statisticsCallback.accept(new Statistics(line));
                }
            }
            int exitCode = process.waitFor();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitCode);
            state = State.COMPLETED;
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = State.FAILED;
        }
    }

    synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public String getOutput() {
        return output.toString();
    }

    @Override
    public String getFailStackTrace() {
        return failStackTrace;
    }
}
