/*
 * Keeps a chatkit message list in step with the stored messages of one channel. observeMessages
 * subscribes to the DAO stream on the main thread, and each emitted list goes to computeUpdates.
 * computeUpdates matches the list by id against the messages now held in items and sorts each one
 * into added, moved (timestamp changed), updated (same timestamp, not equal) or deleted.
 * performUpdates applies those groups in a fixed order, and every emission then clears the
 * channel's unconsumed count, so setChatKitChannel must run before the first emission. Items are
 * scanned by position, skipping wrappers that hold no message.
 */
package com.obbetix.messenger.android.messaging.chatkit;

import android.os.AsyncTask;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class MicrocatMessagesListAdapter extends MessagesListAdapter<ChatKitMessage> {
    private static String TAG = "MicrocatMessagesListAdapter";

    /**
     * Result of one diff; hasChanges lets performUpdates skip an emission that changed nothing.
     */
    private static class MessageUpdates {
        List<ChatKitMessage> addedMessages = new LinkedList<>();
        List<ChatKitMessage> updatedMessages = new LinkedList<>();
        List<ChatKitMessage> movedMessages = new LinkedList<>();
        List<ChatKitMessage> deletedMessages = new LinkedList<>();

        boolean hasChanges() {
            return addedMessages.size() > 0 || updatedMessages.size() > 0 ||  movedMessages.size() > 0 ||  deletedMessages.size() > 0;
        }
    }

    public MicrocatMessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        super(senderId, holders, imageLoader);
    }

    /**
     * Read only by markChannelRead for its guid; null until setChatKitChannel is called.
     */
    private ChatKitChannel chatKitChannel;

    /**
     * Re-adds the item at index 0 so that addToStart scrolls to it; returns on an empty list, and
     * logs and returns if that item is not a message.
     */
    private void scrollToBottom(){
        if(items.size() == 0){
            return;
        }
        Object val = items.get(0).item;
        if(!(val instanceof IMessage)){
            Log.d(TAG, "Unable to scroll to bottom");
            return;
        }
        ChatKitMessage msg = (ChatKitMessage) val;

        delete(msg);

        // This scrolls to the bottom
        addToStart(msg, true);
    }

    /**
     * Moves an already shown message whose timestamp changed. Example with timestamps 900, 700,
     * 500, 300 at indexes 0 to 3, where the 300 one is now 800: findIndexAfter(800) gives 0, the
     * 900 neighbour is newer so after becomes 1, and the wrapper moves from 3 to 1. If 900 becomes
     * 400 instead, findIndexAfter gives 2, and removing index 0 first lands it between 500 and
     * 300. An id that is not shown leaves the list as is.
     */
    private void moveMessage(ChatKitMessage message){
        int after = findIndexAfter(message.getTimestamp());
        int oldIndex = findMessageIndex(message.getId());
        if(oldIndex < 0 || after < 0){
            return;
        }
        // Moving towards the newer end, the message goes just below its newer neighbour.
        Object neighbour = items.get(after).item;
        if(oldIndex > after && neighbour instanceof IMessage && ((ChatKitMessage) neighbour).getTimestamp() > message.getTimestamp()){
            after++;
        }

        if(after == oldIndex){
            return;
        }

        MessagesListAdapter.Wrapper wrapper = items.get(oldIndex);

        items.remove(oldIndex);
        items.add(after, wrapper);
        // Indicate to the recycler view that changes have been made
        notifyItemMoved(oldIndex, after);
        // Rebinds the moved row at its new position; performUpdates then calls update to put the
        // new message object into the wrapper.
        notifyItemChanged(after);
    }

    // Finds the index of a ChatKitMessage given its message ID
    private int findMessageIndex(String messageId){
        for(int i = 0; i < items.size(); i++){
            Object val = items.get(i).item;
            if(!(val instanceof IMessage)){
                continue;
            }
            ChatKitMessage m = (ChatKitMessage) val;
            if(m.getId().contentEquals(messageId)){
                return i;
            }
        }
        return -1;
    }

    private void addNewMessages(List<ChatKitMessage> newMessages){
        if(newMessages.size() == 0){
            return;
        }
        // With nothing shown, each message goes through addToStart in list order, so the last one
        // ends at index 0.
        if(getChatKitMessages().size() == 0){
            newMessages.forEach(message -> addToStart(message, true));
            return;
        }
        // Both timestamps are unboxed, so a null timestamp throws. Example: a first shown 500 and
        // a last new 300 go to the end (the top), while a last new 700 passes each message to
        // addToStart. New messages come oldest first, so they are reversed to follow the shown ones.
        Long firstTimestamp = getChatKitMessages().get(0).getTimestamp();
        Long lastTimestamp = newMessages.get(newMessages.size() - 1).getTimestamp();
        if(firstTimestamp > lastTimestamp){
            addToEnd(newMessages, true);
        }else{
            newMessages.forEach(message -> addToStart(message, true));
        }
    }

    // Apply the computed changes to the adapter
    private void performUpdates(MessageUpdates updates){
        if(!updates.hasChanges()){
            return;
        }
        Log.d(TAG, "performUpdates() " + updates.deletedMessages.size() + " deleted, " + updates.movedMessages.size() + " moved, " + updates.addedMessages.size() + " added, " + updates.updatedMessages.size() + " updated messages");

        // Deletions come first so stale wrappers are gone before moveMessage searches by
        // timestamp. Each moved message is then passed to update because its wrapper still holds
        // the old object. Additions come last so addNewMessages compares against the list after
        // the moves.
        delete(updates.deletedMessages);
        updates.movedMessages.forEach(message -> { moveMessage(message); update(message); });
        updates.updatedMessages.forEach(this::update);
        addNewMessages(updates.addedMessages);

        // Additions already scroll through addToStart(..., true), so only moves and updates call
        // scrollToBottom.
        if(updates.movedMessages.size() > 0 || updates.updatedMessages.size() > 0){
            scrollToBottom();
        }
    }

    /**
     * Scans from just after the message toward higher indexes and returns the first flagged
     * message, or null if there is none; an id that is not shown makes the scan start at 0.
     */
    private ChatKitMessage findNextFlaggedMessage(ChatKitMessage message){
        int index = findMessageIndex(message.getId());
        for(int i = index + 1; i < items.size(); i++){
            Object val = items.get(i).item;
            if(!(val instanceof IMessage)){
                continue;
            }
            ChatKitMessage msg = (ChatKitMessage) val;
            if(msg.isFlagged()){
                return msg;
            }
        }
        return null;
    }


    //Mark the channel as read
    private void markChannelRead() {
        // Runs the count reset through AsyncTask.execute, off the main thread; chatKitChannel is
        // read on that thread.
        AsyncTask.execute(() -> MessengerDatabase.getInstance().channelDao().clearUnconsumedCount(chatKitChannel.getGuid()));
    }

    private List<ChatKitMessage> getChatKitMessages(){
        return items.stream().filter(item -> item.item instanceof ChatKitMessage).map(item -> (ChatKitMessage) item.item).collect(Collectors.toList());
    }


    // Find the index of the item that is after the target message index.
    // This can be used as an 'index hint' when a message gets added or moved in the database.
    private int findIndexAfter(Long previousTimestamp){
        // Scans from the last index toward 0 and returns the index of the first message strictly
        // newer than the timestamp. Example with 900, 700, 500, 300 and a timestamp of 600:
        // indexes 3 and 2 fail, so index 1 (700) is returned. With no newer message, or an empty
        // list, the result stays 0, never negative.
        int index = 0;
        for(int i = items.size() - 1; i >= 0; i--){
            Object val = items.get(i).item;
            if(!(val instanceof IMessage)){
                continue;
            }
            ChatKitMessage msg = (ChatKitMessage) val;
            if(msg.getTimestamp() > previousTimestamp){
                index = i;
                break;
            }
        }
        return index;
    }

    // Compare the shown messages with the new list and figure out what changes, if any, were made
    private void computeUpdates(List<ChatKitMessage> messages){
        List<ChatKitMessage> oldMessages = getChatKitMessages();
        Map<String, ChatKitMessage> oldMessagesById = new HashMap<>();
        oldMessages.forEach(message -> oldMessagesById.put(message.getId(), message));

        MessageUpdates updates = new MessageUpdates();
        messages.forEach(message -> {
            // An id that appears twice in the new list is removed from the map at its first match,
            // so the second copy is counted as added.
            if(oldMessagesById.containsKey(message.getId())){
                ChatKitMessage oldMessage = oldMessagesById.get(message.getId());
                if(!Objects.equals(oldMessage.getTimestamp(), message.getTimestamp())){
                    updates.movedMessages.add(message);
                }else if(!Objects.equals(oldMessage, message)){
                    updates.updatedMessages.add(message);
                }
                oldMessagesById.remove(oldMessage.getId());
            }else{
                updates.addedMessages.add(message);
            }
        });
        // Ids still in the map were shown but are absent from the new list.
        updates.deletedMessages.addAll(oldMessagesById.values());
        performUpdates(updates);
        markChannelRead();
    }

    public void setChatKitChannel(ChatKitChannel chatKitChannel) {
        this.chatKitChannel = chatKitChannel;
    }

    /**
     * Returns the subscription so the caller can dispose of it; computeUpdates runs on the main
     * thread for each emitted list.
     */
    public Disposable observeMessages(String channelGuid){

        return MessengerDatabase.getInstance().messageDao().getChatKitMessages(channelGuid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::computeUpdates);
    }

    // Refresh the message and the next flagged message after it
    public void refreshMessageAndNextFlagged(ChatKitMessage message){
        // The next flagged message is looked up by the id of the given message; if none follows,
        // only the given message is rebound before scrolling.
        update(message);
        ChatKitMessage nextMessage = findNextFlaggedMessage(message);
        if(nextMessage != null){
            update(nextMessage);
        }
        scrollToBottom();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
