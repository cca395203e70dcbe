/*
 * Dialog list adapter for ChatKitChannel items that adds a newest-first sort; sortChannels
 * reorders the inherited item list in place and then asks the list to redraw.
 */
package com.obbetix.messenger.android.messaging.chatkit;

import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ChannelsListAdapter extends DialogsListAdapter<ChatKitChannel> {

    public ChannelsListAdapter(int itemLayoutId, Class holderClass, com.stfalcon.chatkit.commons.ImageLoader imageLoader) {
        super(itemLayoutId, holderClass, imageLoader);
    }


    /**
     * Sorts newest first, by the last message's date when there is one and the created date otherwise.
     * Channels with no date at all go last. For example, 10:00, none and 11:00 sort as 11:00,
     * 10:00, none.
     */
    public void sortChannels() {
        // items is the adapter's inherited backing list, so sorting it changes what every later
        // bind shows; Collections.sort is stable, so channels whose dates compare equal keep their
        // previous relative order.
        Collections.sort(items, new Comparator<ChatKitChannel>() {
            @Override
            public int compare(ChatKitChannel o1, ChatKitChannel o2) {
                Date date1;
                // If the last message has a null timestamp the channel counts as having no date,
                // without falling back to the created date.
                if (o1.getLastMessage() != null) {
                    date1 = o1.getLastMessage().getCreatedAt();
                } else {
                    date1 = o1.getCreatedDate();
                }
                Date date2;
                if (o2.getLastMessage() != null) {
                    date2 = o2.getLastMessage().getCreatedAt();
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

        // Without a full data-set notification the screen keeps showing rows in their old
        // positions.
        notifyDataSetChanged();
    }
}
