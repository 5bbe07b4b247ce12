/*
 * Shows one channel's detail screen: name, image, play and favorite buttons, a parental-lock mark,
 * and a row of date tabs kept in step with a pager of per-day schedules. initViews reads the
 * channel from the intent and builds the tabs and pages from the same buildDates list. Each tab's
 * view id equals its index and its page position, so onCheckedChanged and onPageSelected can pass
 * positions back and forth. The favorite state arrives through onToggle and is stored as the
 * button's tag, which toggleFavorite reads. A handler moves the today marker one tab to the right
 * at each server-time midnight.
 */
package cn.drarito.mobile.tv.activity;

import com.bumptech.glide.Glide;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.media.client.core.playback.listener.OnToggleListener;
import app.player.control.FavoriteManager;
import app.adverts.net.StringUtils;
import app.time.DateFormats;
import app.time.ServerTime;
import app.dialog.ConfirmDialog;
import app.dialog.LoginDialog.LoginCallback;
import app.launcher.data.AppPreferences;
import app.launcher.data.DialogFactory;
import app.launcher.data.DialogFactory.ConfirmListener;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.SchedulePagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChannelDetailActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener, OnToggleListener {

    /**
     * Serializable extra "channelInfo"; when it is null, initViews finishes the activity and
     * onCreate stops early.
     */
    private VedioDetailInfo channelInfo;
    private ViewPager viewPager;
    private HorizontalScrollView tabsScroll;
    private RadioGroup tabsGroup;
    /**
     * Display width in pixels. Each tab is a third of it, so three tabs fill the screen.
     */
    private int screenWidth = 0;
    private ImageView parentalImg;
    private ImageView favoriteButton;
    private ProgressBar favoriteLoading;
    /**
     * Both the position of the today tab and its view id. buildDates resets it to the before-days
     * count and moveTodayTab raises it by one.
     */
    private int todayIndex = 3;// 默认需要回看天数
    /**
     * Only the midnight runnable is posted here, so onDestroy can clear this handler without
     * touching the 50 ms scroll post in initViews.
     */
    private final Handler midnightHandler = new Handler();
    /**
     * Snapshot of the EPG domain taken in onCreate; onResume compares it with the current value.
     */
    private String epgDomain = null;
    private String nodeId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        if (channelInfo == null) {
            return;
        }
        scheduleMidnightRefresh();
        epgDomain = ItvContext.getEpgDomain();
        nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
    }

    /**
     * On login success the favorite toggle goes ahead. On failure, cancel reopens this dialog and
     * confirm does nothing, so the user can retry as often as they like.
     */
    private void showLoginDialog() {
        DialogFactory.createChoiceDialog(this, new LoginCallback() {

            @Override
            public void onSuccess() {
                toggleFavorite();
            }

            @Override
            public void failure(Throwable e) {
                DialogFactory.showLoginFailure(ChannelDetailActivity.this, e.getMessage(), new ConfirmListener() {

                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        showLoginDialog();
                    }
                });
            }
        }, false).show();
    }

    /**
     * The today view and the tab after it trade places and texts, and their ids are reset to their
     * new positions. With 7 tabs and today at 3, today moves to 4 and the tab that moves into 3
     * shows the old today text. The pager's date list itself does not change.
     */
    private void moveTodayTab() {
        // If today is already the last tab, there is nothing to its right to swap with.
        if (todayIndex + 1 >= tabsGroup.getChildCount()) {
            return;
        }
        View todayTab = tabsGroup.getChildAt(todayIndex);
        TextView todayText = (TextView) todayTab.findViewById(R.id.today);
        String todayString = todayText.getText().toString();
        RadioButton yesterdayTab = (RadioButton) tabsGroup.getChildAt(todayIndex + 1);
        String yesterdayString = yesterdayTab.getText().toString();
        yesterdayTab.setText(todayString);
        yesterdayTab.setId(todayIndex);
        tabsGroup.removeViewAt(todayIndex);
        tabsGroup.addView(todayTab, todayIndex + 1);
        todayIndex += 1;
        todayText.setText(yesterdayString);
        todayTab.setId(todayIndex);
        // This fires onCheckedChanged, which moves the pager to the new today page.
        tabsGroup.check(todayIndex);
    }

    /**
     * Delay is the next server-time midnight minus server-time now. At 23:00:00 it is 3,600,000
     * ms. The runnable reschedules itself, so this repeats every midnight until onDestroy removes it.
     */
    private void scheduleMidnightRefresh() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ServerTime.getDate());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        midnightHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                moveTodayTab();
                scheduleMidnightRefresh();
            }
        }, calendar.getTimeInMillis() - ServerTime.getMillis());
    }

    private void toggleFavorite() {
        // The button stays hidden until onToggle reports the new state.
        favoriteButton.setVisibility(View.GONE);
        favoriteLoading.setVisibility(View.VISIBLE);
        // The tag is only set in onToggle. This runs after the first favorite state
        // callback, and unboxing a missing tag would throw.
        Boolean tag = (Boolean) favoriteButton.getTag();
        // A true tag means the channel is a favorite now, so it is removed. The result comes back
        // through onToggle.
        if (tag) {
            FavoriteManager.getInstance().removeFavorite(channelInfo);
        } else {
            FavoriteManager.getInstance().addFavorite(channelInfo);
        }
    }

    /**
     * Returns before+after+1 midnights in the default time zone, starting before days ahead of
     * server today. With the default 3 and 3 that is 7 dates with today at index 3. It also resets
     * todayIndex, and it runs twice (tabs and adapter) with the same result.
     */
    private List<Date> buildDates() {
        int beforeCount = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", 3);
        int afterCount = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_AFTER_DAYSCOUNT", 3);
        todayIndex = beforeCount;
        List<Date> dates = new ArrayList<Date>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ServerTime.getDate());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, -beforeCount);
        for (int i = 0; i < beforeCount + afterCount + 1; i++) {
            dates.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return dates;
    }

    private void initViews() {
        setContentView(R.layout.channel_detail);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        ImageView playButton = (ImageView) findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        ImageView backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        favoriteButton = (ImageView) findViewById(R.id.btn_favorite);
        favoriteButton.setOnClickListener(this);
        favoriteLoading = (ProgressBar) findViewById(R.id.favorite_loading);
        // Registered before queryFavorite below, so the query's answer reaches onToggle.
        FavoriteManager.getInstance().setOnFavoriteStateListener(this);

        channelInfo = (VedioDetailInfo) getIntent().getSerializableExtra("channelInfo");
        if (channelInfo == null) { // invalid
            // viewPager is still unset here; the try block in finish absorbs that.
            finish();
            return;
        }
        TextView nameView = (TextView) findViewById(R.id.detail_name);
        nameView.setText(channelInfo.getName());

        parentalImg = (ImageView) findViewById(R.id.parental_img);

        ImageView imageView = (ImageView) findViewById(R.id.detail_img);
        String imgUrl = channelInfo.getImageUrl();
        if (!StringUtils.isBlank(imgUrl)) {
            Glide.with(this).load(imgUrl).into(imageView);
        }

        FavoriteManager.getInstance().queryFavorite(channelInfo);

        tabsScroll = (HorizontalScrollView) findViewById(R.id.horizontial_scroll);
        tabsGroup = (RadioGroup) findViewById(R.id.tabs_group);
        tabsGroup.setOnCheckedChangeListener(this);
        // The tabs are built before the adapter, and both use buildDates, so tab i and page i hold
        // the same date.
        buildTabs();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(new SchedulePagerAdapter(this, channelInfo, this.buildDates()));
        // The pager opens on today's page, matching todayIndex from buildDates.
        viewPager.setCurrentItem(todayIndex);

        // 初始化scroll位置
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                int beforeCount = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", 3);
                // The rectangle covers three tab widths: the day before today, today and the day
                // after. With a 1080 px screen and 3 before-days it spans 720 to 1800 px, 90 px
                // high.
                Rect rect = new Rect((beforeCount - 1) * (screenWidth / 3), 0, (beforeCount + 2) * (screenWidth / 3),
                        90);
                tabsScroll.requestChildRectangleOnScreen(tabsGroup, rect, false);
            }
        }, 50L);
    }

    private void buildTabs() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Every tab shares this LayoutParams object: one third of the screen wide.
        int width = screenWidth / 3;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        List<Date> dates = buildDates();
        // Clears any existing tabs so the ids again run 0 to dates.size()-1 with no duplicates.
        tabsGroup.removeAllViews();
        for (int i = 0; i < dates.size(); i++) {
            Date date = dates.get(i);
            String monthName = DateFormats.monthNameFormat().format(date);
            String monthDay = DateFormats.monthDayFormat().format(date);

            if (i == todayIndex) {
                // Only the today tab uses the special layout; its text goes in the child view with
                // the today id.
                View view = inflater.inflate(R.layout.button_today, null);
                TextView todayText = (TextView) view.findViewById(R.id.today);
                if ("zh".equals(Locale.getDefault().getLanguage())) {
                    todayText.setText(monthDay);
                } else {
                    // Outside Chinese locales the label is the first three characters of the month
                    // name plus monthDay from index 2. substring throws if the month name is
                    // shorter than 3 characters or monthDay is shorter than 2.
                    todayText.setText(monthName.substring(0, 3) + monthDay.substring(2));
                }
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // todayIndex is read at click time, so this still points at the right tab
                        // after moveTodayTab has moved it.
                        tabsGroup.check(todayIndex);
                    }
                });
                // Id equals index. onCheckedChanged treats ids as page positions, so this must
                // hold.
                view.setId(i);
                view.setLayoutParams(params);
                tabsGroup.addView(view);
            } else {
                RadioButton rButton = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                if ("zh".equals(Locale.getDefault().getLanguage())) {
                    rButton.setText(monthDay);
                } else {
                    rButton.setText(monthName.substring(0, 3) + monthDay.substring(2));
                }
                rButton.setId(i);
                rButton.setLayoutParams(params);
                tabsGroup.addView(rButton);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_play:
                Intent intent = new Intent(this, PlayerActivity.class);
                // The player receives the whole channel object under the key "PARM_VEDIO".
                intent.putExtra("PARM_VEDIO", channelInfo);
                startActivity(intent);
                break;

            case R.id.btn_favorite:
                // Signed-in users toggle at once; others go through the login dialog, which
                // toggles on success.
                if (ItvContext.isLogin()) {
                    toggleFavorite();
                } else {
                    showLoginDialog();
                }
                break;

            case R.id.btn_back:
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    public void finish() {
        // Any exception, such as viewPager still being null after an early finish, is printed, and
        // super.finish still runs.
        try {
            SchedulePagerAdapter adapter = (SchedulePagerAdapter) viewPager.getAdapter();
            adapter.releaseAdapters();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
        // The slide animation is set after super.finish so it applies to this exit.
        overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // state ignored
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // state ignored
    }

    @Override
    public void onPageSelected(int position) {
        // check fires onCheckedChanged, which asks the pager for the page it is already on.
        tabsGroup.check(position);
        // Scrolls the strip to show the selected tab with one neighbor on each side. At position 5
        // with 360 px tabs, the rectangle is 1440 to 2520 px.
        Rect rect = new Rect((position - 1) * (screenWidth / 3), 0, (position + 2) * (screenWidth / 3), 90);
        tabsScroll.requestChildRectangleOnScreen(tabsGroup, rect, false);

        // The today tab's colors are set by hand here: checked colors when today's page is
        // selected, normal colors otherwise.
        View todayTab = tabsGroup.getChildAt(todayIndex);
        TextView txtDate = (TextView) todayTab.findViewById(R.id.today);
        TextView txtDesc = (TextView) todayTab.findViewById(R.id.today_txt);
        if (position == todayIndex) {
            todayTab.setBackground(getResources().getDrawable(R.drawable.caterory_bg_checked));
            txtDate.setTextColor(getResources().getColor(R.color.sky_blue));
            txtDesc.setTextColor(getResources().getColor(R.color.white));
        } else {
            todayTab.setBackground(getResources().getDrawable(R.drawable.caterory_bg_normal));
            txtDate.setTextColor(getResources().getColor(R.color.sky_blue_gray));
            txtDesc.setTextColor(getResources().getColor(R.color.sky_blue_gray));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked id is used directly as the page index, relying on ids matching positions.
        viewPager.setCurrentItem(checkedId);
    }

    @Override
    public void onResume() {
        String currentDomain = ItvContext.getEpgDomain();
        String currentNodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
        // If the EPG domain or node id differ from the onCreate snapshot, the activity finishes.
        // The code below still runs for this resume.
        if (!epgDomain.equals(currentDomain) || !nodeId.equals(currentNodeId)) {
            finish();
        }
        // Checked on every resume, so a lock change made on another screen shows when the user
        // comes back.
        if (AppPreferences.getInstance(this).isParentalLocked(channelInfo)) {
            parentalImg.setVisibility(View.VISIBLE);
        } else {
            parentalImg.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Drops the pending midnight runnable so it cannot reach this activity's views after
        // destruction.
        midnightHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onToggle(boolean isFavorite) {
        favoriteLoading.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.VISIBLE);
        // The stored tag is what toggleFavorite reads to choose between remove and add; before the
        // first callback there is no tag.
        favoriteButton.setTag(isFavorite);
        if (isFavorite) {
            favoriteButton.setBackgroundResource(R.drawable.detail_favorite_btn);
        } else {
            favoriteButton.setBackgroundResource(R.drawable.detail_nofavorite_btn);
        }
    }

}
