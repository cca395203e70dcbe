/*
 * Plays the demo video to its end under Robolectric and checks where it goes: without the extra it
 * starts the conversation list, and with EXIT_WHEN_FINISHED set it only finishes. playToEnd builds
 * the screen, checks the raw-resource URI and the start state on the ShadowVideoView, and then
 * calls the completion listener by hand. Both cases require the activity to be finishing.
 */
package com.obbetix.messenger.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.messaging.ConversationsListActivity;
import com.obbetix.messenger.android.microcatmessenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

/** Job 10: the demo video plays, then opens the conversation list or just closes. */
public class DemoVideoActivityTest extends AppTestCase {

    private static DemoVideoActivity playToEnd(Intent intent) {
        DemoVideoActivity video = Robolectric.buildActivity(DemoVideoActivity.class, intent).setup().get();
        ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.videoView));
        assertEquals("android.resource://" + video.getPackageName() + "/" + R.raw.demo_video, view.getVideoURIString());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        // Completion is triggered with a null MediaPlayer, and the activity must then be finishing
        // in either mode.
        view.getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        return video;
    }

    @Test
    public void endOfVideoOpensConversationListOrCloses() {
        DemoVideoActivity afterSignup = playToEnd(new Intent(app(), DemoVideoActivity.class));
        // After signup, the next started activity is the conversation list.
        assertEquals(ConversationsListActivity.class.getName(), shadowOf(afterSignup).getNextStartedActivity().getComponent().getClassName());

        DemoVideoActivity fromSettings = playToEnd(new Intent(app(), DemoVideoActivity.class).putExtra(DemoVideoActivity.EXIT_WHEN_FINISHED, true));
        // When opened from settings nothing is started, and the screen only finishes.
        assertNull(shadowOf(fromSettings).getNextStartedActivity());
    }
}
