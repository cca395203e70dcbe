package com.veinhorn.scrollgalleryview.builder;

import com.veinhorn.scrollgalleryview.ScrollGalleryView;

/**
 * Stand-in for ScrollGalleryView's GalleryBuilder (the library is not served), written from the
 * app's calls: applies the settings to the gallery view.
 */
public class GalleryBuilder {

    private final ScrollGalleryView galleryView;
    private GallerySettings settings;

    public GalleryBuilder(ScrollGalleryView galleryView) {
        this.galleryView = galleryView;
    }

    public GalleryBuilder settings(GallerySettings settings) {
        this.settings = settings;
        return this;
    }

    public ScrollGalleryView build() {
        galleryView.setSettings(settings);
        return galleryView;
    }
}
