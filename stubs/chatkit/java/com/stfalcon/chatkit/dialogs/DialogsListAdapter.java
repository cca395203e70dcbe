/*
 * Shows dialogs in a RecyclerView whose holders are built by reflection from the given class, and
 * hands each holder the image loader, date formatter and listeners at every bind; this stub keeps
 * only what the app calls, so the library's dialog styles and its methods for adding, updating or
 * sorting single dialogs are absent.
 */
package com.stfalcon.chatkit.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for ChatKit's DialogsListAdapter (the ChatKit library is not served), written from the
 * app's calls: shows its dialogs in rows of the given layout, each bound by a holder of the given
 * class, and reports taps and long presses.
 */
public class DialogsListAdapter<DIALOG extends IDialog> extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder<DIALOG>> {

    protected List<DIALOG> items = new ArrayList<>();

    private final int itemLayoutId;
    private final Class<? extends DialogViewHolder> holderClass;
    private final ImageLoader imageLoader;
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private OnDialogLongClickListener<DIALOG> onDialogLongClickListener;
    private DateFormatter.Formatter datesFormatter;

    /**
     * The holder class needs a public constructor taking the row view.
     */
    public DialogsListAdapter(int itemLayoutId, Class<? extends DialogViewHolder> holderClass, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.holderClass = holderClass;
        this.imageLoader = imageLoader;
    }

    @Override
    @SuppressWarnings("unchecked")
    public DialogViewHolder<DIALOG> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        try {
            return holderClass.getConstructor(View.class).newInstance(view);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    @Override
    public void onBindViewHolder(DialogViewHolder<DIALOG> holder, int position) {
        holder.imageLoader = imageLoader;
        holder.datesFormatter = datesFormatter;
        holder.onDialogClickListener = onDialogClickListener;
        holder.onDialogLongClickListener = onDialogLongClickListener;
        holder.onBind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Shows the given list itself (not a copy).
     */
    public void setItems(List<DIALOG> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> onDialogLongClickListener) {
        this.onDialogLongClickListener = onDialogLongClickListener;
    }

    /**
     * Formats the last message dates; without one they show as day, month and year.
     */
    public void setDatesFormatter(DateFormatter.Formatter datesFormatter) {
        this.datesFormatter = datesFormatter;
    }

    public interface OnDialogClickListener<DIALOG extends IDialog> {

        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG extends IDialog> {

        void onDialogLongClick(DIALOG dialog);
    }

    /**
     * Binds the name, photo, last message text and date, and the unread count (hidden at 0) to
     * the views dialogName, dialogAvatar, dialogLastMessage, dialogDate and dialogUnreadBubble.
     */
    public static class DialogViewHolder<DIALOG extends IDialog> extends ViewHolder<DIALOG> {

        protected ImageLoader imageLoader;
        protected DateFormatter.Formatter datesFormatter;
        protected OnDialogClickListener<DIALOG> onDialogClickListener;
        protected OnDialogLongClickListener<DIALOG> onDialogLongClickListener;

        protected TextView tvName;
        protected ImageView ivAvatar;
        protected TextView tvLastMessage;
        protected TextView tvDate;
        protected TextView tvBubble;

        public DialogViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.dialogName);
            ivAvatar = itemView.findViewById(R.id.dialogAvatar);
            tvLastMessage = itemView.findViewById(R.id.dialogLastMessage);
            tvDate = itemView.findViewById(R.id.dialogDate);
            tvBubble = itemView.findViewById(R.id.dialogUnreadBubble);
        }

        @Override
        public void onBind(DIALOG dialog) {
            tvName.setText(dialog.getDialogName());
            imageLoader.loadImage(ivAvatar, dialog.getDialogPhoto(), null);

            IMessage lastMessage = dialog.getLastMessage();
            Date date = lastMessage == null ? null : lastMessage.getCreatedAt();
            tvLastMessage.setText(lastMessage == null ? null : lastMessage.getText());
            if (date == null) {
                tvDate.setText(null);
            } else if (datesFormatter != null) {
                tvDate.setText(datesFormatter.format(date));
            } else {
                tvDate.setText(DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
            }

            int unreadCount = dialog.getUnreadCount();
            tvBubble.setText(String.valueOf(unreadCount));
            tvBubble.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);

            itemView.setOnClickListener(view -> {
                if (onDialogClickListener != null) {
                    onDialogClickListener.onDialogClick(dialog);
                }
            });
            itemView.setOnLongClickListener(view -> {
                if (onDialogLongClickListener != null) {
                    onDialogLongClickListener.onDialogLongClick(dialog);
                }
                return onDialogLongClickListener != null;
            });
        }
    }
}
