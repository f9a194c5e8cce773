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

public final class FFmpegKit {
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(1);
    private static final Map<Long, FFmpegSession> SESSIONS = new ConcurrentHashMap<>();

    private FFmpegKit() {
    }

    /**
     * Starts ffmpeg on a background thread and returns at once. Every line it prints goes to
     * logCallback, each progress line also to statisticsCallback, and completeCallback runs when
     * the process has ended.
     */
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
        }, "ffmpeg-session-" + session.getSessionId()).start();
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
        StringBuilder argument = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    argument.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (c == '\\' && i + 1 < command.length()) {
                argument.append(command.charAt(++i));
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) {
                    arguments.add(argument.toString());
                    argument.setLength(0);
                    inArgument = false;
                }
            } else {
                argument.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(argument.toString());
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
