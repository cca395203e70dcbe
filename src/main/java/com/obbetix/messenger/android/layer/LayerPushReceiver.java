/*
 * Handles a broadcast by posting a notification that opens the conversation list, and ignores
 * boot-completed broadcasts. Before posting, it makes sure the notification channel exists on
 * Android O and later. It reads an optional conversation id from the extras and passes it on in
 * the launch intent. Every notification uses id 0, so a new one replaces the one shown before.
 */
package com.obbetix.messenger.android.layer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.obbetix.messenger.android.messaging.ConversationsListActivity;
import com.obbetix.messenger.android.microcatmessenger.R;

/**
 * BroadcastReceiver that shows a notification when a push message is received.
 */

public class LayerPushReceiver extends BroadcastReceiver
{

    /**
     * The channel created here and the notification builder must use this same id for the
     * notification to appear on Android O and later.
     */
    public static final String CHANNEL_ID = "1001";

    private void ensureNotificationChannel(Context context) {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "MessageContainer notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notification that a message has been received.");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists does not add a second one, so
            // running this on every broadcast keeps a single channel.
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {

        // The null check comes first because a broadcast can carry no action.
        if ((intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            return;
        }

        ensureNotificationChannel(context);

        Bundle extras = intent.getExtras();

        // This stays null when the extra is missing, and that null is put into the launch intent
        // unchanged.
        Uri conversationUUID = null;

        if (extras.containsKey("layer-conversation-id")) {
            conversationUUID = extras.getParcelable("layer-conversation-id");
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText("TODO - insert text here");
        builder.setAutoCancel(false);
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        // The light is on for 100 ms and off for 1900 ms, a two-second cycle.
        builder.setLights(context.getResources().getColor(R.color.colorPrimary), 100, 1900);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        Intent launchActivityIntent = new Intent(context, ConversationsListActivity.class);
        // If a conversation list instance already exists in the task, CLEAR_TOP closes the
        // activities above it instead of stacking a new copy.
        launchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchActivityIntent.putExtra("layer-conversation-id", conversationUUID);

        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so a tap
        // delivers the latest conversation id.
        PendingIntent pendingActivityLaunchIntent = PendingIntent.getActivity(context, 0, launchActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingActivityLaunchIntent);

        manager.notify(0, builder.build());
    }
}
