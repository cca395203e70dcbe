package com.veinhorn.scrollgalleryview.builder;

import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for ScrollGalleryView's GallerySettings (the library is not served), written from the
 * app's calls: the thumbnail size and whether pages zoom. Pages are plain views here, so the
 * fragment manager is not kept.
 */
public class GallerySettings {

    private final int thumbnailSize;
    private final boolean zoomEnabled;

    public GallerySettings(int thumbnailSize, boolean zoomEnabled) {
        this.thumbnailSize = thumbnailSize;
        this.zoomEnabled = zoomEnabled;
    }

    public static GallerySettingsBuilder from(FragmentManager fragmentManager) {
        return new GallerySettingsBuilder();
    }

    public int getThumbnailSize() {
        return thumbnailSize;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }
}
