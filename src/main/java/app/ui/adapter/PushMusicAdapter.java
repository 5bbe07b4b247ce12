/*
 * Shows local items by title only, each row filling the list's width at a fixed height of 195
 * pixels. The row's single text view is kept as its tag, so recycled rows skip the lookup.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;
import app.model.PhotoModel;

import java.util.ArrayList;

public class PushMusicAdapter extends BaseAdapter {

	public ArrayList<PhotoModel> items = null;
	public Context context = null;
		
	public PushMusicAdapter(Context context, ArrayList<PhotoModel> items) {
		this.items = items;
		this.context = context;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_push_music_item, null);
			TextView ll_item = (TextView)convertView.findViewById(R.id.txtPushMusicItem);
			// Inflating with a null parent drops the layout's own size, so the row size is set
			// here as AbsListView params.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 195));
			convertView.setTag(ll_item);
		}
		final TextView ll_item = (TextView)convertView.getTag();
		ll_item.setText(items.get(position).getTitle());

		return convertView;
	}

}
