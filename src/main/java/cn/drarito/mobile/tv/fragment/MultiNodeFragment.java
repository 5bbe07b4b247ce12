/*
 * Inflates the multi-node login layout and wires its back image to the activity's back handling.
 * Its item-click handler switches the framework client id to the chosen node's main login domain
 * and then shows the loading view. The node list comes through the public loginNodes field, which
 * this class never fills.
 */
package cn.drarito.mobile.tv.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import app.itv.core.ItvFramework;
import app.ui.adapter.LoginNodeAdapter;
import app.dialog.ConfirmDialog;
import app.launcher.data.AppPreferences;

import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.List;

public class MultiNodeFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	public ListView nodeListView;
	public ImageView backImg;
	public ItvLoadingView loadingView;
	public ConfirmDialog dialog = null;
	public LoginNodeAdapter helper = null;
	public List<LoginNode> loginNodes;

	private void initViews(View view) {

		backImg = (ImageView) view.findViewById(R.id.multi_node_back_img);
		loadingView = (ItvLoadingView) view.findViewById(R.id.nodeloadingView);

		nodeListView = (ListView) view.findViewById(R.id.multinode_lv);

		// The fragment itself is the click listener, and onClick tells the views apart by id.
		backImg.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Only the back image's id is handled; any other id falls to the empty default.
		switch (view.getId()) {
		case R.id.multi_node_back_img:
			getActivity().onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.multi_node_login, container, false);
		initViews(view);
		return view;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Stored credentials are read with an empty string as the default when none were saved.
		String userName = AppPreferences.getInstance(getActivity()).getString("user_name", "");
		String pwd = AppPreferences.getInstance(getActivity()).getString("pass_word", "");
		
		ItvFramework.setClientId(loginNodes.get(position).getLoginDomainMain() );
		loadingView.setVisibility(View.VISIBLE);
		
	}
}
