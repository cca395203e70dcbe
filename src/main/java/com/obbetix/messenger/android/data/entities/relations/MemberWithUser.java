/*
 * Room relation result pairing a member row with the ChatKitUser row whose guid matches the
 * member's userId column; Room loads the user in a separate query.
 */
package com.obbetix.messenger.android.data.entities.relations;

import androidx.room.Embedded;
import androidx.room.Relation;

import com.obbetix.messenger.android.data.entities.MemberEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitUser;

public class MemberWithUser {
    @Embedded
    public MemberEntity memberEntity;

    @Relation(
            parentColumn = "userId",
            entityColumn = "guid"
    )
    public ChatKitUser userEntity;
}
