/*
 * Shows the video-on-demand browser. It loads a group tree through GroupDAO and shows it either as
 * a strip of RadioButton tabs tied to a ViewPager, or as a list or grid of groups whose clicks go
 * one level deeper. The static vodLevel (two or three levels, read from ItvContext) fixes the
 * depth. currentLevel counts down as the user goes deeper: 3→2→1 in three-level mode and 2→1 in
 * two-level mode. handleBack counts it back up. AppConfig.vodRootTab and AppConfig.vodSubTab
 * remember the last chosen group and tab from one load to the next.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.config.AppConfig;
import app.ui.adapter.AbstractListAdapter;
import app.ui.adapter.GroupAdapter2;
import app.ui.adapter.VodGridAdapter;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.SearchActivity;
import cn.drarito.mobile.tv.adapter.VODPagerAdapter;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.ArrayList;
import java.util.List;

public class VODFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Values for vodLevel and currentLevel. The code writes deeper levels as LEVEL_THREE - 1,
     * LEVEL_THREE - 2 or LEVEL_TWO - 1, so level 1 is always the deepest and the top level equals
     * vodLevel.
     */
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;

    /**
     * 点播主页登陆的级别
     */
    public static int vodLevel = LEVEL_TWO;

    /**
     * Static, so every instance shares it. onCreateView, a successful entry-mode load,
     * GroupItemClickListener and handleBack change it, and updateTitle and loadGroups read it.
     */
    public static int currentLevel = LEVEL_TWO;
    public Context hostContext = null;
    public RadioGroup levelRadioGroup;
    public ViewPager pager;
    public ListView listView;
    public HorizontalScrollView scrollView;
    public TextView titleText;
    public ItvLoadingView loadingView;
    public View retryView;

    public GridView gridView;

    /**
     * Groups behind the current tabs and pager pages. Index i matches RadioButton id i and pager
     * page i, and onCheckedChanged depends on that match.
     */
    public List<GroupInfo> groupList;
    public Button rootButton;
    /**
     * Read by updateTitle. parentName is set when a three-level list item is opened, and
     * currentName when a group is turned into tabs.
     */
    public String parentName = "";
    public String currentName = "";

    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.vod, container, false);
        hostContext = getActivity();
        initViews(view);
        // Read again each time the view is built, with LEVEL_TWO as the default. currentLevel is
        // reset to the same value so browsing starts at the top level.
        vodLevel = ItvContext.getParmInt("cn.drarito.api.config.parm.VOD_LEVEL", LEVEL_TWO);
        Log.d("moon", "vodLevel=" + vodLevel);
        currentLevel = vodLevel;
        loadGroups();
        return view;
    }

    private void initViews(View view) {
        levelRadioGroup = (RadioGroup) view.findViewById(R.id.group);
        levelRadioGroup.setOnCheckedChangeListener(this);
        pager = (ViewPager) view.findViewById(R.id.pager);
        listView = (ListView) view.findViewById(R.id.list_view_second_level);
        gridView = (GridView) view.findViewById(R.id.gridViewVodSecondLevel);
        pager.setOnPageChangeListener(this);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.horizontial_scroll);

        titleText = (TextView) view.findViewById(R.id.titleText);
        rootButton = (Button) view.findViewById(R.id.root_classification);
        // Goes up one level through handleBack. The button is hidden at the top level and shown
        // after each step down.
        rootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        rootButton.setVisibility(View.INVISIBLE);

        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ImageView searchBtn = (ImageView) view.findViewById(R.id.btn_search);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostContext, SearchActivity.class);
                VODFragment.this.startActivity(intent);
            }
        });

        loadingView = (ItvLoadingView) view.findViewById(R.id.loading);
        retryView = view.findViewById(R.id.retry);
        // Runs loadGroups again, which chooses the entry or root branch from the current
        // parameters and levels.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGroups();
            }
        });
    }

    /**
     * Picks one of two flows. If the VOD_ENTRY parameter is a positive int, that group is loaded
     * and its children become tabs straight away; list, grid and back button are hidden and
     * currentLevel becomes 1. Otherwise a root group is loaded and its children go into the list
     * (three-level) or grid (two-level), and GroupItemClickListener handles clicks there.
     */
    private void loadGroups() {
        int entry = ItvContext.getParmInt("cn.drarito.api.config.parm.VOD_ENTRY", 0);
        if (entry > 0) {
            // The same parameter that passed the integer check is read again as a string to use as
            // the group id.
            final String id = ItvContext.getParm("cn.drarito.api.config.parm.VOD_ENTRY");
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            rootButton.setVisibility(View.GONE);
            GroupDAO.load(id, new ICallback.AbsCallback() {
                @Override
                public void start() {
                    super.start();
                    loadingView.setVisibility(View.VISIBLE);
                    retryView.setVisibility(View.GONE);
                }

                @Override
                public void failure(Throwable e) {
                    super.failure(e);
                    retryView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void success(Object obj) {
                    super.success(obj);
                    GroupInfo groupInfo = (GroupInfo) obj;
                    scrollView.setVisibility(View.VISIBLE);
                    groupList = groupInfo.getChildList();

                    LayoutInflater from = LayoutInflater.from(hostContext);
                    //选中上一次选择的分类
                    int newItemIndex = 0;
                    int index = 0;
                    // The listener is detached while the buttons are rebuilt. Otherwise
                    // onCheckedChanged could move the pager and overwrite AppConfig.vodSubTab
                    // before the new groupList and adapter are in place.
                    levelRadioGroup.setOnCheckedChangeListener(null);
                    levelRadioGroup.removeAllViews();
                    for (GroupInfo info : groupList) {
                        RadioButton radioButton = (RadioButton) from.inflate(R.layout.radio_button, null);
                        // The first button is always checked. A later button whose id equals
                        // AppConfig.vodSubTab, the last chosen category, is checked too, and
                        // RadioGroup keeps only the last checked child it is given. If the third
                        // child matches, newItemIndex ends as 2; with no match it stays 0.
                        if (AppConfig.vodSubTab.equals(info.getId()) || index == 0) {
                            radioButton.setChecked(true);
                            newItemIndex = index;
                        }
                        // Each button's id is its position, so a checked id in onCheckedChanged
                        // and a page position in onPageSelected are the same number.
                        radioButton.setId(index);
                        radioButton.setText("    " + info.getName() + "    ");
                        levelRadioGroup.addView(radioButton, index++);
                    }


                    // Scrolls the tab strip back to its start by asking to show a one-pixel-wide
                    // rectangle at x = 0.
                    Rect rect = new Rect(0, 0, 1, 90);
                    scrollView.requestChildRectangleOnScreen(levelRadioGroup, rect, false);

                    // The adapter is set before the listener is attached again and the page is
                    // chosen. setCurrentItem then reaches onPageSelected, which checks the
                    // matching button.
                    pager.setAdapter(new VODPagerAdapter(hostContext, groupList));
                    levelRadioGroup.setOnCheckedChangeListener(VODFragment.this);
                    pager.setCurrentItem(newItemIndex);
                    currentLevel = 1;
                    // The callback can arrive after the fragment is detached. getResources would
                    // throw then, so the title is set only while the fragment is added.
                    if (VODFragment.this.isAdded()) {
                        titleText.setText(VODFragment.this.getResources().getString(R.string.main_tab_vod));
                    }
                }

                @Override
                public void end() {
                    super.end();
                    loadingView.setVisibility(View.GONE);
                }
            });
        } else {
            String groupId = "";
            // In three-level mode at level 1 the group stored in AppConfig.vodRootTab is loaded,
            // otherwise the VOD root.
            if (vodLevel == LEVEL_THREE && currentLevel == 1) {
                groupId = AppConfig.vodRootTab;
            } else {
                groupId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
            }
            Log.d("moon", groupId);
            GroupDAO.load(groupId, new ICallback.AbsCallback() {
                @Override
                public void success(Object obj) {
                    GroupInfo groupInfo = (GroupInfo) obj;
                    List<GroupInfo> infos = groupInfo.getChildList();


                    // A missing or empty child list shows the retry view instead of a list or
                    // grid.
                    if (infos == null || infos.size() <= 0) {
                        retryView.setVisibility(View.VISIBLE);
                    } else {
                        scrollView.setVisibility(View.VISIBLE);
                        if (infos != null && infos.size() > 0) {


                            // Three-level mode lists the groups through GroupAdapter2 in listView.
                            // Two-level mode shows them through VodGridAdapter in gridView. Each
                            // gets a fresh GroupItemClickListener.
                            if (vodLevel == LEVEL_THREE) {
                                GroupAdapter2 groupAdapter2 = new GroupAdapter2(hostContext, infos);
                                listView.setAdapter(groupAdapter2);
                                listView.setOnItemClickListener(new GroupItemClickListener());
                                listView.setVisibility(View.VISIBLE);
                                gridView.setVisibility(View.GONE);
                            } else {
                                VodGridAdapter adapter = new VodGridAdapter(hostContext, infos);
                                gridView.setAdapter(adapter);
                                gridView.setOnItemClickListener(new GroupItemClickListener());
                                listView.setVisibility(View.GONE);
                                gridView.setVisibility(View.VISIBLE);
                            }

                            //查找上一次选中的分类
                            for (int i = 0; i < infos.size(); i++) {
                                GroupInfo info = infos.get(i);
                                if (AppConfig.vodRootTab.equals(info.getId())) {
                                    break;
                                } else if (i == infos.size() - 1) {
                                    break;
                                }
                            }
                        }
                    }
                }

                @Override
                public void failure(Throwable e) {
                    retryView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void start() {
                    loadingView.setVisibility(View.VISIBLE);
                    retryView.setVisibility(View.GONE);
                }

                @Override
                public void end() {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Checks the tab whose id equals the page, which also runs onCheckedChanged and stores that
     * group's id. The position is saved as the RadioGroup's tag and read back in a Runnable posted
     * to the main looper. The scroll then runs after the current work on that thread, once the
     * check has been handled. The rectangle adds 100 px on each side of the button, so a button at
     * x = 300 and 120 px wide asks for 200..520.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d("moon", "onPageSelected");
        levelRadioGroup.check(position);
        levelRadioGroup.setTag(position);
        Handler handler = new Handler(hostContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                View checkedView = levelRadioGroup.getChildAt((Integer) levelRadioGroup.getTag());
                if (checkedView != null) {
                    Rect rect = new Rect((int) checkedView.getX() - 100, 0, (int) checkedView.getX() + checkedView.getWidth() + 100, 90);
                    scrollView.requestChildRectangleOnScreen(levelRadioGroup, rect, false);
                }
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Moves the pager to the checked id, which is also the page index. The group's id is stored in
     * AppConfig.vodSubTab so that the next tab rebuild checks that tab again. groupList must
     * describe the current buttons.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.d("moon", "onCheckedChanged");
        pager.setCurrentItem(checkedId);
        AppConfig.vodSubTab = groupList.get(checkedId).getId();
    }

    /**
     * Chooses the title from vodLevel and currentLevel. The top level shows the VOD tab name. In
     * three-level mode, level 2 shows parentName, and level 1 shows parentName, a dash and
     * currentName, such as "Movies-Action". In two-level mode, level 1 shows currentName. Any
     * other pair leaves the text as it was.
     */
    private void updateTitle() {


        if (currentLevel == LEVEL_THREE && vodLevel == LEVEL_THREE) {
            titleText.setText(getResources().getString(R.string.main_tab_vod));
        } else if (vodLevel == LEVEL_THREE && currentLevel == LEVEL_TWO) {
            titleText.setText(parentName);

        } else if (vodLevel == LEVEL_THREE && currentLevel == LEVEL_TWO - 1) {
            titleText.setText(parentName + "-" + currentName);
        } else if (vodLevel == LEVEL_TWO && currentLevel == LEVEL_TWO) {
            titleText.setText(this.getResources().getString(R.string.main_tab_vod));

        } else if (vodLevel == LEVEL_TWO && currentLevel == LEVEL_TWO - 1) {
            titleText.setText(currentName);

        }
    }

    /**
     * Goes up one level and returns true if it did. It returns false in entry mode or at the top
     * level, so the caller knows the back press was not used. Three-level: from 2 it reloads the
     * root list and goes to 3; from 1 it shows the grid again without reloading and goes to 2.
     * Two-level: from 1 it reloads the root grid and goes to 2.
     */
    public boolean handleBack() {

        if(ItvContext.getParmInt("cn.drarito.api.config.parm.VOD_ENTRY",0)>0){
            return false;
        }

        if (vodLevel == LEVEL_THREE) {

            if (currentLevel == LEVEL_THREE - 1) {
                // loadGroups runs while currentLevel is still 2, so it loads ROOT_VOD_ID rather
                // than vodRootTab, because that branch needs level 1.
                loadGroups();
                currentLevel = LEVEL_THREE;
                updateTitle();
                rootButton.setVisibility(View.INVISIBLE);
                return true;
            } else if (currentLevel == LEVEL_THREE - 2) {
                // The grid still holds the children of the group opened at level 3, so going back
                // from 1 only switches views.
                listView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                currentLevel = LEVEL_THREE - 1;
                updateTitle();
                return true;
            }
        } else {
            if (currentLevel == LEVEL_TWO - 1) {
                loadGroups();

                // The grid is shown again because going from level 2 to level 1 hid it.
                gridView.setVisibility(View.VISIBLE);
                currentLevel = LEVEL_TWO;
                updateTitle();
                rootButton.setVisibility(View.INVISIBLE);
                return true;
            }
        }
        updateTitle();
        return false;
    }


    /**
     * Handles a click on a group in the list or grid. In three-level mode at the top level, it
     * shows the group's children in the grid and goes to level 2. In every other case it turns the
     * group into tabs and goes to level 1: the tabs are its children, or the group alone if it is
     * a leaf.
     */
    public class GroupItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter in the clicked view is read as an AbstractListAdapter, and the item at
            // the clicked position is cast to GroupInfo.
            final AbstractListAdapter adapter = (AbstractListAdapter) parent.getAdapter();
            final GroupInfo group = (GroupInfo) adapter.getItem(position);

            if (vodLevel == LEVEL_THREE && currentLevel == LEVEL_THREE) {


                List<GroupInfo> infos = group.getChildList();
                if (infos == null || infos.size() <= 0) {
                    retryView.setVisibility(View.VISIBLE);
                } else {
                    scrollView.setVisibility(View.VISIBLE);
                    if (infos != null && infos.size() > 0) {

                        VodGridAdapter gridAdapter = new VodGridAdapter(hostContext, infos);
                        gridView.setAdapter(gridAdapter);
                        // When the grid is clicked, currentLevel is already 2, so the tab branch
                        // below runs.
                        gridView.setOnItemClickListener(new GroupItemClickListener());
                        /**
                         * 查找上一次选中的分类
                         */
                        for (int i = 0; i < infos.size(); i++) {
                            GroupInfo info = infos.get(i);
                            if (AppConfig.vodRootTab.equals(info.getId())) {
                                break;
                            } else if (i == infos.size() - 1) {
                                break;
                            }
                        }
                    }


                    parentName = group.getName();
                    currentLevel = LEVEL_THREE - 1;
                    updateTitle();
                    rootButton.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);

                }


            } else {

                // At level 2 both the list and the grid are hidden, leaving the pager. handleBack
                // shows the grid again later.
                if (currentLevel == LEVEL_TWO) {
                    listView.setVisibility(View.GONE);
                    gridView.setVisibility(View.GONE);
                }


                // The opened group's id is saved. In three-level mode, loadGroups at level 1 loads
                // this group instead of the root.
                AppConfig.vodRootTab = group.getId();
                currentName = group.getName();
                levelRadioGroup.removeAllViews();
                levelRadioGroup.setOnCheckedChangeListener(null);
                // A leaf keeps this at 0, which selects its only page.
                int newItemIndex = 0;
                if (!group.isLeaf()) {
                    scrollView.setVisibility(View.VISIBLE);
                    groupList = group.getChildList();
                    LayoutInflater from = LayoutInflater.from(hostContext);
                    //选中上一次选择的分类
                    int index = 0;
                    for (GroupInfo info : groupList) {
                        RadioButton radioButton = (RadioButton) from.inflate(R.layout.radio_button, null);
                        if (AppConfig.vodSubTab.equals(info.getId()) || index == 0) {
                            radioButton.setChecked(true);
                            newItemIndex = index;
                        }
                        radioButton.setId(index);
                        radioButton.setText("    " + info.getName() + "    ");
                        levelRadioGroup.addView(radioButton, index++);
                    }
                    Rect rect = new Rect(0, 0, 1, 90);
                    scrollView.requestChildRectangleOnScreen(levelRadioGroup, rect, false);
                } else {
                    // A leaf has no children, so the tab strip is hidden and a one-item list
                    // holding the group itself feeds the pager.
                    scrollView.setVisibility(View.GONE);
                    groupList = new ArrayList<GroupInfo>();
                    groupList.add(group);
                }
                // The same order as in loadGroups: new adapter, listener attached again, then the
                // page chosen. This keeps the tabs, pager and groupList in step.
                pager.setAdapter(new VODPagerAdapter(hostContext, groupList));


                levelRadioGroup.setOnCheckedChangeListener(VODFragment.this);
                pager.setCurrentItem(newItemIndex);
                currentLevel = LEVEL_TWO - 1;
                updateTitle();
                rootButton.setVisibility(View.VISIBLE);


            }

        }
    }


}
