/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

import org.json.JSONObject;

import java.util.Date;

/**
 * A sent message; the same object reaches every client.
 */
public class Message {
    /**
     * Unlike the SDK's Message, which can update its body and attributes, this stub has no method
     * that changes a message once it has been created.
     */
    public enum UpdateReason { BODY, ATTRIBUTES }

    private final String channelSid;
    private final String sid;
    private final long index;
    private final String author;
    private final String body;
    private final Attributes attributes;
    private final Date dateCreated;

    Message(String channelSid, String sid, long index, String author, String body, Attributes attributes, Date dateCreated) {
        this.channelSid = channelSid;
        this.sid = sid;
        this.index = index;
        this.author = author;
        this.body = body;
        this.attributes = attributes;
        this.dateCreated = dateCreated;
    }

    public static Options options() {
        return new Options();
    }

    public String getChannelSid() {
        return channelSid;
    }

    public String getSid() {
        return sid;
    }

    public long getMessageIndex() {
        return index;
    }

    public String getAuthor() {
        return author;
    }

    public String getMessageBody() {
        return body;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public Date getDateCreatedAsDate() {
        return dateCreated;
    }

    /**
     * What a new message holds.
     */
    public static class Options {
        String body;
        Attributes attributes = new Attributes(new JSONObject());

        private Options() {
        }

        public Options withBody(String body) {
            this.body = body;
            return this;
        }

        public Options withAttributes(JSONObject attributes) {
            this.attributes = new Attributes(attributes);
            return this;
        }
    }
}
