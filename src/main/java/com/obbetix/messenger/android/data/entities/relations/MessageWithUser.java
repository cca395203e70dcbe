/*
 * Room relation result pairing a message row with the ChatKitUser row whose guid matches the
 * message's authorId, so each message comes back with its author.
 */
package com.obbetix.messenger.android.data.entities.relations;

import androidx.room.Embedded;
import androidx.room.Relation;

import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitUser;

public class MessageWithUser {
    @Embedded public MessageEntity messageEntity;

    @Relation(
        parentColumn = "authorId",
        entityColumn = "guid"
    )
    public ChatKitUser user;
}
