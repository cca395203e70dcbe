/*
 * Turns an image at a content Uri into a sent image message. prepareImageUpload loads the
 * placeholder message, decodes the image through the content resolver, writes a full-size and a
 * preview JPEG to temporary files, and starts an S3 upload for each. Each upload's listener adds
 * its bytes into one combined progress callback and, on completion, sets its own flag and deletes
 * its file. The upload that finds both flags set calls sendImageMessage, which writes the image
 * JSON into the placeholder's body on a background thread and sends it. Each file name and S3 key
 * is derived from placeholderId.
 */
package com.obbetix.messenger.android.messaging.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;
import com.obbetix.messenger.android.aws.AWSDeveloperAuthenticationProvider;
import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.dao.MessageDao;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.obbetix.messenger.android.twilio.functions.MessageSendingFunctions;
import com.twilio.chat.ErrorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

//Class to handle getting image info, resizing/uploading, creating thumbnails


public class ImageMessageUploader {

    /**
     * Id of the placeholder message row; it is also the base of both S3 keys.
     */
    private String placeholderId;


    private Uri imageUri;

    private UploadProgressListener uploadProgressListener = null;

    private ImageInfo imageInfo;

    private String fileProviderAuthority;

    private File storageDirectory;

    private ContentResolver contentResolver;

    private Context context;

    /**
     * The totals come from file lengths set in prepareImageUpload, and the uploaded counts come
     * from progress callbacks. previewSize is still 0 while the full-size upload may already
     * report progress, so early totals leave the preview out.
     */
    private long previewSize = 0;
    private long previewBytesUploaded = 0;
    private long imageSize = 0;
    private long imageBytesUploaded = 0;



    /**
     * Both must be true before sendImageMessage runs. uploadCompleted is set again once the
     * message is sent, so isUploadCompleted turns true as soon as the full-size file finishes
     * uploading.
     */
    private boolean previewUploadCompleted = false;
    private boolean uploadCompleted = false;


    public ImageMessageUploader(String placeholderId, Uri imageUri, Context context, ContentResolver contentResolver, String fileProviderAuthority, File storageDirectory) {
        this.placeholderId = placeholderId;
        this.imageUri = imageUri;
        this.contentResolver = contentResolver;
        this.fileProviderAuthority = fileProviderAuthority;
        this.storageDirectory = storageDirectory;
        this.context = context;
    }

    /**
     * File.createTempFile inserts generated characters between the prefix and the suffix, so the
     * local name differs from the S3 key, which is set separately in uploadFile.
     */
    private File createTempFile(String fileName)
            throws IOException {

        return  File.createTempFile(
                fileName,  /* prefix */
                ".jpg",         /* suffix */
                this.storageDirectory      /* directory */
        );
    }

    private String getImageFileName(){
        return placeholderId + ".jpg";
    }

    private String getPreviewFileName(){
        return placeholderId + "-preview.jpg";
    }

    private class ImageWithFileAndMetadata{
        public File file;
        public Float height;
        public Float width;
    }

    private ImageWithFileAndMetadata createScaledImageFile(Bitmap bitmap, String fileName, int maxHeight, Bitmap.CompressFormat format) throws IOException {
        // Both bounds are maxHeight, so the longer side ends at maxHeight, and smaller images are
        // enlarged too. At that size already, the source itself comes back and is not recycled.
        Bitmap source = bitmap;
        bitmap = scaleBitmap(bitmap, maxHeight, maxHeight);

        ImageWithFileAndMetadata imageWithFileAndMetadata = new ImageWithFileAndMetadata();
        // Width and height are read from the scaled copy, so imageInfo records the uploaded size,
        // not the source size.
        imageWithFileAndMetadata.width = (float) bitmap.getWidth();
        imageWithFileAndMetadata.height = (float) bitmap.getHeight();

        File tmpFile = createTempFile(fileName);
        FileOutputStream fOut = new FileOutputStream(tmpFile);
        bitmap.compress(format, 90, fOut);
        fOut.flush();
        fOut.close();
        if (bitmap != source) bitmap.recycle();
        imageWithFileAndMetadata.file = tmpFile;
        return imageWithFileAndMetadata;
    }

    /**
     * The URLs join the bucket address with the same keys that uploadFile used. Inside the task,
     * the placeholder row's body is replaced by a fixed marker plus the JSON, saved, and sent by
     * id; onComplete is called on that background thread.
     */
    private void sendImageMessage(){
        imageInfo.setImageUrl("https://s3-us-west-2.amazonaws.com/microcat-messenger-message-blob/" + getImageFileName());
        imageInfo.setPreviewUrl("https://s3-us-west-2.amazonaws.com/microcat-messenger-message-blob/" + getPreviewFileName());
        String json = new Gson().toJson(imageInfo);

        String body = "**IFM*JSON**IMAGE*" + json;


        AsyncTask.execute(() -> {
            MessageDao messageDao = MessengerDatabase.getInstance().messageDao();
            MessageEntity messageEntity = messageDao.getMessageEntity(this.placeholderId);
            messageEntity.body = body;
            messageDao.updateMessages(messageEntity);
            new MessageSendingFunctions().sendMessage(placeholderId);
            uploadCompleted = true;
            if(this.uploadProgressListener != null){
                this.uploadProgressListener.onComplete();
            }
        });


    }

    /**
     * Builds a new credentials provider, S3 client and TransferUtility on each call, then uploads
     * the file under the preview or full-size key chosen by isPreview.
     */
    private void uploadFile(File file, boolean isPreview){
        // Initialize the Amazon Cognito credentials provider

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                this.context,
                new AWSDeveloperAuthenticationProvider(this.context),
                Regions.US_WEST_2
        );

        AmazonS3Client s3 = new AmazonS3Client(credentialsProvider.getCredentials(), Region.getRegion(Regions.US_WEST_2));

        TransferUtility.Builder builder  = TransferUtility.builder();
        builder.s3Client(s3);
        builder.context(context);
        builder.defaultBucket("microcat-messenger-message-blob");
        TransferUtility transferUtility = builder.build();

        TransferObserver transferObserver =
                transferUtility.upload(isPreview ? getPreviewFileName() : getImageFileName(), file);

        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED is acted on; a transfer that ends any other way leaves its flag
                // unset, so sendImageMessage is not reached.
                if (TransferState.COMPLETED == state) {
                    Log.d("YourActivity", "Completed" );
                    if(isPreview){
                        previewUploadCompleted = true;
                    }else{
                        uploadCompleted = true;
                    }
                    // Either callback may come last; the check after setting its own flag decides
                    // whether this one sends. Each uploaded file is deleted.
                    file.delete();
                    if(previewUploadCompleted && uploadCompleted){
                        sendImageMessage();
                    }

                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // recall your progress bar here
                int percentage = (int) (((float)bytesCurrent / (float) bytesTotal) * 100);
                if(isPreview){
                    previewBytesUploaded = bytesCurrent;
                }else{
                    imageBytesUploaded = bytesCurrent;
                }
                if(uploadProgressListener != null){
                    // Reports both uploads as one. Example: preview 100 of 200 and full image 500
                    // of 1000 gives 600 of 1200.
                    uploadProgressListener.onProgress(previewBytesUploaded + imageBytesUploaded, previewSize + imageSize);
                }

                Log.d("YourActivity", "ID:" + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal + " " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                // better handling required
                Log.d("YourActivity", "Error");
                // Each failing transfer reports its own error; its flag is not set and its temp
                // file is not deleted.
                if(uploadProgressListener != null){
                    uploadProgressListener.onError("Error uploading");
                }
            }

        });


    }

    public String getPlaceholderId() {
        return placeholderId;
    }

    /**
     * Scales both sides by the smaller of the two ratios, which keeps the aspect ratio. Example:
     * 4000 by 3000 into bounds of 2000 by 2000 gives min(2000/3000, 2000/4000) = 0.5, so 2000 by
     * 1500. A 1000 by 500 source with 2000 bounds is doubled to 2000 by 1000.
     */
    public Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float ratio = Math.min((float)newHeight/height, (float)newWidth/width);

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();

        // RESIZE THE BIT MAP
        matrix.postScale(ratio, ratio);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    public boolean isUploadCompleted() {
        return uploadCompleted;
    }

    public void setUploadProgressListener(UploadProgressListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
    }

    /**
     * Returns quietly when the placeholder row is missing or is not an image. imageInfo comes from
     * that row and receives the scaled sizes before sendImageMessage serializes it.
     */
    public void prepareImageUpload(){

        ChatKitMessage placeholderMessage = MessengerDatabase.getInstance().messageDao().getChatKitMessage(this.placeholderId);
        if(placeholderMessage == null || !placeholderMessage.isImage()){
            return;
        }
        imageInfo = placeholderMessage.getImageInfo();

        try {
            // Decoded as MediaStore.Images.Media.getBitmap does on a device.
            Bitmap bitmap;
            try (InputStream stream = contentResolver.openInputStream(imageUri)) {
                bitmap = BitmapFactory.decodeStream(stream);
            }

            // Large image
            ImageWithFileAndMetadata imageWithFileAndMetadata = createScaledImageFile(bitmap,
                    getImageFileName(),
                    2000,
                    Bitmap.CompressFormat.JPEG);

            imageSize = imageWithFileAndMetadata.file.length();
            imageInfo.setImageWidth(imageWithFileAndMetadata.width);
            imageInfo.setImageHeight(imageWithFileAndMetadata.height);

            // The full-size upload starts here, before the preview is written, so the two
            // transfers may overlap.
            uploadFile(imageWithFileAndMetadata.file, false);

            // Preview image
            imageWithFileAndMetadata = createScaledImageFile(bitmap,
                    getPreviewFileName(),
                    500,
                    Bitmap.CompressFormat.JPEG);

            // Both scaled copies come from this decoded bitmap, so it is recycled only after the
            // preview is written.
            bitmap.recycle();

            previewSize = imageWithFileAndMetadata.file.length();
            imageInfo.setPreviewWidth(imageWithFileAndMetadata.width);
            imageInfo.setPreviewHeight(imageWithFileAndMetadata.height);

            uploadFile(imageWithFileAndMetadata.file, true);
        }catch(IOException e){
            TwilioManager.getInstance().logAndShowError(new ErrorInfo(0, e.getLocalizedMessage()));
            e.printStackTrace();
        }
    }


    /**
     * onComplete arrives from sendImageMessage's background task, onError arrives once per failed
     * transfer, and onProgress carries the summed byte counts.
     */
    public interface UploadProgressListener{
        void onProgress(long bytesUploaded, long bytesTotal);
        void onComplete();
        void onError(String errMsg);
    }

}
