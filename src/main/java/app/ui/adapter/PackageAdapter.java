/*
 * Fills a list with one row per package record, showing its icon, name, order date, expiry date,
 * price, status and a label shown only for records flagged as fast-expired. getView uses the
 * view-holder pattern: a new row is inflated once, its child views are looked up and stored in its
 * tag, and recycled rows reuse those lookups. The list is held by reference, so callers that
 * change it must notify the adapter themselves.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;
import cn.drarito.mobile.tv.R;

import app.time.DateFormats;
import com.bumptech.glide.Glide;

import java.util.List;

public class PackageAdapter extends BaseAdapter {
	public List<PackageInfo> packages;
	public Context context;

	public PackageAdapter(Context context, List<PackageInfo> packages) {
		this.context = context;
		this.packages = packages;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		return null == packages ? 0 : packages.size();
	}

	@Override
	public PackageInfo getItem(int position) {
		return packages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain row positions, so they do not stay with a record when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View rootView;
		final PackageViewHolder holder;
		if (null == convertView) {
			holder = new PackageViewHolder();
			rootView = LayoutInflater.from(context).inflate(R.layout.package_list_item, null);
			holder.icon = (ImageView) rootView.findViewById(R.id.package_icon);
			holder.name = (TextView) rootView.findViewById(R.id.package_name);
			holder.order = (TextView) rootView.findViewById(R.id.package_order);
			holder.expiry = (TextView) rootView.findViewById(R.id.package_expiry);
			holder.price = (TextView) rootView.findViewById(R.id.package_price);
			holder.status = (TextView) rootView.findViewById(R.id.package_status);
			holder.fastExpiry = (TextView) rootView.findViewById(R.id.package_fast_expiry);
			rootView.setTag(holder);
		} else {
			rootView = convertView;
			holder = (PackageViewHolder) rootView.getTag();
		}

		PackageInfo info = packages.get(position);
		String iconUrl = info.getIconUrl();
		// Clearing the image first keeps a recycled row from showing the previous package's icon
		// while Glide loads, or when this package has no icon URL.
		holder.icon.setImageBitmap(null);
		if (null != iconUrl && null != context) {
			Log.d("videoapp.packageAdapter", "ctx is not null");
			try {
				Glide.with(context).load(iconUrl).into(holder.icon);
			} catch (Exception e) {
				holder.icon.setVisibility(View.GONE);
			}
			holder.icon.setVisibility(View.VISIBLE);
		}
		// Each string resource is a format pattern with one placeholder; the two dates go through
		// the shared slash date format before being inserted.
		holder.name.setText(String.format(context.getString(R.string.package_name), info.getName()));
		holder.order.setText(String.format(context.getString(R.string.package_order),
				DateFormats.slashDateFormat().format(info.getCreateTime())));
		holder.expiry.setText(String.format(context.getString(R.string.package_expiry_time),
				DateFormats.slashDateFormat().format(info.getExpirationTime())));
		holder.price.setText(String.format(context.getString(R.string.package_price), info.getMoney()));
		holder.status.setText(String.format(context.getString(R.string.package_status), info.getStatus()));
		// Both branches are needed because a recycled row may still carry the visibility set for
		// another package.
		if (info.isFastExpired()) {
			holder.fastExpiry.setVisibility(View.VISIBLE);
		} else {
			holder.fastExpiry.setVisibility(View.GONE);
		}

		return rootView;
	}

	public class PackageViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView order;
		public TextView expiry;
		public TextView price;
		public TextView status;
		public TextView fastExpiry;
	}
}
