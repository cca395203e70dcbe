package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ChatKit's MessageHolders (the ChatKit library is not served), written from the
 * app's calls: the holder class, layout and payload for text, image and registered content type
 * messages, incoming and outgoing. A message whose user id is the sender id is outgoing; an
 * Image with a URL is an image; a MessageContentType takes the first registered type whose
 * checker says it has content for it; the rest are text. Holder classes need a public
 * constructor taking the item view and the payload.
 */
public class MessageHolders {

    /**
     * No date header holder is configured here, unlike ChatKit's MessageHolders, which also has
     * one.
     */
    private static final byte VIEW_TYPE_TEXT_MESSAGE = 1;
    private static final byte VIEW_TYPE_IMAGE_MESSAGE = 2;

    private HolderConfig incomingText = new HolderConfig(IncomingTextMessageViewHolder.class, R.layout.item_incoming_text_message, null);
    private HolderConfig outcomingText = new HolderConfig(OutcomingTextMessageViewHolder.class, R.layout.item_outcoming_text_message, null);
    private HolderConfig incomingImage = new HolderConfig(IncomingImageMessageViewHolder.class, R.layout.item_incoming_image_message, null);
    private HolderConfig outcomingImage = new HolderConfig(OutcomingImageMessageViewHolder.class, R.layout.item_outcoming_image_message, null);
    private final List<ContentTypeConfig> contentTypes = new ArrayList<>();

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        incomingText = new HolderConfig(holder, layout, payload);
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        outcomingText = new HolderConfig(holder, layout, payload);
        return this;
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
        outcomingImage = new HolderConfig(holder, layout, payload);
        return this;
    }

    /**
     * The type must not be 0, 1 or 2 (no type, text, image).
     */
    public MessageHolders registerContentType(
            byte type, Class<? extends BaseMessageViewHolder> incomingHolder, Object incomingPayload, int incomingLayout,
            Class<? extends BaseMessageViewHolder> outcomingHolder, Object outcomingPayload, int outcomingLayout,
            ContentChecker checker) {
        if (type == 0 || type == VIEW_TYPE_TEXT_MESSAGE || type == VIEW_TYPE_IMAGE_MESSAGE) {
            throw new IllegalArgumentException("content type " + type + " is taken");
        }
        contentTypes.add(new ContentTypeConfig(type, new HolderConfig(incomingHolder, incomingLayout, incomingPayload),
                new HolderConfig(outcomingHolder, outcomingLayout, outcomingPayload), checker));
        return this;
    }

    /**
     * Positive for incoming messages, negative for outgoing ones.
     */
    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId) {
        int type = VIEW_TYPE_TEXT_MESSAGE;
        if (message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null) {
            type = VIEW_TYPE_IMAGE_MESSAGE;
        } else if (message instanceof MessageContentType) {
            for (ContentTypeConfig config : contentTypes) {
                if (config.checker.hasContentFor(message, config.type)) {
                    type = config.type;
                    break;
                }
            }
        }
        return senderId.equals(message.getUser().getId()) ? -type : type;
    }

    BaseMessageViewHolder create(ViewGroup parent, int viewType) {
        boolean outcoming = viewType < 0;
        int type = Math.abs(viewType);
        HolderConfig config = null;
        if (type == VIEW_TYPE_TEXT_MESSAGE) {
            config = outcoming ? outcomingText : incomingText;
        } else if (type == VIEW_TYPE_IMAGE_MESSAGE) {
            config = outcoming ? outcomingImage : incomingImage;
        } else {
            for (ContentTypeConfig contentType : contentTypes) {
                if (contentType.type == type) {
                    config = outcoming ? contentType.outcoming : contentType.incoming;
                }
            }
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        try {
            return config.holder.getConstructor(View.class, Object.class).newInstance(view, config.payload);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Tells whether a message holds content of a registered type.
     */
    public interface ContentChecker<MESSAGE extends IMessage> {

        boolean hasContentFor(MESSAGE message, byte type);
    }

    private static class HolderConfig {
        final Class<? extends BaseMessageViewHolder> holder;
        final int layout;
        final Object payload;

        HolderConfig(Class<? extends BaseMessageViewHolder> holder, int layout, Object payload) {
            this.holder = holder;
            this.layout = layout;
            this.payload = payload;
        }
    }

    private static class ContentTypeConfig {
        final byte type;
        final HolderConfig incoming;
        final HolderConfig outcoming;
        final ContentChecker checker;

        ContentTypeConfig(byte type, HolderConfig incoming, HolderConfig outcoming, ContentChecker checker) {
            this.type = type;
            this.incoming = incoming;
            this.outcoming = outcoming;
            this.checker = checker;
        }
    }

    /**
     * The base of every message holder: the payload of its config and the adapter's image loader.
     */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {

        protected Object payload;
        protected ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }
    }

    /**
     * Shows the time (messageTime) and the author's avatar (messageUserAvatar, hidden without
     * one).
     */
    public static class BaseIncomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        protected TextView time;
        protected ImageView userAvatar;

        public BaseIncomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            time = itemView.findViewById(R.id.messageTime);
            userAvatar = itemView.findViewById(R.id.messageUserAvatar);
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) {
                time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            }
            if (userAvatar != null) {
                String avatar = message.getUser().getAvatar();
                boolean hasAvatar = imageLoader != null && avatar != null && !avatar.isEmpty();
                userAvatar.setVisibility(hasAvatar ? View.VISIBLE : View.GONE);
                if (hasAvatar) {
                    imageLoader.loadImage(userAvatar, avatar, null);
                }
            }
        }
    }

    /**
     * Shows the time (messageTime).
     */
    public static class BaseOutcomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        protected TextView time;

        public BaseOutcomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            time = itemView.findViewById(R.id.messageTime);
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) {
                time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            }
        }
    }

    /**
     * Shows the text in messageText, if the layout has one.
     */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseIncomingMessageViewHolder<MESSAGE> {

        protected TextView text;

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /**
     * Shows the text in messageText, if the layout has one.
     */
    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseOutcomingMessageViewHolder<MESSAGE> {

        protected TextView text;

        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /**
     * Loads the image URL into image (if the layout has one) through the image loader.
     */
    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseIncomingMessageViewHolder<MESSAGE> {

        protected ImageView image;

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = itemView.findViewById(R.id.image);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (imageLoader != null && image != null) {
                imageLoader.loadImage(image, message.getImageUrl(), null);
            }
        }
    }

    /**
     * Loads the image URL into image (if the layout has one) through the image loader.
     */
    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseOutcomingMessageViewHolder<MESSAGE> {

        protected ImageView image;

        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = itemView.findViewById(R.id.image);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (imageLoader != null && image != null) {
                imageLoader.loadImage(image, message.getImageUrl(), null);
            }
        }
    }
}
