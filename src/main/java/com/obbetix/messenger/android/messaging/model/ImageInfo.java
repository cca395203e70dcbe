/*
 * Holds the id, URLs and sizes of a stored image and its preview; ImageMessageUploader fills it in
 * and serializes it with Gson into the message body.
 */
package com.obbetix.messenger.android.messaging.model;

// Model for when an image is stored in a message
public class ImageInfo {
    private String id;
    private String imageUrl;
    private String previewUrl;
    /**
     * The sizes are boxed Floats, so unset ones stay null, and Gson leaves null fields out by
     * default; they have no getters and are read only through serialization.
     */
    private Float imageWidth;
    private Float imageHeight;
    private Float previewWidth;
    private Float previewHeight;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageHeight(Float imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageWidth(Float imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setPreviewHeight(Float previewHeight) {
        this.previewHeight = previewHeight;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setPreviewWidth(Float previewWidth) {
        this.previewWidth = previewWidth;
    }
}
