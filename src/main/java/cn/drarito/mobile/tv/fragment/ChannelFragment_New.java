/*
 * Shows channel groups as a row of radio-button tabs above a ViewPager, and loads them through
 * GroupDAO with the shared groupCallback. The start handler shows the spinner and hides the tab
 * scroller. The success handler builds one tab per child group and a pager adapter over the same
 * list, while a failure or an empty list shows the retry view. Clicking the retry view loads the
 * root live group, and a successful login clicks it again to reload. Choosing the favourites tab
 * while logged out opens a login dialog.
 */
package cn.drarito.mobile.tv.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.config.AppConfig;
import app.launcher.data.DialogFactory;
import app.dialog.ConfirmDialog;
import app.dialog.LoginDialog;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.ChannelPagerAdapter;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.List;

public class ChannelFragment_New extends Fragment implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
    public FrameLayout containerLayout;
    public ViewPager pager;
    public RadioGroup radioGroup;
    public HorizontalScrollView scrollView;
    public ItvLoadingView loadingView;
    public View retryView;
    /**
     * Child groups from the last successful load. Tab ids and pager positions both index into this
     * list, so tab i matches page i.
     */
    public List<GroupInfo> groupList;
    public Handler handler;
    public boolean loadPending = false;
    /**
     * Position of the favourites group among the tabs. It stays 0 if no group matches and is not
     * reset between loads, so it can keep an earlier load's value.
     */
    public int loveChannelIndex;
    /**
     * Every load uses this callback, and it touches the bound views. A load must therefore not run
     * before bindViews has set them in onCreateView.
     */
    public ICallback groupCallback = new ICallback.AbsCallback() {
        @Override
        public void end() {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void failure(Throwable t) {
            retryView.setVisibility(View.VISIBLE);
        }

        @Override
        public void success(Object result) {
            FragmentActivity activity = getActivity();
            // With no activity or a null result nothing is shown here, not even the retry view.
            if (activity != null && result != null) {

                GroupInfo groupInfo = (GroupInfo) result;
                groupList = groupInfo.getChildList();

                int checkedIndex = 0;

                if (groupList != null && groupList.size() > 0) {
                    scrollView.setVisibility(View.VISIBLE);
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    // Old buttons are removed first so that a reload does not append a second row
                    // of tabs.
                    radioGroup.removeAllViews();
                    int i = 0;
                    for (Object categry : groupList) {
                        GroupInfo info = (GroupInfo) categry;
                        RadioButton button = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                        // Each button's id is its index (0, 1, 2 and so on, in list order), so
                        // radioGroup.check(checkedIndex) below selects by position.
                        button.setId(i);

                        // The group whose id equals AppConfig.channelTab becomes the first
                        // selection; with no match the first tab is used, and with several matches
                        // the last one wins.
                        if (AppConfig.channelTab.equals(info.getId())) {
                            button.setChecked(true);
                            checkedIndex = i;
                        }

                        button.setText("    " + info.getName() + "    ");

                        // Only the group whose id matches the LOVE_CHANNEL_ID parameter gets the
                        // login check. Other tabs have no per-button listener.
                        if (info.getId().equals(ItvContext.getParm("cn.drarito.api.config.parm.LOVE_CHANNEL_ID"))) {
                            loveChannelIndex = i;
                            // Selecting the favourites tab requires a logged-in user.
                            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked && !ItvContext.isLogin()) {
                                        showLoginDialog();
                                    }
                                }
                            });
                        }
                        // i is incremented only after the add, so the button at position i always
                        // has id i.
                        radioGroup.addView(button, i++);
                    }

                    // For example, with three groups and channelTab matching the second one,
                    // checkedIndex is 1. Page 1 and the tab with id 1 are then shown first.
                    pager.setAdapter(new ChannelPagerAdapter(activity, groupList));
                    pager.setCurrentItem(checkedIndex);
                    radioGroup.check(checkedIndex);
                    return;
                }
                // Reached when the loaded group's child list is null or empty.
                retryView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void start() {
            loadingView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            // Clearing the adapter removes the old pages while the new list loads.
            pager.setAdapter(null);
        }
    };


    private void bindViews(View inflate) {
        containerLayout = (FrameLayout) inflate.findViewById(R.id.frameLayout_surfaceView_container);
        pager = (ViewPager) inflate.findViewById(R.id.pager);
        radioGroup = (RadioGroup) inflate.findViewById(R.id.group);
        scrollView = (HorizontalScrollView) inflate.findViewById(R.id.horizontial_scroll);
        loadingView = (ItvLoadingView) inflate.findViewById(R.id.loading);
        retryView = inflate.findViewById(R.id.retry);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads from the root live group id taken from the ItvContext parameters. The
                // same callback then rebuilds the tabs and pager.
                GroupDAO.load(ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID"), groupCallback);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup inflate = (ViewGroup) inflater.inflate(R.layout.channel_new, container, false);
        bindViews(inflate);
        return inflate;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void showLoginDialog() {
        DialogFactory.createChoiceDialog(getActivity(), new LoginDialog.LoginCallback() {
            @Override
            public void onSuccess() {
                // Runs the retry click handler, which reloads the groups and rebuilds every tab
                // after a successful login.
                retryView.performClick();
            }

            @Override
            public void failure(Throwable throwable) {
                DialogFactory.showLoginFailure(getActivity(), throwable.getMessage(), new DialogFactory.ConfirmListener() {
                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        // Cancelling the failure dialog reopens the login dialog, so the user can
                        // try again each time. Confirming does nothing further.
                        showLoginDialog();
                    }

                    @Override
                    public void onConfirm(ConfirmDialog dialog) {

                    }
                });


            }
        }, false).show();
    }

    /**
     * Puts the given fragment in the frameLayout_surfaceView_container slot through the child
     * fragment manager, replacing whatever is there. commit() schedules the change rather than
     * applying it at once.
     */
    private void replaceChildFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout_surfaceView_container, fragment);
        transaction.commit();
    }
}
