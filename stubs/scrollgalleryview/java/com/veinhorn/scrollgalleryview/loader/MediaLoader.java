package com.veinhorn.scrollgalleryview.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for ScrollGalleryView's MediaLoader (the library is not served), written from the
 * app's calls: fills the image view of one gallery page and the one of its thumbnail.
 */
public interface MediaLoader {

    void loadMedia(Context context, ImageView imageView, SuccessCallback callback);

    void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback);

    interface SuccessCallback {

        void onSuccess();
    }
}
