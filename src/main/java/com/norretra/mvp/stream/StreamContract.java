/*
 * Holds the string keys shared with StreamService: the action names, the event broadcast action,
 * and the extras carrying the video, the RTMP URL, status and log text.
 */
package com.norretra.mvp.stream;

public final class StreamContract {
    public static final String ACTION_START = "com.norretra.mvp.action.START_STREAM";
    public static final String ACTION_DEBUG_START = "com.norretra.mvp.action.DEBUG_START_STREAM";
    public static final String ACTION_STOP = "com.norretra.mvp.action.STOP_STREAM";
    /**
     * Each broadcast from StreamService under this action carries one of the status or log extras.
     */
    public static final String ACTION_STREAM_EVENT = "com.norretra.mvp.action.STREAM_EVENT";

    public static final String EXTRA_VIDEO_URI = "video_uri";
    public static final String EXTRA_VIDEO_NAME = "video_name";
    public static final String EXTRA_RTMP_URL = "rtmp_url";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_LOG = "log";

    private StreamContract() {
    }
}
