/*
 * Reports itself unavailable, and on prepare it only logs a fixed notice to the sink.
 */
package com.norretra.mvp.stream;

public class PlaceholderDouyinLiveAdapter implements DouyinLiveAdapter {
    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void prepareLiveRoom(StreamEventSink sink) {
        sink.log("抖音 SDK 尚未接入，当前使用手动 RTMP 模式。");
    }
}
