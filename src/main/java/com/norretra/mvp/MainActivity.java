/*
 * Lets the user pick a video through the system document picker and type an RTMP address, then
 * sends start or stop commands to StreamService. The picked Uri and its display name sit in fields
 * that onActivityResult sets and the start button reads. A launch intent with ACTION_DEBUG_START
 * skips the picker and starts at once from its own extras. The event receiver is registered in
 * onCreate and removed in onDestroy, so broadcast status and log text reach the views only while
 * the activity exists.
 */
package com.norretra.mvp;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.TextView;

import com.norretra.mvp.stream.StreamContract;
import com.norretra.mvp.stream.StreamService;

/**
 * Picks a video and an RTMP address, starts and stops StreamService, and shows the status and
 * log lines that the service broadcasts.
 */
public class MainActivity extends Activity {
    private static final int REQUEST_VIDEO = 1;

    private Uri videoUri;
    private String videoName;
    private TextView videoNameView;
    private EditText rtmpUrlInput;
    private TextView statusView;
    private TextView logView;

    /**
     * Either extra may be absent from a broadcast, and each one present updates only its own view.
     * Status replaces the text, while log appends a line, so the log view keeps growing for the
     * life of the activity.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(StreamContract.EXTRA_STATUS);
            if (status != null) {
                statusView.setText(status);
            }
            String log = intent.getStringExtra(StreamContract.EXTRA_LOG);
            if (log != null) {
                logView.append(log + "\n");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        videoNameView = findViewById(R.id.video_name);
        rtmpUrlInput = findViewById(R.id.rtmp_url);
        statusView = findViewById(R.id.status);
        logView = findViewById(R.id.log);
        findViewById(R.id.choose_video).setOnClickListener(v -> chooseVideo());
        // videoUri stays null until a pick succeeds, so tapping start before choosing sends no
        // URI. The address is trimmed, so text made only of spaces counts as empty in
        // startStreaming.
        findViewById(R.id.start).setOnClickListener(v -> startStreaming(
                videoUri == null ? null : videoUri.toString(),
                videoName,
                rtmpUrlInput.getText().toString().trim()));
        // Stop is sent as a second command to the same service, with action ACTION_STOP, rather
        // than through stopService.
        findViewById(R.id.stop).setOnClickListener(v -> startService(
                new Intent(this, StreamService.class).setAction(StreamContract.ACTION_STOP)));

        IntentFilter filter = new IntentFilter(StreamContract.ACTION_STREAM_EVENT);
        // The flag form of registerReceiver exists from Android 13, and RECEIVER_NOT_EXPORTED
        // keeps other apps from reaching the receiver. The POST_NOTIFICATIONS runtime permission
        // also exists only from that release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, filter, RECEIVER_NOT_EXPORTED);
            // The service's notification only shows once this is granted.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        } else {
            registerReceiver(eventReceiver, filter);
        }

        // The debug start runs after the receiver is registered, so the first status and log
        // broadcasts from the service are shown. It is checked only here, so it fires once for
        // each creation of the activity.
        Intent intent = getIntent();
        if (StreamContract.ACTION_DEBUG_START.equals(intent.getAction())) {
            startStreaming(
                    intent.getStringExtra(StreamContract.EXTRA_VIDEO_URI),
                    intent.getStringExtra(StreamContract.EXTRA_VIDEO_NAME),
                    intent.getStringExtra(StreamContract.EXTRA_RTMP_URL));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(eventReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or an empty result keeps the previous choice.
        if (requestCode != REQUEST_VIDEO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        videoUri = data.getData();
        videoName = displayName(videoUri);
        videoNameView.setText(videoName);
    }

    private void chooseVideo() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("video/*");
        startActivityForResult(intent, REQUEST_VIDEO);
    }

    /**
     * Asks the content provider for the document's display name. When the query gives no cursor or
     * no row, it falls back to the Uri's last path segment, so a file Uri ending in /clip.mp4
     * gives clip.mp4.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * What is missing or empty goes as a missing extra, so the service's own check reports it.
     */
    private void startStreaming(String videoUriText, String name, String rtmpUrl) {
        // Only the address is tested for emptiness here. The URI and the name are passed on
        // exactly as given, including null.
        Intent intent = new Intent(this, StreamService.class)
                .setAction(StreamContract.ACTION_START)
                .putExtra(StreamContract.EXTRA_VIDEO_URI, videoUriText)
                .putExtra(StreamContract.EXTRA_VIDEO_NAME, name)
                .putExtra(StreamContract.EXTRA_RTMP_URL, rtmpUrl == null || rtmpUrl.isEmpty() ? null : rtmpUrl);
        // From Android 8, startForegroundService lets the service start even when the app is in
        // the background. In return, the service must call startForeground shortly afterwards.
        startForegroundService(intent);
    }
}
