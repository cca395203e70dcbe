package com.veinhorn.scrollgalleryview.builder;

/**
 * Stand-in for ScrollGalleryView's settings builder (the library is not served), written from the
 * app's calls.
 */
public class GallerySettingsBuilder {

    private int thumbnailSize;
    private boolean zoomEnabled;

    public GallerySettingsBuilder thumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
        return this;
    }

    public GallerySettingsBuilder enableZoom(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        return this;
    }

    public GallerySettings build() {
        return new GallerySettings(thumbnailSize, zoomEnabled);
    }
}
