package com.obbetix.messenger.android.messaging.chatkit;

import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.stfalcon.chatkit.dialogs.b_2;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ChannelsListAdapter extends b_2 {

    public ChannelsListAdapter(int holderId, Class holdersContainer, c.e.a.h.a_2 imageLoader) {
        super(holderId, holdersContainer, imageLoader);
    }


    /**
     * Sorts newest first, using d().b() when d() is non-null and the created date otherwise.
     * Channels with no date at all go last. For example, 10:00, none and 11:00 sort as 11:00,
     * 10:00, none.
     */
    public void sortChannels() {
        Collections.sort(items, new Comparator<ChatKitChannel>() {
            @Override
            public int compare(ChatKitChannel o1, ChatKitChannel o2) {
                Date date1;
                if (o1.d() != null) {
                    date1 = o1.d().b();
                } else {
                    date1 = o1.getCreatedDate();
                }
                Date date2;
                if (o2.d() != null) {
                    date2 = o2.d().b();
                } else {
                    date2 = o2.getCreatedDate();
                }
                if (date1 == null && date2 == null) {
                    return 0;
                } else if (date1 == null) {
                    return 1;
                } else if (date2 == null) {
                    return -1;
                } else {
                    if (date1.after(date2)) {
                        return -1;
                    } else if (date1.before(date2)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });

        // Runs after the sort has finished reordering items.
        l();
    }
}
