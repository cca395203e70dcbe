/*
 * Turns an ImageInfo into a gallery MediaInfo whose loader is a CustomPicassoImageLoader.
 */
package com.obbetix.messenger.android.gallery;

import com.obbetix.messenger.android.messaging.model.ImageInfo;
import com.veinhorn.scrollgalleryview.loader.MediaHelper;

public class CustomPicassoMediaHelper extends MediaHelper{

    private com.veinhorn.scrollgalleryview.MediaInfo createImageSource(String fullsizeUrl, String previewUrl) {
        return com.veinhorn.scrollgalleryview.MediaInfo.mediaLoader(new CustomPicassoImageLoader(fullsizeUrl, previewUrl));
    }

    public com.veinhorn.scrollgalleryview.MediaInfo createMedia(ImageInfo imageInfo) {
        // The order matters: getImageUrl is passed as the full-size URL and getPreviewUrl as the
        // thumbnail source.
        return this.createImageSource(imageInfo.getImageUrl(), imageInfo.getPreviewUrl());
    }

}
