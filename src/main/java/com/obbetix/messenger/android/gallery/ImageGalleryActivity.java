package com.obbetix.messenger.android.gallery;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.messaging.model.ImageInfo;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;
import com.veinhorn.scrollgalleryview.g.d_2;
import com.veinhorn.scrollgalleryview.g.e_2;

import e.a.l.c_2;

import java.util.LinkedList;
import java.util.List;

public class ImageGalleryActivity extends FragmentActivity {

    private List<c_2> disposables = new LinkedList<>();
    private ScrollGalleryView galleryView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);


        Intent intent = getIntent();
        // Either extra may be missing. A null initialMessageID matches no message, so the gallery
        // then opens at position 0.
        String conversationUUID = intent.getStringExtra("CHANNEL_GUID");
        String initialMessageID = intent.getStringExtra("MESSAGE_GUID");

        com.veinhorn.scrollgalleryview.g.b_2 builder = ScrollGalleryView
                .s((ScrollGalleryView) findViewById(R.id.scroll_gallery_view));

        e_2 settings = d_2.a(A());
        settings.c(100);
        settings.b(true);
        builder.b(settings.a());

        galleryView = builder.a();

        CustomPicassoMediaHelper helper = new CustomPicassoMediaHelper();

        // The database query is started from a background task rather than from onCreate's thread.
        AsyncTask.execute(() -> {
            MessengerDatabase db = MessengerDatabase.getInstance();
            c_2 singleDisposable =
                    db.messageDao()
                            .getChannelMessages(conversationUUID)
                            .g(e.a.k.b.a_2.a())

                            .i(messageContainers -> {

                                // initialIndex counts image messages only, so it is a gallery
                                // position, not a message-list position. For example, [text,
                                // image, text, image(opened)] gives 1. If the opened message is
                                // not found, it stays 0.
                                int initialIndex = 0;
                                int count = 0;
                                galleryView.p();
                                // Only image messages become gallery items; remember the index of the opened one
                                for (ChatKitMessage m : messageContainers) {
                                    if(m.hasImage()) {
                                        ImageInfo iInfo = m.getImageInfo();
                                        galleryView.j(helper.createMedia(iInfo));

                                        if(m.getId().equals(initialMessageID)){
                                            initialIndex = count;
                                        }
                                        count++;
                                    }
                                }

                                galleryView.getViewPager().setCurrentItem(initialIndex);
                            });
            // Kept so that onDestroy can dispose the subscription once the activity is gone.
            disposables.add(singleDisposable);
        });
    }

    @Override
    protected void onDestroy()
    {
        disposables.forEach(c_2::dispose);
        super.onDestroy();
    }

}
