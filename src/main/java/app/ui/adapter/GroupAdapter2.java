/*
 * Shows groups as rows of a white name and an image, reusing recycled views through a holder kept
 * in the view tag. Images go through the Universal Image Loader singleton, which uses one
 * placeholder for the loading, empty and failed cases and caches in memory only. When the loader
 * is not initialised, no image request is made for the row.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.mobile.tv.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupAdapter2 extends AbstractListAdapter {
	private Context context;

	private List<GroupInfo> groups;

	public GroupAdapter2(Context context, List<GroupInfo> groups) {
		this.context = context;
		this.groups = groups;
		imageLoader = ImageLoader.getInstance();

		// EXIF orientation is honoured, and bitmaps decode as ARGB_8888 at four bytes per pixel.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.vod_default_img)
				.showImageForEmptyUri(R.drawable.vod_default_img)
				.showImageOnFail(R.drawable.vod_default_img)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
	}

	public GroupInfo getItem(int position) {
		// Unlike getCount there is no null check here, and get throws for an index outside the
		// list.
		return groups.get(position);
	}

	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	public long getItemId(int position) {

		return position;
	}

	public class GroupViewHolder {
		public TextView name;
		public ImageView image;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		GroupViewHolder holder;

		if (convertView == null) {
			holder = new GroupViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.vod_list_item_first_level, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.image = (ImageView) convertView.findViewById(R.id.imageItem);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		holder.name.setTextColor(context.getResources().getColor(R.color.white));
		// When this is skipped, a recycled row keeps the image of the group it showed before.
		if (imageLoader != null && imageLoader.isInited()) {
			Log.d("GroupAdapter2", String.valueOf(groups.get(position).getImageUrl()));
			imageLoader.displayImage(groups.get(position).getImageUrl(), holder.image, imageOptions);
		}
		holder.name.setText(groups.get(position).getName());

		return convertView;
	}

	/**
	 * Field initialisers run before the constructor body even though they appear after it, so
	 * these nulls never overwrite the values the constructor sets.
	 */
	private ImageLoader imageLoader = null;
	private DisplayImageOptions imageOptions = null;

}
