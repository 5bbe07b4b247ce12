/*
 * Supplies one page per on-demand group to a ViewPager, following the same pattern as the channel
 * pager. Rows come from VedioListDAO into a VodListAdapter, a single destroyed page view is parked
 * for reuse, and each retry view reloads its group. Unlike the channel pager it does not restore a
 * saved row, and a row tap opens VODDetailActivity with the item under "vodInfo".
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.adapter.VodListAdapter;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.List;

public class VODPagerAdapter extends PagerAdapter {

    public Context context = null;
    public List<GroupInfo> groups = null;
    /**
     * Holds one spare page view from destroyItem until instantiateItem reuses it.
     */
    public View recycledView = null;

    public VODPagerAdapter(Context context, List<GroupInfo> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        recycledView = (View) object;
        container.removeView(recycledView);

        ListView listView = recycledView.findViewById(R.id.list_view);
        // Clearing the adapter keeps a reused frame from showing the old group's rows.
        listView.setAdapter(null);
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) { // 切换Tab加载视图

        View frame = null;
        if (recycledView != null) {
            frame = recycledView;
            recycledView = null;
        } else {
            // Shares the channel list layout.
            frame = LayoutInflater.from(context).inflate(R.layout.channel_list, null);
        }
        container.addView(frame);

        ItvLoadingView loadingView = frame.findViewById(R.id.loading);
        View retryView = frame.findViewById(R.id.retry);
        View emptyView = frame.findViewById(R.id.no_data);

        VodListAdapter listAdapter = new VodListAdapter(context, loadingView, retryView, emptyView);

        ListView listView = frame.findViewById(R.id.list_view);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);

        // The adapter also acts as the load callback for this group.
        VedioListDAO.load(groups.get(position), listAdapter);

        retryView.setOnClickListener(new VodRetryListener(position, listAdapter));
        return frame;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * 点击重新加载事件
     */
    public class VodRetryListener implements View.OnClickListener {

        public int position;
        public ICallback listener;

        public VodRetryListener(int position, ICallback listener) {
            this.position = position;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) { //重新加载
            // Reruns the load for the same group index into the same adapter.
            VedioListDAO.load(groups.get(position), listener);
        }
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Rows must hold VedioDetailInfo or the cast fails.
            VedioDetailInfo item = (VedioDetailInfo) parent.getItemAtPosition(position);
            Intent detailIntent = new Intent(context, VODDetailActivity.class);
            detailIntent.putExtra("vodInfo", item);
            context.startActivity(detailIntent);
        }
    };
}
