/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A client's channels: the ones it is a member of, and new ones.
 */
public class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    /**
     * The channels this client's identity is a member of, oldest first.
     */
    public List<Channel> getSubscribedChannels() {
        synchronized (client.service) {
            List<Channel> result = new ArrayList<>();
            for (ChatService.ChannelData data : client.service.channels.values()) {
                if (data.members.containsKey(client.identity)) {
                    result.add(client.channel(data));
                }
            }
            return result;
        }
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder();
    }

    /**
     * Makes a channel with a new sid. Its creator is not a member until added.
     */
    public class ChannelBuilder {
        private Channel.ChannelType type = Channel.ChannelType.PUBLIC;
        private Attributes attributes = new Attributes(new JSONObject());

        public ChannelBuilder withType(Channel.ChannelType type) {
            this.type = type;
            return this;
        }

        public ChannelBuilder withAttributes(Attributes attributes) {
            this.attributes = attributes;
            return this;
        }

        public void build(CallbackListener<Channel> listener) {
            Channel channel;
            synchronized (client.service) {
                ChatService.ChannelData data = new ChatService.ChannelData(type, attributes);
                client.service.channels.put(data.sid, data);
                channel = client.channel(data);
            }
            client.post(() -> listener.onSuccess(channel));
        }
    }
}
