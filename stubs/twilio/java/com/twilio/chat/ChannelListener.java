/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

/**
 * Receives one channel's events, on the main thread.
 */
public interface ChannelListener {
    void onMemberAdded(Member member);

    void onMemberDeleted(Member member);

    void onMemberUpdated(Member member, Member.UpdateReason reason);

    void onMessageAdded(Message message);

    void onMessageDeleted(Message message);

    void onMessageUpdated(Message message, Message.UpdateReason reason);

    void onSynchronizationChanged(Channel channel);

    void onTypingEnded(Channel channel, Member member);

    void onTypingStarted(Channel channel, Member member);
}
