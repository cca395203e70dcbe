/*
 * Incoming text bubble that, after the standard ChatKit binding, hides its timestamp when the same
 * author writes again within five minutes; it shows no read status.
 */
package com.obbetix.messenger.android.messaging.chatkit;

import android.view.View;
import android.widget.TextView;

import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingTextMessageViewHolder
        extends MessageHolders.IncomingTextMessageViewHolder<ChatKitMessage> {

    private TextView dateView;

    private MessageSharedFunctions sharedFunctions;

    public CustomIncomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);

        dateView = itemView.findViewById(R.id.messageTime);

        sharedFunctions = new MessageSharedFunctions();
    }

    @Override
    public void onBind(ChatKitMessage message) {
        super.onBind(message);
        // The holder's payload must be a MessageViewHolderPayload or this cast throws; a null
        // chatKitChannel only makes updateTimeVisibility return early.
        MessageViewHolderPayload messageViewHolderPayload = (MessageViewHolderPayload)this.payload;
        ChatKitChannel channel = messageViewHolderPayload.chatKitChannel;
        sharedFunctions.updateTimeVisibility(dateView, message, channel);
    }
}
