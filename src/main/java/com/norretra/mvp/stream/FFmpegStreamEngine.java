/*
 * Pushes a local video file to an RTMP URL through one FFmpegKit session at a time, looping the
 * file and copying its streams without re-encoding. start cancels any earlier session and then
 * launches the new one asynchronously. FFmpegKit reports completion, log lines and statistics on
 * its own threads, and all of them go to the sink passed to start. Both start and stop are
 * synchronized, so currentSession only changes under the engine's lock.
 */
package com.norretra.mvp.stream;

import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;
import com.arthenica.ffmpegkit.Statistics;

import java.io.File;

public class FFmpegStreamEngine {
    private static final String TAG = "NorreTraFFmpeg";

    private Session currentSession;

    public synchronized void start(File input, String rtmpUrl, StreamEventSink sink) {
        // Cancelling first keeps at most one push per engine, but the old session's completion can
        // still arrive later.
        stop();
        String command = buildCommand(input, rtmpUrl);
        Log.i(TAG, "execute: " + command);
        sink.log("FFmpeg 命令：" + command);
        currentSession = FFmpegKit.executeAsync(
                command,
                (FFmpegSession session) -> {
                    ReturnCode returnCode = session.getReturnCode();
                    Log.i(TAG, "completed returnCode=" + returnCode + ", state=" + session.getState());
                    String output = session.getOutput();
                    if (output != null && !output.isEmpty()) {
                        Log.i(TAG, "output: " + output);
                    }
                    // Success and cancel both report the stopped status. Any other code sends the
                    // failure status, which StreamService watches for to leave the foreground.
                    if (ReturnCode.isSuccess(returnCode)) {
                        sink.status("已停止");
                        sink.log("推流正常结束");
                    } else if (ReturnCode.isCancel(returnCode)) {
                        sink.status("已停止");
                        sink.log("推流已取消");
                    } else {
                        sink.status("推流失败");
                        sink.log("推流失败，返回码：" + returnCode);
                        String failStack = session.getFailStackTrace();
                        if (failStack != null && !failStack.isEmpty()) {
                            Log.e(TAG, failStack);
                            sink.log(failStack);
                        }
                    }
                },
                log -> {
                    // Every non-null line goes to logcat, but only lines that pass
                    // shouldForwardLog reach the sink.
                    String message = log.getMessage();
                    if (message != null) {
                        Log.i(TAG, message.trim());
                    }
                    if (message != null && shouldForwardLog(message)) {
                        sink.log(message.trim());
                    }
                },
                (Statistics statistics) -> {
                    String line = "time=" + statistics.getTime()
                            + "ms size=" + statistics.getSize()
                            + " bitrate=" + statistics.getBitrate()
                            + " speed=" + statistics.getSpeed();
                    sink.status("推流中");
                    sink.log(line);
                }
        );
    }

    public synchronized void stop() {
        if (currentSession != null) {
            FFmpegKit.cancel(currentSession.getSessionId());
            currentSession = null;
        }
    }

    private String buildCommand(File input, String rtmpUrl) {
        // Example: file /x/a.mp4 and URL U give -hide_banner -re -stream_loop -1 -i '/x/a.mp4'
        // -map 0:v:0 -map 0:a? -c copy -f flv 'U'. Here -re reads at native rate and -stream_loop
        // -1 repeats endlessly. The ? lets a file without audio pass, and -c copy needs codecs
        // that already fit FLV.
        return "-hide_banner"
                + " -re"
                + " -stream_loop -1"
                + " -i " + quote(input.getAbsolutePath())
                + " -map 0:v:0"
                + " -map 0:a?"
                + " -c copy"
                + " -f flv " + quote(rtmpUrl);
    }

    /**
     * This is a case-sensitive substring test: "frame=  120" and "Connection failed" pass, but
     * "ERROR" does not.
     */
    private boolean shouldForwardLog(String message) {
        return message.contains("frame=")
                || message.contains("time=")
                || message.contains("bitrate=")
                || message.contains("error")
                || message.contains("Error")
                || message.contains("failed")
                || message.contains("Failed");
    }

    // Shell-style single quoting: each embedded ' becomes '\''
    private String quote(String value) {
        // Example: it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
