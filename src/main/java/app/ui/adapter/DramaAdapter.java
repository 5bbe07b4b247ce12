/*
 * Shows a video's episodes as number cells, reusing recycled views through a holder stored in each
 * view's tag. Ids registered through addSelectedId turn matching cells sky blue. A separately
 * stored position only feeds getSelectedItem and never affects drawing.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DramaAdapter extends BaseAdapter {

	private Context context;
	private List<VedioDetailInfo> dramas;

	/**
	 * Episode ids drawn in sky blue. Adding an id twice has no extra effect, and nothing in this
	 * class removes ids.
	 */
	private Set<String> selectedIds = null;
	/**
	 * Index into dramas where -1 means none. getSelectedItem treats any index outside 0 to size
	 * minus 1 as no selection.
	 */
	private int selectedPosition = -1;

	public DramaAdapter(Context context, List<VedioDetailInfo> dramas) {
		this.context = context;
		this.dramas = dramas;
		this.selectedIds = new HashSet<String>();
	}

	/**
	 * Does not call notifyDataSetChanged, so rows already on screen keep their old colour until
	 * they are next bound.
	 */
	public void addSelectedId(String id) {

		selectedIds.add(id);
	}

	public class DramaViewHolder {

		public TextView numberText;

	}

	public int getCount() {
		return dramas == null ? 0 : dramas.size();
	}

	public VedioDetailInfo getItem(int position) {

		return dramas == null ? null : dramas.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	public VedioDetailInfo getSelectedItem() {

		if (selectedPosition < dramas.size() && selectedPosition >= 0) {
			return dramas.get(selectedPosition);
		} else {
			return null;
		}

	}

	public void setSelectedPosition(int selectedPosition) {

		this.selectedPosition = selectedPosition;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		DramaViewHolder holder = null;
		if (null == convertView) {
			holder = new DramaViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.vod_drama_item, null);
			holder.numberText = (TextView) convertView.findViewById(R.id.drama_number);
			convertView.setTag(holder);
		} else {
			holder = (DramaViewHolder) convertView.getTag();
		}

		VedioDetailInfo vod = getItem(position);
		String number = String.valueOf(vod.getIndex());
		holder.numberText.setText(number);

		// Both branches set a colour, so a recycled view never keeps the highlight of the episode
		// it showed before.
		if (selectedIds.contains(vod.getId())) {

			holder.numberText.setTextColor(context.getResources().getColor(R.color.sky_blue));
		} else {
			holder.numberText.setTextColor(context.getResources().getColor(R.color.white));
		}
		return convertView;
	}
}
