/*
 * Builds the home screen as a vertical list of groups, each row showing the group name above a
 * horizontal strip of that group's videos. Video lists are fetched lazily: when a row is bound and
 * videosByGroup has no entry for the group id, the strip is hidden and VedioListDAO.load starts a
 * request. Its GroupVideoCallback stores a non-empty result in the shared map and schedules
 * notifyDataSetChanged. The next bind of that row finds the entry and fills the strip with a new
 * VideoDetailAdapter, wiring its clicks to the listener passed to the constructor.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.HorizontalListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组适配器,所见的主页的两个分组
 */
public class GroupAdapter extends BaseAdapter
{
	public Context context = null;
	
	public List<GroupInfo> groups = null;
	
	/**
	 * Keyed by GroupInfo id; this class only adds entries, so a group loaded once keeps its videos
	 * for the adapter's lifetime.
	 */
	public Map<String, List<VedioDetailInfo>> videosByGroup = new HashMap<String, List<VedioDetailInfo>>();
	
	public AdapterView.OnItemClickListener itemClickListener = null;
	
	public GroupAdapter(Context c, List<GroupInfo> list, 
	        AdapterView.OnItemClickListener itemClickListener)
	{
		this.context = c;
		this.groups = list;
		this.itemClickListener = itemClickListener;
	}
	
	@Override
	public GroupInfo getItem(int position)
	{
		return this.groups == null ? null : this.groups.get(position);
	}

	@Override
	public int getCount()
	{
		return this.groups == null ? 0 : this.groups.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GroupHolder holder = null;
		
		if(null == convertView)
		{
			convertView = LayoutInflater.from(this.context).inflate(R.layout.home_group, null);
			
			holder = new GroupHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.home_group_name);
			holder.videoListView = (HorizontalListView) convertView.findViewById(R.id.home_group_list);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (GroupHolder) convertView.getTag();
		}
		
		// 设置分组名称
		GroupInfo info = getItem(position);
		
		holder.nameView.setText(info.getName());
		
		// 设置分组下面的视频列表
		if(this.videosByGroup.containsKey(info.getId()))
		{
			holder.videoListView.setVisibility(View.VISIBLE);
			
		    VideoDetailAdapter videoAdapter = 
		            new VideoDetailAdapter(this.context, videosByGroup.get(info.getId()));
		    
			holder.videoListView.setAdapter(videoAdapter);
			
			// 设置监听
			holder.videoListView.setOnItemClickListener(this.itemClickListener);
		}
		else
		{
			holder.videoListView.setVisibility(View.GONE);
			
			// No entry is recorded while a request is pending, so each bind of this group before a
			// non-empty result arrives starts another load.
			GroupVideoCallback callback = new GroupVideoCallback(info);
			
			VedioListDAO.load(info, callback);
		}
		
		return convertView;
	}
	
	public class GroupHolder
	{
		public TextView nameView = null;
		
		public HorizontalListView videoListView = null;
	}
	
	public class GroupVideoCallback extends ICallback.AbsCallback
	{
		public GroupInfo group = null;
		
		public GroupVideoCallback(GroupInfo g)
		{
			this.group = g;
		}
		
		@Override
		public void success(Object obj)
		{
			List<VedioDetailInfo> list = (List<VedioDetailInfo>) obj;
			
			// A null or empty result stores nothing, which leaves the strip hidden and lets the
			// next bind request the group again.
			if(null != list 
			        && !list.isEmpty())
			{
				videosByGroup.put(this.group.getId(), list);
				
				// 发送消息进行更新
				Handler handler = new Handler();
				
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						notifyDataSetChanged();
					}
				}, 10l);
			}
		}
	}
}
