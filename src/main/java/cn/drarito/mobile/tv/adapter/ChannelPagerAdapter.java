/*
 * Supplies one page per channel group to a ViewPager. Each page is a list whose rows are loaded
 * asynchronously by VedioListDAO into a VodListAdapter. When a page is destroyed, its view is
 * parked in recycledView and reused by the next instantiateItem, so at most one spare page view is
 * held. Each page's retry view reruns the same load for its group, and tapping a row starts
 * PlayerActivity with the clicked item.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.config.AppConfig;
import app.ui.adapter.VodListAdapter;
import app.continueplay.ContinuePlayCallback;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.List;

public class ChannelPagerAdapter extends PagerAdapter {

    public Context context = null;
    public List<GroupInfo> groups = null;
    /**
     * Holds the last destroyed page view until the next instantiateItem takes it; a second destroy
     * before then replaces it.
     */
    public View recycledView = null;

    public ChannelPagerAdapter(Context context, List<GroupInfo> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Detaching the adapter means a reused frame never shows the previous group's rows;
        // instantiateItem always attaches a fresh adapter.
        recycledView = (View) object;
        container.removeView(recycledView);

        ListView listView = recycledView.findViewById(R.id.list_view);
        listView.setAdapter(null);
    }

    @Override
    public int getCount() {
        // A null group list yields zero pages.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View frame = null;
        if (recycledView != null) {
            frame = recycledView;
            recycledView = null;
        } else {
            // Inflated without a parent; the frame is attached by the addView call that follows.
            frame = LayoutInflater.from(context).inflate(R.layout.channel_list, null);
        }
        container.addView(frame);

        ItvLoadingView loadingView = frame.findViewById(R.id.loading);
        View retryView = frame.findViewById(R.id.retry);
        View errorView = frame.findViewById(R.id.no_data);

        VodListAdapter listAdapter = new VodListAdapter(context, loadingView, retryView, errorView);

        ListView listView = frame.findViewById(R.id.list_view);
        listView.setAdapter(listAdapter);
        // The same AppConfig.lastClickedRow value is applied to every page, whichever group it
        // shows.
        listView.setSelection(AppConfig.lastClickedRow);
        listView.setOnItemClickListener(itemClickListener);

        // 获取直播列表
        VedioListDAO.load(groups.get(position), listAdapter);

        retryView.setTag(position);
        retryView.setOnClickListener(new ChannelRetryListener(position, listAdapter));

        return frame;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own view, so identity is enough.
        return view == object;
    }

    /**
     * 点击重新加载事件
     */
    public class ChannelRetryListener implements View.OnClickListener {

        /**
         * Fixed page index; onClick reads groups at click time.
         */
        public int position;
        public ICallback listener;

        public ChannelRetryListener(int position, ICallback listener) {
            this.position = position;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            VedioListDAO.load(groups.get(position), listener);
        }
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d("tvapp", "ChannelPagerAdapter OnItemClickListener");
            // Rows are cast to VedioDetailInfo, so the list adapter must hold that type.
            VedioDetailInfo item = (VedioDetailInfo) parent.getItemAtPosition(position);
            Intent playerIntent = new Intent(context, PlayerActivity.class);
            playerIntent.putExtra("PARM_VEDIO", item);
            playerIntent.putExtra("continueTag", ContinuePlayCallback.ContinueChoice.SHOWCONFIMCONTINUE);
            context.startActivity(playerIntent);
            Log.d("tvapp", "ChannelPagerAdapter OnItemClickListener");
        }
    };
}
