/*
 * Passes the incoming List to MessageDao.linkMessages and returns that same list instance, so one
 * shared RxJava Function can sit in a map step.
 */
package com.obbetix.messenger.android.data.dao;

import io.reactivex.functions.Function;

import java.util.List;

public final class MessageListSortFunction implements Function {
    public static final MessageListSortFunction INSTANCE = new MessageListSortFunction();

    private MessageListSortFunction() {
    }

    @Override
    public final Object apply(final Object it) {
        final List messages = (List) it;
        MessageDao.linkMessages(messages);
        return messages;
    }
}
