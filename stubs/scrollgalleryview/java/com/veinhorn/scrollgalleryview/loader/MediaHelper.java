package com.veinhorn.scrollgalleryview.loader;

/**
 * Stand-in for ScrollGalleryView's MediaHelper (the library is not served), written from the
 * app's calls: the base of the app's helper that makes MediaInfo items.
 */
public class MediaHelper {
}
