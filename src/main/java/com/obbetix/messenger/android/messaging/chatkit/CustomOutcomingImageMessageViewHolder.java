/*
 * Outgoing image bubble that also tracks an upload still in progress, on top of the shared
 * timestamp and status rules. When the message has a placeholder id but no sid, it looks up the
 * matching uploader and drives progressBar from its callbacks. In every other case the bar is
 * hidden.
 */
package com.obbetix.messenger.android.messaging.chatkit;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.messaging.model.ImageMessageUploader;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.obbetix.messenger.android.twilio.functions.MessageSendingFunctions;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomOutcomingImageMessageViewHolder
        extends MessageHolders.OutcomingImageMessageViewHolder<ChatKitMessage> {

    ProgressBar progressBar;

    private TextView dateView;

    private MessageSharedFunctions sharedFunctions;

    public CustomOutcomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);

        progressBar = itemView.findViewById(R.id.progressBar);

        dateView = itemView.findViewById(R.id.messageTime);

        sharedFunctions = new MessageSharedFunctions();
    }

    @Override
    public void onBind(ChatKitMessage message) {
        super.onBind(message);

        MessageViewHolderPayload messageViewHolderPayload = (MessageViewHolderPayload)this.payload;
        ChatKitChannel channel = messageViewHolderPayload.chatKitChannel;
        sharedFunctions.updateTimeVisibility(dateView, message, channel);
        sharedFunctions.updateStatusText(dateView, message, channel);

        // When showing an uploading message, we need to hook up interaction with the uploader
        // and hide the progress bar when that's done.
        if (message.isImage()) {
            MessageEntity messageEntity = message.messageEntity;
            // A placeholder id without a sid is the only case treated as an unfinished upload;
            // other image messages fall through to the final hide.
            if (messageEntity.placeholderId != null && messageEntity.sid == null) {
                // The uploader is looked up by placeholder id; if there is none, there is nothing
                // to track.
                ImageMessageUploader uploader = new MessageSendingFunctions().getUploader(message.messageEntity.placeholderId);
                if (uploader == null) {
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                if (uploader.isUploadCompleted()) {
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                // Start at a small non-zero value
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(5);

                uploader.setUploadProgressListener(new ImageMessageUploader.UploadProgressListener() {

                    @Override
                    public void onProgress(long progress, long max) {

                        // Floating-point division gives the fraction done, e.g. progress 30 of max
                        // 200 is 0.15, so 15; with progress and max both 0 the result is NaN,
                        // which intValue turns into 0.
                        int percentComplete = Float.valueOf(((float)progress/(float)max) * 100).intValue();
                        // Clamping to the starting value of 5 keeps the bar from dropping back
                        // toward empty on early callbacks.
                        if (percentComplete < 5) {
                            percentComplete = 5;
                        }
                        // percentComplete is reassigned above, so the lambda needs this final
                        // copy; post runs the update on the view's UI thread.
                        final int progressCopy=percentComplete;
                        progressBar.post(() -> progressBar.setProgress(progressCopy));

                    }

                    @Override
                    public void onError(String message) {

                        // The error is shown as a dialog, and the bar stays as it is.
                        TwilioManager.getInstance().showMessageDialog(message);

                    }

                    @Override
                    public void onComplete() {
                        progressBar.post(() -> progressBar.setVisibility(View.GONE));
                    }
                });
                // Returning skips the final hide, so the bar stays up while the upload runs.
                return;
            }
        }
        // Recycled holders may still show a bar from an earlier upload, so every message that is
        // not tracked hides it.
        progressBar.setVisibility(View.GONE);

    }

}
