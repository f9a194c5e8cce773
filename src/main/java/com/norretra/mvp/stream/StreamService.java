/*
 * Foreground service that copies a chosen video into the app cache and pushes it to an RTMP URL
 * with FFmpegStreamEngine. A start intent enters the foreground and queues the work on a worker
 * thread: the adapter notice, the argument check, the copy, then the engine start. A stop intent
 * raises the stopping flag, cancels the engine and calls stopSelf. The service is its own
 * StreamEventSink, so it turns every status and log line into an in-package broadcast and mirrors
 * statuses in the notification.
 */
package com.norretra.mvp.stream;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.norretra.mvp.MainActivity;
import com.norretra.mvp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamService extends Service implements StreamEventSink {
    private static final String CHANNEL_ID = "norretra_stream";
    private static final int NOTIFICATION_ID = 7;
    private static final String TAG = "NorreTraStreamService";

    /**
     * Written on the main thread by stopStreaming and read on the worker thread during the copy
     * and around the push, and by status on FFmpeg's threads, hence volatile.
     */
    private volatile boolean stopping;
    /**
     * There is only one worker, so a second start waits until the first has copied its file and
     * launched the push.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final FFmpegStreamEngine streamEngine = new FFmpegStreamEngine();
    private final DouyinLiveAdapter douyinLiveAdapter = new PlaceholderDouyinLiveAdapter();

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        if (StreamContract.ACTION_STOP.equals(intent.getAction())) {
            stopStreaming();
            return START_NOT_STICKY;
        }
        if (StreamContract.ACTION_START.equals(intent.getAction())) {
            startForeground(NOTIFICATION_ID, buildNotification("启动中"));
            String videoUri = intent.getStringExtra(StreamContract.EXTRA_VIDEO_URI);
            String videoName = intent.getStringExtra(StreamContract.EXTRA_VIDEO_NAME);
            String rtmpUrl = intent.getStringExtra(StreamContract.EXTRA_RTMP_URL);
            startStreaming(videoUri, videoName, rtmpUrl);
            // Only starts are sticky. A restart after the process is killed delivers a null
            // intent, which the first check ignores, so the push does not resume.
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopStreaming();
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void status(String status) {
        Log.i(TAG, "status: " + status);
        broadcast(status, null);
        // stopStreaming raises the flag before sending its own stopped status, so that status is
        // also broadcast but not posted.
        NotificationManager manager = getSystemService(NotificationManager.class);
        // FFmpeg reports a cancelled session after the stop; that must not post the removed
        // notification again.
        if (manager != null && !stopping) {
            manager.notify(NOTIFICATION_ID, buildNotification(status));
        }
        // Like a failed start, a failed push leaves the foreground.
        if ("推流失败".equals(status)) {
            stopForegroundCompat();
        }
    }

    @Override
    public void log(String message) {
        Log.i(TAG, message);
        broadcast(null, message);
    }

    private void startStreaming(String videoUriText, String videoName, String rtmpUrl) {
        // The flag is cleared on the main thread before queuing, so a stop that came before this
        // start no longer counts, while any later stop does.
        stopping = false;
        Log.i(TAG, "startStreaming videoUri=" + videoUriText + ", videoName=" + videoName + ", rtmpUrl=" + rtmpUrl);
        executor.execute(() -> {
            try {
                status("准备中");
                log("手动 RTMP 模式启动");
                douyinLiveAdapter.prepareLiveRoom(this);
                // videoName may be null. The thrown message reaches the log through the catch
                // below.
                if (videoUriText == null || rtmpUrl == null) {
                    throw new IllegalArgumentException("缺少视频或 RTMP 地址");
                }
                // The running push may read the file that the copy rewrites.
                streamEngine.stop();
                File localVideo = copyToCache(
                        Uri.parse(videoUriText),
                        videoName == null ? "stream.mp4" : videoName
                );
                // A stop request may arrive while the video is still being copied
                if (stopping) {
                    return;
                }
                status("推流中");
                log("本地缓存文件：" + localVideo.getAbsolutePath());
                // This returns once the session is queued. The push's outcome comes later through
                // the engine's callbacks, not as an exception here.
                streamEngine.start(localVideo, rtmpUrl, this);
                // A stop just after the check above found no session to cancel.
                if (stopping) {
                    streamEngine.stop();
                }
            } catch (Exception e) {
                status("启动失败");
                Log.e(TAG, "start failed", e);
                log("启动失败：" + e.getMessage());
                stopForegroundCompat();
            }
        });
    }

    private void stopStreaming() {
        Log.i(TAG, "stopStreaming");
        // The flag is raised first so that the copy loop, both checks in startStreaming and any
        // later status calls all see it.
        stopping = true;
        streamEngine.stop();
        status("已停止");
        log("前台推流服务已停止");
        stopForegroundCompat();
        // stopSelf leads to onDestroy, which calls this method again. The engine stop is then a
        // no-op, but the stopped status and log are broadcast a second time.
        stopSelf();
    }

    /**
     * Writes to cache/stream/<sanitized name> and overwrites an earlier copy with that name. A
     * stop mid-copy still returns the file holding part of the video, which the caller's flag
     * check then skips.
     */
    private File copyToCache(Uri input, String displayName) throws Exception {
        File cacheDir = new File(getCacheDir(), "stream");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IllegalStateException("无法创建缓存目录");
        }
        File output = new File(cacheDir, sanitizeName(displayName));
        status("复制视频");
        log("正在复制视频到本地缓存，较大的文件可能需要等待...");
        try (InputStream inputStream = getContentResolver().openInputStream(input);
             FileOutputStream outputStream = new FileOutputStream(output)) {
            if (inputStream == null) {
                throw new IllegalStateException("无法读取所选视频");
            }
            byte[] buffer = new byte[1024 * 1024];
            int read;
            long total = 0;
            // The flag is tested after each read, so a stop takes effect within one buffer and
            // that last chunk is not written.
            while ((read = inputStream.read(buffer)) != -1 && !stopping) {
                outputStream.write(buffer, 0, read);
                total += read;
                // Report progress roughly every 10 MB
                if (total % (10 * 1024 * 1024) < buffer.length) {
                    log("已复制 " + total / 1024 / 1024 + " MB");
                }
            }
        }
        return output;
    }

    private String sanitizeName(String name) {
        // Example: "my video.MP4" becomes "my_video.MP4". The extension test is case-sensitive, so
        // that name is replaced by "stream.mp4".
        String safe = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (!safe.endsWith(".mp4") && !safe.endsWith(".mov") && !safe.endsWith(".m4v")) {
            safe = "stream.mp4";
        }
        return safe;
    }

    private void broadcast(String status, String log) {
        Intent intent = new Intent(StreamContract.ACTION_STREAM_EVENT);
        if (status != null) {
            intent.putExtra(StreamContract.EXTRA_STATUS, status);
        }
        if (log != null) {
            intent.putExtra(StreamContract.EXTRA_LOG, log);
        }
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private Notification buildNotification(String text) {
        Intent openIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse one PendingIntent that
        // opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_norretra)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "推流状态",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void stopForegroundCompat() {
        // This also removes the notification, but the service stays alive until stopSelf is called
        // or the system ends it.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
}
