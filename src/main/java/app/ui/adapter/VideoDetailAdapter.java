/*
 * Supplies the video tiles inside a home group strip, each showing the video's name and its image
 * loaded with Glide. GroupAdapter creates one of these for each bound group row, passing that
 * group's video list. getItem and getCount treat a null list as empty.
 */
package app.ui.adapter;

import com.bumptech.glide.Glide;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;

import java.util.List;

/**
 * 视频类型Adapter
 */
public class VideoDetailAdapter extends BaseAdapter
{
	public Context context = null;
	
	public List<VedioDetailInfo> videos = null;
	
	public VideoDetailAdapter(Context c, List<VedioDetailInfo> list)
	{
		this.context = c;
		this.videos = list;
	}
	
	@Override
	public VedioDetailInfo getItem(int position)
	{
		return this.videos == null ? null : this.videos.get(position);
	}

	@Override
	public int getCount()
	{
		return this.videos == null ? 0 : this.videos.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		VideoHolder holder = null;
		
		if(null == convertView)
		{
			convertView = LayoutInflater.from(this.context).inflate(R.layout.home_data, null);
			
			holder = new VideoHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.home_data_name);
			holder.imageView = (ImageView) convertView.findViewById(R.id.home_data_image);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (VideoHolder) convertView.getTag();
		}
		
		// 设置视频名称
		VedioDetailInfo info = getItem(position);
		
		holder.nameView.setText(info.getName());
		
		String imageUrl = info.getImageUrl();
		
		// 设置默认图
		holder.imageView.setImageResource(R.drawable.home_data_bg_default);
		
		if(null != imageUrl)
		{
		    	// A failed load falls back to the same default image.
		    	Glide.with(context).load(imageUrl)
				.error(R.drawable.home_data_bg_default)
				.into(holder.imageView);
		}
		
		return convertView;
	}
	
	public class VideoHolder
	{
		public TextView nameView = null;
		
		public ImageView imageView = null;
	}
}
