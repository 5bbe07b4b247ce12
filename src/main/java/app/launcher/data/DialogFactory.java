/*
 * Builds the app's dialogs: list pickers for server address and display language, a login-failure
 * prompt, and thin constructors for other dialog types. Static fields carry state between calls.
 * showServerDialog, showLanguageDialog and showLoginFailureDialog store the caller's Activity. The
 * server and language paths also replace groups and listDialog, and their click handlers later
 * read these through the static getters. Choosing a server writes preferences and restarts from
 * SplashActivity, while choosing a language saves it and opens MainActivity. When the
 * login-failure dialog is hosted by SplashActivity, its cancel path can reopen the server picker.
 */
package app.launcher.data;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.adverts.net.StringUtils;
import app.config.AppConfig;
import app.dialog.ConfirmDialog;
import app.dialog.ConnectionHelper;
import app.dialog.ListDialog;
import app.dialog.LoginDialog;
import app.dialog.LoginNoticeDialog;
import app.dialog.NetworkDisconnectDialog;
import app.dialog.PackageDialog;
import app.dialog.PasswordDialog;
import app.player.status.OnlineStatusReporter;
import app.ui.adapter.GroupNameAdapter;
import app.ui.adapter.PackageAdapter;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.MultiNodeActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DialogFactory {
    /**
     * Read by every click and button callback through getActivity(). It is overwritten by
     * showServerDialog, showLanguageDialog and showLoginFailureDialog, so callbacks act on
     * whichever Activity was passed most recently.
     */
    public static Activity activity;

    /**
     * Entries behind the current list dialog, replaced by each loadServerGroups or
     * showLanguageDialog call. Click handlers index into this field by position when the click
     * happens, not into a list captured when the dialog was built.
     */
    public static List<GroupInfo> groups;

    /**
     * Callback pair that showLoginFailureDialog forwards its button events to; the instance is
     * kept in the static listener field.
     */
    public interface ConfirmListener {
        void onConfirm(ConfirmDialog dialog);
        void onCancel(ConfirmDialog dialog);
    }
    /**
     * Set by showLoginFailureDialog and read through getListener() only when a button of that
     * dialog is pressed.
     */
    public static ConfirmListener listener;

    public static List<GroupInfo> cachedGroups;
    /**
     * 获取当前的ConfirmListener
     */
    public static ConfirmListener getListener(){
        return listener;
    }
    /**
     * 获取当前的Activity
     */
    public static Activity getActivity(){
        return activity;
    }
    /**
     * 获取当前的列表数据
     */
    public static List getGroups(){
        // Returns the raw List type and holds whichever list was built last, server groups or
        // language entries.
        return groups;
    }
    /**
     * Most recent list dialog built by showServerDialog or showLanguageDialog; the server click
     * handler cancels it through getListDialog().
     */
    public static ListDialog listDialog;
    public static ListDialog getListDialog(){
        return listDialog;
    }

    /**
     * 创建ListDialog类型的列表弹窗
     */
    public static ListDialog createListDialog(Activity activity) {
        return new ListDialog(activity);
    }

    /**
     * 创建选择对话框
     */
    public static LoginDialog createChoiceDialog(Activity activity,LoginDialog.LoginCallback callback, boolean cancelable) {
        // Returns a LoginDialog built from the given callback and cancelable flag, which are
        // passed through unchanged.
        return new LoginDialog(activity, callback, cancelable);
    }

    /**
     * 创建套餐选择对话框
     */
    public static PackageDialog createPackageDialog(Activity activity,List<PackageInfo> dtos, AdapterView.OnItemClickListener onItemClickListener) {
        // Puts the package list into the dialog through a PackageAdapter and passes item clicks
        // straight to the caller's listener.
        final PackageDialog dialog = new PackageDialog(activity);
        dialog.setAdapter(new PackageAdapter(activity, dtos));
        dialog.setOnItemClickListener(onItemClickListener);
        return dialog;
    }

    /**
     * 创建提示对话框（不可取消）
     */
    public static ConfirmDialog createConfirmDialog(Activity activity,ConfirmDialog.ButtonListener listener) {
        final ConfirmDialog dialog = new ConfirmDialog(activity,listener);
        // setCancelable(false) stops the Back key from dismissing this dialog.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * 重试对话框
     */
    public static LoginNoticeDialog createRetryDialog(Activity activity,ConfirmDialog.ButtonListener listener, boolean isNormal) {
        return new LoginNoticeDialog(activity, listener, isNormal);
    }

    /**
     * 创建公告对话框
     */
    public static PasswordDialog createNoticeDialog(Activity activity,ConfirmDialog.ButtonListener listener) {
        return new PasswordDialog(activity, listener);
    }

    /**
     * 创建网络断开对话框
     */
    public static NetworkDisconnectDialog createExitDialog(Activity activity,ConfirmDialog.ButtonListener listener) {
        return new NetworkDisconnectDialog(activity, listener);
    }

    /**
     * 切换Domain对话框
     */
    public static ListDialog showServerDialog(Activity activity) {
        // Stored first because the click handlers reach the Activity only through getActivity(),
        // which they use to finish it and restart the app.
        DialogFactory.activity = activity;
        // Fills groups before the adapter is built, so the adapter and the click handler work on
        // the same list.
        loadServerGroups();
        // 选择服务器地址对话框
        listDialog = DialogFactory.createListDialog(activity);
        listDialog.setTitle("选择服务器地址");
        listDialog.setAdapter(new GroupNameAdapter(activity, groups));
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // arg2 is the clicked position. For example, position 0 in the loginCenterEnabled
                // list selects the entry named Regional Branch, and its id login.branch.example is
                // stored as domain_user_center.
                GroupInfo group = groups.get(arg2);
                // With loginCenterEnabled the choice goes to domain_user_center and the login node
                // cache is cleared; otherwise it goes to domain and login_center_onoff is turned
                // off.
                if (AppConfig.loginCenterEnabled) {
                    AppPreferences.getInstance(getActivity()).putString("domain_user_center", group.getId());
                    AppPreferences.getInstance(getActivity()).putBoolean("isfirstlogin", true);
                    AppPreferences.getInstance(getActivity()).putBoolean("login_center_onoff", true);
                    LoginNodeManager.getInstance().clear();
                } else {
                    AppPreferences.getInstance(getActivity()).putString("domain", group.getId());
                    AppPreferences.getInstance(getActivity()).putBoolean("login_center_onoff", false);
                }
                // Both branches blank the stored user_name and pass_word, so the restarted app
                // finds no saved credentials for the new server.
                AppPreferences.getInstance(getActivity()).putString("user_name","");
                AppPreferences.getInstance(getActivity()).putString("pass_word", "");
                // The dialog is cancelled and the current Activity finished before SplashActivity
                // is launched, so the app starts again with the preferences just written.
                getListDialog().cancel();
                getActivity().finish();
                getActivity().startActivity(new Intent(getActivity(), SplashActivity.class));
            }
        });
        listDialog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A long press shows the entry's id in a toast using the application context. It
                // returns false, reporting the long press as not consumed.
                GroupInfo groupInfo = groups.get(arg2);
                Toast.makeText(Application.getInstance(), groupInfo.getId(), Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        return listDialog;
    }

    /**
     * Language切换对话框
     */
    public static ListDialog showLanguageDialog(Activity activity) {
        DialogFactory.activity = activity;
        // Rebuilds groups from Locale.getAvailableLocales(), replacing any server list stored
        // there, in the order the locales are returned. For example, with thaiSupported true and
        // chineseSupported false, the locales en, en_US, th, th_TH and zh yield the entries en and
        // th only.
        groups = new ArrayList<>();
        GroupInfo groupInfo = null;
        for (Locale lo : Locale.getAvailableLocales()) {
            String language = lo.getLanguage();
            String country = lo.getCountry();
            // Only language-only locales (blank country) are offered. "en" is always eligible,
            // "th" only with thaiSupported, "zh" only with chineseSupported.
            if(StringUtils.isBlank(country)){
                if("en".equals(language) || (AppConfig.thaiSupported && "th".equals(language)) || (AppConfig.chineseSupported && "zh".equals(language))){
                    // 同一语言只添加一次
                    boolean exist = true;
                    for (GroupInfo groupInfo1 : groups) {
                        if(groupInfo1.getId().equals(language)){
                            exist = false;
                            break;
                        }
                    }
                    if(exist){
                        groupInfo = new GroupInfo();
                        groupInfo.setId(lo.getLanguage());
                        // The display name is the language written in its own locale, so zh
                        // appears in Chinese rather than in the device's current language.
                        groupInfo.setName(lo.getDisplayLanguage(lo));
                        groups.add(groupInfo);
                    }
                }
            }
        }
        // Language选择对话框
        listDialog = DialogFactory.createListDialog(activity);
        listDialog.setTitle(activity.getString(R.string.language));
        listDialog.setAdapter(new GroupNameAdapter(activity, groups));
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                GroupInfo group = groups.get(arg2);

                // The id is written and saveAll is called before MainActivity starts; the server
                // handler writes with putString alone.
                AppPreferences.getInstance(getActivity()).putString("language", group.getId());
                AppPreferences.getInstance(getActivity()).saveAll();
                // Unlike the server picker, this handler leaves the current Activity running and
                // starts MainActivity with the extra ID set to R.id.radio_myitv.
                listDialog.cancel();
                Intent intent = new Intent(getActivity(),MainActivity.class);
                int id = R.id.radio_myitv;
                intent.putExtra("ID", id);
                getActivity().startActivity(intent);
            }
        });
        return listDialog;
    }


    /**
     * 加载ServerGroup列表
     */
    public static void loadServerGroups() {
        // Replaces groups on each call; the entries differ by AppConfig.loginCenterEnabled.
        groups = new ArrayList<>();
        if (AppConfig.loginCenterEnabled) {
            // The loginCenterEnabled list has two type-2 entries; the other branch has only type-1
            // entries.
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setName("Regional Branch");
            // These ids are what the server click handler writes to domain_user_center.
            groupInfo.setId("login.branch.example");
            groupInfo.setType(2);
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Lab Center");
            groupInfo.setType(2);
            groupInfo.setId("mobile.lab.example");
            groups.add(groupInfo);
        } else {
            // Each entry has a display name, a host-style id that the server click handler writes
            // to domain, and type 1.
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setName("Operator A");
            groupInfo.setType(1);
            groupInfo.setId("login.operator-a.example");
            groups.add(groupInfo);
            groupInfo = new GroupInfo();
            groupInfo.setName("Operator B");
            groupInfo.setType(1);
            groupInfo.setId("login.stb.operator-b.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Operator C");
            groupInfo.setType(1);
            groupInfo.setId("loginboss.operator-c.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Operator D");
            groupInfo.setType(1);
            groupInfo.setId("login.operator-d.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Staging 1");
            groupInfo.setId("aaa.staging1.example");
            groupInfo.setType(1);
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Staging 2");
            groupInfo.setId("aaa.staging2.example");
            groupInfo.setType(1);
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Staging 3");
            groupInfo.setId("aaa.staging3.example");
            groupInfo.setType(1);
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Operator E");
            groupInfo.setType(1);
            groupInfo.setId("login.operator-e.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("拟真环境");
            groupInfo.setType(1);
            groupInfo.setId("login.simulation.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setType(1);
            groupInfo.setName("Operator F");
            groupInfo.setId("login.operator-f.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setType(1);
            groupInfo.setName("Operator G");
            groupInfo.setId("login.operator-g.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setType(1);
            groupInfo.setName("Operator H");
            groupInfo.setId("login.operator-h.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setType(1);
            groupInfo.setName("Operator I");
            groupInfo.setId("login.operator-i.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Operator J");
            groupInfo.setId("iptv.operator-j.example");
            groupInfo.setType(1);
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Operator K");
            groupInfo.setType(1);
            groupInfo.setId("login.operator-k.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Showcase");
            groupInfo.setType(1);
            groupInfo.setId("login.showcase.example");
            groups.add(groupInfo);

            groupInfo = new GroupInfo();
            groupInfo.setName("Operator L");
            groupInfo.setType(1);
            groupInfo.setId("login.operator-l.example");
            groups.add(groupInfo);
        }
    }

    /**
     * 登录失败对话框
     */
    public static ConfirmDialog showLoginFailure(final Activity activity, String errorCode, final ConfirmListener listener) {
        // Delegates with isNormal false; the detailed method may still switch it to true when it
        // falls back to the generic message.
        return showLoginFailureDialog(activity, errorCode, listener, false);
    }
    public static ConfirmDialog showLoginFailureDialog(final Activity activity, String errorCode, final ConfirmListener listener, boolean isNormal) {
        // Both values are kept statically because the button callbacks below read them later
        // through getActivity() and getListener().
        DialogFactory.activity = activity;
        DialogFactory.listener = listener;
        String content = "";
        // 服务器异常弹框
        ConfirmDialog.ButtonListener dialListener = new ConfirmDialog.ButtonListener() {
            @Override
            public void onCancel(ConfirmDialog dialog) {
                // Cancels the dialog and notifies the stored listener through onConfirm. Only when
                // the current Activity is a SplashActivity does it continue: it opens the server
                // picker if getClickCount() returns 5, and otherwise finishes the Activity and
                // calls OnlineStatusReporter.finishAll().
                dialog.cancel();
                getListener().onConfirm(dialog);
                if (getActivity() != null && getActivity() instanceof SplashActivity){
                    if (dialog.getClickCount() == 5){
                        showServerDialog(getActivity()).show();
                    }else{
                        getActivity().finish();
                        OnlineStatusReporter.getInstance().finishAll();
                    }
                }
            }

            @Override
            public void onConfirm(ConfirmDialog dialog) {
                // Cancels the dialog and notifies the stored listener through onCancel, with no
                // handling of the Activity.
                dialog.cancel();
                getListener().onCancel(dialog);
            }
        };
        // The Globalization lookup is tried first; the local code table below is used only when it
        // yields a blank string.
        content = Globalization.getInstance().obtaionCode(activity, errorCode);
        if (StringUtils.isBlank(content)){
            try {
                // The null checks keep a null code from throwing in these comparisons, so a null
                // code falls through to the generic connect-server message.
                if (errorCode != null && errorCode.equals("311002")) {
                    content = activity.getString(R.string.password_check_error);
                } else if (errorCode != null && errorCode.equals("302039")) {
                    content = activity.getString(R.string.no_user);
                } else if (errorCode != null && errorCode.equals("302018")) {
                    content = activity.getString(R.string.error_location);// 地理位置
                } else if (errorCode != null && Integer.valueOf(errorCode) >= 302013 && Integer.valueOf(errorCode) <= 302017) {
                    content = activity.getString(R.string.error_user);
                } else {
                    content = activity.getString(R.string.error_connect_server);
                    // Only this generic branch forces isNormal to true, and the value is then
                    // passed to the ConfirmDialog constructor.
                    isNormal = true;
                }
            }catch (Exception e){
                content = "";
            }

        }
        // The dialog is shown before its texts are set, and errorCode is also kept as the dialog's
        // tag.
        ConfirmDialog dialog = new ConfirmDialog(activity, dialListener,isNormal);
        dialog.setTag(errorCode);
        dialog.setCancelable(false);
        dialog.show();
        // A non-blank code is appended to the message. For example, code 302039 shows the no_user
        // text followed by (302039), while a null or blank code adds nothing.
        if (!StringUtils.isBlank(errorCode)) {
            content += "(" + errorCode + ")";
        }
        dialog.setContentText(content);
        // The retry label depends on the host Activity: MultiNodeActivity gets retry_anonymous,
        // and any other Activity gets retry.
        if (activity != null && activity instanceof MultiNodeActivity) {
            dialog.setOkText(activity.getString(R.string.retry_anonymous));
        } else {
            dialog.setOkText(activity.getString(R.string.retry));
        }
        dialog.setCancelText(activity.getString(R.string.btn_cancel));
        return dialog;
    }

    public static void showPasswordDialog(Activity activity, ConnectionHelper.ConnectCallback callback) {
        // Builds and shows a ConnectionHelper in one step; unlike the other show methods, it does
        // not change the static activity or listener fields.
        ConnectionHelper connectionHelper = new ConnectionHelper(activity, callback);
        connectionHelper.show();
    }
}
