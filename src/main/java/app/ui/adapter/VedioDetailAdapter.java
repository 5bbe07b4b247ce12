/*
 * Lists video entries (channels and on-demand programmes) with a poster, a name and play and
 * detail buttons, and lets a long press remove an entry from favourites. ItemClickListener routes
 * clicks: the play button opens the player, and any other click opens the channel or on-demand
 * detail page chosen by the entry's kind. A confirmed long press sends a favourite delete request;
 * on success the entry is marked as not favourite in FavoriteManager's cache, removed from the
 * list, the new count is posted to the caller's handler as message 0, and the list refreshes. The
 * context must be an Activity, since both listeners cast it.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;

import app.dialog.ConfirmDialog;
import app.launcher.data.DialogFactory;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.RecordAction;
import app.continueplay.ContinuePlayCallback;
import app.player.control.FavoriteManager;
import com.bumptech.glide.Glide;

import java.util.List;

public class VedioDetailAdapter extends BaseAdapter {
	public LayoutInflater inflater;
	public List<VedioDetailInfo> items;
	public Context context;
	public ConfirmDialog dialog;
	public Handler handler;

	public VedioDetailAdapter(Context context, List<VedioDetailInfo> items, Handler hand) {
		this.context = context;
		this.items = items;
		this.handler = hand;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the list by reference only; callers must call notifyDataSetChanged for rows to
	 * update.
	 */
	public void setItems(List<VedioDetailInfo> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View retView;
		ItemViewHolder holder;
		if (convertView == null) {
			holder = new ItemViewHolder();
			retView = inflater.inflate(R.layout.list_item, null);
			holder.image = (ImageView) retView.findViewById(R.id.list_item_img);
			holder.name = (TextView) retView.findViewById(R.id.list_item_name);
			holder.playButton = (ImageView) retView.findViewById(R.id.list_item_btn_play);
			holder.detailButton = (ImageView) retView.findViewById(R.id.list_item_btn_detail);

			retView.setTag(holder);
		} else {
			retView = convertView;
			holder = (ItemViewHolder) retView.getTag();
		}

		final VedioDetailInfo info = items.get(position);
		final String imgUrl = info.getImageUrl();

		// Clearing before Glide loads keeps a recycled row from showing the previous entry's
		// image.
		holder.image.setImageBitmap(null);
		if (null != imgUrl) {
			Glide.with(context).load(imgUrl).into(holder.image);
		}

		// Because of the parentheses, a live entry needs a non-null number to get the prefix,
		// while a virtual live entry gets it either way.
		if ((null != info.getNumber() && info.getType() == ProgramKind.LIVE) || info.getType() == ProgramKind.VIRTUAL_LIVE) {
			// 如果是直播，则加入频道号
			holder.name.setText(info.getNumber() + " " + info.getName());
		} else {
			holder.name.setText(info.getName());
		}

		// New listeners are attached on every bind so that a recycled row's listeners carry the
		// current position, not the one it was first built for.
		holder.playButton.setOnClickListener(new ItemClickListener(position));

		holder.detailButton.setOnClickListener(new ItemClickListener(position));

		// 长按，移除收藏
		retView.setOnLongClickListener(new FavoriteLongClickListener(position));

		retView.setOnClickListener(new ItemClickListener(position));

		return retView;
	}

	public class ItemViewHolder {
		public ImageView image;
		public TextView name;
		public ImageView playButton;
		public ImageView detailButton;
	}

	public class ItemClickListener implements View.OnClickListener {

		public int position;
		public Activity activity;

		public ItemClickListener(int position) {
			super();
			this.position = position;
			// The cast needs an Activity context, and startActivity is called on it below.
			activity = (Activity) context;
		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			VedioBaseInfo info = items.get(position);
			ProgramKind type = info.getType();
			// Only the play button is matched by id; the detail button and the whole-row click
			// both fall through to the detail page.
			if (v.getId() == R.id.list_item_btn_play) {
				// 播放
				intent = new Intent(context, PlayerActivity.class);
				intent.putExtra("PARM_VEDIO", info);
				intent.putExtra("continueTag", ContinuePlayCallback.ContinueChoice.SHOWCONFIMCONTINUE);
				activity.startActivity(intent);
				return;
			}
			// 详情
			switch (type) {
				case LIVE:
				case VIRTUAL_LIVE:
				case COD:
					// 频道详情页
					intent = new Intent(context, ChannelDetailActivity.class);
					intent.putExtra("channelInfo", info);
					break;
				case VOD:
				case LINK_VOD:
					// 点播详情页
					intent = new Intent(context, VODDetailActivity.class);
					intent.putExtra("vodInfo", info);
					break;
			}
			activity.startActivity(intent);
		}
	}

	// 我的收藏中长按，调用delete接口
	public class FavoriteLongClickListener implements View.OnLongClickListener {

		public int position;

		public FavoriteLongClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			dialog = DialogFactory.createConfirmDialog((Activity) context, new ConfirmDialog.ButtonListener() {
				@Override
				public void onConfirm(ConfirmDialog dialog) {
					// The position was fixed when the row was bound, so it is checked again
					// against the current size in case the list shrank before the user confirmed.
					VedioDetailInfo vedioDetailInfo = position < items.size() ? items.get(position) : null;
					if (vedioDetailInfo == null) {
						Toast.makeText(context, context.getResources().getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
					} else {
						FavoriteRetrofitRequest request = new FavoriteRetrofitRequest(RecordAction.DELETE, null, vedioDetailInfo);

						request.request(new IRequest.RequestCallback() {
							@Override
							public void success(IRequest request) {
								Toast.makeText(context, context.getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
								// The player's favourite state follows the delete, as in FavoriteManager.removeFavorite.
								FavoriteManager.getInstance().favoriteCache.put(vedioDetailInfo, false);
								// The entry is removed by object rather than by position, and the
								// message carries the remaining count, e.g. 3 entries become 2 and
								// the handler receives 2.
								items.remove(vedioDetailInfo);
								handler.sendMessage(handler.obtainMessage(0, items.size()));
								VedioDetailAdapter.this.notifyDataSetChanged();

							}

							@Override
							public void failure(IRequest request, Throwable e) {
								Toast.makeText(context, context.getResources().getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
							}
						});
					}
					// The dialog closes as soon as the request is sent, without waiting for its
					// callback.
					dialog.cancel();
				}

				@Override
				public void onCancel(ConfirmDialog dialog) {
					dialog.cancel();
				}
			});

			dialog.setBackCancelable(false);
			dialog.setContentText(context.getResources().getString(R.string.delete)).setOkText(context.getResources().getString(R.string.yes))
					.setCancelText(context.getResources().getString(R.string.no));
			dialog.show();
			// Returning true consumes the long press, so the row's normal click listener does not
			// also fire.
			return true;
		}
	}
}
