/*
 * Presents a stored message and its author as a ChatKit message. A body may start with a marker
 * prefix followed by JSON; isImage and isVin test the prefix, getImageInfo and getVinInfo parse
 * the remainder with Gson, and getText shows a localized label instead of the raw body.
 * prevMessage and nextMessage link neighbouring messages and take part in equals.
 */
package com.obbetix.messenger.android.data.entities.chatkit;

import com.google.gson.Gson;
import com.obbetix.messenger.android.data.DataFieldConverters;
import com.obbetix.messenger.android.data.entities.relations.MessageWithUser;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.messaging.model.ImageInfo;
import com.obbetix.messenger.android.messaging.model.VINInfo;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;
import java.util.Objects;

public class ChatKitMessage extends MessageWithUser
        implements MessageContentType, MessageContentType.Image, IMessage, Comparable<ChatKitMessage> {
    /**
     * Body prefix that marks an image message; the JSON after it is parsed into ImageInfo.
     */
    public static final String CONTENT_TYPE_IMAGE_PREFIX = "**IFM*JSON**IMAGE*";
    public static final byte CONTENT_TYPE_VIN = (byte) 23;
    /**
     * Body prefix that marks a VIN message; the JSON after it is parsed into VINInfo.
     */
    public static final String CONTENT_TYPE_VIN_PREFIX = "**IFM*JSON**VIN*";
    public static final String IMAGE_MESSAGE_URL = "http://cdn.carbuzz.com/gallery-images/840x560/580000/400/580475.jpg";
    /**
     * Neighbour links; equals compares only their guids, not the whole neighbouring message.
     */
    public ChatKitMessage nextMessage;
    public ChatKitMessage prevMessage;

    private LocalisationManager localizer = LocalisationManager.getInstance();


    @Override
    public String getText() {
        // Image is checked before VIN, so a body is labelled by the first prefix that matches.
        if (isImage()) {
            return "\uD83D\uDCF7 " + localizer.getString(R.string.image);
        }

        if (isVin()) {
            return localizer.getString(R.string.vin);
        }

        return messageEntity.body;
    }

    @Override
    public Date getCreatedAt() {
        return messageEntity.date;
    }

    @Override
    public IUser getUser() {
        // Without a joined user, the author identity serves as both name and id, with no avatar.
        if (user != null) {
            return user;
        }

        return new IUser() {
            @Override
            public String getName() {
                return messageEntity.authorIdentity;
            }

            @Override
            public String getAvatar() {
                return null;
            }

            @Override
            public String getId() {
                return messageEntity.authorIdentity;
            }
        };
    }

    @Override
    public String getImageUrl() {
        // Non-image messages return null instead of parsing.
        return isImage() ? getImageInfo().getImageUrl() : null;
    }

    @Override
    public int compareTo(ChatKitMessage o) {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (ChatKitMessage.class != obj.getClass()) {
            return false;
        }

        ChatKitMessage other = (ChatKitMessage) obj;

        // Equality spans index, guid, neighbour guids, sid, body, author name and creation date,
        // so the same message compares unequal once its sid is assigned or its neighbours change.
        return Objects.equals(getIndex(), other.getIndex()) &&
                Objects.equals(getId(), other.getId()) &&
                Objects.equals(prevMessage == null ? null : prevMessage.getId(), other.prevMessage == null ? null : other.prevMessage.getId()) &&
                Objects.equals(nextMessage == null ? null : nextMessage.getId(), other.nextMessage == null ? null : other.nextMessage.getId()) &&
                Objects.equals(messageEntity.sid, other.messageEntity.sid) &&
                Objects.equals(messageEntity.body, other.messageEntity.body) &&
                Objects.equals(getUser().getName(), other.getUser().getName()) &&
                Objects.equals(getCreatedAt(), other.getCreatedAt());
    }

    public ImageInfo getImageInfo() {
        if (!isImage()) {
            return null;
        }
        // Drops the prefix and parses the rest, so "**IFM*JSON**IMAGE*{...}" yields "{...}";
        // malformed JSON makes Gson throw.
        return new Gson().fromJson(this.messageEntity.body.substring(CONTENT_TYPE_IMAGE_PREFIX.length()), ImageInfo.class);
    }

    public Long getTimestamp() {
        return DataFieldConverters.toLong(messageEntity.date);
    }

    // Only channels carry a flag (ChannelFunctions.flagChannel); a message has none.
    public boolean isFlagged() {
        return false;
    }

    public Long getIndex() {
        return messageEntity.index;
    }

    @Override
    public String getId() {
        return messageEntity.guid;
    }

    public VINInfo getVinInfo() {
        if (!isVin()) {
            return null;
        }
        // Same prefix stripping as for images, using the VIN prefix length.
        return new Gson().fromJson(this.messageEntity.body.substring(CONTENT_TYPE_VIN_PREFIX.length()), VINInfo.class);
    }

    public boolean isImage() {
        return messageEntity.body != null && messageEntity.body.startsWith(CONTENT_TYPE_IMAGE_PREFIX);
    }

    public boolean isAuthoredByCurrentUser() {
        // Null-safe, so a null author matches a null current identity.
        return Objects.equals(messageEntity.authorIdentity, TwilioManager.getInstance().getIdentity());
    }

    public boolean isSent() {
        // A message counts as sent only when the current user wrote it and the service has given
        // it a sid, so messages from others are never sent.
        return isAuthoredByCurrentUser() && messageEntity.sid != null;
    }

    public boolean isVin() {
        return messageEntity.body != null && messageEntity.body.startsWith(CONTENT_TYPE_VIN_PREFIX);
    }
}
