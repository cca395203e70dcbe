/*
 * Local record of a channel member, copied from a Twilio Member. channelGuid and lastConsumedDate
 * are left for other code to set.
 */
package com.obbetix.messenger.android.data.entities;

import com.twilio.chat.Member;

import java.util.Date;
import java.util.Objects;

public class MemberEntity {
    public String guid;
    public String sid;
    public Long lastConsumedMessageIndex;
    public Date lastConsumedDate;

    public String channelGuid;
    public String identity;

    public MemberEntity() {
    }

    public MemberEntity(Member member) {
        // The guid reuses the member sid, so both fields hold the same value after construction.
        this.guid = member.getSid();
        this.sid = member.getSid();
        this.identity = member.getIdentity();
        this.lastConsumedMessageIndex = member.getLastConsumedMessageIndex();
    }

    /**
     * Copies the index only when it differs and returns whether it changed; the comparison is
     * null-safe, so 5 against 5 gives false and null against 3 gives true.
     */
    public boolean updateLastConsumedIndex(Member member) {
        if (Objects.equals(lastConsumedMessageIndex, member.getLastConsumedMessageIndex())) {
            return false;
        } else {
            lastConsumedMessageIndex = member.getLastConsumedMessageIndex();
            return true;
        }
    }
}
