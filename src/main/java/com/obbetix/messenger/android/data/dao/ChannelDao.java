/*
 * Keeps the locally stored channels, their members and their string attributes in step with Twilio
 * chat objects. Subclasses supply the abstract lookups and writes, and the concrete methods build
 * on them. Most concrete methods first look a channel up by Twilio sid or local guid and return
 * quietly when it isn't stored. A few reach out to Twilio: TwilioManager marks a channel read and
 * supplies the current user's identity, and ChannelFunctions creates the remote channel for a
 * locally created one.
 */
package com.obbetix.messenger.android.data.dao;

import android.util.Log;

import com.obbetix.messenger.android.data.entities.ChannelAttribute;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.MemberEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.obbetix.messenger.android.twilio.functions.ChannelFunctions;
import com.twilio.chat.Attributes;
import com.twilio.chat.Member;
import com.twilio.chat.internal.DateUtils;

import io.reactivex.Flowable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChannelDao {

    /**
     * Built from the runtime class, so log lines carry the concrete subclass name.
     */
    private final String TAG = getClass().getName();

    /**
     * The local count is zeroed and saved before Twilio is told, so the UI clears even without a
     * remote call. A null count is not treated as zero here, so it gets written as 0.
     */
    public void clearUnconsumedCount(String channelGuid) {
        ChannelEntity channelEntity = getChannelByGuid(channelGuid);
        if (channelEntity == null)
            return;
        if (channelEntity.unconsumedMessageCount != null && channelEntity.unconsumedMessageCount == 0)
            return;

        channelEntity.unconsumedMessageCount = 0L;
        updateChannel(channelEntity);

        // A channel with no sid has no known Twilio counterpart, so only the local count is
        // cleared.
        if (channelEntity.sid == null)
            return;

        TwilioManager.getInstance().markChannelRead(channelEntity.sid);
    }

    /**
     * Flattens the top-level JSON keys into a name-to-string map. A key whose value fails to read
     * is logged and left out, so syncAttributes then deletes any stored attribute of that name.
     */
    public void updateAttributes(ChannelEntity channelEntity, Attributes attributes) {
        JSONObject jsonObject = attributes.getJSONObject();
        // With no JSON, stored attributes are left as they are rather than all deleted.
        if (jsonObject == null)
            return;

        Map<String, String> attributeMap = new HashMap<>();
        jsonObject.keys().forEachRemaining(key -> {
            try {
                String value = jsonObject.getString(key);
                attributeMap.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error saving attributes");
            }
        });

        syncAttributes(channelEntity, attributeMap);
    }

    /**
     * Diffs stored attributes against the map by name: changed values are updated, new names
     * inserted with a random guid, and stored names missing from the map deleted. Example: stored
     * {a=1, b=2} and map {a=1, c=3} leave a untouched, insert c and delete b.
     */
    public void syncAttributes(ChannelEntity channelEntity, Map<String, String> attributeMap) {

        List<ChannelAttribute> attributeEntityList = getAttributes(channelEntity.guid);

        attributeMap.keySet().iterator().forEachRemaining(key -> {
            ChannelAttribute attribute = attributeEntityList.stream()
                    .filter(attributeEntity -> attributeEntity.name.equals(key)).findFirst().orElse(null);

            String value = attributeMap.get(key);

            if (attribute != null) {
                // Removed before the value check so that matched attributes, changed or not, are
                // not deleted by the final pass.
                attributeEntityList.remove(attribute);
                if (attribute.value.equals(value))
                    return;
                attribute.value = value;
                updateAttribute(attribute);
            } else {
                attribute = new ChannelAttribute();
                attribute.guid = UUID.randomUUID().toString();
                attribute.channelGuid = channelEntity.guid;
                attribute.name = key;
                attribute.value = value;
                insertAttribute(attribute);
            }
        });

        // Attributes no longer present on the channel are removed
        attributeEntityList.forEach(this::deleteAttribute);
    }

    /**
     * The channel row is rewritten, with a new lastModifiedDate, only when mergeMembers reports a
     * change.
     */
    public void syncMembers(String sid, List<Member> memberList) {
        ChannelEntity channel = getChannelBySid(sid);
        if (channel == null)
            return;

        boolean hasChanges = mergeMembers(channel, memberList);

        if (hasChanges) {
            channel.lastModifiedDate = new Date(System.currentTimeMillis());
            updateChannel(channel);
        }
    }

    /**
     * Matches Twilio members to stored ones by identity. Unknown identities are inserted, and
     * known ones are updated only when updateLastConsumedIndex returns true. Stored members absent
     * from the list are deleted. Example: stored {x, y} and remote {y, z} insert z, delete x, and
     * return true.
     */
    public boolean mergeMembers(ChannelEntity channel, List<Member> memberList) {
        List<MemberEntity> memberEntityList = getMembers(channel.guid);
        boolean hasChanges = false;
        for (Member member : memberList) {
            MemberEntity memberEntity = memberEntityList.stream()
                    .filter(storedMember -> storedMember.identity.equals(member.getIdentity())).findAny().orElse(null);

            if (memberEntity == null) {
                memberEntity = new MemberEntity(member);
                memberEntity.channelGuid = channel.guid;
                insertMember(memberEntity);
                hasChanges = true;
            } else {
                if (memberEntity.updateLastConsumedIndex(member)) {
                    updateMember(memberEntity);
                    hasChanges = true;
                }
                // Whatever is left in the working list after the loop is a stored member with no
                // Twilio counterpart.
                memberEntityList.remove(memberEntity);
            }
        }

        if (memberEntityList.size() > 0) {
            memberEntityList.forEach(this::deleteMember);
            hasChanges = true;
        }
        return hasChanges;
    }

    /**
     * The given value is stored as is, null included.
     */
    public void setUnconsumedMessageCount(String sid, Long unconsumedMessageCount) {
        ChannelEntity channel = getChannelBySid(sid);
        if (channel == null)
            return;

        channel.unconsumedMessageCount = unconsumedMessageCount;
        updateChannel(channel);
    }

    /**
     * Unlike mergeMembers, this copies the index and the parsed timestamp and saves every time,
     * with no change check.
     */
    public void updateConsumption(Member member) {
        ChannelEntity channel = getChannelBySid(member.getChannel().getSid());
        if (channel == null)
            return;

        MemberEntity memberEntity = getMember(channel.guid, member.getIdentity());
        if (memberEntity == null)
            return;

        memberEntity.lastConsumedMessageIndex = member.getLastConsumedMessageIndex();
        memberEntity.lastConsumedDate = DateUtils.parseIso8601DateTime(member.getLastConsumptionTimestamp());

        updateMember(memberEntity);
    }

    public void addMember(Member member) {
        ChannelEntity channel = getChannelBySid(member.getChannel().getSid());
        if (channel == null)
            return;

        // An identity already stored for this channel is not inserted a second time.
        if (getMember(channel.guid, member.getIdentity()) != null)
            return;

        MemberEntity memberEntity = new MemberEntity(member);
        memberEntity.channelGuid = channel.guid;
        insertMember(memberEntity);
    }

    /**
     * Returns an existing channel whose other members match. Otherwise it writes a new local
     * channel with no sid, then its attributes and members, and asks ChannelFunctions to create
     * the Twilio channel for that guid. The channel row is inserted first because the attribute
     * and member rows reference its guid.
     */
    public ChatKitChannel getOrCreateChannel(List<String> memberIdentities, Map<String, String> attributes) {

        Optional<ChatKitChannel> optional = findChannelWithMembers(memberIdentities);
        if (optional.isPresent())
            return optional.get();

        ChannelEntity channelEntity = new ChannelEntity();
        channelEntity.guid = UUID.randomUUID().toString();
        // Both dates share a single Date instance.
        channelEntity.lastModifiedDate = channelEntity.createdDate = new Date();
        channelEntity.unconsumedMessageCount = 0L;

        insertChannel(channelEntity);
        syncAttributes(channelEntity, attributes);

        // By now findChannelWithMembers has removed the current user's identity from this list, so
        // only the other identities are inserted here.
        insertMember(memberIdentities.stream().map(identity -> {
            MemberEntity member = new MemberEntity();
            member.guid = UUID.randomUUID().toString();
            member.identity = identity;
            member.channelGuid = channelEntity.guid;
            return member;
        }).toArray(MemberEntity[]::new));

        // Reread as the ChatKitChannel view so the caller gets the joined channel, not the bare
        // entity.
        ChatKitChannel chatKitChannel = getChatKitChannel(channelEntity.guid);

        ChannelFunctions channelFunctions = new ChannelFunctions();
        channelFunctions.createTwilioChannel(chatKitChannel.getGuid());

        return chatKitChannel;
    }

    public void deleteChannels(List<String> deletedChannelSids) {
        // Sids with no stored channel are dropped rather than failing the batch.
        List<ChannelEntity> channels = deletedChannelSids.stream().map(this::getChannelBySid).filter(Objects::nonNull).collect(Collectors.toList());

        for (ChannelEntity channel : channels) {
            deleteChannel(channel);
        }
    }

    public void removeMember(Member member) {
        ChannelEntity channel = getChannelBySid(member.getChannel().getSid());
        if (channel == null)
            return;

        // The current user leaving drops the whole channel
        if (member.getIdentity().equals(TwilioManager.getInstance().getIdentity())) {
            deleteChannel(channel);
        }

        MemberEntity memberEntity = getMember(channel.guid, member.getIdentity());
        if (memberEntity == null)
            return;

        deleteMember(memberEntity);
    }

    public void incrementUnconsumedCount(String channelSid) {
        ChannelEntity channelEntity = getChannelBySid(channelSid);
        if (channelEntity == null)
            return;
        // A null count counts as zero, so the first increment stores 1.
        if (channelEntity.unconsumedMessageCount == null)
            channelEntity.unconsumedMessageCount = 0L;
        channelEntity.unconsumedMessageCount++;
        updateChannel(channelEntity);
    }

    public abstract ChannelEntity getChannelByGuid(String guid);

    public abstract ChatKitChannel getChatKitChannel(String guid);

    public abstract Flowable<ChatKitChannel> observeChatKitChannel(String guid);

    public abstract Flowable<List<ChatKitChannel>> observeChannels();

    public abstract List<ChatKitChannel> getAllChannels();

    public abstract List<ChannelEntity> getAllChannelsExcept(List<String> channelSids);

    public abstract List<MemberEntity> getMembers(String channelGuid);

    public abstract ChannelEntity getChannelBySid(String sid);

    public abstract void insertChannel(ChannelEntity... channelEntity);

    public abstract void insertMember(MemberEntity... members);

    public abstract void updateChannel(ChannelEntity... channelEntity);

    public abstract void updateMember(MemberEntity memberEntity);

    public abstract void deleteChannel(ChannelEntity channel);

    public abstract void deleteAllExcept(List<String> channelSids);

    public abstract void deleteMember(MemberEntity memberEntity);

    public abstract List<ChannelAttribute> getAttributes(String channelGuid);

    public abstract void insertAttribute(ChannelAttribute channelAttribute);

    public abstract void updateAttribute(ChannelAttribute attributeEntity);

    public abstract void deleteAttribute(ChannelAttribute attributeEntity);

    public abstract List<ChannelEntity> getChannelsByIdentity(String identity);

    public abstract MemberEntity getMember(String channelGuid, String memberIdentity);

    // Removes the current user's identity from the given list before matching
    public Optional<ChatKitChannel> findChannelWithMembers(List<String> identities) {
        identities.remove(TwilioManager.getInstance().getIdentity());
        // Needs equal size plus containment, so remote others [b, c] match [c, b] but not [b].
        // findAny may return any matching channel.
        return getAllChannels().stream().filter(channel -> {
            List<String> otherMembers = channel.getOtherMembers().stream().map(member -> member.memberEntity.identity).collect(Collectors.toList());
            return otherMembers.size() == identities.size() && otherMembers.containsAll(identities);
        }).findAny();
    }
}
