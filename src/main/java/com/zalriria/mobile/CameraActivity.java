/*
 * Shows one traffic-camera image described by intent extras: name, orientation and provider go
 * into text views, and the URL is kept for downloads. Each refresh, whether from onCreate, the
 * refresh menu or the retry button, hides the error panel, shows the loading view and the
 * refreshing label, and downloads the image. When the result returns, the loading view is hidden
 * and the label restored. The image is displayed on success. A failure shows the error panel if no
 * image has been shown yet, or a toast while the previous image stays visible.
 */
package com.zalriria.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CameraActivity extends ActionActivity {

    /**
     * Keys that the opening intent must fill; Util.getStringExtra reads each one in onCreate.
     */
    public static final String EXTRA_ORIENTATION =
        "com.zalriria.mobile.extra.camera_orientation";
    public static final String EXTRA_DESCRIPTION =
        "com.zalriria.mobile.extra.camera_description";
    public static final String EXTRA_ROAD_NAME =
        "com.zalriria.mobile.extra.camera_road_name";
    public static final String EXTRA_URL =
        "com.zalriria.mobile.extra.camera_url";
    public static final String EXTRA_PROVIDER =
        "com.zalriria.mobile.extra.camera_provider";

    private String mstrUrl;
    private LoadingView mviewLoading;
    private ImageView mviewCamera;
    private View mviewError;
    /**
     * Separates a first failure, which shows the error panel, from a later one, which only toasts
     * and keeps the last image.
     */
    private boolean mbImageLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Goes through ActionActivity, so the ad view is also set up here.
            setContentView(R.layout.activity_camera);

            Intent intent = getIntent();

            ((TextView) Util.getView(this, R.id.textCameraName))
                .setText(Util.getStringExtra(intent, EXTRA_ROAD_NAME) +
                         " " +
                         Util.getStringExtra(intent, EXTRA_DESCRIPTION));

            ((TextView) Util.getView(this, R.id.textCameraOrientation))
                .setText(Util.getStringExtra(intent, EXTRA_ORIENTATION));

            ((TextView) Util.getView(this, R.id.textCameraProvider))
                .setText(getString(R.string.camera_provider_prefix) +
                         Util.getStringExtra(intent, EXTRA_PROVIDER));

            // Kept so every refresh downloads the same URL.
            mstrUrl = Util.getStringExtra(intent, EXTRA_URL);

            mviewLoading = Util.getView(this, R.id.imgLoading);
            mviewCamera = Util.getView(this, R.id.imgCamera);
            mviewError = Util.getView(this, R.id.layoutError);

            // The first download starts immediately; without it the screen stays empty until the
            // user refreshes.
            onRefresh();
        } catch (Exception x) {
            Util.log("Exception (CameraActivity.onCreate): " + x.getMessage());
        }
    }

    @Override
    public void onRefresh() {
        HttpImageDownloader downloader;

        // The error panel is hidden at each attempt, so a retry does not keep showing the old
        // failure.
        mviewError.setVisibility(View.INVISIBLE);

        setLastUpdatedToRefreshing();
        // Shown until the download callback hides it, whether the download succeeded or failed.
        mviewLoading.show();

        downloader = new HttpImageDownloader() {
            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                // The view changes are posted to the UI thread before touching any widget.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mviewLoading.hide();
                            setLastUpdatedToRefresh();

                            // A null bitmap is treated as a failed download.
                            if (bitmap == null) {
                                if (mbImageLoaded) {
                                    Util.toast(CameraActivity.this,
                                               R.string.msg_camera_error);
                                } else {
                                    mviewError.setVisibility(View.VISIBLE);
                                }
                            } else {
                                mviewCamera.setImageBitmap(bitmap);
                                mviewCamera.setVisibility(View.VISIBLE);
                                // Once set, later failures no longer hide the image behind the
                                // error panel.
                                mbImageLoaded = true;
                            }
                        } catch (Exception x) {
                            Util.log("Exception (CameraActivity.refresh.onPostExecute): " + x.getMessage());
                        }
                    }
                });
            }
        };
        // Each call starts a new downloader, because one instance is used for only one execute.
        downloader.execute(mstrUrl);
    }

    /**
     * The View argument is unused; retrying simply runs the same refresh, with any exception
     * logged.
     */
    public void onRetry(View view) {
        try {
            onRefresh();
        } catch (Exception x) {
            Util.log("Exception (CameraActivity.onRetry): " + x.getMessage());
        }
    }

}
