/*
 * Runs the app end to end under Robolectric, driven by the system properties video (a file path),
 * rtmp (the address) and seconds (push time, default 10). Robolectric records the intents the
 * activity starts instead of delivering them. The helpers therefore take each recorded service
 * intent, hand it to a ServiceController, and pump the main looper by hand so the service's
 * broadcasts reach the activity. MainActivityTest reuses these static helpers.
 */
package com.norretra.mvp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.norretra.mvp.stream.StreamContract;
import com.norretra.mvp.stream.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The README's start: a debug start as adb would send it, a push for -Dseconds, then stop. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // System.getProperty gives null when -Dvideo is not set, and new File then throws.
        File video = new File(System.getProperty("video")).getAbsoluteFile();
        Activity activity = debugStart(Uri.fromFile(video).toString(), video.getName(), System.getProperty("rtmp"));
        ServiceController<StreamService> service = startService(activity);
        // A condition that never holds makes idleUntil use its whole time, which keeps the looper
        // delivering events while the push runs.
        idleUntil(Long.getLong("seconds", 10) * 1000, () -> false);
        String status = text(activity, R.id.status);
        stop(activity, service);
        System.out.println("status: " + status + ", after stop: " + text(activity, R.id.status)
                + "\nlog:\n" + text(activity, R.id.log));
    }

    static Activity debugStart(String videoUri, String videoName, String rtmpUrl) {
        Intent intent = new Intent(StreamContract.ACTION_DEBUG_START)
                .putExtra(StreamContract.EXTRA_VIDEO_URI, videoUri)
                .putExtra(StreamContract.EXTRA_VIDEO_NAME, videoName)
                .putExtra(StreamContract.EXTRA_RTMP_URL, rtmpUrl);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Hands the activity's service intent to the service, as the system would. */
    static ServiceController<StreamService> startService(Activity activity) {
        return Robolectric.buildService(StreamService.class, shadowOf(activity).getNextStartedService())
                .create()
                .startCommand(0, 1);
    }

    /** Taps stop, delivers it and destroys the service that stopped itself. */
    static void stop(Activity activity, ServiceController<StreamService> service) throws InterruptedException {
        activity.findViewById(R.id.stop).performClick();
        // The click recorded the ACTION_STOP intent, which is handed over here as the second
        // command.
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2).destroy();
        idleUntil(2000, () -> false);
    }

    /** Runs the main looper until done holds or the time is up; returns done. */
    static boolean idleUntil(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The 100 ms sleep between passes gives the service's background thread time to post work
        // to the looper. A final pass after the loop delivers anything posted during the last
        // sleep. With millis 2000 and a condition that stays false, about 20 passes run.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
