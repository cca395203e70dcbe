/*
 * Local record of one chat message copied from a Twilio Message; the constructor leaves
 * channelGuid and placeholderId unset.
 */
package com.obbetix.messenger.android.data.entities;

import com.twilio.chat.Message;

import java.util.Date;

public class MessageEntity {
    public String guid;
    public String sid;
    public Long index;

    public String channelGuid;

    public String authorIdentity;
    public String body;
    public Date date;

    public String placeholderId;

    public MessageEntity() {
    }

    public MessageEntity(Message message) {
        // The guid starts equal to the message sid.
        this.guid = message.getSid();
        this.sid = message.getSid();

        this.authorIdentity = message.getAuthor();
        this.date = message.getDateCreatedAsDate();
        this.index = message.getMessageIndex();
        this.body = message.getMessageBody();
    }

    /**
     * Refreshes only sid, date and index; guid, author and body keep their current values, so guid
     * stays as first assigned even when sid changes.
     */
    public void updateFromMessage(Message message) {
        this.sid = message.getSid();
        this.date = message.getDateCreatedAsDate();
        this.index = message.getMessageIndex();
    }
}
