/*
 * Stand-in for FFmpegKit's statistics, parsed from one progress line of the ffmpeg program such as
 * "size=256kB time=00:00:01.00 bitrate=2097.2kbits/s speed=1x".
 */
package com.arthenica.ffmpegkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Statistics {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):([\\d.]+)");

    // time in ms, size in bytes, bitrate in kbit/s
    private final long time;
    private final long size;
    private final double bitrate;
    private final double speed;

    Statistics(String line) {
        Matcher matcher = TIME.matcher(line);
        time = !matcher.find() ? 0 : Math.round(1000 * (Long.parseLong(matcher.group(1)) * 3600
                + Long.parseLong(matcher.group(2)) * 60 + Double.parseDouble(matcher.group(3))));
        size = Math.round(number(line, "size") * 1024);
        bitrate = number(line, "bitrate");
        speed = number(line, "speed");
    }

    static boolean isProgressLine(String line) {
        return line.contains("time=") && line.contains("speed=");
    }

    /** The number after key=, or 0 where ffmpeg prints N/A; "Lsize=" is not "size=". */
    private static double number(String line, String key) {
        Matcher matcher = Pattern.compile("(?<![A-Za-z])" + key + "=\\s*(\\d+(\\.\\d+)?)").matcher(line);
        return matcher.find() ? Double.parseDouble(matcher.group(1)) : 0;
    }

    public long getTime() {
        return time;
    }

    public long getSize() {
        return size;
    }

    public double getBitrate() {
        return bitrate;
    }

    public double getSpeed() {
        return speed;
    }
}
