/*
 * Stand-in for FFmpegKit, which no registry serves: it hands each command on to the ffmpeg
 * program on this machine (Debian's package ffmpeg), one process a session.
 */
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegKit {
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(1);
    private static final Map<Long, FFmpegSession> SESSIONS = new ConcurrentHashMap<>();
    private static final Pattern ARGUMENT = Pattern.compile("('[^']*'|\"[^\"]*\"|\\\\.|[^\\s'\"\\\\])+");

    /** Starts ffmpeg on a background thread; completeCallback runs when it has ended. */
    public static FFmpegSession executeAsync(String command,
                                             Consumer<FFmpegSession> completeCallback,
                                             Consumer<Log> logCallback,
                                             Consumer<Statistics> statisticsCallback) {
        List<String> arguments = splitCommand(command);
        arguments.add(0, "ffmpeg");
        FFmpegSession session = new FFmpegSession(NEXT_SESSION_ID.getAndIncrement(), arguments);
        SESSIONS.put(session.getSessionId(), session);
        new Thread(() -> {
            session.run(logCallback, statisticsCallback);
            SESSIONS.remove(session.getSessionId());
            completeCallback.accept(session);
        }).start();
        return session;
    }

    public static void cancel(long sessionId) {
        FFmpegSession session = SESSIONS.get(sessionId);
        if (session != null) {
            session.cancel();
        }
    }

    /**
     * Splits as a shell would: on white space, with single and double quotes and a backslash
     * outside quotes, so the '\'' form stands for one quote.
     */
    static List<String> splitCommand(String command) {
        List<String> arguments = new ArrayList<>();
        Matcher matcher = ARGUMENT.matcher(command);
        while (matcher.find()) {
            arguments.add(matcher.group().replaceAll("'([^']*)'|\"([^\"]*)\"|\\\\(.)", "$1$2$3"));
        }
        return arguments;
    }

    /** One line that ffmpeg printed. */
    public static final class Log {
        private final String message;

        Log(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
