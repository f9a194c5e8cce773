/*
 * Optional live-room hook: an availability check and a preparation step that reports to a sink.
 */
package com.norretra.mvp.stream;

public interface DouyinLiveAdapter {
    boolean isAvailable();

    void prepareLiveRoom(StreamEventSink sink);
}
