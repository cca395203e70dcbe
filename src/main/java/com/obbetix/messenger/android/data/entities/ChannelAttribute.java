/*
 * Holds one name and value string pair tied to a channel through channelGuid.
 */
package com.obbetix.messenger.android.data.entities;

public class ChannelAttribute {
    public String guid;
    public String channelGuid;
    public String name;
    public String value;
}
