/*
 * Drives three cases through MainActivity and StreamService against the ffmpeg program on the
 * machine: a picked video with a live listener, an empty address, and a debug start where nothing
 * listens. Each test gets a one-second clip in a temporary folder and a free loopback RTMP
 * address. It clicks views, passes the recorded service intent on through Launch, then polls the
 * looper until the broadcast status or log text matches. The first test also runs a second ffmpeg
 * as the RTMP receiver and checks the file it saved.
 */
package com.norretra.mvp;

import static com.norretra.mvp.Launch.idleUntil;
import static com.norretra.mvp.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.norretra.mvp.stream.StreamService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The app's jobs through MainActivity and StreamService, on real ffmpeg runs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File video;
    private String rtmpUrl;

    /** A one-second H.264/AAC clip, and a loopback address where nothing listens yet. */
    @Before
    public void setUp() throws Exception {
        video = new File(folder.getRoot(), "clip.mp4");
        // lavfi test sources make 10 frames a second for one second, plus a sine audio track.
        // waitFor blocks until the clip is written.
        run("ffmpeg", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=1", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac",
                video.getPath()).waitFor();
        // Port 0 lets the system choose a free port. The socket is closed at once, so nothing
        // listens there until a test starts its own listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            rtmpUrl = "rtmp://127.0.0.1:" + socket.getLocalPort() + "/live/test";
        }
    }

    @Test
    public void chosenVideoIsPushedLoopedUntilStopped() throws Exception {
        File received = new File(folder.getRoot(), "out.flv");
        // With -listen 1, this ffmpeg accepts one RTMP publisher and copies its streams into an
        // FLV file. It exits once the publisher goes away, which the wait after stop relies on.
        Process listener = run("ffmpeg", "-listen", "1", "-i", rtmpUrl, "-c", "copy", received.getPath());
        Activity activity = chooseVideo();
        ((EditText) activity.findViewById(R.id.rtmp_url)).setText(rtmpUrl);
        activity.findViewById(R.id.start).performClick();
        ServiceController<StreamService> service = Launch.startService(activity);

        // Past the clip's one second, so the file is pushed again.
        assertTrue(idleUntil(30000, () -> text(activity, R.id.log).contains("time=00:00:02")));
        assertEquals("推流中", text(activity, R.id.status));
        // The log names a copy under the app's cache stream folder, not the picked Uri.
        assertTrue(text(activity, R.id.log).contains("/cache/stream/clip.mp4"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The test expects notification id 7, with the app title and the same status text, and a
        // content intent that reopens MainActivity.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("NorreTra", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("推流中", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Launch.stop(activity, service);
        assertEquals("已停止", text(activity, R.id.status));
        assertTrue(text(activity, R.id.log).contains("推流已取消"));
        // After stop, no notification is left.
        assertEquals(0, shadowOf(manager).size());
        assertTrue(listener.waitFor(10, TimeUnit.SECONDS));
        // An FLV file begins with the bytes F, L, V, so this shows that the listener received and
        // saved a stream.
        assertEquals("FLV", new String(Files.readAllBytes(received.toPath()), 0, 3, "US-ASCII"));
    }

    @Test
    public void emptyAddressIsReportedByTheServiceCheck() throws Exception {
        Activity activity = chooseVideo();
        // No address was typed, so the trimmed empty text becomes a null extra, and the service's
        // own check reports it.
        activity.findViewById(R.id.start).performClick();
        Launch.startService(activity);

        assertTrue(idleUntil(5000, () -> text(activity, R.id.status).equals("启动失败")));
        assertTrue(text(activity, R.id.log).contains("缺少视频或 RTMP 地址"));
    }

    @Test
    public void debugStartPushesWithoutPickerAndFailsWhereNothingListens() throws Exception {
        // No listener is started here, so the push to the loopback port fails. The regex needs a
        // return code of 1 or more, and the test expects the notification to be gone afterwards.
        Activity activity = Launch.debugStart(Uri.fromFile(video).toString(), "my clip.MP4", rtmpUrl);
        Launch.startService(activity);

        assertTrue(idleUntil(30000, () -> text(activity, R.id.status).equals("推流失败")));
        assertTrue(text(activity, R.id.log).matches("(?s).*推流失败，返回码：[1-9]\\d*\n.*"));
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
        // The name does not end in .mp4, .mov or .m4v, so the copy is cached as stream.mp4.
        String[] cached = new File(activity.getCacheDir(), "stream").list();
        assertEquals(1, cached.length);
        assertEquals("stream.mp4", cached[0]);
    }

    /**
     * Robolectric records the picker intent instead of showing it. receiveResult feeds back a file
     * Uri as if the user had chosen the clip, and the name view must then read clip.mp4.
     */
    private Activity chooseVideo() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.choose_video).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        assertEquals("clip.mp4", text(activity, R.id.video_name));
        return activity;
    }

    /**
     * Output and errors go to a log named by the argument count. The clip command has 16 arguments
     * and writes 16.log; the listener has 8 and writes 8.log.
     */
    private Process run(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(folder.getRoot(), command.length + ".log")).start();
    }
}
