package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

/**
 * Stand-in for ChatKit's MessagesList (the ChatKit library is not served), written from the app's
 * calls: a RecyclerView that shows the newest message at the bottom and asks its adapter for more
 * when the user scrolls near the oldest one.
 */
public class MessagesList extends RecyclerView {

    /**
     * Rows from the oldest one at which more messages are asked for.
     */
    private static final int LOAD_MORE_THRESHOLD = 5;

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true);
        setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            private int page = 0;
            private int requestedAtCount = -1;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int count = layoutManager.getItemCount();
                // One request per list size: the next one waits until the list has grown.
                if (count > requestedAtCount && layoutManager.findLastVisibleItemPosition() + LOAD_MORE_THRESHOLD > count) {
                    requestedAtCount = count;
                    page++;
                    adapter.onLoadMore(page, count);
                }
            }
        });
        super.setAdapter(adapter);
    }
}
