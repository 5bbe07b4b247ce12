/*
 * Shows the set-top boxes known to the shared SmartManager and lets the user connect to one of
 * them. The list is a snapshot of cloned entries that a Handler reloads every 5 seconds while the
 * activity lives. Tapping an entry asks the manager to connect and switches list clicks off until
 * the outcome arrives. The manager then calls back here: a connection opens RemoteControlActivity
 * and closes this screen, while an error turns list clicks back on.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.config.AppConfig;
import app.ui.adapter.ServerListAdapter;
import app.launcher.data.ConnectionType;
import app.launcher.data.SmartManager;
import app.smart.remote.Connection;
import app.smart.remote.ServerInfo;

import cn.drarito.mobile.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class STBListActivity extends PerMissionActivity implements
		SmartManager.DeviceListListener, SmartManager.ConnectionListener {
	private static final int MSG_REFRESH = 1;

	private TextView emptyView;
	private ListView stbListView;
	private ServerListAdapter stbAdapter;
	private ImageView backImage;
	private List<ServerInfo> stbList;
	// Reloads the box list and schedules the next refresh in 5 seconds.
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				// Dropping pending messages first keeps a single 5-second chain alive, even though
				// each onResume posts another MSG_REFRESH.
				this.removeCallbacksAndMessages(null);
				stbList = cloneStbList();
				stbAdapter.setServers(stbList);
				stbAdapter.notifyDataSetChanged();
				sendEmptyMessageDelayed(MSG_REFRESH, 5000);
				break;
			default:
			}
		}

	};

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		setContentView(R.layout.stblist);
		initViews();
	}

	@Override
	public void onDestroy() {
		refreshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first refresh runs right away, and each refresh queues the next one.
		refreshHandler.sendEmptyMessage(MSG_REFRESH);
	}

	private void initViews() {
		emptyView = (TextView) findViewById(R.id.stblist_tv_nostb);
		stbListView = (ListView) findViewById(R.id.stb_act_listview);
		backImage = (ImageView) findViewById(R.id.my_stb_list_back_img);
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				STBListActivity.this.onBackPressed();
			}
		});
		stbList = cloneStbList();
		stbAdapter = new ServerListAdapter(this, stbList);
		stbListView.setAdapter(stbAdapter);
		stbListView.setEmptyView(emptyView);
		stbListView.setOnItemClickListener(itemClickListener);
		// Both listeners go to the SmartManager singleton, so its callbacks reach this activity.
		obtainManager().setConnectionListener(this);
		obtainManager().setDeviceListener(this);

	}

	/**
	 * Builds a new list of clones of the manager's devices, so the adapter's list is separate from
	 * the manager's.
	 */
	private List<ServerInfo> cloneStbList() {
		List<ServerInfo> stbList = new ArrayList<ServerInfo>();
		for (ServerInfo ser : obtainManager().getDeviceList()) {
			stbList.add((ServerInfo) ser.clone());
		}
		return stbList;
	}

	private SmartManager obtainManager() {
		return SmartManager.getInstance();
	}

	/**
	 * Returns whichever connection the set's iterator yields first, or null when there are none.
	 */
	private Connection findConnectedStb() {
		Set<Connection> conn = obtainManager().getConnections();
		return conn.size() > 0 ? conn.iterator().next() : null;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			// Guards the get(pos) below against a null or empty list.
			if (stbAdapter.getServers() == null
					|| stbAdapter.getServers().size() == 0) {
				return;
			}
			ServerInfo server = stbAdapter.getServers().get(pos);
			Connection connection = findConnectedStb();
			// Tapping the box that is already connected disconnects it.
			if (obtainManager().isConnected()
					&& connection != null
					&& connection.getIp().equals(server.getHost())) {
				obtainManager().disconnect();
				stbAdapter.notifyDataSetChanged();
				return;
			}
			obtainManager().connect(server);
			// Clicks stay off until onError restores this listener, which blocks a second connect
			// while one is pending.
			stbListView.setOnItemClickListener(null);
		}
	};

	@Override
	public void onConnected(Connection connection) {
		if (!AppConfig.remoteControlProhibited) {
			// Unless remote control is prohibited, a local port above 1 (e.g. 8080) selects the
			// new remote control, and a port of 0 or 1 selects the old one.
			if (connection.getLocalPort() > 1) {
				AppConfig.newRemoteControl = true;
			} else {
				AppConfig.newRemoteControl = false;
			}
		}
		obtainManager().setState(ConnectionType.LOCAL);
		startActivity(new Intent(this, RemoteControlActivity.class));
		finish();
	}

	@Override
	public void onError(Exception e) {
		// Errors and disconnects both reset the state to NONE and, unless remote control is
		// prohibited, set newRemoteControl.
		if (!AppConfig.remoteControlProhibited) {
			AppConfig.newRemoteControl = true;
		}
		obtainManager().setState(ConnectionType.NONE);
		// Restores the item click listener that was removed when the connect began.
		stbListView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void onDevicesChanged() {

	}

	@Override
	public void onDisconnected(Connection connection) {
		if (!AppConfig.remoteControlProhibited) {
			AppConfig.newRemoteControl = true;
		}
		obtainManager().setState(ConnectionType.NONE);
	}

}
