/*
 * Shows the device's videos in a grid and starts pushing the tapped one to a connected box. The
 * video list is queried on a background thread, which sends message 999 to the handler. The
 * handler binds the list to the grid on the UI thread. A tap builds a proxy URL for the file,
 * pushes it, and hands the list and position to PushPlayerActivity through its static fields
 * before opening it.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.ui.adapter.PushVideoAdapter;
import app.model.PhotoModel;
import app.launcher.data.MediaScanner;
import app.launcher.data.DeviceInfo2;
import app.launcher.data.SmartManager;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.PushFragment;

import app.hls.M3u8Proxy;
import app.stream.CpuAbi;

import java.util.ArrayList;

public class PushVideoActivity extends BaseActivity {
	public GridView gridView;
	public Context context;
	public ArrayList<PhotoModel> mediaList = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_push_video);
		context = this;
		gridView = (GridView) findViewById(R.id.gridViewVideoGrid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(SmartManager.getInstance().isConnected()){
					String media = mediaList.get(position).getBucketName();
					String file = PushFragment.filePrefix + media;
					Log.d("moon", media);
					// Any exception while loading the proxy libraries, building the URL or pushing
					// is printed and dropped, and the player screen is not opened.
					try {
						 M3u8Proxy.getInstance().loadLibraries(context, CpuAbi.automatic, true);
						String url = M3u8Proxy.getInstance().getFixedProxyUrl(file, DeviceInfo2.getIpAddress(),
								"video/" + media.substring(media.lastIndexOf(".") + 1) );
						Log.d("moon", url);
						PushFragment.getInstance().pushVideo(url);
						PushFragment.getInstance().setPlayRequested(true);
					
						
						// These must be set before the intent starts, since the player's onCreate
						// reads them to choose its title, icon and track.
						PushPlayerActivity.playlist = mediaList;
						PushPlayerActivity.playIndex = position;
						PushPlayerActivity.isMusic = false;
						Intent intent = new Intent(
								PushVideoActivity.this,
								PushPlayerActivity.class);
						PushVideoActivity.this
								.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					MediaScanner.checkAccess(context);
				}
			}
		});
		new Thread(new Runnable() {
			public void run() {
				// The query runs off the UI thread. mediaList is only handed to the grid after
				// message 999 arrives on the handler.
				mediaList = MediaScanner.queryVideos(PushVideoActivity.this);
				handler.sendEmptyMessage(999);
			}
		}).start();

	}
	
	public void onBackClick(View target) {
		finish();
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 999) {
				PushVideoAdapter adapter = new PushVideoAdapter(context,mediaList);
				gridView.setAdapter(adapter);
				// Binds a fresh adapter over the same list a second time, 200 ms after the first.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						PushVideoAdapter adapter = new PushVideoAdapter(context,mediaList);
						gridView.setAdapter(adapter);
						
					}
				}, 200);
			}
		};
	};

}
