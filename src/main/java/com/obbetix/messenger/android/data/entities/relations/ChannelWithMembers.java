/*
 * Room relation result that loads a channel row together with every member row whose channelGuid
 * equals the channel's guid, each member carrying its user through MemberWithUser.
 */
package com.obbetix.messenger.android.data.entities.relations;

import androidx.room.Embedded;
import androidx.room.Relation;

import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.MemberEntity;

import java.util.List;

public class ChannelWithMembers {
    @Embedded public ChannelEntity channelEntity;
    @Relation(entity = MemberEntity.class, parentColumn = "guid", entityColumn = "channelGuid")
    public List<MemberWithUser> memberEntities;
}
