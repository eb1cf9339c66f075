/*
 * Runs a download screen. onCreate reads the extras and either starts at once or waits for the
 * launch dialog's OK. startDownload does the network work on a new thread, and the result comes
 * back through runOnUiThread to install or to showFailure. download writes update.apk into the
 * cache dir and posts progress only when the whole percent changes. install hands the file to the
 * package installer through ApkFileProvider, and showFailure offers a retry that downloads again
 * from the start.
 */
package com.talrator.mysdk.core.util.apkinstall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.ui.dialog.CustomMsgDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the file at extra "file_url" into the cache dir with a progress view, then hands it to
 * the package installer. Extra "image_url" is shown while downloading, "cancelable" allows back,
 * "show_launch_dialog" asks the player before the download starts.
 */
public class ApkDownloadActivity extends Activity {

    private static final Logger logger = Logger.getLogger(ApkDownloadActivity.class);

    private String fileUrl;
    private String imageUrl;
    /**
     * Taken from the intent; it governs both the back key and whether the failure dialog can be
     * dismissed.
     */
    private boolean cancelable;
    private ProgressBar progressBar;
    private TextView statusTextView;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_startup_apk_download);
        progressBar = findViewById(R.id.my_startup_apk_progress);
        statusTextView = findViewById(R.id.my_startup_apk_status);
        imageView = findViewById(R.id.my_startup_apk_image);
        Intent intent = getIntent();
        fileUrl = intent.getStringExtra("file_url");
        imageUrl = intent.getStringExtra("image_url");
        cancelable = intent.getBooleanExtra("cancelable", false);
        // The launch dialog cannot be cancelled, so in this case the download starts only through
        // its OK button.
        if (intent.getBooleanExtra("show_launch_dialog", false)) {
            final CustomMsgDialog launchDialog = new CustomMsgDialog(this);
            launchDialog.setCancelable(false);
            launchDialog.show();
            launchDialog.titleTextView.setText(R.string.my_apk_download_launch_title);
            launchDialog.msgTextView.setText(R.string.my_apk_download_launch_text);
            launchDialog.confirmBtn.setText(R.string.my_common_btn_ok);
            launchDialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDialog.dismiss();
                    startDownload();
                }
            });
        } else {
            startDownload();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing unless the caller allowed cancel.
        if (cancelable) {
            super.onBackPressed();
        }
    }

    private void startDownload() {
        // Status and progress are reset so that a retry after a failure starts again from zero.
        statusTextView.setText(R.string.my_apk_download_progress);
        progressBar.setProgress(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The image is loaded on the same worker before the download, so a slow image
                // delays the download; an image failure is only logged.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    showImage();
                }
                try {
                    final File apk = download();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            install(apk);
                        }
                    });
                } catch (Exception e) {
                    // Any exception, including a malformed URL, ends in the failure dialog.
                    logger.e("MySDK_Common", "Download of " + fileUrl + " failed: " + e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailure();
                        }
                    });
                }
            }
        }).start();
    }

    private void showImage() {
        try {
            InputStream in = new URL(imageUrl).openStream();
            final Bitmap image;
            try {
                image = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(image);
                }
            });
        } catch (Exception e) {
            logger.w("MySDK_Common", "Image " + imageUrl + " not shown: " + e);
        }
    }

    private File download() throws Exception {
        // The same fixed name is used each time, so a retry overwrites the file from the last try.
        File apk = new File(getCacheDir(), "update.apk");
        URLConnection connection = new URL(fileUrl).openConnection();
        // This is -1 when the server sends no length; progress then stays at 0 until install sets
        // 100.
        final int total = connection.getContentLength();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(apk);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int shown = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // Long arithmetic keeps large files from overflowing int; e.g. 30,000,000 of
                // 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50, a product that int could
                // not hold.
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // Posts to the UI only when the whole percent changes, not once per 8 KB buffer.
                if (percent != shown) {
                    shown = percent;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(percent);
                        }
                    });
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return apk;
    }

    private void install(File apk) {
        // The worker may finish after the player has left the screen; then nothing is installed.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        progressBar.setProgress(100);
        // Read permission on the content URI lets the installer open the file through
        // ApkFileProvider.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(ApkFileProvider.uriFor(this, apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        // Finishes so the download screen is not left behind the installer.
        finish();
    }

    private void showFailure() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The status text changes as well, so the screen still shows the failure if the dialog is
        // dismissed.
        statusTextView.setText(R.string.my_apk_download_failed_text);
        final CustomMsgDialog failureDialog = new CustomMsgDialog(this);
        failureDialog.setCancelable(cancelable);
        failureDialog.show();
        failureDialog.titleTextView.setText(R.string.my_apk_download_failed_title);
        failureDialog.msgTextView.setText(R.string.my_apk_download_failed_text);
        failureDialog.confirmBtn.setText(R.string.my_common_btn_retry);
        failureDialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failureDialog.dismiss();
                // A retry runs startDownload again, which resets progress and downloads from the
                // start rather than resuming.
                startDownload();
            }
        });
    }
}
