/*
 * Runs the main screen: a bottom radio-button bar where each selected tab replaces whatever is in
 * R.id.content with a newly created fragment. onCreate checks storage permission, builds the
 * views, registers a connectivity receiver, requests adverts and starts the push service when
 * logged in. onResume shows or hides tabs from ItvContext parameters, and may move the selection
 * back to Home when a tab disappears. currentFragment is the shared state: the tab handlers write
 * it and onKeyDown reads it, offering a back press to a VOD or web fragment first. Two back
 * presses within two seconds save preferences, stop the push service and end the process.
 */
package cn.drarito.mobile.tv.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.adverts.net.StringUtils;
import app.config.AppConfig;
import app.launcher.data.AdvertManager;
import app.launcher.data.AppPreferences;
import app.launcher.data.SmartManager;
import app.itv.launcher.main.data.UpdateManager;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.ChannelFragment;
import cn.drarito.mobile.tv.fragment.HomeFragment;
import cn.drarito.mobile.tv.fragment.MyFavoriteFragment;
import cn.drarito.mobile.tv.fragment.MyTvFragment;
import cn.drarito.mobile.tv.fragment.VODFragment;
import cn.drarito.mobile.tv.fragment.WebFragment;
import cn.drarito.mobile.tv.service.PushService;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Its checked id drives every fragment swap through onCheckedChanged. Both initViews and
     * updateTabVisibility change it with check().
     */
    public RadioGroup navigationBar;

    /**
     * This is the h5_frameLayout view, handed out by getContentContainer. It is not the
     * R.id.content host that the tab fragments go into.
     */
    public FrameLayout h5Container;

    /**
     * Reassigned on every tab selection. onKeyDown dereferences it without a null check, so a tab
     * must have loaded a fragment before the first back press.
     */
    public Fragment currentFragment;

    public RadioButton communityButton;

    /**
     * Created and registered in onCreate. onDestroy unregisters it and sets it back to null.
     */
    public ConnectivityReceiver connectivityReceiver = null;

    /**
     * Holds the time of the last back press that showed the exit toast. Starting at 0 makes the
     * first press always show the toast, because the current time minus 0 is far above 2000 ms.
     */
    public long lastBackPressTime = 0L;

    /**
     * Picks the home content. A blank HOME_URL parameter gives the native HomeFragment; any other
     * value gives a WebFragment with action 1003 and the Home tab title. A new instance is built
     * on every call.
     */
    private void showHomeFragment() {
        if (StringUtils.isBlank(ItvContext.getParm("cn.drarito.api.config.param.HOME_URL"))) {
            this.currentFragment = Fragment.instantiate(this, HomeFragment.class.getName(), null);
        } else {
            this.currentFragment = Fragment.instantiate(this, WebFragment.class.getName(), null);
            Bundle args = new Bundle();
            args.putInt("action", 1003);
            args.putString("title",
                    this.getString(R.string.main_tab_home));

            this.currentFragment.setArguments(args);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment is not added to the back stack, so a back press reaches onKeyDown instead
        // of popping a fragment.
        transaction.replace(R.id.content, this.currentFragment);
        transaction.commit();
    }

    /**
     * Binds the bar, loads preferences and selects the starting tab. The check() calls fire
     * onCheckedChanged, and that is what loads the first fragment.
     */
    private void initViews(Intent intent) {
        this.navigationBar = (RadioGroup) this.findViewById(R.id.navigation_bar);
        this.h5Container = (FrameLayout) this.findViewById(R.id.h5_frameLayout);

        // The listener has to be set before the check() calls below. Otherwise the starting tab
        // would be selected with no fragment loaded.
        this.navigationBar.setOnCheckedChangeListener(this);

        // Preferences are loaded before the first tab is selected, so the fragment that gets
        // loaded already sees the stored values.
        AppPreferences.getInstance(this).loadAll();

        if (intent != null) {
            // A caller can pass a radio button id in the "ID" extra to open a particular tab. If
            // the extra is missing, Home is used.
            int defaultId = intent.getIntExtra("ID", R.id.radio_home);
            this.navigationBar.check(defaultId);
        } else {
            this.navigationBar.check(R.id.radio_home);
        }

        // A RadioGroup reports a checked change only when the id actually changes. This click
        // listener makes tapping an already selected Home tab rebuild the home fragment anyway.
        this.findViewById(R.id.radio_home).setOnClickListener(v -> {
            int checkedId = MainActivity.this.navigationBar.getCheckedRadioButtonId();
            if (checkedId == R.id.radio_home) {
                MainActivity.this.showHomeFragment();
            }
        });
    }

    /**
     * Hides the VOD tab when ROOT_VOD_ID is blank or "-1". It then puts the community button into
     * one of three modes: About, Community or hidden. It runs from onResume, so parameter changes
     * show up whenever the screen returns.
     */
    public void updateTabVisibility() {
        String vodId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");

        if (StringUtils.isBlank(vodId) || vodId.equals("-1")) {
            this.findViewById(R.id.radio_vod).setVisibility(View.GONE);
            int checkedId = this.navigationBar.getCheckedRadioButtonId();
            // Checking Home calls onCheckedChanged and replaces the content, so a hidden tab's
            // fragment does not stay on screen.
            if (checkedId == R.id.radio_vod)
                this.navigationBar.check(R.id.radio_home);
        } else {
            this.findViewById(R.id.radio_vod).setVisibility(View.VISIBLE);
        }

        // The button is looked up here rather than in initViews. onCheckedChanged reads its text
        // to choose between the About and Community actions.
        this.communityButton = (RadioButton) this.findViewById(R.id.radio_community);

        // For package cn.drarito.mobile.mpt with a SELF domain, the community button becomes an About
        // tab and the My iTV tab is hidden. onCheckedChanged tells the two apart by this button
        // text.
        if (this.getPackageName().equals("cn.drarito.mobile.mpt") && !StringUtils.isBlank(ItvContext.getParm("cn.drarito.api.config.domain.SELF"))) {
            this.communityButton.setVisibility(View.VISIBLE);
            this.communityButton.setText(R.string.title_about);
            this.findViewById(R.id.radio_myitv).setVisibility(View.GONE);
        } else if (!StringUtils.isBlank(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY")) && AppConfig.communityShown) {
            this.communityButton.setVisibility(View.VISIBLE);
        } else {
            // Neither mode applies, so the tab is hidden. If it was selected, the selection moves
            // to Home the same way the VOD branch does.
            this.communityButton.setVisibility(View.GONE);
            int checkedId = this.navigationBar.getCheckedRadioButtonId();

            if (checkedId == R.id.radio_community) {
                this.navigationBar.check(R.id.radio_home);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.radio_home) {
            this.showHomeFragment();
            return;
        }

        if (checkedId == R.id.radio_channel) {
            this.currentFragment = Fragment.instantiate(this, ChannelFragment.class.getName(), null);
        } else if (checkedId == R.id.radio_vod) {
            this.currentFragment = Fragment.instantiate(this, VODFragment.class.getName(), null);
        } else if (checkedId == R.id.radio_favorite) {
            this.currentFragment = Fragment.instantiate(this, MyFavoriteFragment.class.getName(), null);
        } else if (checkedId == R.id.radio_myitv) {
            this.currentFragment = Fragment.instantiate(this, MyTvFragment.class.getName(), null);
        } else if (checkedId == R.id.radio_community) {
            this.currentFragment = Fragment.instantiate(this, WebFragment.class.getName(), null);
            Bundle args = new Bundle();
            // The About or Community mode chosen in updateTabVisibility is detected only by this
            // case-insensitive comparison of the button text. About sends action 1002 and
            // Community sends action 1001.
            if (this.getString(R.string.title_about).equalsIgnoreCase(this.communityButton.getText().toString())) {
                args.putInt("action", 1002);
                args.putString("title",
                        this.getString(R.string.title_about));
            } else {
                args.putInt("action", 1001);
                args.putString("title",
                        this.getString(R.string.title_community));
            }
            this.currentFragment.setArguments(args);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content, this.currentFragment);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set. The update broadcast is sent here only when the
        // permission is already granted. Otherwise a request with STORAGE_PERMISSION_REQUESTCODE is made and no update
        // is sent from this method.
        checkStoragePermission();
        setContentView(R.layout.activity_main);
        // getIntent() lets a launch intent choose the first tab through its "ID" extra.
        initViews(getIntent());

        this.connectivityReceiver = new ConnectivityReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(connectivityReceiver, filter);

        // Adverts are requested once each time the activity is created.
        AdvertManager.getInstance().requestAdvert();

        // The push service starts only for a logged-in session. The exit path in onKeyDown stops
        // it.
        if (ItvContext.isLogin()) {
            PushService.start(this);
        }
    }

    @Override
    public void onDestroy() {
        if (this.connectivityReceiver != null) {
            this.unregisterReceiver(this.connectivityReceiver);
            this.connectivityReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The update check that onCreate left out starts once storage is granted.
        if (requestCode == STORAGE_PERMISSION_REQUESTCODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // This is the same update broadcast that checkStoragePermission sends when the
            // permission is already granted.
            new UpdateManager(this).sendUpdateAction("cn.drarito.intent.action.BOOTCOMPLETED");
        }
    }

    /**
     * Either sends the update broadcast now or asks for WRITE_EXTERNAL_STORAGE. The request uses
     * the code that onRequestPermissionsResult matches.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUESTCODE);
        } else {
            Log.d("itvapp", "login success,start to update");
            new UpdateManager(this).sendUpdateAction("cn.drarito.intent.action.BOOTCOMPLETED");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            Log.d("moon", this.currentFragment.getClass().getName());
            // Matching the exact class name only accepts a plain VODFragment. The WebFragment
            // branch uses instanceof, so it also accepts subclasses.
            if (this.currentFragment.getClass().getName().equals(VODFragment.class.getName())) {
                VODFragment vod = (VODFragment) this.currentFragment;
                if (vod.handleBack())
                    return true;
            } else if (this.currentFragment instanceof WebFragment) {
                if (((WebFragment) this.currentFragment).goBack()) {
                    return true;
                }
            }

            // Example: with lastBackPressTime at 10000, a press at 11500 gives a gap of 1500,
            // which is not above 2000, so the app exits. A press at 12500 gives 2500, so the toast
            // shows again and the timer restarts.
            if ((System.currentTimeMillis() - this.lastBackPressTime) > 2000l) {
                Toast.makeText(this.getApplicationContext(),
                        this.getString(R.string.exit_txt),
                        Toast.LENGTH_SHORT)
                        .show();

                this.lastBackPressTime = System.currentTimeMillis();
            } else {
                // Everything that must be saved or stopped runs before System.exit, because the
                // process ends right after finish() and later lifecycle work cannot be relied on.
                SmartManager.getInstance().reset();
                AppPreferences.getInstance(this).saveAll();

                Log.d("itvapp", "Home exit，cancel mqtt register");
                PushService.stop(this);
                finish();
                System.exit(0);
            }

            // Both branches consume the back press, so the default back handling never runs for
            // it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyAppLocale();
        // The new layout brings new view objects. initViews rebinds the bar, and the onResume that
        // follows rebinds communityButton.
        setContentView(R.layout.activity_main);
        initViews(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluated on every resume, so parameters that changed while the screen was away take
        // effect here.
        this.updateTabVisibility();

        applyAppLocale();
    }

    /**
     * Acts only when AppConfig.smartPlayEnabled is set. CONNECTED starts the smart search and
     * DISCONNECTED resets it. Other states and a missing NetworkInfo are ignored.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Handles only connectivity change broadcasts that carry a NetworkInfo extra.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info == null) {
                    return;
                }

                // The flag is read on each broadcast, so changing it takes effect at the next
                // connectivity change.
                if (AppConfig.smartPlayEnabled) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        Log.d("itvapp.remote", System.currentTimeMillis() / 1000 + "home start to broadcast serviceSmartManager.getInstance().startSearch()");
                        SmartManager.getInstance().startSearch(context);
                    } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                        Log.d("itvapp.smart", "smartService stop");
                        SmartManager.getInstance().reset();
                    }
                }
            }
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Returns the h5_frameLayout container, not the view that holds the tab fragments.
     */
    public FrameLayout getContentContainer() {
        return h5Container;
    }
}
