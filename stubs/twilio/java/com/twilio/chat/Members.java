/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of one channel, as one client sees them.
 */
public class Members {
    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    public List<Member> getMembersList() {
        synchronized (channel.client.service) {
            List<Member> result = new ArrayList<>();
            channel.data.members.values().forEach(data -> result.add(new Member(channel, data)));
            return result;
        }
    }

    /**
     * The new member's clients get onChannelAdded and onChannelJoined; every member's channel
     * listeners, the new one's included, get onMemberAdded.
     */
    public void addByIdentity(String identity, StatusListener listener) {
        ChatService service = channel.client.service;
        synchronized (service) {
            if (channel.data.members.containsKey(identity)) {
                channel.client.post(() -> listener.onError(new ErrorInfo(409, "Member already exists")));
                return;
            }
            ChatService.MemberData added = new ChatService.MemberData(identity);
            channel.data.members.put(identity, added);
            service.user(identity);
            channel.client.post(listener::onSuccess);
            for (ChatClient client : service.memberClients(channel.data)) {
                Channel view = client.channel(channel.data);
                if (client.identity.equals(identity)) {
                    client.event(l -> l.onChannelAdded(view));
                    client.event(l -> l.onChannelJoined(view));
                }
                Member member = new Member(view, added);
                view.event(l -> l.onMemberAdded(member));
            }
        }
    }

    /**
     * Every member's channel listeners, the removed one's included, get onMemberDeleted; the
     * removed member's clients then get onChannelDeleted.
     */
    public void remove(Member member, StatusListener listener) {
        ChatService service = channel.client.service;
        synchronized (service) {
            ChatService.MemberData removed = channel.data.members.get(member.getIdentity());
            if (removed == null) {
                channel.client.post(() -> listener.onError(new ErrorInfo(404, "Member not found")));
                return;
            }
            List<ChatClient> clients = service.memberClients(channel.data);
            channel.data.members.remove(removed.identity);
            channel.client.post(listener::onSuccess);
            for (ChatClient client : clients) {
                Channel view = client.channel(channel.data);
                Member deleted = new Member(view, removed);
                view.event(l -> l.onMemberDeleted(deleted));
                if (client.identity.equals(removed.identity)) {
                    client.event(l -> l.onChannelDeleted(view));
                }
            }
        }
    }
}
