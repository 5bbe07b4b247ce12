/*
 * Drives a channel and program list from an ICallback load. start shows the loading view, hides
 * the error and empty views and clears the rows; success keeps every program except COD ones and
 * toggles the empty view; failure shows the error view, and end hides the loading view. Each row
 * shows the title, the thumbnail and a parental-lock icon, and carries play and detail buttons
 * tagged with their position. One shared click listener reads that tag, records it in
 * AppConfig.lastClickedRow and starts the player or the matching detail activity.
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

import app.adverts.net.StringUtils;
import app.config.AppConfig;
import app.continueplay.ContinuePlayCallback.ContinueChoice;
import app.itv.core.types.ProgramKind;
import app.launcher.data.AppPreferences;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页的首页(频道列表)
 * @ClassName: VodListAdapter  
 * @Package: app.ui.adapter 
 */
public class VodListAdapter extends BaseAdapter implements ICallback {
	
	/**
	 * Null before the first load and while a load is running; in that state getItem returns null
	 * and getCount returns 0.
	 */
	public List<VedioDetailInfo> items = null;
	
	public Context context = null;
	
	public ItvLoadingView loadingView;
	
	public View errorView;
	
	public View emptyView;
	
	public VodListAdapter(Context c, ItvLoadingView loadingView, View errorView, View emptyView){
		this.context = c;
		this.loadingView = loadingView;
		this.errorView = errorView;
		this.emptyView = emptyView;
	}
	
	@Override
	public VedioDetailInfo getItem(int arg0) {
		if (items != null) {
			return items.get(arg0);
		}
		return null;
	}
	
	@Override
	public void end() {
		this.loadingView.setVisibility(View.GONE);
	}

	@Override
	public void failure(Throwable ex) {
		
		this.errorView.setVisibility(View.VISIBLE);
	}
	@Override
	public int getCount() {
		if(items == null){
			return 0;
		}
		return items.size();
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		
		ListItemHolder holder = null;
		
		if(arg1 == null){
			
			holder = new ListItemHolder();
			arg1 = LayoutInflater.from(this.context).inflate(R.layout.list_item, null);
			holder.thumbnailView = (ImageView)arg1.findViewById(R.id.list_item_img);
			holder.nameView = (TextView)arg1.findViewById(R.id.list_item_name);
			holder.playButton = (ImageView)arg1.findViewById(R.id.list_item_btn_play);
			holder.detailButton = (ImageView)arg1.findViewById(R.id.list_item_btn_detail);
			holder.controlIcon = (ImageView) arg1.findViewById(R.id.control_img);
			
			arg1.setTag(holder);
			
		}else{
			holder = (ListItemHolder)arg1.getTag();
		}
		
		// Video-on-demand kinds show only the name; live kinds and every other type show the
		// number, a space and the name, for example "12 News", or just the name when the number is
		// blank.
		switch (getItem(arg0).getType()) {
			case LINK_VOD:
			case VOD:
			case LINK_VOD_CHILD:
			case SCHEDULE:
				holder.nameView.setText(getItem(arg0).getName());
				break;
			case LIVE:
			case VIRTUAL_LIVE:
			case COD:
				if (StringUtils.isBlank(getItem(arg0).getNumber())) {
					holder.nameView.setText(getItem(arg0).getName());
				} else {
					holder.nameView.setText(getItem(arg0).getNumber() + " " + getItem(arg0).getName());
				}
				break;
			default:
				if (StringUtils.isBlank(getItem(arg0).getNumber())) {
					holder.nameView.setText(getItem(arg0).getName());
				} else {
					holder.nameView.setText(getItem(arg0).getNumber() + " " + getItem(arg0).getName());
				}
				break;
		}
		
		
		String imageUrl = getItem(arg0).getImageUrl();
		// Clearing the bitmap first keeps a recycled row from showing the previous item's
		// thumbnail; an item without a URL keeps the blank.
		holder.thumbnailView.setImageBitmap(null);
		if(null != imageUrl){
			Glide.with(context).load(imageUrl)
			.into(holder.thumbnailView);
		}
		
		/* check parental lock */
		AppPreferences pInst = AppPreferences.getInstance(context);
		boolean needShowParentalLock = pInst.isParentalLocked(getItem(arg0));
		if (needShowParentalLock) {
			holder.controlIcon.setVisibility(View.VISIBLE);
		} else {
			holder.controlIcon.setVisibility(View.GONE);
		}
		
		// The position goes into each button's tag because the one actionListener serves every row
		// and reads the tag to find its item.
		holder.playButton.setTag(arg0);
		holder.playButton.setOnClickListener(actionListener);
		holder.detailButton.setTag(arg0);
		holder.detailButton.setOnClickListener(actionListener);
		
		return arg1;
	}
	
	@Override
	public void loading() {
	}

	@Override
	public void start() {
		
		this.loadingView.setVisibility(View.VISIBLE);
		
		this.errorView.setVisibility(View.GONE);
		
		this.emptyView.setVisibility(View.GONE);
		
		// Clearing items and notifying empties the list at once, so stale rows are not shown while
		// the new load runs.
		this.items = null;
		
		this.notifyDataSetChanged();
	}
	
	@Override
		public void success(Object obj) {
		
		List<VedioDetailInfo> list = (List<VedioDetailInfo>)obj;
		
		items = new ArrayList<VedioDetailInfo>();
		for (VedioBaseInfo info : list) {
			// COD programs are dropped here, so items loaded through this path never reach the COD
			// cases in getView or in the click listener.
			if (info.getType() != ProgramKind.COD) {
				((ArrayList<VedioDetailInfo>)items).add((VedioDetailInfo)info);
			}
		}

		// A result made up only of COD programs leaves an empty list and shows the empty view.
		if(null != items && items.size() > 0){
			
			this.emptyView.setVisibility(View.GONE);
			
		}else{
			
			this.emptyView.setVisibility(View.VISIBLE);
		}
		
		this.notifyDataSetChanged();
	}
	
	public class ListItemHolder {
		
		public ImageView thumbnailView;
		public TextView nameView;
		public ImageView playButton;
		public ImageView detailButton;
		public ImageView controlIcon;
	}
	
	public View.OnClickListener actionListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int id = v.getId();
			
			// The tag holds the row index that getView stored as an Integer, so the cast matches
			// how it was set.
			AppConfig.lastClickedRow = (Integer) v.getTag();

			VedioBaseInfo info = items.get((Integer)v.getTag());
			
			Intent intent = new Intent();
			
			if(id == R.id.list_item_btn_play)
			{	
				intent.setClass(context, PlayerActivity.class);
				
				intent.putExtra("PARM_VEDIO", info);
				// The player receives the program under PARM_VEDIO and is asked to show the
				// continue-playback prompt.
				intent.putExtra("continueTag", ContinueChoice.SHOWCONFIMCONTINUE);
				
			} else if (id == R.id.list_item_btn_detail)
			{
				// Live, virtual live and COD items open the channel detail under channelInfo;
				// every other type, listed here or not, opens the VOD detail under vodInfo.
				switch (info.getType()) {
				case LIVE:
				case VIRTUAL_LIVE:
				case COD:
					intent.setClass(context, ChannelDetailActivity.class);
					intent.putExtra("channelInfo", info);
					break;
				case VOD:
				case LINK_VOD:
				case LINK_VOD_CHILD:
				case SCHEDULE:
					intent.setClass(context, VODDetailActivity.class);
					intent.putExtra("vodInfo", info);
					break;
				default:
					intent.setClass(context, VODDetailActivity.class);
					intent.putExtra("vodInfo", info);
					break;
				}
			}
			
			context.startActivity(intent);
		}
	};

}
