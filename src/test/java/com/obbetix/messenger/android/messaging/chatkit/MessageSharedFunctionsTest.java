/*
 * Builds a message from one author plus an optional next message at a chosen gap, then asks
 * MessageSharedFunctions what the time view's visibility should be.
 */
package com.obbetix.messenger.android.messaging.chatkit;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;

import java.util.Date;

import org.junit.Test;

/**
 * The rule behind the shown times: a message's time is hidden only when the same author's next
 * message follows within five whole minutes.
 */
public class MessageSharedFunctionsTest extends AppTestCase {

    @Test
    public void timeHiddenOnlyBeforeTheSameAuthorsNextMessageWithinFiveMinutes() {
        // A gap of 299,999 ms is under five minutes, so the time hides. Exactly 300,000 ms shows
        // it, so the limit is strict.
        assertEquals(View.GONE, timeVisibility("du-anna", 299_999));
        assertEquals(View.VISIBLE, timeVisibility("du-anna", 300_000));
        // A different next author shows the time even after one second, and having no next message
        // shows it too.
        assertEquals(View.VISIBLE, timeVisibility("cust-jo", 1_000));
        assertEquals(View.VISIBLE, timeVisibility(null, 0));
    }

    /** The time's visibility of Anna's message followed (after gap ms) by one of the next author, if any. */
    private static int timeVisibility(String nextAuthor, long gap) {
        ChatKitMessage message = message("du-anna", 0);
        message.nextMessage = nextAuthor == null ? null : message(nextAuthor, gap);
        TextView time = new TextView(app());
        // Starting from INVISIBLE proves that updateTimeVisibility sets the result either way,
        // since neither expected value matches it.
        time.setVisibility(View.INVISIBLE);
        new MessageSharedFunctions().updateTimeVisibility(time, message, new ChatKitChannel());
        return time.getVisibility();
    }

    private static ChatKitMessage message(String author, long time) {
        ChatKitMessage message = new ChatKitMessage();
        message.messageEntity = new MessageEntity();
        message.messageEntity.authorIdentity = author;
        // Both messages share one base instant, so only the gap tells them apart.
        message.messageEntity.date = new Date(1_600_000_000_000L + time);
        return message;
    }
}
