/*
 * Helpers shared by the message view holders, each of which creates its own instance holding only
 * the LocalisationManager singleton. updateStatusText writes "Sending..." for the user's unsent
 * messages and, on the channel's last message, appends who has read it. updateTimeVisibility hides
 * a timestamp when the same author posts again within five minutes, and bindVinInfo fills the VIN
 * views from a message.
 */
package com.obbetix.messenger.android.messaging.chatkit;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitUser;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.messaging.model.VINInfo;
import com.obbetix.messenger.android.microcatmessenger.R;

import java.util.Date;
import java.util.List;

public class MessageSharedFunctions {

    private LocalisationManager localizer;

    public MessageSharedFunctions() {

        localizer = LocalisationManager.getInstance();

    }

    public void updateStatusText(TextView statusMessageTextView, ChatKitMessage message, ChatKitChannel channel) {
        // A null view or channel returns without touching the text; the message itself must not be
        // null.
        if (statusMessageTextView == null ||channel == null) {
            return;
        }

        // Otherwise the existing text is left as it is, and the read status below is appended to
        // it.
        if (message.isAuthoredByCurrentUser() && !message.isSent()) {
            statusMessageTextView.setText(localizer.getString(R.string.sending)+"...");
        }

        ChatKitMessage lastMessageInChat = channel.lastMessage;
        // If this is the last message in the channel, we need to show the user who has read this message (or not)
        if (lastMessageInChat != null && lastMessageInChat.getId().equals(message.getId())) {
            String currentStatusText = statusMessageTextView.getText().toString();
            String additionalText = null;
            List<ChatKitUser> readBy = channel.getUsersWhoReadMessage(message);
            if (readBy.size() == 0) {
                additionalText = null;
            } else if (readBy.size() == channel.getUsers().size()) {
                additionalText = localizer.getString(R.string.read);
            } else {
                // 100 is only the starting capacity; the buffer grows for longer name lists.
                StringBuffer result = new StringBuffer(100);
                boolean addComma = false;
                for (ChatKitUser user : readBy) {
                    if (addComma) {
                        result.append(", ");
                    } else {
                        addComma = true;
                    }
                    result.append(user.getName());
                }
                // The localised read_by text carries an [x] marker that receives the name list.
                additionalText = localizer.getString(R.string.read_by).replace("[x]", result.toString());
            }
            if (additionalText != null) {
                statusMessageTextView.setText(currentStatusText + " " + additionalText);
            }
        }
    }

    /*
        This method will bind an existing text view (like the one found in a message cell) to the info
        of a VIN. It's possible to specify sample text view to copy the attributes of.
     */
    public void bindVinInfo(ChatKitMessage message, TextView messageVIN, TextView messageDescription, TextView sampleTextView) {
        // The message must carry VIN info; a null VINInfo throws here.
        VINInfo info = message.getVinInfo();
        messageVIN.setText(info.getVin());
        messageDescription.setText(info.getManufacturer());
        if (sampleTextView != null) {
            messageVIN.setTextColor(sampleTextView.getTextColors());
            // getTextSize returns pixels, so the size is set in pixel units to copy it exactly.
            messageVIN.setTextSize(TypedValue.COMPLEX_UNIT_PX, sampleTextView.getTextSize());
            messageVIN.setTypeface(sampleTextView.getTypeface());
            messageDescription.setTextColor(sampleTextView.getTextColors());
            messageDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, sampleTextView.getTextSize());
            messageDescription.setTypeface(sampleTextView.getTypeface());
            // The sample is hidden so its text does not appear next to the VIN views.
            sampleTextView.setVisibility(View.GONE);
        }
    }

    public void updateTimeVisibility(TextView dateView, ChatKitMessage message, ChatKitChannel channel) {
        if (dateView == null || channel == null) {
            return;
        }
        ChatKitMessage nextMessage = message.nextMessage;
        // If the next message will be sent shortly after this one by the same author,
        // we don't want the time stamp to be visible each time.
        int visibility = View.VISIBLE;
        if (nextMessage != null) {
            Date myDate = message.getCreatedAt();
            long diff = nextMessage.getCreatedAt().getTime() - myDate.getTime();
            // Integer division truncates, so 4 min 59 s gives 4 and hides the time, while exactly
            // 5 min gives 5 and shows it; a next message dated earlier gives a negative value,
            // which also counts as shortly after.
            long diffMinutes = diff / (60 * 1000);
            boolean isSameAuthor = message.getUser().getId().equals(nextMessage.getUser().getId());
            boolean isShortlyAfter = diffMinutes < 5;
            if (isShortlyAfter && isSameAuthor) {
                visibility = View.GONE;
            }
        }
        // Visibility is set every time, so a recycled view does not keep a previous message's
        // hidden state.
        dateView.setVisibility(visibility);
    }

}
