package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.launcher.data.SmartManager;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PushMusicActivity;
import cn.drarito.mobile.tv.activity.PushPictureActivity;
import cn.drarito.mobile.tv.activity.PushVideoActivity;

/**
 * 主机推送Fragment
 */
public class PushFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onCreateView and read by onClick to start the push activities, so it holds the
	 * hosting activity once the view exists.
	 */
	public Context context;

	public PushFragment() {
		// Required empty public constructor
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_push, container, false);
		contentView.findViewById(R.id.relativeLayoutPicture).setOnClickListener(this);
		contentView.findViewById(R.id.relativeLayoutMusic).setOnClickListener(this);
		contentView.findViewById(R.id.relativeLayoutVedio).setOnClickListener(this);
		// Assigned before the view is returned, so it is already set when the first click can
		// arrive.
		context = getActivity();
		return contentView;
	}

	@Override
	public void onClick(View view) {
		// Each tapped id is checked against the three areas in turn, and any other id starts
		// nothing.
		if (view.getId()==R.id.relativeLayoutPicture) {
			Intent intent = new Intent(context,PushPictureActivity.class);
			context.startActivity(intent);
		} else if (view.getId()==R.id.relativeLayoutMusic) {
			Intent intent = new Intent(context,PushMusicActivity.class);
			context.startActivity(intent);
		} else if (view.getId()==R.id.relativeLayoutVedio) {
			Intent intent = new Intent(context,PushVideoActivity.class);
			context.startActivity(intent);
		}
	}

	public static String filePrefix = "file://";
	/**
	 * Static pass-through to SmartManager.getInstance(), so callers that know this fragment class
	 * can reach that shared instance without importing it.
	 */
	public static SmartManager getInstance(){
		return SmartManager.getInstance();
	}
}
