package com.stfalcon.chatkit.messages;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ChatKit's MessagesListAdapter (the ChatKit library is not served), written from the
 * app's calls: keeps the messages newest first in items, each shown by the holder that its
 * MessageHolders chooses (incoming or outgoing by the sender id, and by content type).
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder> {

    /**
     * Every item here is a message: this stub adds no date headers, unlike ChatKit, whose adapter
     * also inserts a Date item between messages of different days.
     */
    protected List<Wrapper> items = new ArrayList<>();

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private RecyclerView recyclerView;
    private OnLoadMoreListener loadMoreListener;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType((IMessage) items.get(position).item, senderId);
    }

    @Override
    public MessageHolders.BaseMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.create(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(MessageHolders.BaseMessageViewHolder holder, int position) {
        MESSAGE message = (MESSAGE) items.get(position).item;
        holder.imageLoader = imageLoader;
        holder.itemView.setOnClickListener(view -> {
            if (onMessageClickListener != null) {
                onMessageClickListener.onMessageClick(message);
            }
        });
        holder.onBind(message);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Adds the newest message at the start (the bottom of the list), scrolling to it if asked.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, new Wrapper<>(message));
        notifyItemInserted(0);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Adds older messages after the shown ones; they are expected newest first, or oldest first
     * when reverse is set.
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (reverse) {
            Collections.reverse(messages);
        }
        int oldSize = items.size();
        for (MESSAGE message : messages) {
            items.add(new Wrapper<>(message));
        }
        notifyItemRangeInserted(oldSize, messages.size());
    }

    /**
     * Replaces the shown message with the same id; false when none is shown.
     */
    public boolean update(MESSAGE message) {
        int position = findPosition(message.getId());
        if (position < 0) {
            return false;
        }
        items.set(position, new Wrapper<>(message));
        notifyItemChanged(position);
        return true;
    }

    public void delete(MESSAGE message) {
        int position = findPosition(message.getId());
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void delete(List<MESSAGE> messages) {
        messages.forEach(this::delete);
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    void onLoadMore(int page, int totalItemsCount) {
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(page, totalItemsCount);
        }
    }

    private int findPosition(String id) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i).item;
            if (item instanceof IMessage && ((IMessage) item).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public interface OnLoadMoreListener {

        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {

        void onMessageClick(MESSAGE message);
    }

    /**
     * One shown item.
     */
    public static class Wrapper<DATA> {

        public DATA item;

        Wrapper(DATA item) {
            this.item = item;
        }
    }
}
