/*
 * Shows the image messages of one channel in a scrolling gallery, opened at the message the caller
 * chose. onCreate reads both ids from the launching intent and builds the gallery with 100-pixel
 * thumbnails and zoom. It then subscribes to the channel's messages from the database on a
 * background thread. Each emission arrives on the main thread, rebuilds the gallery and moves the
 * pager to the chosen image. The subscription is stored in a shared list so that onDestroy can
 * dispose it.
 */
package com.obbetix.messenger.android.gallery;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.messaging.ConversationActivity;
import com.obbetix.messenger.android.messaging.model.ImageInfo;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;
import com.veinhorn.scrollgalleryview.builder.GallerySettings;
import com.veinhorn.scrollgalleryview.builder.GallerySettingsBuilder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImageGalleryActivity extends FragmentActivity {

    /**
     * Uses a copy-on-write list so the background thread can add to it while onDestroy iterates on
     * the main thread, without a ConcurrentModificationException.
     */
    private List<Disposable> disposables = new CopyOnWriteArrayList<>();
    private volatile boolean destroyed;
    private ScrollGalleryView galleryView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);


        Intent intent = getIntent();
        String channelGuid = intent.getStringExtra(ConversationActivity.CHANNEL_GUID);
        // If this extra is absent it is null, so no message matches and the gallery opens at index
        // 0.
        String initialMessageID = intent.getStringExtra("MESSAGE_GUID");

        com.veinhorn.scrollgalleryview.builder.GalleryBuilder builder = ScrollGalleryView
                .from(findViewById(R.id.scroll_gallery_view));

        GallerySettingsBuilder settings = GallerySettings.from(getSupportFragmentManager());
        settings.thumbnailSize(100);
        settings.enableZoom(true);
        builder.settings(settings.build());

        galleryView = builder.build();

        CustomPicassoMediaHelper helper = new CustomPicassoMediaHelper();

        // The database is queried off the main thread. Only the subscribe callback comes back to
        // the main thread, through observeOn.
        AsyncTask.execute(() -> {
            MessengerDatabase db = MessengerDatabase.getInstance();
            Disposable messagesDisposable =
                    db.messageDao()
                            .getChatKitMessages(channelGuid)
                            .observeOn(AndroidSchedulers.mainThread())

                            .subscribe(messages -> {

                                // Counts image messages only. For messages [text, image, image
                                // (opened)], initialIndex becomes 1.
                                int initialIndex = 0;
                                int count = 0;
                                // Each emission rebuilds the gallery from scratch; without
                                // clearing, images from the previous emission would be added a
                                // second time.
                                galleryView.clearGallery();
                                // Only image messages become gallery items; remember the index of the opened one
                                for (ChatKitMessage m : messages) {
                                    if(m.isImage()) {
                                        ImageInfo iInfo = m.getImageInfo();
                                        galleryView.addMedia(helper.createMedia(iInfo));

                                        if(m.getId().equals(initialMessageID)){
                                            initialIndex = count;
                                        }
                                        count++;
                                    }
                                }

                                // When no image matches initialMessageID, this stays at the first
                                // image.
                                galleryView.getViewPager().setCurrentItem(initialIndex);
                            });
            // Kept so that onDestroy can dispose the subscription once the activity is gone; one
            // made after onDestroy is disposed here.
            disposables.add(messagesDisposable);
            if (destroyed) messagesDisposable.dispose();
        });
    }

    @Override
    protected void onDestroy()
    {
        destroyed = true;
        disposables.forEach(Disposable::dispose);
        super.onDestroy();
    }

}
