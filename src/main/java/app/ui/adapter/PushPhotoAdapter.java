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

import d.g.a.b.c_2;
import d.g.a.b.d_2;

import java.util.ArrayList;

/**
 * Photo grid three cells per screen width, with one highlighted selection.
 */
public class PushPhotoAdapter extends BaseAdapter {

	public int itemSize = 0;
	public c_2 displayOptions = null;
	public ArrayList<PhotoModel> items = null;
	public Context context = null;
	public d_2 imageLoader = null;
	public int selectedPosition = -1;
	public View selectedView = null;
		
	public PushPhotoAdapter(Context context, ArrayList<PhotoModel> items) {
		// Cells are a third of the screen width in pixels, e.g. 1080 px wide gives 360 by 360
		// cells.
		itemSize = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		imageLoader = d_2.v();
		
		this.items = items;
		this.context = context;
		
		displayOptions = new c_2.a_2()
			.Q(R.drawable.push_bg_music)
			.M(R.drawable.push_bg_music)
			.O(R.drawable.push_bg_music)
			.w(false).z(false).B(true)
			.t(Bitmap.Config.RGB_565).u();
	}
	
	/**
	 * The previous view is reset before the new one is marked, so only one cell is highlighted.
	 * The position is kept so getView can restore the highlight after recycling.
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
		
		// The background is set in both branches because cells are recycled. The cell bound to the
		// selected position becomes selectedView, so the next selectItem clears the right cell.
		if (position == selectedPosition) {
			convertView.setBackgroundResource(R.color.push_pic_select_bg);
			selectedView = convertView;
		}
		else {
			convertView.setBackgroundResource(R.color.list_bg);
		}
		
		final ImageView iv_photo = (ImageView)convertView.getTag();
		if (imageLoader != null && imageLoader.B()) {
			// The bucket name is the key the photo is loaded by.
			imageLoader.k(items.get(position).getBucketName(), iv_photo, displayOptions);
		}

		return convertView;
	}

}
