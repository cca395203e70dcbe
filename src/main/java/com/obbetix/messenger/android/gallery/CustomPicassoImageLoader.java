package com.obbetix.messenger.android.gallery;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.obbetix.messenger.android.microcatmessenger.R;
import com.veinhorn.scrollgalleryview.loader.DefaultImageLoader;

/**
 * Gallery image loader that shows the preview image through Picasso.
 */
public class CustomPicassoImageLoader extends DefaultImageLoader {

    private String previewUrl;

    /**
     * fullSizeUrl is handed to the superclass. Only previewUrl is kept here and loaded by this
     * class.
     */
    public CustomPicassoImageLoader(String fullSizeUrl, String previewUrl){
        super(fullSizeUrl);
        this.previewUrl = previewUrl;
    }

    /**
     * The load runs later, from the view's message queue, not within this call.
     */
    @Override
    public void loadThumbnail(Context context, ImageView imageView, com.veinhorn.scrollgalleryview.loader.MediaLoader.SuccessCallback callback) {
        // Loads the preview once the image view has been laid out.
        imageView.post(() -> Picasso.with(context).load(previewUrl).resize(100, 100).placeholder(R.drawable.placeholder_image).centerCrop().into(imageView, new CustomPicassoImageLoader.ImageCallback(callback)));
    }

    /**
     * Adapts the image callback to the gallery callback. Only onSuccess is passed on, and onError() does
     * nothing.
     */
    private static class ImageCallback implements Callback {

        private final com.veinhorn.scrollgalleryview.loader.MediaLoader.SuccessCallback callback;

        public ImageCallback(com.veinhorn.scrollgalleryview.loader.MediaLoader.SuccessCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError() {
        }

        @Override
        public void onSuccess() {
            callback.onSuccess();
        }

    }
}
