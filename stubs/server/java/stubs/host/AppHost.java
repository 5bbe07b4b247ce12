/*
 * The host's part of Android, played under Robolectric for the start and the tests: it starts the
 * stand-in back end on loopback, points the app's own settings at it, launches the launcher
 * activity, runs the main looper while the app's requests complete, starts each activity that the
 * app asks for and finishes the ones that the app finishes.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.crypto.TripleDesCrypto;
import app.launcher.data.AppPreferences;
import cn.drarito.framework.base.encode.AESCoder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.backend.BackendServer;

public class AppHost {
    public final BackendServer server;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /** The singletons that keep a Context or the state of the last run; a new process starts without them. */
    private static final Class<?>[] SINGLETONS = {
        app.launcher.data.AppPreferences.class, app.launcher.data.HostPreferences.class,
        app.launcher.data.LoginNodeManager.class, app.launcher.data.AdvertManager.class,
        app.launcher.data.ChannelListManager.class, app.launcher.data.GestureController.class,
        app.launcher.data.MqttClient.class, app.launcher.data.SmartManager.class,
        cn.drarito.framework.vedio.api.v3.request.Globalization.class,
        app.player.core.PlayerManager.class, app.push.PushManager.class, app.ad.loader.AdvertsManager.class,
        app.player.control.FavoriteManager.class, app.player.status.OnlineStatusReporter.class,
        cn.drarito.framework.vedio.api.v3.request.LocalCache.class,
        cn.drarito.framework.vedio.api.v3.dao.ScheduleDatabase.class,
    };

    public AppHost(int port) throws IOException {
        newProcess();
        server = new BackendServer(new File("stubs/server/data"),
                hex -> TripleDesCrypto.decryptWithKey(AESCoder.create_AAA_Login_KEY(), hex))
                .start(port);
        onWifi();
        AppPreferences prefs = AppPreferences.getInstance(app());
        prefs.putString("domain", server.host());
        prefs.putString("domain_user_center", server.host());
        prefs.putBoolean("request_permission", false);
    }

    /** Each run of the app is a new process on Android: the last run's singletons and log-in are gone. */
    public static void newProcess() {
        for (Class<?> type : SINGLETONS) {
            try {
                type.getField("instance").set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        cn.drarito.framework.vedio.api.v3.ItvContext.clear();
        cn.drarito.framework.vedio.api.v3.dao.SubtitleDAO.clear();
        app.continueplay.ContinuePlayCallback.continueDialog = null;
        app.config.AppConfig.exoPlayerFirst = true;
        app.config.AppConfig.packageTipsPending = true;
        app.launcher.data.PushRegistrar.stopped = false;
        app.launcher.data.PushRegistrar.registered = false;
        cn.drarito.mobile.tv.service.PushService.lastMessage = null;
        cn.drarito.mobile.tv.service.PushService.connecting = false;
        cn.drarito.mobile.tv.service.PushService.stbInfoSent = false;
        app.smart.remote.SmartApi.disconnect();
        app.smart.remote.SmartApi.clearListeners();
        forgetFileProviderRoots();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone is on a Wi-Fi network whose address, mask and so broadcast address are 127.0.0.1. */
    public static void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** The user's saved log-in, as a former log-in leaves it. */
    public AppHost savedUser(String user, String password) {
        AppPreferences prefs = AppPreferences.getInstance(app());
        prefs.putString("user_name", user);
        prefs.putString("pass_word", password);
        prefs.putBoolean("isfirstlogin", false);
        return this;
    }

    public <T extends Activity> T launch(Class<T> activity) {
        return start(new Intent(app(), activity));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        Activity running = singleTaskInstance(intent);
        if (running != null) {
            // singleTask: the activities above it finish, and it gets the intent; on top (resumed), it
            // is paused for the intent and resumed after, as Android does
            boolean resumed = running == current();
            for (ActivityController<? extends Activity> controller : activities) {
                if (activities.indexOf(controller) > activities.indexOf(controllerOf(running))) {
                    controller.get().finish();
                }
            }
            if (resumed) {
                controllerOf(running).pause();
            }
            controllerOf(running).newIntent(intent);
            if (resumed) {
                controllerOf(running).resume();
            }
            return (T) running;
        }
        Activity current = current();
        if (current != null && !current.isFinishing()) {
            controllerOf(current).pause();
        }
        Class<T> type;
        try {
            type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        controller.setup();
        return controller.get();
    }

    /** The live instance of the intent's activity when the manifest makes it singleTask, or null. */
    private Activity singleTaskInstance(Intent intent) {
        try {
            if (app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                    != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
                return null;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
        for (ActivityController<? extends Activity> controller : activities) {
            Activity activity = controller.get();
            if (activity.getClass().getName().equals(intent.getComponent().getClassName())
                    && !activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** The top activity that is not finishing, or null. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException(String.valueOf(activity));
    }

    /**
     * One step of the host: 100 ms pass on the clock, the main-thread work due in them runs (at most
     * a few thousand tasks, as frames would pace an animation that reposts itself), and activities
     * start and finish.
     */
    public void step() {
        org.robolectric.shadows.ShadowPausedLooper looper =
                (org.robolectric.shadows.ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long until = android.os.SystemClock.uptimeMillis() + 100;
        for (int tasks = 0; tasks < 5000; tasks++) {
            Duration next = looper.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > until) {
                break;
            }
            looper.runOneTask();
        }
        long left = until - android.os.SystemClock.uptimeMillis();
        if (left > 0) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(left));
        }
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                start(next);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
                Activity top = current();
                if (top != null) {
                    controllerOf(top).resume();
                }
            }
        }
    }

    /** Steps until the condition holds; false when the time is up first. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Steps until the top activity is of the given class. */
    public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
        runUntil(() -> type.isInstance(current()), timeoutMillis);
        Activity top = current();
        if (!type.isInstance(top)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, got " + top + "; server saw " + server.log);
        }
        return type.cast(top);
    }

    /**
     * The support library's FileProvider keeps each authority's folders from the first run that
     * asked; a new process (here each test, with folders of its own) starts without them.
     */
    public static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's package parser, which Robolectric lacks, for a package file that the app downloads:
     * the file at that path is this app's package, signed with the installed app's key.
     */
    public static void signedAsThisApp(File archive) {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app().getPackageManager());
        android.content.pm.Signature[] signatures = {new android.content.pm.Signature("0a0b0c")};
        pm.getInternalMutablePackageInfo(app().getPackageName()).signatures = signatures;
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = app().getPackageName();
        info.signatures = signatures;
        pm.setPackageArchiveInfo(archive.getPath(), info);
    }

    /** The services that startServices started, one instance per class as on Android. */
    private final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();

    /**
     * Android's part for startService, which Robolectric only records: each request that the app
     * made for a service of the given class since the last call is delivered, the first one creating
     * the service. Requests for other services stay queued. Returns the service, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends android.app.Service> T startServices(Class<T> type) {
        List<Intent> others = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            if (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName())) {
                others.add(next);
                continue;
            }
            org.robolectric.android.controller.ServiceController<T> service =
                    (org.robolectric.android.controller.ServiceController<T>) services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, next).create();
                services.put(type, service);
            }
            service.withIntent(next).startCommand(0, 0);
        }
        for (Intent other : others) {
            app().startService(other);
        }
        return services.containsKey(type) ? type.cast(services.get(type).get()) : null;
    }

    /** Destroys the services that startServices started, as Android does when the app goes. */
    public void stopServices() {
        for (org.robolectric.android.controller.ServiceController<?> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    public void stop() {
        server.stop();
    }
}
