/*
 * Adapts a list of Object[] rows of name, second field and Date to views supplied by the update
 * manager's dialog provider, keeping the rows sorted newest first. addItem appends a row and
 * re-sorts the whole list. getView reuses a row or builds one through createItemView, fills it in
 * bindItemView, and colours it by whether it is selectedPosition.
 */
package app.update.offline.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.update.config.UpdateManager;
import app.update.dialog.DialogViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OfflineItemAdapter extends BaseAdapter {

	public class ViewHolder {
		public ImageView icon;
		public TextView nameView;
		public TextView sizeView;
		public TextView dateView;
	}

	/**
	 * Returns 1 when the first row's date is earlier, so later dates sort first: rows from an
	 * earlier and a later day end up later day first.
	 */
	public class DateDescComparator implements Comparator<Object[]> {

		@Override
		public int compare(Object[] o1, Object[] o2) {
			return ((Date) o1[2]).before((Date) o2[2]) ? 1 : -1;
		}

	}

	public List<Object[]> items = null;
	public int selectedPosition = 0;

	public DateDescComparator dateComparator = null;
	public SimpleDateFormat dateFormat = null;

	public OfflineItemAdapter(Context context) {
		this.items = new ArrayList<Object[]>();
		this.dateComparator = new DateDescComparator();
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
	}

	private View createItemView() {
		ViewHolder holder = new ViewHolder();
		DialogViews views = UpdateManager.eventHandler.getProvider().getDialogViews();
		if (views == null) {
			// The provider must supply DialogViews, and a null result fails row creation with this
			// exception. The holder maps the icon, title, message and button views to icon, name,
			// size and date.
			throw new RuntimeException("OfflineItemListView Must Implement");
		} else {
			View view = views.getRoot();
			holder.icon = views.getIcon();
			holder.nameView = views.getTitle();
			holder.sizeView = views.getMessage();
			holder.dateView = views.getButton();
			view.setTag(holder);
			return view;
		}
	}

	/**
	 * Index 1 of the row goes to sizeView, and index 2 must be a Date or Number for
	 * SimpleDateFormat.format.
	 */
	private void bindItemView(int position, View row, Object[] item) {
		ViewHolder holder = (ViewHolder) row.getTag();
		DialogViews views = UpdateManager.eventHandler.getProvider().getDialogViews();
		holder.icon.setImageResource(views.getStyle());
		holder.nameView.setText(String.valueOf(item[0]));
		holder.sizeView.setText(String.valueOf(item[1]));
		holder.dateView.setText(this.dateFormat.format(item[2]));
	}

	public void addItem(Object[] item) {
		this.items.add(item);
		// Sorting on every add keeps positions in date order, at the cost of one full sort per
		// item.
		Collections.sort(this.items, this.dateComparator);
	}

	public void clear() {
		this.items.clear();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object[] getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object[] item = getItem(position);
		if (null == item) {
			return convertView;
		}
		View row = convertView;
		if (null == row) {
			row = createItemView();
		}
		bindItemView(position, row, item);
		// colors without alpha channel
		if (position == this.selectedPosition) {
			row.setBackgroundColor(0x00FFFF00);
		} else {
			row.setBackgroundColor(0x00FF00FF);
		}
		return row;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

}
