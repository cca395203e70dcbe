/*
 * Carries the channel that each custom message view holder reads by casting its payload.
 */
package com.obbetix.messenger.android.messaging.chatkit;

import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;

public class MessageViewHolderPayload {

    public ChatKitChannel chatKitChannel;

}
