/*
 * Shows the device's images in a grid and pushes the tapped one to a connected TV. onCreate scans
 * the images on a background thread, and message 999 builds the adapter on the main thread, then
 * hides the progress overlay 200 ms later. A tap shows the overlay for at most 2000 ms, marks the
 * cell as selected and, when a TV is connected, pushes a proxy URL with an "image/<extension>"
 * type. With no TV connected, checkAccess runs and the overlay is hidden at once. onDestroy tells
 * the TV to stop showing the pushed picture.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.hls.M3u8Proxy;
import app.launcher.data.DeviceInfo2;
import app.launcher.data.MediaScanner;
import app.launcher.data.SmartManager;
import app.model.PhotoModel;
import app.stream.CpuAbi;
import app.ui.adapter.PushPhotoAdapter;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.PushFragment;

import java.util.ArrayList;

public class PushPictureActivity extends BaseActivity {
    /**
     * Message that hides the progress overlay. Item taps post it with a 2000 ms delay.
     */
    public static final int MSG_HIDE_PROGRESS = 100;
    public Context context = null;
    public GridView gridView = null;
    public PushPhotoAdapter adapter = null;
    public ArrayList<PhotoModel> pictureList = null;
    /**
     * Created on the main thread during construction, so both messages touch views safely.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_PROGRESS:
                    progressBar.setVisibility(View.GONE);
                    break;
                // Sent once by the scan thread after pictureList has been filled.
                case 999:
                    adapter = new PushPhotoAdapter(context, pictureList);
                    gridView.setAdapter(adapter);

                    // The overlay stays up for 200 ms after the adapter is set before being
                    // hidden.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 200);
                    break;
            }
        }
    };
    public LinearLayout progressBar = null;
    public View itemView = null;

    @SuppressWarnings("unused")
    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_push_picture);
        context = this;
        gridView = (GridView) findViewById(R.id.gridViewPhotoGrid);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);
        // The empty listener makes the overlay consume taps, so the grid underneath cannot be
        // tapped while it is visible.
        progressBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                 * Ignore click event of progressbar.
                 */
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The scan runs off the main thread. pictureList is set before 999 is posted.
                pictureList = MediaScanner.queryImages(context);
                handler.sendEmptyMessage(999);
            }
        }).start();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /*
                 * Show the progessbar when clicking the cell.
                 */
                progressBar.setVisibility(View.VISIBLE);

                // Hides the overlay after 2000 ms even if the push below fails or throws.
                handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 2000);

                // The adapter is null until the scan finishes, so the selection highlight is
                // skipped before then.
                if (adapter != null) {
                    adapter.selectItem(position, view);
                }


                // check the TV is connected
                if (!SmartManager.getInstance().isConnected()) {
                    MediaScanner.checkAccess(context);

                    // Removes the pending hide message and hides the overlay at once, because
                    // nothing is pushed.
                    handler.removeMessages(MSG_HIDE_PROGRESS);
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                String title = pictureList.get(position).getBucketName();
                String baseUrl = PushFragment.filePrefix + title;

                try {
                    // start proxy
                    M3u8Proxy.getInstance().loadLibraries(context, CpuAbi.automatic, true);

                    // Example: for "photo.jpg", the substring after the last dot is "jpg", so the
                    // type is "image/jpg".
                    String mediaUrl = M3u8Proxy.getInstance().getFixedProxyUrl(baseUrl, DeviceInfo2.getIpAddress(), "image/" + title.substring(title.lastIndexOf(".") + 1));

                    Log.d("itvapp", mediaUrl);

                    // Unlike music, a pushed picture opens no player screen. The grid stays on
                    // screen for further picks.
                    PushFragment.getInstance().pushPicture(mediaUrl);

                } catch (Exception e) {
                    // The exception is only logged. The delayed hide message still clears the
                    // overlay.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the pushed picture on the box before the activity is torn down.
        PushFragment.getInstance().pushStop();
        super.onDestroy();
    }
}
