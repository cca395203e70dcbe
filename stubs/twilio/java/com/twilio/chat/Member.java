/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import java.util.Date;

/**
 * A member of a channel, seen through one client's Channel.
 */
public class Member {
    public enum UpdateReason { LAST_CONSUMED_MESSAGE_INDEX }

    private final Channel channel;
    private final ChatService.MemberData data;

    Member(Channel channel, ChatService.MemberData data) {
        this.channel = channel;
        this.data = data;
    }

    public String getSid() {
        return data.sid;
    }

    public String getIdentity() {
        return data.identity;
    }

    /**
     * Null until the member consumed a message.
     */
    public Long getLastConsumedMessageIndex() {
        return data.lastConsumedIndex;
    }

    /**
     * When the member last consumed, ISO 8601 in UTC; null until then.
     */
    public String getLastConsumptionTimestamp() {
        Date date = data.lastConsumedDate;
        return date == null ? null : ChatService.iso8601(date);
    }

    public Channel getChannel() {
        return channel;
    }
}
