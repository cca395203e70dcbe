package com.obbetix.messenger.android.gallery;

import android.content.Context;
import android.widget.ImageView;

import c.d.a.e_2;
import c.d.a.t;

import com.obbetix.messenger.android.microcatmessenger.R;
import com.veinhorn.scrollgalleryview.h.b.a_2;

/**
 * Gallery image loader that shows the preview image through Picasso.
 */
public class CustomPicassoImageLoader extends a_2 {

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
    public void a(Context context, ImageView imageView, com.veinhorn.scrollgalleryview.h.a_2.a_3 callback) {
        // Loads the preview once the image view has been laid out.
        imageView.post(() -> t.p(context).j(previewUrl).g(100, 100).f(R.drawable.placeholder_image).a().e(imageView, new CustomPicassoImageLoader.ImageCallback(callback)));
    }

    /**
     * Adapts the image callback to the gallery callback. Only onSuccess is passed on, and a() does
     * nothing.
     */
    private static class ImageCallback implements e_2 {

        private final com.veinhorn.scrollgalleryview.h.a_2.a_3 callback;

        public ImageCallback(com.veinhorn.scrollgalleryview.h.a_2.a_3 callback) {
            this.callback = callback;
        }

        @Override
        public void a() {
        }

        @Override
        public void onSuccess() {
            callback.onSuccess();
        }

    }
}
