/*
 * Shows live channel groups as a row of radio-button tabs above a ViewPager backed by
 * ChannelPagerAdapter. onStart loads the root live group through GroupDAO, and groupCallback
 * rebuilds the tabs from its children, reopens the tab whose id matches AppConfig.channelTab, and
 * installs the adapter. Tabs and pages keep each other in step: checking a tab moves the pager and
 * records its id, and selecting a page checks its tab and scrolls it into view. The group whose id
 * equals the LOVE_CHANNEL_ID parameter prompts for login when opened while logged out, and a
 * successful login reloads the groups through the retry view.
 */
package cn.drarito.mobile.tv.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.adverts.net.StringUtils;
import app.config.AppConfig;
import app.dialog.ConfirmDialog;
import app.dialog.LoginDialog;
import app.launcher.data.DialogFactory;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.ChannelPagerAdapter;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.List;

/**
 * 直播列表响应
 */

public class ChannelFragment extends Fragment implements
        ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    public ViewPager viewPager;
    public RadioGroup radioGroup;
    public HorizontalScrollView scrollView;
    // 频道组信息
    public List<GroupInfo> groups;

    public ItvLoadingView loadingView;
    public View retryView;

    public Handler handler;
    /**
     * Page index of the LOVE_CHANNEL_ID group, set while building tabs; it stays 0 until such a
     * group is found.
     */
    public int selectedIndex;

    // 页面启动后，首次切到收藏频道时检查登录
    public boolean loginCheckPending = false;


    public ICallback groupCallback = new ICallback.AbsCallback() {

        @Override
        public void start() {
            loadingView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            viewPager.setAdapter(null);
        }

        @Override
        public void success(Object object) {

            FragmentActivity activity = getActivity();

            // A detached fragment or missing result leaves the views as start left them, with the
            // tabs and retry view hidden.
            if (activity == null || object == null)
                return;

            GroupInfo group = (GroupInfo) object;
            groups = group.getChildList();

            if (groups != null && groups.size() > 0) {

                scrollView.setVisibility(View.VISIBLE);

                int index = 0;
                int selected = 0;

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // 动态添加栏目

                radioGroup.removeAllViews();
                for (GroupInfo group1 : groups) {

                    RadioButton button = (RadioButton) inflater.inflate(R.layout.radio_button, null);

                    // The button id equals its index, so the id that onCheckedChanged receives is
                    // also the page index and the index into groups.
                    button.setId(index);

                    // channelTab holds the id of the last checked group (set in onCheckedChanged),
                    // so a reload reopens that tab.
                    if (AppConfig.channelTab.equals(group1.getId())) {
                        button.setChecked(true);
                        // If no group matches, selected stays 0 and the first tab opens.
                        selected = index;
                    }

                    button.setText("    " + group1.getName() + "    ");

                    // This listener is attached only to the matching group's button, so only that
                    // tab prompts for login when it is checked while logged out.
                    if (group1.getId().equals(ItvContext.getParm("cn.drarito.api.config.parm.LOVE_CHANNEL_ID"))) {

                        ChannelFragment.this.selectedIndex = index;
                        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                if (isChecked && !ItvContext.isLogin()) {
                                    promptLogin();
                                }
                            }
                        });
                    }

                    radioGroup.addView(button, index);
                    index++;
                }

                // 设定Adapter，加载数据
                viewPager.setAdapter(new ChannelPagerAdapter(activity, groups));
                // Moving the pager first and then checking the tab also triggers onCheckedChanged,
                // which stores the same id back into AppConfig.channelTab.
                viewPager.setCurrentItem(selected);
                radioGroup.check(selected);
            } else {

                // An empty child list shows the retry view instead of tabs.
                retryView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void failure(Throwable t) {
            // Any load failure offers a retry.
            retryView.setVisibility(View.VISIBLE);
        }

        @Override
        public void end() {
            // Hides the spinner after success or failure.
            loadingView.setVisibility(View.GONE);
        }
    };

    /**
     * 提示登录
     */
    private void promptLogin() {

        // On a successful login, clicking the retry view reloads the groups. On failure, a failure
        // dialog is shown whose cancel prompts again, so the user can keep retrying until they
        // confirm.
        DialogFactory.createChoiceDialog(getActivity(), new LoginDialog.LoginCallback() {

            @Override
            public void onSuccess() {

                retryView.performClick();
            }

            @Override
            public void failure(Throwable e) {

                DialogFactory.showLoginFailure(getActivity(), e.getMessage(), new DialogFactory.ConfirmListener() {

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        promptLogin();
                    }

                    @Override
                    public void onConfirm(ConfirmDialog dialog) {

                    }
                });
            }
        }, false).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.channel, container, false);

        viewPager = parent.findViewById(R.id.pager);
        radioGroup = parent.findViewById(R.id.group);
        scrollView = parent.findViewById(R.id.horizontial_scroll);

        viewPager.setOnPageChangeListener(this);
        radioGroup.setOnCheckedChangeListener(this);


        loadingView = parent.findViewById(R.id.loading);
        retryView = parent.findViewById(R.id.retry);

        // Main-thread handler used to defer the tab scroll until after the check has taken effect.
        handler = new Handler(getActivity().getMainLooper());
        retryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reloads from the root live group id.
                GroupDAO.load(
                        ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID"),
                        groupCallback);
            }
        });

        return parent;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

        // Prompts at most once per onStart, and only when the page reached is the favourite
        // group's page.
        if (loginCheckPending && i == this.selectedIndex && !ItvContext.isLogin()) {
            promptLogin();
            loginCheckPending = false;
        }
        radioGroup.check(i);

        // The tag is read when the posted runnable runs, so the scroll targets whichever selection
        // was stored last.
        radioGroup.setTag(i);

        // 将选中的栏目滚动到可见区域
        handler.post(new Runnable() {
            @Override
            public void run() {
                View view = radioGroup.getChildAt((int) radioGroup.getTag());

                if (view != null) {
                    // Adds 100 px on each side of the tab: a tab at x=300 with width 120 gives a
                    // rectangle from 200 to 520, with height 0 to 90.
                    Rect rect = new Rect((int) view.getX() - 100, 0, (int) view.getX() + view.getWidth() + 100, 90);
                    scrollView.requestChildRectangleOnScreen(radioGroup, rect, false);
                }
            }
        });
    }


    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onStart() {
        // Rearms the one-time login check each time the fragment starts.
        loginCheckPending = true;

        String rootID = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID");

        // A blank root id skips the load, so no spinner, tabs or retry view are shown.
        if (!StringUtils.isBlank(rootID)) {
            GroupDAO.load(rootID, groupCallback);
        }

        super.onStart();
    }

    @Override
    public void onCheckedChanged(RadioGroup g, int i) {

        // Relies on groups already being loaded, since the tab id is used directly as the page
        // index and the index into groups.
        viewPager.setCurrentItem(i);
        // Stored so the next successful load reopens this tab.
        AppConfig.channelTab = groups.get(i).getId();
    }
}
