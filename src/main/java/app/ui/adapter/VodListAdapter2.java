/*
 * Lists videos and channels with an image, a name, a parental-lock marker, and play and detail
 * buttons, reusing recycled rows through a holder in the view tag. Both buttons carry the row
 * position in their tag and share one listener. The play button opens PlayerActivity, asking
 * whether to continue. The detail button opens VODDetailActivity for on-demand types or
 * ChannelDetailActivity for live types. The item type also decides whether the row title is
 * prefixed with its number.
 */
package app.ui.adapter;

import com.bumptech.glide.Glide;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.continueplay.ContinuePlayCallback;
import app.launcher.data.AppPreferences;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;

import java.util.List;

public class VodListAdapter2 extends BaseAdapter {

	private Context context;

	private List<VedioDetailInfo> items;

	public VodListAdapter2(Context context, List<VedioDetailInfo> vedioDetails) {
		this.context = context;
		this.items = vedioDetails;
	}

	public VedioDetailInfo getItem(int position) {
		if (items == null) {
			return null;
		}
		return items.get(position);
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public long getItemId(int position) {

		return position;
	}

	public class VodListViewHolder {
		public ImageView image;
		public TextView name;
		public ImageView playButton;
		public ImageView detailButton;

		public ImageView controlImage;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		VodListViewHolder holder;

		if (null == convertView) {
			holder = new VodListViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.list_item_img);
			holder.name = (TextView) convertView.findViewById(R.id.list_item_name);
			holder.playButton = (ImageView) convertView.findViewById(R.id.list_item_btn_play);
			holder.detailButton = (ImageView) convertView.findViewById(R.id.list_item_btn_detail);
			holder.controlImage = (ImageView) convertView.findViewById(R.id.control_img);

			convertView.setTag(holder);
		} else {
			holder = (VodListViewHolder) convertView.getTag();
		}

		VedioBaseInfo info = items.get(position);

		// On-demand kinds show only the name. Live kinds and any other type show the number, a
		// space and the name, so number 5 with name News gives 5 News.
		switch (info.getType()) {
		case VOD:
		case LINK_VOD:
		case LINK_VOD_CHILD:
		case SCHEDULE:
			holder.name.setText(info.getName());
			break;
		case LIVE:
		case VIRTUAL_LIVE:
		case COD:
			holder.name.setText(getItem(position).getNumber() + " " + getItem(position).getName());
			break;
		default:
			holder.name.setText(getItem(position).getNumber() + " " + getItem(position).getName());
			break;
		}

		String url = getItem(position).getImageUrl();
		// Cleared before loading so a recycled row does not show the previous item's image while
		// Glide loads or when the URL is null.
		holder.image.setImageBitmap(null);
		if (null != url) {
			Glide.with(context).load(url).into(holder.image);
		}

		// Both branches set visibility so the lock marker never carries over to a recycled row.
		if (AppPreferences.getInstance(context).isParentalLocked(getItem(position))) {
			holder.controlImage.setVisibility(View.VISIBLE);
		} else {
			holder.controlImage.setVisibility(View.GONE);
		}

		// Tags are rewritten on every bind because recycled buttons would otherwise still hold an
		// earlier row's position.
		holder.playButton.setTag(position);
		holder.playButton.setOnClickListener(itemClickListener);
		holder.detailButton.setTag(position);
		holder.detailButton.setOnClickListener(itemClickListener);

		return convertView;
	}

	/**
	 * One listener serves both buttons of every row. It tells them apart by view id and finds the
	 * item through the boxed Integer tag.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			VedioDetailInfo vodInfo = items.get((Integer) v.getTag());

			Intent intent = new Intent();

			// Any view other than the play button is treated as a detail request.
			if (v.getId() == R.id.list_item_btn_play) {
				intent.setClass(context, PlayerActivity.class);
				intent.putExtra("PARM_VEDIO", vodInfo);
				intent.putExtra("continueTag", ContinuePlayCallback.ContinueChoice.SHOWCONFIMCONTINUE);
			} else {
				switch (vodInfo.getType()) {
				case VOD:
				case LINK_VOD:
				case LINK_VOD_CHILD:
				case SCHEDULE:
					intent.setClass(context, VODDetailActivity.class);
					intent.putExtra("vodInfo", vodInfo);
					break;
				case LIVE:
				case VIRTUAL_LIVE:
				case COD:
					intent.setClass(context, ChannelDetailActivity.class);
					intent.putExtra("channelInfo", vodInfo);
					break;
				default:
					break;
				}
			}
			context.startActivity(intent);
		}
	};

}
