/*
 * Callback pair for state labels and log lines, which are also called from non-main threads.
 */
package com.norretra.mvp.stream;

public interface StreamEventSink {
    void status(String status);

    void log(String message);
}
