/*
 * Lays out local videos in a grid of square cells a third of the screen width across, each showing
 * a title and a thumbnail. Thumbnails come from the shared Universal Image Loader, read from the
 * item's thumbnail path and kept in the memory cache; items without one show the default video
 * background. Each cell's image and title views are kept in a holder set as the view's tag, so
 * recycled cells skip the lookups.
 */
package app.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;
import app.model.PhotoModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PushVideoAdapter extends BaseAdapter {

	public int itemSize = 0;
	public DisplayImageOptions displayOptions = null;
	public ArrayList<PhotoModel> items = null;
	public Context context = null;
	public ImageLoader imageLoader = null;
	public BitmapFactory.Options bitmapOptions = null;
	public ContentResolver contentResolver;
	
	public PushVideoAdapter(Context context, ArrayList<PhotoModel> items) {
		// Display width in pixels; cells are itemSize/3 on each side, e.g. 720 gives 240-pixel
		// cells.
		itemSize = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		imageLoader = ImageLoader.getInstance();
		
		this.items = items;
		this.context = context;
		
		displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.push_bg_video)
			.showImageForEmptyUri(R.drawable.push_bg_video)
			.showImageOnFail(R.drawable.push_bg_video)
			.cacheInMemory(true).cacheOnDisk(false).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		
		bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inDither =false;
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
        contentResolver = context.getContentResolver();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_push_gridview_video_item, null);
			// Inflating with a null parent drops the layout's own size, so the square cell size is
			// set here.
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize/3, itemSize/3));
			ImageView iv_photo = (ImageView)convertView.findViewById(R.id.imageViewGridViewPhoto);
			TextView tv_title = (TextView)convertView.findViewById(R.id.textViewVideoTitle);
			convertView.setTag(new VideoViewHolder(iv_photo, tv_title));
		}
		
		// The holder made when the cell was first inflated is read back for both new and recycled
		// cells.
		final VideoViewHolder holder = (VideoViewHolder)convertView.getTag();
		ImageView iv_video = holder.image;
		holder.title.setText(items.get(position).getTitle());
		
		// The thumb id is the thumbnail's path; the loader takes it as a file:// URI. A null id
		// shows the default video background instead.
		String thumbId = items.get(position).getThumbId();
		if (null != thumbId) {
			Log.d("thumb", thumbId);
			if (imageLoader != null && imageLoader.isInited()) {
				imageLoader.displayImage("file://" + thumbId, iv_video, displayOptions);
			}
		} else {
			// 视频没有缩略图
			if (imageLoader != null && imageLoader.isInited()) {
				// Cancelling any pending load stops an earlier request for this recycled view from
				// later replacing the default background set below.
				imageLoader.cancelDisplayTask(iv_video);
			}
			iv_video.setImageResource(R.drawable.push_bg_video);
		}

		return convertView;
	}
	
	public class VideoViewHolder {
		public ImageView image;
		public TextView title;
		
		public VideoViewHolder(ImageView image, TextView title) {
			this.image = image;
			this.title = title;
		}
	}
}
