/*
 * Shows a UserEntity to ChatKit with the name, identity as id, and an avatar URL built from the
 * name's initials and cached after the first build.
 */
package com.obbetix.messenger.android.data.entities.chatkit;

import com.obbetix.messenger.android.data.entities.UserEntity;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.stfalcon.chatkit.commons.models.IUser;

public class ChatKitUser extends UserEntity implements IUser {

    private String avatarUrl = null;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        // Only a non-null URL is cached, so a name with no initials returns null and is recomputed
        // on every call.
        if (avatarUrl == null) {
            String initials = getInitials();
            if (initials.length() == 0) {
                return null;
            }
            // Built from the customer chat URL, a fixed path and the initials.
            avatarUrl = TwilioManager.getInstance().getCustomerChatUrl() + "/avatar_from_initials/" + initials;
        }
        return avatarUrl;
    }

    @Override
    public String getId() {
        return identity;
    }

    private String getInitials() {
        String initialsText;
        StringBuffer initials = new StringBuffer(5);
        // Takes the first character of each space-separated word, so "Ana  de Souza" gives "AdS"
        // because the empty word between two spaces is skipped.
        if (this.name == null || this.name.length() == 0) {
            initialsText = "";
        } else {
            for (String word : this.name.split(" ")) {
                if (word.length() > 0) {
                    initials.append(word.charAt(0));
                }
            }
            // When every word is empty, as in "  ", the first character of the name is used, which
            // is a space.
            if (initials.length() != 0 || this.name.length() <= 0) {
                initialsText = initials.toString();
            } else {
                initialsText = "" + this.name.charAt(0);
            }
        }
        return initialsText;
    }
}
