/*
 * Shows the episodes of a linked VOD as numbered cells and marks in sky blue the ones the viewing
 * history records as watched. The constructor starts a history query for the parent of the first
 * episode. When the query succeeds with a usable bookmark, the ids of the watched videos go into
 * watchedIds and the list refreshes, so cells drawn earlier are redrawn with their colors.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.itv.core.types.RecordAction;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 链接点播列表
 */
public class HistoryAdapter extends BaseAdapter {
	
	public Context context;
	
	public List<VedioDetailInfo> videos;

	/**
	 * Starts empty, so until the history query returns every cell is drawn as unwatched.
	 */
	public Set<String> watchedIds = null;
	
	public HistoryAdapter(Context c, List<VedioDetailInfo> list){
		this.context = c;
		this.videos = list;
		this.watchedIds = new HashSet<String>();

		loadHistory();
	}
	
	private void loadHistory() {
		// Requires at least one video: the query is scoped by the parent of videos.get(0), so an
		// empty or null list fails here during construction.
		ViewHistoryRetrofitRequest request = 
				new ViewHistoryRetrofitRequest(RecordAction.QUERY, null, videos.get(0).getParent(), 0);
		request.request(new IRequest.RequestCallback() {


			@Override
			public void failure(IRequest request, Throwable ex) {
				/* need not to process here */
			}

			@Override
			public void success(IRequest request) {

				ViewHistoryRetrofitRequest requestReal =
						(ViewHistoryRetrofitRequest)request;

				ViewHistoryInfo viewBean = requestReal.getHistoryInfo();
				// A bookmark index of -1 counts as no history, and the watched list is then not
				// read at all, even if the response carries one.
				if (viewBean == null || viewBean.getBookmarkIndex() == -1) {

					/* no history here */
					return;
				}

				List<ViewHistoryInfo> watchedVideos = requestReal.getHistoryList();
				if (watchedVideos != null) {
					for (ViewHistoryInfo info : watchedVideos) {
						watchedIds.add(info.getVedioInfo().getId());
					}
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public VedioDetailInfo getItem(int arg0) {
		return this.videos.get(arg0);
	}

	@Override
	public int getCount() {
		if(this.videos == null || this.videos.size() <= 0){
			return 0;
		}
		return this.videos.size();
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		
		IndexHolder holder = null;
		
		if(arg1 == null){
			arg1 = LayoutInflater.from(this.context).inflate(R.layout.link_vod_item, null);
			holder = new IndexHolder();
			holder.indexView = (TextView)arg1.findViewById(R.id.linkVodIndex);
			arg1.setTag(holder);
		}else{
			holder = (IndexHolder)arg1.getTag();
		}
		VedioDetailInfo item = getItem(arg0);
		holder.indexView.setText(item.getIndex() + "");

		// Both colors are set explicitly so a recycled cell does not keep the previous episode's
		// marking.
		if (watchedIds.contains(item.getId())) {
			holder.indexView.setTextColor(context.getResources().getColor(R.color.sky_blue));
		} else {
			holder.indexView.setTextColor(context.getResources().getColor(R.color.white));
		}

		return arg1;
	}
	
	public class IndexHolder{
		public TextView indexView;
	}
}
