/*
 * Lists the device's audio files and pushes the chosen one to a connected TV. onCreate scans audio
 * on a background thread, which then sends message 999 so the handler builds the list adapter on
 * the main thread. Tapping a track loads the proxy libraries and builds a proxy URL with an
 * "audio/<extension>" type, then pushes it through PushFragment. It then fills
 * PushPlayerActivity's static playlist fields and opens that screen.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.hls.M3u8Proxy;
import app.launcher.data.DeviceInfo2;
import app.launcher.data.MediaScanner;
import app.launcher.data.SmartManager;
import app.model.PhotoModel;
import app.stream.CpuAbi;
import app.ui.adapter.PushMusicAdapter;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.PushFragment;

import java.util.ArrayList;

public class PushMusicActivity extends BaseActivity {
    public ArrayList<PhotoModel> musicList = null;
    /**
     * Created while the activity is being constructed, so it runs on the main thread. That is why
     * the adapter can be set here safely after the background scan.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // 999 is the only message used here. It is sent once, after musicList has been filled.
            if (msg.what == 999) {
                PushMusicAdapter adapter = new PushMusicAdapter(context, musicList);
                listView.setAdapter(adapter);
            }
        }
    };
    public ListView listView = null;
    public Context context = null;

    @SuppressWarnings("unused")
    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_push_music);
        context = this;

        listView = (ListView) findViewById(R.id.listVewPushMusic);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // check the TV is connected
                if (!SmartManager.getInstance().isConnected()) {
                    // With no TV connected, nothing is pushed and the player is not opened.
                    // checkAccess handles the prompt instead.
                    MediaScanner.checkAccess(context);
                    return;
                }

                String title = musicList.get(position).getBucketName();
                // The bucket name is appended to the file prefix to form the local source path the
                // proxy serves.
                String baseUrl = PushFragment.filePrefix + title;
                try {
                    // start proxy
                    M3u8Proxy.getInstance().loadLibraries(context, CpuAbi.automatic, true);

                    // Example: for "song.mp3", lastIndexOf(".") is 4, so the type is "audio/mp3".
                    // A title with no dot gives -1, then substring(0), which yields the whole
                    // title, as in "audio/song".
                    String mediaUrl = M3u8Proxy.getInstance().getFixedProxyUrl(baseUrl, DeviceInfo2.getIpAddress(), "audio/" + title.substring(title.lastIndexOf(".") + 1));

                    PushFragment.getInstance().pushMusic(mediaUrl);
                    PushFragment.getInstance().setPlayRequested(true);

                    // PushPlayerActivity reads these static fields, so they must be set before the
                    // activity starts.
                    PushPlayerActivity.playlist = musicList;
                    PushPlayerActivity.playIndex = position;

                    PushPlayerActivity.isMusic = true;
                    Intent intent = new Intent(context, PushPlayerActivity.class);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // On any exception the stack trace is printed and the player screen is not
                    // opened.
                    e.printStackTrace();
                }
            }
        });
        new Thread(new Runnable() {

            @Override
            public void run() {
                // musicList is assigned before the message is sent, so the handler always sees the
                // finished scan.
                musicList = MediaScanner.queryAudio(context);
                handler.sendEmptyMessage(999);
            }
        }).start();
    }
}
