/*
 * Binds a channel row in the dialog list, adding a participants label and a green online indicator
 * that shows only while the channel reports at least one online user.
 */
package com.obbetix.messenger.android.messaging.chatkit;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;

public class CustomDialogViewHolder extends DialogsListAdapter.DialogViewHolder<ChatKitChannel> {

    private TextView participantsTextView;
    private TextView onlineBubble;

    public CustomDialogViewHolder(View itemView) {
        super(itemView);
        participantsTextView = itemView.findViewById(R.id.dialogParticipants);
        onlineBubble = itemView.findViewById(R.id.dialogOnlineBubble);
        if (onlineBubble != null) {
            // The cast requires the bubble's background to be a GradientDrawable in the layout;
            // any other drawable type throws ClassCastException here.
            GradientDrawable drawable = (GradientDrawable)onlineBubble.getBackground();
            drawable.setColor(itemView.getContext().getResources().getColor(R.color.green));  // Changes this drawable to use a single color instead of a gradient
            // Starts hidden; onBind sets the real visibility for each channel.
            onlineBubble.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBind(ChatKitChannel channel) {
        super.onBind(channel);

        participantsTextView.setText(channel.getParticipantsLabel());
        
        // Visibility is set on every bind, including back to GONE, because recycled rows keep
        // whatever the previous channel left.
        int onlineBubbleVisibility = View.GONE;
        if (channel.getOnlineUsers().size() > 0) {
            onlineBubbleVisibility = View.VISIBLE;
        }
        onlineBubble.setVisibility(onlineBubbleVisibility);
    }
}
