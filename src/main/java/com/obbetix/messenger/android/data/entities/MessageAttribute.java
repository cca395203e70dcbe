/*
 * Holds one name and value string pair, linked through channelGuid.
 */
package com.obbetix.messenger.android.data.entities;

public class MessageAttribute {
    public String guid;

    public String channelGuid;

    public String name;

    public String value;
}
