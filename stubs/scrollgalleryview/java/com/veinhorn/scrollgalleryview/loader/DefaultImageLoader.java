package com.veinhorn.scrollgalleryview.loader;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Stand-in for ScrollGalleryView's DefaultImageLoader (the library is not served), written from
 * the app's calls: loads the page from the image URL through Picasso; the subclass loads the
 * thumbnail.
 */
public abstract class DefaultImageLoader implements MediaLoader {

    private final String url;

    public DefaultImageLoader(String url) {
        this.url = url;
    }

    @Override
    public void loadMedia(Context context, ImageView imageView, SuccessCallback callback) {
        Picasso.with(context).load(url).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError() {
            }
        });
    }
}
