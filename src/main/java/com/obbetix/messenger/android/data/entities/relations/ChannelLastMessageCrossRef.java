/*
 * Room join-table row pairing a channel guid with a message guid; the pair is the composite
 * primary key, so each pair appears only once.
 */
package com.obbetix.messenger.android.data.entities.relations;

import androidx.annotation.NonNull;
import androidx.room.Entity;

@Entity(primaryKeys = {"channelGuid", "messageGuid"})
public class ChannelLastMessageCrossRef {
    @NonNull
    public String channelGuid;
    @NonNull
    public String messageGuid;
}
