/*
 * Room relation result that adds one message to a channel with its members and attributes. Room
 * finds the ChannelLastMessageCrossRef rows by channelGuid, then loads the ChatKitMessage whose
 * guid equals that row's messageGuid.
 */
package com.obbetix.messenger.android.data.entities.relations;

import androidx.room.Embedded;
import androidx.room.Junction;
import androidx.room.Relation;

import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;

public class ChannelWithMembersAttributesAndLastMessage {
    @Embedded public ChannelWithMembersAndAttributes channelWithMembersAndAttributes;

    @Relation(parentColumn = "guid", entityColumn = "guid", associateBy = @Junction(value = ChannelLastMessageCrossRef.class, parentColumn = "channelGuid", entityColumn = "messageGuid"))
    public ChatKitMessage lastMessage;
}
