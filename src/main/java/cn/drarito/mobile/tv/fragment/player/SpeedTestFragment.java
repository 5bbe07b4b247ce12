/*
 * Shows live playback network statistics from PlayerManager's status info and refreshes them once
 * a second until the fragment is destroyed. onCreateView binds the text views, fills them once,
 * then starts the self-reposting refreshRunnable on the fragment's Handler. The cancel button asks
 * the hosting PlayerActivity to show its controller fragment again.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.player.core.PlayerManager;
import app.launcher.data.DeviceInfo2;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;

/**
 * 测速地址视图
 */
public class SpeedTestFragment extends Fragment implements View.OnClickListener {

	public TextView networkSpeedView, bitrateView, ipView, cdnView;// 网络速度
	public TextView startSpeedView, maxSpeedView, minSpeedView;// 开始播放时网速，最大网速，最小网速
	public Handler handler = new Handler();

	/**
	 * Each run posts itself again 1000 ms later, so the loop ends only when onDestroy removes the
	 * callback.
	 */
	public Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
		    Log.d("itvapp", "SpeedTestFragment refresh runnable");
			updateInfo();
			handler.postDelayed(this, 1000);
		}
	};

	private void updateInfo() {
		PlayStatusInfo info = PlayerManager.getInstance().getStatusInfo();
		// Without status info the labels keep their previous text, and the loop still continues.
		if (info == null) {
			return;
		}

		// Speeds are divided by 1024 but the bitrate by 1000 before the kb suffix, so a speed of
		// 2048 and a bitrate of 2000 both read as 2.
		networkSpeedView.setText(info.getSpeed() / 1024 + "kb");
		bitrateView.setText(info.getBitrate() / 1000 + "kb");
		ipView.setText(ItvContext.getParm("cn.drarito.api.config.parm.CLIENT_IP"));
		cdnView.setText(info.getCdn());
		startSpeedView.setText(info.getStartUpSpeed() / 1024 + "kb");
		maxSpeedView.setText(info.getMaxSpeed() / 1024 + "kb");
		minSpeedView.setText(info.getMinSpeed() / 1024 + "kb");
	}
	private void closePlayer(boolean isVisible) {
		// The cast has no type check, so the host must be a PlayerActivity; a detached fragment
		// does nothing.
		PlayerActivity activity = (PlayerActivity) getActivity();
		if(activity != null){
			activity.showControllerFragment(isVisible);
		}

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.speed_test_cancel:
				closePlayer(true);
				break;
			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_player_speed_test, null);
		view.findViewById(R.id.speed_test_cancel).setOnClickListener(this);

		View rootView =  view.findViewById(R.id.speed_root_view);
		int statusBarHeight = DeviceInfo2.getStatusBarHeight(getActivity());
		// Heights under 10 are replaced by 50, so a reported 0 still gives 50 of top padding and
		// keeps the content below the status bar.
		if (statusBarHeight < 10) {
			statusBarHeight = 50;
		}
		rootView.setPadding(0, statusBarHeight, 0, 0);

		networkSpeedView = (TextView)view.findViewById(R.id.speed_test_network_speed);
		bitrateView      = (TextView)view.findViewById(R.id.speed_test_content_bitrate);
		ipView           = (TextView)view.findViewById(R.id.speed_test_ip);
		cdnView          = (TextView)view.findViewById(R.id.speed_test_cdn);
		startSpeedView   = (TextView)view.findViewById(R.id.speed_test_start_speed);
		maxSpeedView     = (TextView)view.findViewById(R.id.speed_test_max_speed);
		minSpeedView     = (TextView)view.findViewById(R.id.speed_test_min_speed);

		// Fills the labels at once so the first second is not blank, then schedules the first
		// refresh.
		updateInfo();
		handler.postDelayed(refreshRunnable, 1000);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This is the only place the loop is stopped, so it keeps running while the fragment is
		// paused.
		handler.removeCallbacks(refreshRunnable);
		System.out.println("SpeedTestFragment onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
