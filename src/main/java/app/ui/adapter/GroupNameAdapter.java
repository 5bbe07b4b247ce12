/*
 * Lists group names as text rows and highlights in sky blue any group whose id matches the VOD
 * root tab, the login domain or the current language held in AppConfig, drawing every other group
 * in white. The list comes from the constructor, and getCount treats null as empty.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.AppConfig;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.mobile.tv.R;

import java.util.List;

/**
 * 
 * @ClassName: GroupNameAdapter  
 * @Package: app.ui.adapter   
 *
 */
public class GroupNameAdapter extends AbstractListAdapter {
	
	public Context context;
	
	public List<GroupInfo> groups;
	
	
	public GroupNameAdapter(Context c, List<GroupInfo> list){
		this.context = c;
		this.groups = list;
	}
	
	@Override
	public GroupInfo getItem(int arg0) {
		return this.groups.get(arg0);
	}

	@Override
	public int getCount() {
		return this.groups == null ? 0 : this.groups.size();
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		NameHolder holder = null;
		if(null == arg1)
		{
			holder = new NameHolder();
			arg1 = LayoutInflater.from(this.context).inflate(R.layout.vod_list_item, null);
			holder.nameView = (TextView)arg1.findViewById(R.id.name);
			arg1.setTag(holder);
			
		}
		else
		{
			holder = (NameHolder)arg1.getTag();
		}
		
		// Both branches set a color because a recycled row keeps the color of the group it showed
		// before; dropping the else would leave stale highlights.
		if(AppConfig.vodRootTab.equals(groups.get(arg0).getId()) 
		        || AppConfig.loginDomain.equals(groups.get(arg0).getId()) 
		        || AppConfig.currentLanguage.equals(groups.get(arg0).getId())){
			holder.nameView.setTextColor(context.getResources().getColor(R.color.sky_blue));
		}else{
			holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
		}
		holder.nameView.setText(groups.get(arg0).getName());
		return arg1;
	}
	
	public class NameHolder
	{
		public TextView nameView;
	}

}
