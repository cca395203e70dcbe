package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Stand-in for ChatKit's ImageLoader (the ChatKit library is not served), written from the app's
 * calls: the lists hand every avatar and image URL to it.
 */
public interface ImageLoader {

    void loadImage(ImageView imageView, String url, Object payload);
}
