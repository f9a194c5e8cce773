/*
 * Stand-in for FFmpegKit's session type: what is known of one ffmpeg run (see FFmpegKit).
 */
package com.arthenica.ffmpegkit;

public interface Session {
    enum State { CREATED, RUNNING, FAILED, COMPLETED }

    long getSessionId();

    ReturnCode getReturnCode();

    State getState();

    String getOutput();

    String getFailStackTrace();
}
