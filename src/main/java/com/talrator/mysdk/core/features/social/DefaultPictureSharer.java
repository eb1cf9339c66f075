/*
 * Sends an image with accompanying text through an ACTION_SEND chooser started from the foreground
 * activity. A content URI is shared directly. A Bitmap is first inserted into the media store, and
 * the returned URI is shared the same way, so both paths end in the same intent.
 */
package com.talrator.mysdk.core.features.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * Shares a picture and a text through the system's share chooser, from the foreground activity.
 */
public class DefaultPictureSharer {

    private static final Logger logger = Logger.getLogger(DefaultPictureSharer.class);

    public void sharePicture(Uri picture, String text) {
        final Intent send = new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, picture)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                // A null title gives the chooser its default title.
                activity.startActivity(Intent.createChooser(send, null));
            }
        });
    }

    /**
     * The bitmap is first stored in the media store, then shared by its content URI.
     */
    public void sharePicture(Bitmap picture, String text) {
        String url = MediaStore.Images.Media.insertImage(ResourceProvider.INSTANCE.getContext().getContentResolver(),
                picture, "shared", text);
        // insertImage returns null when storing fails, and then nothing is shared.
        if (url == null) {
            logger.e("MySDK_Features", "Storing the picture to share failed");
            return;
        }
        sharePicture(Uri.parse(url), text);
    }
}
