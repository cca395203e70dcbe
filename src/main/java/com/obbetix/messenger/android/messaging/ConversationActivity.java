/*
 * Drives one conversation screen, with chatKitChannel as the shared state. onResume subscribes to
 * the channel row from a background thread. showChannel stores each emission, refreshes the title,
 * menu, holders and adapter, and on the first emission after a resume starts the adapter's message
 * subscription. Every subscription goes through keep, which works with the visits counter so that
 * onPause disposes all of them, however the background threads are timed. Sends store a
 * placeholder MessageEntity and hand it to MessageSendingFunctions, and typing, flagging and
 * paging do nothing while chatKitChannel is still null.
 */
package com.obbetix.messenger.android.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obbetix.messenger.android.barcode.BarcodeSender;
import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitUser;
import com.obbetix.messenger.android.gallery.ImageGalleryActivity;
import com.obbetix.messenger.android.messaging.chatkit.CustomIncomingTextMessageViewHolder;
import com.obbetix.messenger.android.messaging.chatkit.CustomIncomingVINMessageViewHolder;
import com.obbetix.messenger.android.messaging.chatkit.CustomOutcomingImageMessageViewHolder;
import com.obbetix.messenger.android.messaging.chatkit.CustomOutcomingTextMessageViewHolder;
import com.obbetix.messenger.android.messaging.chatkit.CustomOutcomingVINMessageViewHolder;
import com.obbetix.messenger.android.messaging.chatkit.MessageViewHolderPayload;
import com.obbetix.messenger.android.messaging.chatkit.MicrocatMessagesListAdapter;
import com.obbetix.messenger.android.messaging.model.ImageInfo;
import com.obbetix.messenger.android.messaging.model.ImageMessageUploader;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.obbetix.messenger.android.twilio.functions.ChannelFunctions;
import com.obbetix.messenger.android.twilio.functions.MessageDownloadFunctions;
import com.obbetix.messenger.android.twilio.functions.MessageSendingFunctions;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesList;
import com.twilio.chat.Channel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * One conversation: its messages from the database (text, VIN cards, images), sending text and
 * images, a scanned barcode into the input, the prepared message, flagging, who is typing,
 * earlier messages on scrolling up, and the gallery on an image. Messages are read while the
 * screen is resumed.
 */
public class ConversationActivity extends BaseMessagingActivity {

    /**
     * Intent extra key for the channel guid. onCreate reads it, and the image gallery intent gets
     * it under the same key.
     */
    public static final String CHANNEL_GUID = "CHANNEL_GUID";

    /**
     * Apart from the scanner's request code and the camera permission code of BarcodeSender.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 1;

    private String channelGuid;
    /**
     * Current user's id from the stored session. It becomes the adapter's sender id and the author
     * of every placeholder.
     */
    private String senderId;
    /**
     * Latest channel emission, or null until the first one after each resume. showChannel treats
     * null as the signal to start reading messages, and the typing, flag and load-more handlers
     * skip their work while it is null.
     */
    private ChatKitChannel chatKitChannel;
    /**
     * One payload object shared by every holder config, so setting its chatKitChannel in
     * showChannel reaches all holders, including ones already created.
     */
    private final MessageViewHolderPayload holderPayload = new MessageViewHolderPayload();
    private MicrocatMessagesListAdapter messagesAdapter;
    private MessagesList messagesList;
    private EditText messageInput;
    private TextView typingIndicator;
    private BarcodeSender barcodeSender;

    /**
     * Identities typing now, in the order they started.
     */
    private final Set<String> typingIdentities = new LinkedHashSet<>();

    /**
     * Added from background threads; all disposed in onPause.
     */
    private final List<Disposable> disposables = new CopyOnWriteArrayList<>();

    /**
     * Counts resumes and pauses, so a subscription added after its screen paused is disposed.
     */
    private volatile int visits;

    /**
     * Passes the layout, menu and title resources and a boolean option to BaseMessagingActivity.
     */
    public ConversationActivity() {
        super(R.layout.activity_conversation, R.menu.menu_conversation, R.string.conversation, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        channelGuid = getIntent().getStringExtra(CHANNEL_GUID);
        // Both this and channelGuid must be set before setupMessagesList, which passes senderId to
        // the adapter.
        senderId = new ConsumerAuthSessionData(this).getUserId();
        // A single instance, so the scan button and the result and permission callbacks all reach
        // the same BarcodeSender.
        barcodeSender = new BarcodeSender(this);

        messagesList = findViewById(R.id.messagesList);
        messageInput = findViewById(R.id.messageInput);
        typingIndicator = findViewById(R.id.typingIndicator);

        // Needs messagesList, found above, and senderId to be set.
        setupMessagesList();

        findViewById(R.id.sendButton).setOnClickListener(view -> sendTextMessage());
        findViewById(R.id.imageButton).setOnClickListener(view -> pickImage());
        findViewById(R.id.scanButton).setOnClickListener(view -> barcodeSender.startScan());

        // The prepared message waits in the input for the user to send it.
        String preparedMessage = getIntent().getStringExtra(CONVERSATION_PREPARED_MESSAGE);
        // Applied only on a fresh start. After recreation the EditText restores its own text, and
        // applying the extra again would overwrite the user's edits.
        if (savedInstanceState == null && preparedMessage != null) {
            messageInput.setText(preparedMessage);
        }

        // Added after the prepared message is filled in, so that text does not send a typing
        // signal.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the input after a send leaves length 0, so that change sends no typing
                // signal.
                if (s.length() > 0) {
                    notifyTyping();
                }
            }
        });

        // A ChatKit MessagesList lays out in reverse with the newest message at position 0, so
        // this keeps the latest message in view above the keyboard.
        registerKeyboardVisibilityListener(keyboardVisible -> {
            if (keyboardVisible) {
                messagesList.scrollToPosition(0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribed off the main thread; results come back on it.
        final int visit = ++visits;
        // visit is captured before the task runs. If onPause bumps visits first, keep sees the
        // mismatch and disposes at once. Example: resume makes visits 1, and a pause makes it 2
        // before the task runs, so keep(1, d) disposes d.
        AsyncTask.execute(() -> keep(visit, MessengerDatabase.getInstance()
                .channelDao()
                .observeChatKitChannel(channelGuid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showChannel)));
        mFirebaseAnalytics.setCurrentScreen(this, "Conversation", null);
    }

    @Override
    protected void onPause() {
        // Incremented before disposing, so any keep still pending for this visit finds the count
        // changed and disposes its own subscription.
        visits++;
        // The copy-on-write list lets this loop run while background threads still add to it.
        disposables.forEach(Disposable::dispose);
        disposables.clear();
        // The next emission after resuming starts reading the messages again.
        chatKitChannel = null;
        super.onPause();
    }

    /**
     * Adds first and checks after, so every subscription is disposed either by onPause's loop or
     * by this check, whatever the order of the two threads. A subscription may be disposed twice.
     */
    private void keep(int visit, Disposable disposable) {
        disposables.add(disposable);
        // One added after onPause is disposed at once.
        if (visit != visits) disposable.dispose();
    }

    private void setupMessagesList() {
        // Text rows use custom holders in both directions. Images get a custom holder only for
        // outgoing rows; incoming images keep the library's default. VIN messages get their own
        // content type, chosen by the checker below.
        MessageHolders holders = new MessageHolders()
                .setIncomingTextConfig(CustomIncomingTextMessageViewHolder.class, R.layout.item_incoming_text_message, holderPayload)
                .setOutcomingTextConfig(CustomOutcomingTextMessageViewHolder.class, R.layout.item_outcoming_text_message, holderPayload)
                .setOutcomingImageConfig(CustomOutcomingImageMessageViewHolder.class, R.layout.item_custom_outcoming_image_message, holderPayload)
                .registerContentType(ChatKitMessage.CONTENT_TYPE_VIN,
                        CustomIncomingVINMessageViewHolder.class, holderPayload, R.layout.item_custom_incoming_vin_message,
                        CustomOutcomingVINMessageViewHolder.class, holderPayload, R.layout.item_custom_outcoming_vin_message,
                        new MessageHolders.ContentChecker<ChatKitMessage>() {
                            @Override
                            public boolean hasContentFor(ChatKitMessage message, byte type) {
                                // A message is drawn as a VIN card only when asked for the VIN
                                // type and isVin holds. Otherwise it falls back to the text or
                                // image holders.
                                return type == ChatKitMessage.CONTENT_TYPE_VIN && message.isVin();
                            }
                        });

        // Images load through Picasso straight into the row's ImageView, and the payload argument
        // is not used.
        messagesAdapter = new MicrocatMessagesListAdapter(senderId, holders,
                (imageView, url, payload) -> Picasso.with(ConversationActivity.this).load(url).into(imageView));

        // page and totalItemsCount are ignored. Before the first emission a scroll to the top does
        // nothing; after it, only the download is started and its result is not used here.
        messagesAdapter.setLoadMoreListener((page, totalItemsCount) -> {
            if (chatKitChannel != null) {
                new MessageDownloadFunctions().loadMessagesBefore(chatKitChannel.getChannelEntity());
            }
        });

        // Only image messages open the gallery, which gets the channel guid and the tapped
        // message's id.
        messagesAdapter.setOnMessageClickListener(message -> {
            if (message.isImage()) {
                Intent intent = new Intent(ConversationActivity.this, ImageGalleryActivity.class);
                intent.putExtra(CHANNEL_GUID, channelGuid);
                intent.putExtra("MESSAGE_GUID", message.getId());
                startActivity(intent);
            }
        });

        messagesList.setAdapter(messagesAdapter);
    }

    /**
     * Every emission of the channel; the first after resuming also starts reading its messages.
     */
    private void showChannel(ChatKitChannel channel) {
        // Decided before the field is overwritten. Null means this is the first emission since
        // onCreate or since the last onPause.
        boolean firstEmission = chatKitChannel == null;
        chatKitChannel = channel;
        // The shared payload and the adapter both get the new channel, so rows bound from now on
        // use the latest members.
        holderPayload.chatKitChannel = channel;
        messagesAdapter.setChatKitChannel(channel);
        setTitle(channel.getDialogName());
        // Makes onPrepareOptionsMenu run again, which updates the flag item's title and enables
        // it.
        invalidateOptionsMenu();

        if (firstEmission) {
            // Uses the same visit check as onResume, so a message subscription that starts after a
            // pause is disposed at once.
            final int visit = visits;
            AsyncTask.execute(() -> keep(visit, messagesAdapter.observeMessages(channelGuid)));
        } else {
            // Read marks are members' state, so shown rows are bound again.
            messagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stored as the current user's message with a new guid, which is also its placeholder id.
     */
    private MessageEntity createPlaceholder() {
        MessageEntity placeholder = new MessageEntity();
        // placeholderId equals guid, so sendMessage can read the stored row back by this id.
        placeholder.guid = UUID.randomUUID().toString();
        placeholder.placeholderId = placeholder.guid;
        placeholder.channelGuid = channelGuid;
        placeholder.authorIdentity = senderId;
        // Stamped with the local clock. The body is left unset for the caller to fill in.
        placeholder.date = new Date();
        return placeholder;
    }

    private void sendTextMessage() {
        String text = messageInput.getText().toString();
        // Whitespace-only input stays in the field and nothing is sent. Any other text is sent as
        // typed, surrounding spaces included.
        if (text.trim().isEmpty()) {
            return;
        }
        // Cleared on the main thread before the background work starts.
        messageInput.setText("");

        MessageEntity placeholder = createPlaceholder();
        placeholder.body = text;
        // sendMessage reads the placeholder back by id and returns quietly if it is missing, so
        // the insert must finish first. Running both in one task keeps that order.
        AsyncTask.execute(() -> {
            MessengerDatabase.getInstance().messageDao().insertMessageEntities(placeholder);
            new MessageSendingFunctions().sendMessage(placeholder.placeholderId);
        });
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The result comes back in onActivityResult under PICK_IMAGE_REQUEST_CODE.
        startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
    }

    /**
     * The placeholder shows the picked image itself until the uploaded one replaces it.
     */
    private void sendImageMessage(Uri imageUri) {
        MessageEntity placeholder = createPlaceholder();
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setId(placeholder.placeholderId);
        imageInfo.setImageUrl(imageUri.toString());
        imageInfo.setPreviewUrl(imageUri.toString());
        // The body is the image prefix followed by the Gson JSON of an ImageInfo whose id is the
        // placeholder id and whose image and preview URLs are both the local content URI.
        placeholder.body = ChatKitMessage.CONTENT_TYPE_IMAGE_PREFIX + new Gson().toJson(imageInfo);

        // The uploader reads the image through the content resolver, so it needs no file provider.
        ImageMessageUploader uploader = new ImageMessageUploader(placeholder.placeholderId, imageUri,
                getApplicationContext(), getContentResolver(), null, getCacheDir());
        // sendImageMessage writes to the database, so it runs in the background. The uploader was
        // built on the main thread.
        AsyncTask.execute(() -> new MessageSendingFunctions().sendImageMessage(placeholder, uploader));
    }

    private void notifyTyping() {
        // No typing signal is sent before the channel is known.
        if (chatKitChannel == null) {
            return;
        }
        // The live chat channel is looked up by sid on every keystroke, and nothing is sent if the
        // lookup gives null.
        Channel channel = TwilioManager.getInstance().findChannelBySid(chatKitChannel.getSid());
        if (channel != null) {
            channel.typing();
        }
    }

    /**
     * Called by BarcodeSender with the scanned text.
     */
    public void appendToInput(String text) {
        if (text == null) {
            return;
        }
        // A space separates the new text from existing input, and empty input takes the text
        // alone. Example: input "Hi" and scan "123" give "Hi 123". The append also fires the
        // typing watcher.
        if (messageInput.length() > 0) {
            messageInput.append(" ");
        }
        messageInput.append(text);
    }

    @Override
    public void onTypingStarted(String channelSid, String identity) {
        // Events for other channels, or events before the first emission, are dropped.
        if (chatKitChannel == null || !channelSid.equals(chatKitChannel.getSid())) {
            return;
        }
        // Kept as a set, so a repeated start shows once and an end for an identity not shown does
        // nothing.
        typingIdentities.add(identity);
        updateTypingIndicator();
    }

    @Override
    public void onTypingEnded(String channelSid, String identity) {
        if (chatKitChannel == null || !channelSid.equals(chatKitChannel.getSid())) {
            return;
        }
        typingIdentities.remove(identity);
        updateTypingIndicator();
    }

    /**
     * Shows the names of those typing, e.g. "Ann, Bob" in place of "[x]".
     */
    private void updateTypingIndicator() {
        if (typingIdentities.isEmpty()) {
            typingIndicator.setVisibility(View.GONE);
            return;
        }
        // Each identity is shown as its member's name, or as the raw identity when no member has
        // that id. Example: identities a1 and b2, where only a1 is a member named Ann, give "Ann,
        // b2".
        String names = typingIdentities.stream().map(identity -> chatKitChannel.getUsers().stream()
                .filter(user -> identity.equals(user.getId()))
                .map(ChatKitUser::getName)
                .findAny()
                .orElse(identity))
                .collect(Collectors.joining(", "));
        typingIndicator.setText(getString(R.string.conversation_typing).replace("[x]", names));
        typingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem flagItem = menu.findItem(R.id.action_flag);
        // Before the first emission the item shows the flag title and is disabled.
        boolean flagged = chatKitChannel != null && chatKitChannel.isFlagged();
        flagItem.setTitle(flagged ? R.string.conversation_unflag : R.string.conversation_flag);
        flagItem.setEnabled(chatKitChannel != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_flag) {
            if (chatKitChannel != null) {
                new ChannelFunctions().flagChannel(chatKitChannel);
            }
            // Returns true even without a channel, so the tap is consumed either way.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Picker results are handled here, and every other request code goes to BarcodeSender.
        if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            // A cancelled pick, or one without a URI, sends nothing.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                sendImageMessage(data.getData());
            }
            return;
        }
        barcodeSender.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        barcodeSender.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
