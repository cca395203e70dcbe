/*
 * Sends broadcasts to the app and checks the notifications posted through the shadow
 * NotificationManager. A boot-completed broadcast must post nothing. A push broadcast must post
 * one notification titled "Messenger" whose content intent opens ConversationsListActivity with
 * the conversation URI attached.
 */
package com.obbetix.messenger.android.layer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.messaging.ConversationsListActivity;

import org.junit.Test;

/**
 * Job 19: a push broadcast posts the notification that opens the conversation list; a boot
 * broadcast posts none.
 */
public class LayerPushReceiverTest extends AppTestCase {

    @Test
    public void aPushPostsTheNotificationThatOpensTheConversations() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // setPackage limits the broadcast to this app's receivers.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        // Idling the main looper delivers the broadcast, so the zero count below is checked after
        // the receivers have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());

        Uri conversation = Uri.parse("layer:///conversations/c1");
        // The conversation URI travels as an extra and must come back unchanged in the
        // notification's intent.
        app().sendBroadcast(new Intent("com.layer.sdk.PUSH").setPackage(app().getPackageName()).putExtra("layer-conversation-id", conversation));
        waitFor("notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Messenger", notification.extras.getString(Notification.EXTRA_TITLE));
        // The shadow exposes the intent saved in the PendingIntent, so its target and extras can
        // be checked.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConversationsListActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(conversation, opens.getParcelableExtra("layer-conversation-id"));
    }
}
