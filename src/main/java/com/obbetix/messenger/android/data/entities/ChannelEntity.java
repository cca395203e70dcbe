/*
 * Local record of a chat channel, keyed by a locally made guid that stays separate from the
 * service sid.
 */
package com.obbetix.messenger.android.data.entities;

import com.twilio.chat.Channel;
import com.twilio.chat.internal.DateUtils;

import java.util.Date;
import java.util.UUID;

public class ChannelEntity {
    public String guid;
    public String sid;

    public Date createdDate;
    public Date lastModifiedDate;
    public Long unconsumedMessageCount;

    public String placeholderId;

    public ChannelEntity() {
    }

    public ChannelEntity(Channel channel) {
        // The guid is a new random UUID on every call, so two entities built from the same Channel
        // never share a guid.
        this.guid = UUID.randomUUID().toString();
        this.sid = channel.getSid();
        this.createdDate = channel.getDateCreatedAsDate();
        // The update date arrives as an ISO 8601 string and is parsed into a Date here.
        this.lastModifiedDate = DateUtils.parseIso8601DateTime(channel.getDateUpdated());
    }

    public void updateLastModifiedDate(Channel chatChannel) {
        // Takes the last message date, not the channel update date that the constructor used.
        lastModifiedDate = chatChannel.getLastMessageDate();
    }
}
