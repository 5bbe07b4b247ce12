/*
 * Lists remote servers with their label and host, and puts a selected point image beside the host
 * that matches the current connection. That connection is the first element of SmartManager's
 * connection set, consulted only while SmartManager reports being connected. Every other row gets
 * the normal point image. setServers swaps the list without redrawing, so callers follow it with
 * notifyDataSetChanged.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.launcher.data.SmartManager;
import app.smart.remote.Connection;
import app.smart.remote.ServerInfo;

import cn.drarito.mobile.tv.R;

import java.util.List;
import java.util.Set;

public class ServerListAdapter extends BaseAdapter {
	private Context context;
	private List<ServerInfo> servers;

	public ServerListAdapter(Context context, List<ServerInfo> servers) {
		this.context = context;
		this.servers = servers;
	}

	public ServerInfo getItem(int position) {
		return servers.get(position);
	}

	public List<ServerInfo> getServers() {
		return servers;
	}

	public void setServers(List<ServerInfo> servers) {
		this.servers = servers;
	}

	public class ServerViewHolder {
		public TextView name;
		public TextView ip;
	}

	public int getCount() {
		return servers == null ? 0 : servers.size();
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ServerViewHolder holder;

		if (convertView == null) {
			holder = new ServerViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.login_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.ip = (TextView) convertView.findViewById(R.id.list_ip);
			convertView.setTag(holder);
		} else {
			holder = (ServerViewHolder) convertView.getTag();
		}

		holder.name.setText(servers.get(position).getLabel());
		holder.ip.setText(servers.get(position).getHost());

		Drawable pointImage = null;
		// The connection's IP is compared with the row's host by string equality.
		// getConnectedServer runs twice per row and reads the set afresh each time.
		if(SmartManager.getInstance().isConnected() && this.getConnectedServer() != null && this.getConnectedServer().getIp().equals(servers.get(position).getHost())) {
			
			pointImage = context.getResources().getDrawable(R.drawable.server_connect_point_seleted);
		} else {
			
			pointImage = context.getResources().getDrawable(R.drawable.server_connect_point_normal);
			
		}
		// setCompoundDrawables uses the drawable's current bounds, so they are set to its minimum
		// size first; with empty bounds nothing would be drawn.
		pointImage.setBounds(0, 0, pointImage.getMinimumWidth(), pointImage.getMinimumHeight());
		holder.ip.setCompoundDrawables(null, null, pointImage, null);
		return convertView;
	}

	private Connection getConnectedServer() {
		
		Connection server = null;
		// Returns null when the set is empty. With several connections, the choice follows the
		// set's iteration order.
		Set<Connection> cons = SmartManager.getInstance().getConnections();
		if(cons.size() > 0) {
			server = cons.iterator().next();
		}
		
		return server;
	}

	
}
