/*
 * Shows a full-screen lock layer over the player, whose unlock button hides three seconds after it
 * is shown. Tapping the layer brings the button back and restarts the timer. Tapping the button,
 * or unlocking the lock bar, asks PlayerActivity to show the controller fragment.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.widget.LockBar;

public class PLockFragment extends Fragment implements View.OnClickListener,
		LockBar.OnLockListener {

	/**
	 * Hides the lock button; message 0 is posted three seconds after the view is created and after
	 * each showLockButton.
	 */
	private Handler hideHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			lockButton.setVisibility(View.GONE);
		}

	};

	private ImageView lockButton;

	private void showPlayerControls() {
		PlayerActivity activity = (PlayerActivity) getActivity();
		if (activity != null) {
			activity.showControllerFragment(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.frag_player_lock, null);
		lockButton = (ImageView) result.findViewById(R.id.showLockBtn);
		result.setOnClickListener(this);
		lockButton.setOnClickListener(this);
		hideHandler.sendEmptyMessageDelayed(0, 3000);
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("PLock onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() == null) {
			return;
		}
		// Records whether the lock layer was still showing when the fragment paused.
		if (getActivity() instanceof PlayerActivity) {
			((PlayerActivity) getActivity()).setLockPending(!isHidden());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void showLockButton() {
		lockButton.setVisibility(View.VISIBLE);
		hideHandler.removeMessages(0);
		hideHandler.sendEmptyMessageDelayed(0, 3000);
	}

	@Override
	public void onDragStart() {
		// Dragging the lock bar cancels the pending hide, so the button stays visible.
		if (hideHandler != null) {
			hideHandler.removeMessages(0);
		}
	}

	@Override
	public void onUnlock() {
		showPlayerControls();
	}

	@Override
	public void onLock() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showLockBtn:
			showPlayerControls();
			break;
		case R.id.frag_play_lock:
			showLockButton();
			break;
		}
	}

}
