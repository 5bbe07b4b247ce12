/*
 * Lists subtitle tracks by language name and colours the row at selectedIndex sky blue. Every
 * getView inflates a new view and ignores convertView, so no colour carries over from a recycled
 * row.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.mobile.tv.R;

import java.util.List;

public class SubtitleAdapter extends BaseAdapter {

	private Context context;
	private List<SubtitleInfo> subtitles = null;
	/**
	 * Defaults to the first track. setSelectedIndex does not redraw, so callers must refresh the
	 * list themselves.
	 */
	private int selectedIndex = 0;

	public SubtitleAdapter(Context context, List<SubtitleInfo> subtitles) {
		this.context = context;
		this.subtitles = subtitles;
	}

	public int getCount() {
		return null != subtitles ? subtitles.size() : 0;
	}

	public SubtitleInfo getItem(int position) {
		return null != subtitles ? subtitles.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		convertView = LayoutInflater.from(context).inflate(R.layout.subtitle_list_item, null);
		TextView name = (TextView) convertView.findViewById(R.id.subtitle_name);
		name.setText(subtitles.get(position).getLanguageName());

		if (position == selectedIndex) {
			name.setTextColor(context.getResources().getColor(R.color.sky_blue));
		}

		return convertView;
	}

}
