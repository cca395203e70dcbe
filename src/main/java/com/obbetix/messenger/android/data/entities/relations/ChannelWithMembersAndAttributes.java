/*
 * Room relation result that wraps ChannelWithMembers and also loads the ChannelAttribute rows
 * whose channelGuid matches the embedded channel's guid column.
 */
package com.obbetix.messenger.android.data.entities.relations;

import androidx.room.Embedded;
import androidx.room.Relation;

import com.obbetix.messenger.android.data.entities.ChannelAttribute;

import java.util.List;

public class ChannelWithMembersAndAttributes {
    @Embedded public ChannelWithMembers channelWithMembers;
    @Relation(parentColumn = "guid", entityColumn = "channelGuid")
    public List<ChannelAttribute> attributes;
}
