/*
 * Supplies one page per date, each listing the schedule of vedioInfo for that date, loaded by
 * ScheduleDAO into a ScheduleAdapter. Destroyed pages stop their adapter's refresh and are parked
 * for reuse by the next instantiateItem. The container passed to the most recent instantiateItem
 * is remembered so that releaseAdapters can stop and detach the adapters of every page still
 * attached.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.ui.adapter.ScheduleAdapter;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.Date;
import java.util.List;

public class SchedulePagerAdapter extends PagerAdapter {

    public Context context = null;
    public VedioDetailInfo vedioInfo;
    public List<Date> dates;
    /**
     * Assigned in instantiateItem, so releaseAdapters needs at least one page to have been created
     * first.
     */
    public ViewGroup pagerContainer;
    /**
     * Holds the last destroyed page waiting for reuse, not the visible page.
     */
    public View currentView = null;

    public SchedulePagerAdapter(Context context, VedioDetailInfo vedioInfo, List<Date> dates) {
        this.context = context;
        this.vedioInfo = vedioInfo;
        this.dates = dates;
    }

    /**
     * Visits each child still in the pager container. A child without a list or adapter throws a
     * NullPointerException, which is caught and printed so the remaining children are still
     * released.
     */
    public void releaseAdapters() {
        int count = pagerContainer.getChildCount();
        for (int index = 0; index < count; index++) {
            View view = pagerContainer.getChildAt(index);
            ListView listView = view.findViewById(R.id.list_view);
            try {
                ScheduleAdapter adapter = (ScheduleAdapter) listView.getAdapter();
                adapter.stopRefresh();
                listView.setAdapter(null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Only one destroyed view is kept; a later destroy replaces it.
        currentView = (View) object;
        container.removeView(currentView);

        ListView target = currentView.findViewById(R.id.list_view);

        // Refresh is stopped before detaching so a removed page stops updating; the null checks
        // skip a list that already has no adapter.
        if (target != null && target.getAdapter() != null) {
            ScheduleAdapter adapter = (ScheduleAdapter) target.getAdapter();
            adapter.stopRefresh();
            target.setAdapter(null);
        }
    }

    @Override
    public int getCount() {
        return dates == null ? 0 : dates.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) { // 切换Tab加载视图

        // Remembered for releaseAdapters.
        pagerContainer = container;

        View frame = null;
        if (currentView != null) {
            frame = currentView;
            currentView = null;
        } else {
            frame = LayoutInflater.from(context).inflate(R.layout.schedule_list, null);
        }
        container.addView(frame);


        ItvLoadingView loadingView = frame.findViewById(R.id.loading);
        View retryView = frame.findViewById(R.id.retry);
        View emptyView = frame.findViewById(R.id.no_data);
        ListView listView = frame.findViewById(R.id.list_view);

        ScheduleAdapter listAdapter = new ScheduleAdapter(context, loadingView, listView, retryView, emptyView);
        listView.setAdapter(listAdapter);

        // The adapter is both the list's data source and the load callback for this page's date.
        ScheduleDAO.load(vedioInfo, dates.get(position), listAdapter);

        retryView.setOnClickListener(new ScheduleRetryListener(position, listAdapter));
        return frame;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    /**
     * 点击重新加载事件
     */
    public class ScheduleRetryListener implements View.OnClickListener {

        public int position;
        public ICallback listener;

        public ScheduleRetryListener(int position, ICallback listener) {
            this.position = position;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // Reloads the same date, reading dates at click time.
            ScheduleDAO.load(vedioInfo, dates.get(position), this.listener);
        }
    }
}
