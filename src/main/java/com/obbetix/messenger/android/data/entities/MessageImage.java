/*
 * Stores the full image bytes and the preview bytes for the message named by messageGuid.
 */
package com.obbetix.messenger.android.data.entities;

public class MessageImage {
    public String guid;
    public String messageGuid;
    public byte[] image;
    public byte[] imagePreview;
}
