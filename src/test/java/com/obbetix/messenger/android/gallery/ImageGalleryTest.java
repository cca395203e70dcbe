package com.obbetix.messenger.android.gallery;

import static com.obbetix.messenger.android.messaging.ConversationTest.channel;
import static com.obbetix.messenger.android.messaging.ConversationTest.chatClient;
import static com.obbetix.messenger.android.messaging.ConversationTest.logInJo;
import static com.obbetix.messenger.android.messaging.ConversationTest.open;
import static com.obbetix.messenger.android.messaging.ConversationTest.send;
import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.messaging.ConversationActivity;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.twilio.chat.Channel;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;

import org.junit.Test;

/**
 * Job 15: a tap on an image in a conversation opens the channel's images at that one.
 */
public class ImageGalleryTest extends AppTestCase {

    @Test
    public void galleryOpensAtTheTappedImage() throws Exception {
        logInJo();
        Channel channel = channel(chatClient("du-anna", "Anna Parts"), "du-anna", "cust-jo");
        send(channel, image("AA"), "The other side:", image("BB"), "Which one?");
        ConversationActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.messagesList);
        waitFor("the conversation", () -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ImageGalleryActivity gallery = next(activity, ImageGalleryActivity.class);
        ViewPager pager = ((ScrollGalleryView) gallery.findViewById(R.id.scroll_gallery_view)).getViewPager();
        waitFor("both images, the tapped one shown", () -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1
                && pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        // A tap on a text opens nothing.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }

    /** An image message whose image and preview the backend stand-in serves. */
    private static String image(String initials) {
        String url = "https://api.messaging.example/v1/chat/customer/avatar_from_initials/";
        return ChatKitMessage.CONTENT_TYPE_IMAGE_PREFIX + "{\"imageUrl\":\"" + url + initials + "\",\"previewUrl\":\"" + url + initials.charAt(0) + "\"}";
    }
}
