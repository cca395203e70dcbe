package com.obbetix.messenger.android.gallery;

import com.obbetix.messenger.android.messaging.model.ImageInfo;
import com.veinhorn.scrollgalleryview.h.b.b_2;

public class CustomPicassoMediaHelper extends b_2{

    private com.veinhorn.scrollgalleryview.b_2 createImageSource(String fullsizeUrl, String previewUrl) {
        return com.veinhorn.scrollgalleryview.b_2.c(new CustomPicassoImageLoader(fullsizeUrl, previewUrl));
    }

    /**
     * Builds one gallery item per ImageInfo. The image URL becomes the full-size source and the
     * preview URL is what gets displayed.
     */
    public com.veinhorn.scrollgalleryview.b_2 createMedia(ImageInfo imageInfo) {
        return this.createImageSource(imageInfo.getImageUrl(), imageInfo.getPreviewUrl());
    }

}
