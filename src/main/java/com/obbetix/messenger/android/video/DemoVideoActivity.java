/*
 * Full-screen playback of a bundled video. The completion listener decides where the app goes next
 * from the intent extra.
 */
package com.obbetix.messenger.android.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.obbetix.messenger.android.BaseActivity;
import com.obbetix.messenger.android.messaging.ConversationsListActivity;
import com.obbetix.messenger.android.microcatmessenger.R;

/**
 * Plays the demo video once. With the EXIT_WHEN_FINISHED extra set it then just closes; otherwise
 * (after signup) it opens the conversation list in place of the registration screens.
 */
public class DemoVideoActivity extends BaseActivity {

    public static final String EXIT_WHEN_FINISHED = "EXIT_WHEN_FINISHED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_video);

        VideoView videoView = findViewById(R.id.videoView);
        // The video is addressed as a raw resource of this package.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.demo_video));
        videoView.setOnCompletionListener(mediaPlayer -> onVideoFinished());
        videoView.start();
    }

    private void onVideoFinished() {
        if (!getIntent().getBooleanExtra(EXIT_WHEN_FINISHED, false)) {
            Intent intent = new Intent(this, ConversationsListActivity.class);
            // NEW_TASK with CLEAR_TASK replaces the whole task, so Back from the list does not
            // return to registration or to this video.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // Finishes in both cases. With the extra set, whatever screen lies beneath is shown again.
        finish();
    }
}
