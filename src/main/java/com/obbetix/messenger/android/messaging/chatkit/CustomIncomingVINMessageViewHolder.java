/*
 * Incoming message bubble that shows a VIN and its manufacturer in dedicated views styled like the
 * normal text view, then applies the shared timestamp and read-status rules.
 */
package com.obbetix.messenger.android.messaging.chatkit;

import android.view.View;
import android.widget.TextView;

import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingVINMessageViewHolder
        extends MessageHolders.IncomingTextMessageViewHolder<ChatKitMessage> {

    private TextView messageVIN;
    private TextView messageDescription;

    private TextView dateView;

    private MessageSharedFunctions sharedFunctions;

    public CustomIncomingVINMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);

        messageVIN = itemView.findViewById(R.id.messageVIN);
        messageDescription = itemView.findViewById(R.id.messageDescription);

        dateView = itemView.findViewById(R.id.messageTime);

        sharedFunctions = new MessageSharedFunctions();
    }

    @Override
    public void onBind(ChatKitMessage message) {
        super.onBind(message);

        // The inherited text view is passed as the style sample, so the VIN views copy its colour,
        // size and typeface and the plain text view is hidden.
        sharedFunctions.bindVinInfo(message, messageVIN, messageDescription, text);

        MessageViewHolderPayload messageViewHolderPayload = (MessageViewHolderPayload)this.payload;
        ChatKitChannel channel = messageViewHolderPayload.chatKitChannel;

        sharedFunctions.updateTimeVisibility(dateView, message, channel);
        // Writes into the same dateView whose visibility was just set, so a hidden timestamp also
        // hides the sending and read status.
        sharedFunctions.updateStatusText(dateView, message, channel);

    }
}
