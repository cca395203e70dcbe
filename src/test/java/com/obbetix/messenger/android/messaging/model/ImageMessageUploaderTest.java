/*
 * Runs the image path of ConversationActivity end to end using the ConversationTest helpers. A
 * generated PNG is returned from a faked content picker and a placeholder row tracks the upload.
 * The sent message body is then parsed and its URLs fetched to check the stored images. The test
 * next opens the gallery from the sent image. Finally it makes BackendServer refuse uploads to see
 * the error dialogs and the placeholder staying. pick, progressBar and png supply the picking, the
 * placeholder's progress view and the source image.
 */
package com.obbetix.messenger.android.messaging.model;

import static com.obbetix.messenger.android.messaging.ConversationTest.channel;
import static com.obbetix.messenger.android.messaging.ConversationTest.chatClient;
import static com.obbetix.messenger.android.messaging.ConversationTest.lastMessage;
import static com.obbetix.messenger.android.messaging.ConversationTest.logInJo;
import static com.obbetix.messenger.android.messaging.ConversationTest.open;
import static com.obbetix.messenger.android.messaging.ConversationTest.rows;
import static com.obbetix.messenger.android.messaging.ConversationTest.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.backend.BackendServer;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.gallery.ImageGalleryActivity;
import com.obbetix.messenger.android.messaging.ConversationActivity;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.squareup.picasso.Picasso;
import com.twilio.chat.Channel;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Images: picked in a conversation, scaled, uploaded to S3 with Cognito credentials, then sent.
 */
public class ImageMessageUploaderTest extends AppTestCase {

    @Test
    public void pickedImageIsUploadedAndSent() throws Exception {
        logInJo();
        Channel channel = channel(chatClient("du-anna", "Anna Parts"), "du-anna", "cust-jo");
        send(channel, "A photo, please");
        ConversationActivity activity = open();
        // One row: the message sent before the activity opened.
        waitFor("the conversation", () -> rows(activity).size() == 1);

        // The placeholder shows the upload's progress until the message is sent with the S3 URLs.
        pick(activity);
        // Position 0 holds the newest row, so the placeholder sits there above the earlier
        // message.
        waitFor("placeholder with progress", () -> rows(activity).size() == 2 && rows(activity).get(0).equals(Arrays.asList("Sending..."))
                && progressBar(activity).getVisibility() == View.VISIBLE);
        // Index 0 is the earlier text message, so index 1 means the image message has been sent.
        waitFor("sent", () -> channel.getLastMessageIndex() == 1);
        // The body is the image prefix followed by JSON, which Gson reads into ImageInfo.
        String body = lastMessage(channel).getMessageBody().substring(ChatKitMessage.CONTENT_TYPE_IMAGE_PREFIX.length());
        ImageInfo info = new Gson().fromJson(body, ImageInfo.class);
        // the picked 40x30 picture, scaled to at most 2000 and 500 pixels
        List<String> sizes = new ArrayList<>();
        for (String url : new String[]{info.getImageUrl(), info.getPreviewUrl()}) {
            // Each URL must answer 200 with a JPEG, so what was uploaded is served as JPEG even
            // though a PNG was picked.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals("image/jpeg", connection.getContentType());
            BufferedImage uploaded = ImageIO.read(connection.getInputStream());
            sizes.add(uploaded.getWidth() + "x" + uploaded.getHeight());
        }
        // Scaling keeps the 4:3 shape. 40x30 times 50 gives 2000x1500 and times 12.5 gives
        // 500x375, so the picture is enlarged up to each bound, not only shrunk.
        assertEquals(List.of("2000x1500", "500x375"), sizes);
        // The sizes are also read straight from the JSON fields, independently of ImageInfo.
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        assertEquals("2000x1500/500x375", json.get("imageWidth").getAsInt() + "x" + json.get("imageHeight").getAsInt()
                + "/" + json.get("previewWidth").getAsInt() + "x" + json.get("previewHeight").getAsInt());
        // A Picasso download count above zero shows that the row loaded the image from its URL.
        waitFor("the sent image shown from S3", () -> !rows(activity).get(0).get(0).startsWith("Sending")
                && progressBar(activity).getVisibility() == View.GONE && Picasso.with(activity).getSnapshot().downloadCount > 0);
        assertEquals(2, rows(activity).size());
        RecyclerView list = activity.findViewById(R.id.messagesList);
        // Tapping the sent image opens ImageGalleryActivity, whose pager holds one page for the
        // one image.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ViewPager pager = ((ScrollGalleryView) next(activity, ImageGalleryActivity.class).findViewById(R.id.scroll_gallery_view)).getViewPager();
        waitFor("the gallery", () -> pager.getAdapter().getCount() == 1);

        // An upload that S3 refuses is told by the uploader's listener; its message stays unsent.
        BackendServer.denyUploads(true);
        pick(activity);
        // Both the image's and the preview's (so no upload is left running for the next test).
        waitFor("the upload errors", () -> ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().equals("Error uploading")).count() == 2);
        // The refused upload leaves its placeholder at the top, unsent.
        assertEquals(Arrays.asList("Sending..."), rows(activity).get(0));
    }

    private static void pick(ConversationActivity activity) throws Exception {
        activity.findViewById(R.id.imageButton).performClick();
        // The button must start a GET_CONTENT request for images expecting a result. The reply
        // carries the PNG's file URI as its data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
    }

    private static View progressBar(ConversationActivity activity) {
        RecyclerView list = activity.findViewById(R.id.messagesList);
        // Reads the progress bar inside the row at adapter position 0, which holds the newest
        // message.
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.progressBar);
    }

    /** A small PNG in the app's files. */
    private static File png() throws Exception {
        // A 40 by 30 RGB image with one red pixel, written as PNG into the app's files directory
        // so a file URI can reach it.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xff0000);
        File file = new File(app().getFilesDir(), "part.png");
        ImageIO.write(image, "png", file);
        return file;
    }
}
