/*
 * Lays out local photos in a grid of square cells a third of the screen width across, loading each
 * from its file path through the shared Universal Image Loader. One cell is highlighted at a time:
 * selectItem repaints the tapped view at once and records its position, and getView reapplies the
 * highlight to whichever recycled view is bound to that position.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.drarito.mobile.tv.R;
import app.model.PhotoModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PushPhotoAdapter extends BaseAdapter {

	public int itemSize = 0;
	public DisplayImageOptions displayOptions = null;
	public ArrayList<PhotoModel> items = null;
	public Context context = null;
	public ImageLoader imageLoader = null;
	public int selectedPosition = -1;
	public View selectedView = null;
		
	public PushPhotoAdapter(Context context, ArrayList<PhotoModel> items) {
		// Display width in pixels; each cell is itemSize/3 square, e.g. 1080 gives 360-pixel
		// cells.
		itemSize = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		imageLoader = ImageLoader.getInstance();
		
		this.items = items;
		this.context = context;
		
		displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.push_bg_music)
			.showImageForEmptyUri(R.drawable.push_bg_music)
			.showImageOnFail(R.drawable.push_bg_music)
			.cacheInMemory(false).cacheOnDisk(false).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * The position is stored along with the view because the view object may later be recycled to
	 * show another row.
	 */
	public void selectItem(int position, View view) {
		if (selectedView != null) {
			selectedView.setBackgroundResource(R.color.list_bg);
		}
		
		view.setBackgroundResource(R.color.push_pic_select_bg);
		selectedView = view;
		selectedPosition = position;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_push_gridview_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize/3, itemSize/3));
			ImageView iv_photo = (ImageView)convertView.findViewById(R.id.imageViewGridViewPhoto);
			convertView.setTag(iv_photo);
		}
		
		// Both branches set the background, so a recycled cell never keeps the highlight from its
		// old row; selectedView follows the view now showing the selected position.
		if (position == selectedPosition) {
			convertView.setBackgroundResource(R.color.push_pic_select_bg);
			selectedView = convertView;
		}
		else {
			convertView.setBackgroundResource(R.color.list_bg);
		}
		
		final ImageView iv_photo = (ImageView)convertView.getTag();
		// Images load only if the loader singleton reports it was initialised; otherwise the
		// cell's image is left as it was.
		if (imageLoader != null && imageLoader.isInited()) {
			// The bucket name is the photo's path; the loader takes it as a file:// URI.
			imageLoader.displayImage("file://" + items.get(position).getBucketName(), iv_photo, displayOptions);
		}

		return convertView;
	}

}
