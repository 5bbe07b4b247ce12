/*
 * Lists login nodes by region name and paints the background of the node whose main login domain
 * matches the active one from AppConfig. For each bound row, getView asks isActiveDomain, which
 * runs both addresses through NetworkUtils.getDomain and compares the results with equalsSafely.
 * Rows are recycled through the NodeHolder tag, and both background colors are set explicitly so
 * that a reused row drops an earlier highlight.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.config.AppConfig;
import app.device.NetworkUtils;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.mobile.tv.R;

import java.util.List;

/**
 * 
 * @ClassName: LoginNodeAdapter  
 * @Description: 登录节点适配器
 */
public class LoginNodeAdapter extends BaseAdapter {
	
	public List<LoginNode> nodes;
	public Context context;
	
	public LoginNodeAdapter(Context context, List<LoginNode> nodes) {
		this.nodes = nodes;
		this.context = context;
	}
	
	/**
	 * A node is active when NetworkUtils.getDomain gives the same non-null result for its main
	 * login domain and for AppConfig.loginDomain.
	 */
	private boolean isActiveDomain(String loginDomain) {

		boolean isActive = false;

		// The active domain is resolved again for every row, although its result depends only on
		// AppConfig and not on the node.
		String currentDomainTmp = NetworkUtils.getDomain(loginDomain);
		String activeDomainTmp = NetworkUtils.getDomain(AppConfig.loginDomain);
		
		isActive = equalsSafely(currentDomainTmp, activeDomainTmp);

		return isActive;
	}
	
	/**
	 * Unlike TextUtils.equals alone, two nulls compare as unequal here, so when neither domain
	 * resolves, no node is marked active.
	 */
	private boolean equalsSafely(String first, String second) {
		if (first == null || second == null) {
			return false;
		}
		
		return TextUtils.equals(first, second);
	}

	@Override
	public int getCount() {
		
		return nodes == null ? 0 : nodes.size();
	}

	@Override
	public Object getItem(int position) {
		
		return nodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		NodeHolder holder = null;
		
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.singlenode, null);
			holder = new NodeHolder();
			holder.nameView = (TextView)convertView.findViewById(R.id.node);
			convertView.setTag(holder);
		} else {
			holder = (NodeHolder)convertView.getTag();
		}
		
		LoginNode node = nodes.get(position);
		
		holder.nameView.setText(node.getRegionName());
		
		if (isActiveDomain(node.getLoginDomainMain())) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.node_lanse));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.node_transparent));
		}
		
		return convertView;
	}
	
	public static class NodeHolder {
		
		public TextView nameView;
	}

}
