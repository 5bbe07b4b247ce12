/*
 * Feeds the home page's hot links into a view as a loop that seems endless: the reported count is
 * 10000 times the list size, and every position wraps back onto the real list with modulo. Each
 * row shows the link's description and loads its image with Glide through the inflater's context.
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

import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.mobile.tv.R;

import java.util.List;

/**
 * 
 * @ClassName: HotLinkAdapter  
 * @Package: app.ui.adapter   
 * @Description: 主页上的热点链接的适配器
 */
public class HotLinkAdapter extends BaseAdapter {
	
	
	public List<HotLinkInfo> items = null;
	
	public LayoutInflater inflater = null;

	public HotLinkAdapter(Context c, List<HotLinkInfo> list1){
		items = list1;
		inflater = LayoutInflater.from(c);
	}
	
	@Override
	public HotLinkInfo getItem(int position) {
		if (null == items || items.size() == 0) {
			return null;
		}
		return items.get(position % items.size());
	}

	@Override
	public int getCount() {
		// With 3 links the count is 30000, and positions 0, 3, 6 and so on all map to the first
		// link; an empty list gives a count of 0.
		return items == null ? 0 : 10000 * items.size();
	}

	@Override
	public long getItemId(int position) {
		return (null == items || items.size() == 0 ) ? 0: position
				% items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HotLinkHolder holder = null;

		if (null == convertView) {

			convertView = inflater.inflate(R.layout.home_hotlink_item, null);

			holder = new HotLinkHolder();

			holder.textView = (TextView) convertView
					.findViewById(R.id.home_hotlink_item_text);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.home_hotlink_item_img);

			convertView.setTag(holder);
		} else {
			holder = (HotLinkHolder) convertView.getTag();
		}
		if (null == items || items.size() == 0) {
			return convertView;
		}

		// getItem wraps the position again, so this modulo leaves the result unchanged: position 7
		// with 3 links becomes 1, and 1 % 3 stays 1.
		HotLinkInfo hotLinkInfo = getItem(position % items.size());
		holder.textView.setText(hotLinkInfo.getDes());

		Glide.with(inflater.getContext())
				.load(hotLinkInfo.getImageUrl()).into(holder.imageView);
		return convertView;
	}
	
	public class HotLinkHolder {
		
		public TextView textView = null;
		public ImageView imageView = null;
	}
}
