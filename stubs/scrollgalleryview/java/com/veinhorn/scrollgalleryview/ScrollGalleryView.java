/*
 * Shows each media as a ViewPager page made as a plain ImageView, with a row of thumbnails that
 * select their page; unlike the library, whose pages are fragments zoomed through PhotoView, a
 * page here scales itself on a pinch between 1 and MAX_ZOOM, and the success callbacks given to
 * the loaders do nothing.
 */
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veinhorn.scrollgalleryview.builder.GalleryBuilder;
import com.veinhorn.scrollgalleryview.builder.GallerySettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ScrollGalleryView (the library is not served), written from the app's calls: a
 * ViewPager with one page per added media, each page an image view filled by the media's loader,
 * above a row of thumbnails (of the settings' size, filled by the same loader) that select their
 * page; with zoom enabled a pinch scales the page image.
 */
public class ScrollGalleryView extends LinearLayout {

    private static final float MAX_ZOOM = 4f;

    private final List<MediaInfo> media = new ArrayList<>();
    private final ViewPager viewPager;
    private final LinearLayout thumbnails;
    private GallerySettings settings = new GallerySettings(0, false);

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return media.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(getContext());
                media.get(position).getLoader().loadMedia(getContext(), imageView, () -> { });
                if (settings.isZoomEnabled()) {
                    enableZoom(imageView);
                }
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // Pages are made again after the media change.
                return POSITION_NONE;
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        thumbnails = new LinearLayout(context);
        HorizontalScrollView thumbnailScroll = new HorizontalScrollView(context);
        thumbnailScroll.addView(thumbnails);
        addView(thumbnailScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static GalleryBuilder from(ScrollGalleryView galleryView) {
        return new GalleryBuilder(galleryView);
    }

    public void setSettings(GallerySettings settings) {
        this.settings = settings;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void clearGallery() {
        media.clear();
        thumbnails.removeAllViews();
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public void addMedia(MediaInfo mediaInfo) {
        int position = media.size();
        media.add(mediaInfo);

        ImageView thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setOnClickListener(view -> viewPager.setCurrentItem(position));
        thumbnails.addView(thumbnail, new LayoutParams(settings.getThumbnailSize(), settings.getThumbnailSize()));
        mediaInfo.getLoader().loadThumbnail(getContext(), thumbnail, () -> { });

        viewPager.getAdapter().notifyDataSetChanged();
    }

    private void enableZoom(ImageView imageView) {
        ScaleGestureDetector detector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleDetector) {
                float scale = Math.max(1f, Math.min(imageView.getScaleX() * scaleDetector.getScaleFactor(), MAX_ZOOM));
                imageView.setScaleX(scale);
                imageView.setScaleY(scale);
                return true;
            }
        });
        imageView.setOnTouchListener((view, event) -> {
            detector.onTouchEvent(event);
            return event.getPointerCount() > 1;
        });
    }
}
