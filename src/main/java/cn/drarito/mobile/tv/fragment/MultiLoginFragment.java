/*
 * Shows a list of login nodes with a back image. Tapping a row points the framework's client id at
 * that node's main login domain and stores the node's region id in app preferences. The caller
 * must fill the public loginNodes field, because nothing in this class sets it.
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
import app.config.AppConfig;
import app.launcher.data.AppPreferences;

import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.mobile.tv.R;

import java.util.List;

public class MultiLoginFragment extends Fragment{
	
	public ListView nodeListView;
	public ImageView backImg;
	public List<LoginNode> loginNodes;
	
	
	private void initViews(View view){
		nodeListView =(ListView) view.findViewById(R.id.multinode_lv);
		backImg=(ImageView) view.findViewById(R.id.multi_node_back_img);
		
		backImg.setOnClickListener(new View.OnClickListener() {
			 @Override
             public void onClick(View view) {
				 // Back is handed to the host activity, so that activity decides whether to pop or
				 // finish.
				 getActivity().onBackPressed();
			 }
		 });

	nodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes loginNodes directly, so the rows must appear in the same order as
			// loginNodes.
			LoginNode ln=loginNodes.get(position);
			// Switch to the chosen node and remember its region
			ItvFramework.setClientId(ln.getLoginDomainMain());
			AppPreferences.getInstance(getActivity()).putString(AppConfig.loginDomain, ln.getRegionID());
						
		}
	});
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater layoutInflater=LayoutInflater.from(getActivity());
		View view =layoutInflater.inflate(R.layout.multi_node_login, container, false);
		initViews(view);
		return view;
	}

}
