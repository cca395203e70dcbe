/*
 * Presents a stored channel, joined with its members, attributes and last message, as a ChatKit
 * dialog. Every value is computed on each call from the loaded relations plus the current identity
 * from TwilioManager, and nothing is cached. The other members are those whose identity differs
 * from the current one, and their users come from the joined UserEntity, which may be absent.
 * Named attributes drive the title, the per-user flag and the choice of avatar. Member identities
 * must be non-null, because equals is called on them.
 */
package com.obbetix.messenger.android.data.entities.chatkit;

import android.util.Log;

import com.obbetix.messenger.android.data.entities.ChannelAttribute;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.MemberEntity;
import com.obbetix.messenger.android.data.entities.relations.ChannelWithMembersAttributesAndLastMessage;
import com.obbetix.messenger.android.data.entities.relations.MemberWithUser;
import com.obbetix.messenger.android.localisation.LocalisationManager;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IUser;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ChatKitChannel extends ChannelWithMembersAttributesAndLastMessage
        implements IDialog<ChatKitMessage> {

  /**
   * Supplies the localized strings used for titles and labels.
   */
  private LocalisationManager localizer = LocalisationManager.getInstance();

  @Override
  public String getDialogName() {
    String title = computeTitle();
    // A flagged channel gets a fixed symbol and a space in front of the computed title.
    return isFlagged() ? "\uD83C\uDFF4" + " " + title : title;
  }

  @Override
  public String getDialogPhoto() {
    ChatKitUser user = findRelevantUser();

    // There is no photo when no member has a loaded user.
    return user != null ? user.getAvatar() : null;
  }

  /**
   * Tries sources in order: for a dealer-authenticated session, the member named by the shopUserId
   * attribute; then, when genericRequestInitiator is the current identity, the first other user;
   * when it names someone else, the other user with that identity; and otherwise the first other
   * user.
   */
  private ChatKitUser findRelevantUser() {
    ConsumerAuthSessionData authSessionData = TwilioManager.getInstance().getAuthSessionData();
    String currentIdentity = TwilioManager.getInstance().getIdentity();

    // Assumes the session data is non-null, since getType is called on it directly.
    if (authSessionData.getType() == ConsumerAuthSessionData.UserType.DEALER_AUTHENTICATED) {
      String shopUserIdentity = getAttributeValue("shopUserId");
      if (shopUserIdentity != null) {
        ChatKitUser user = findUserByIdentity(shopUserIdentity);

        if (user != null) {
          return user;
        }
      }
    }

    String requestInitiatorIdentity = getAttributeValue("genericRequestInitiator");

    if (requestInitiatorIdentity != null &&
            requestInitiatorIdentity.equals(currentIdentity)) {
      ChatKitUser user = getUsers().stream().findFirst().orElse(null);

      if (user != null) {
        return user;
      }

    } else if (requestInitiatorIdentity != null) {
      ChatKitUser user = getUsers().stream()
              .filter(otherUser -> otherUser.getId().equals(requestInitiatorIdentity))
              .findFirst().orElse(null);

      if (user != null) {
        return user;
      }
    }

    return getUsers().stream().findFirst().orElse(null);
  }

  private ChatKitUser findUserByIdentity(String identity) {
    // Searches every member, including the current one, so the shopUserId path can return the
    // current user.
    return channelWithMembersAndAttributes.channelWithMembers.memberEntities.stream()
            .filter(x -> x.userEntity != null && x.memberEntity.identity.equals(identity))
            .map(x -> x.userEntity)
            .findAny()
            .orElse(null);
  }

  @Override
  public List<ChatKitUser> getUsers() {
    // Keeps member order and drops members without a loaded user.
    return getOtherMembers().stream()
            .filter(member -> member.userEntity != null)
            .map(member -> member.userEntity)
            .collect(Collectors.toList());
  }

  @Override
  public int getUnreadCount() {
    // A null count reads as 0; a value beyond int range wraps when narrowed by intValue.
    Long unconsumedMessageCount = getChannelEntity().unconsumedMessageCount;
    if (unconsumedMessageCount != null) {
      return unconsumedMessageCount.intValue();
    } else {
      return 0;
    }
  }

  public List<ChannelAttribute> getAttributes() {
    return channelWithMembersAndAttributes.attributes;
  }

  public Map<String, String> getAttributeMap() {
    // Collectors.toMap throws IllegalStateException when two attributes share a name, and a
    // NullPointerException when a value is null.
    return channelWithMembersAndAttributes.attributes.stream()
            .collect(Collectors.toMap(
                    a -> a.name,
                    a -> a.value));
  }

  private String getAttributeValue(String name) {
    // With duplicate names, findAny may return any one of the matching values; attribute names
    // must be non-null.
    return channelWithMembersAndAttributes.attributes.stream()
            .filter(attribute -> attribute.name.equals(name))
            .map(attribute -> attribute.value)
            .findAny()
            .orElse(null);
  }

  public ChannelEntity getChannelEntity() {
    return channelWithMembersAndAttributes.channelWithMembers.channelEntity;
  }

  public Date getCreatedDate() {
    return getChannelEntity().createdDate;
  }

  public String getGuid() {
    return channelWithMembersAndAttributes.channelWithMembers.channelEntity.guid;
  }

  @Override
  public ChatKitMessage getLastMessage() {
    return lastMessage;
  }

  // Comma-separated names of the other members; falls back to the member guid when no user is known
  public String getParticipantNames() {
    StringBuilder participantNames = new StringBuilder();
    getOtherMembers().forEach(x -> {
      if (participantNames.length() > 0) {
        participantNames.append(", ");
      }

      participantNames.append(x.userEntity != null ? x.userEntity.name : x.memberEntity.guid);
    });

    return participantNames.toString();
  }

  public IUser getCurrentUser() {
    String currentUserIdentity = TwilioManager.getInstance().getIdentity();

    return channelWithMembersAndAttributes.channelWithMembers.memberEntities.stream()
            .filter(x -> x.userEntity != null)
            .<IUser>map(x -> x.userEntity)
            .filter(user -> user.getId().equals(currentUserIdentity))
            .findAny()
            .orElse(new IUser() {
              @Override
              public String getName() {
                return localizer.getString(R.string.unknown);
              }

              @Override
              public String getAvatar() {
                return null;
              }

              @Override
              public String getId() {
                return TwilioManager.getInstance().getIdentity();
              }
            });
  }

  public List<ChatKitUser> getOnlineUsers() {
    // The online field is unboxed here, so it must be non-null for every member that has a user.
    return channelWithMembersAndAttributes.channelWithMembers.memberEntities.stream()
            .filter(x -> x.userEntity != null && x.userEntity.online &&
                    !x.userEntity.identity.equals(TwilioManager.getInstance().getIdentity()))
            .map(x -> x.userEntity)
            .collect(Collectors.toList());
  }

  public List<MemberWithUser> getOtherMembers() {
    String currentUserIdentity = TwilioManager.getInstance().getIdentity();
    return channelWithMembersAndAttributes.channelWithMembers.memberEntities.stream()
            .filter(membership -> !membership.memberEntity.identity.equals(currentUserIdentity))
            .collect(Collectors.toList());
  }

  public String getParticipantsLabel() {
    // Both zero and more than three members give the count label with "[x]" replaced, for example
    // "5"; one to three members give their names.
    int participantCount = getOtherMembers().size();
    if (participantCount == 0) {
      return localizer.getString(R.string.participants_number).replace("[x]", participantCount + "");
    } else if (participantCount <= 3) {
      return getParticipantNames();
    } else {
      return localizer.getString(R.string.participants_number).replace("[x]", participantCount + "");
    }
  }

  public List<ChatKitUser> getUsersWhoReadMessage(ChatKitMessage message) {
    // Only messages by the current user that already have a sid can have readers, so every other
    // message returns an empty list.
    if (!message.isSent()) {
      return new LinkedList<>();
    }

    // A member has read the message when its last consumed index is at least the message index,
    // for example indexes 7 and 9 count for message 7 while 6 does not; the message index must be
    // non-null.
    return getOtherMembers().stream()
            .filter(x -> x.userEntity != null && x.memberEntity.lastConsumedMessageIndex != null
                    && x.memberEntity.lastConsumedMessageIndex >= message.getIndex())
            .map(x -> x.userEntity).collect(Collectors.toList());
  }

  public String getSid() {
    return getChannelEntity().sid;
  }

  public String computeTitle() {
    // Counts all members, the current one included, so 1 means the user is alone in the channel.
    List<MemberEntity> memberEntities = channelWithMembersAndAttributes.channelWithMembers.memberEntities.stream()
            .map(member -> member.memberEntity)
            .collect(Collectors.toList());

    if (memberEntities.size() == 0) {
      return localizer.getString(R.string.conversation);
    } else if (memberEntities.size() == 1) {
      return localizer.getString(R.string.personal_conversation);
    } else {
      if (getCurrentUser() == null) {
        return localizer.getString(R.string.unknown_conversation);
      } else {

        if (channelWithMembersAndAttributes.attributes.isEmpty()) {
          Log.d("ChannelWithMembersAndAttributes", "getTitle() metadata is empty");
        }

        // With two or more members, the title is the dealerName attribute, and the channel sid
        // when that attribute is absent.
        if (getAttributeValue("dealerName") != null) {
          return getAttributeValue("dealerName");
        }

        return channelWithMembersAndAttributes.channelWithMembers.channelEntity.sid;
      }
    }
  }

  public boolean isFlagged() {
    // Flags are kept per user under "flagged-" plus the current identity, and only the exact value
    // "YES" counts, case-sensitively.
    final String attrName = "flagged-" + getCurrentUser().getId();
    return getAttributeValue(attrName) != null && getAttributeValue(attrName).equals("YES");
  }
}
