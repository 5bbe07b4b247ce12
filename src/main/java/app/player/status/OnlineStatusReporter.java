/*
 * Keeps a heartbeat running while the app's activities are in the foreground and ends the process
 * after a long stay in the background. Registered activities receive player status broadcasts,
 * which update onlineStatus. onResumed starts heartbeatTask, which sends the latest status every
 * heartbeatInterval. onPaused, after a 3-second grace period, marks the heartbeat stopped, so its
 * next run schedules exitTask ten minutes later. All timing goes through one Handler, and each
 * heartbeat run first cancels pending heartbeat and exit posts; this is what lets a resume cancel
 * a scheduled exit.
 */
package app.player.status;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import app.launcher.data.AppPreferences;
import app.launcher.data.TextUtils2;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OnlineStatusBean;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.OnlineStatusRetrofitRequest;

import java.util.ArrayList;
import java.util.List;

public class OnlineStatusReporter {
    public static OnlineStatusReporter instance;
    public OnlineStatusBean onlineStatus;
    public Activity activity;

    /**
     * Starts true, so the first onResumed launches the heartbeat.
     */
    public boolean heartbeatStopped = true;
    public boolean resumed = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the singleton.
     */
    public Handler handler = new Handler();

    /**
     * Default is 300000 ms (5 minutes); the constructor may override it.
     */
    public long heartbeatInterval = 5 * 60 * 1000;
    public List<Activity> activities = new ArrayList<Activity>();

    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only a Bundle extra holding a serializable OnlineStatusBean updates the status;
                // setting the class loader lets the Bundle deserialize the bean.
                Bundle data = intent.getBundleExtra("onlineStatusBean");
                if (data != null) {
                    data.setClassLoader(OnlineStatusBean.class.getClassLoader());
                    onlineStatus = (OnlineStatusBean)data.getSerializable("onlineStatusBean");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            System.out.println("ITV: Heartbeat Report Thread RUN~~~");
            // Removing both posts first keeps a single heartbeat chain and cancels a pending exit
            // each time the task runs.
            handler.removeCallbacks(heartbeatTask);
            handler.removeCallbacks(exitTask);
            if (!heartbeatStopped) {
                OnlineStatusRetrofitRequest r = new OnlineStatusRetrofitRequest(onlineStatus);
                r.request(IRequest.RequestCallback.EMPTY);

                handler.postDelayed(this, heartbeatInterval);
            } else {
                // While stopped, the app exits after 600000 ms (ten minutes) unless a resume
                // reruns this task first.
                handler.postDelayed(exitTask, 600000);
            }
        }
    };

    public Runnable exitTask = new Runnable() {
        @Override
        public void run() {
            // Preferences are saved and every registered activity is finished before the process
            // is killed.
            AppPreferences.getInstance(activity).saveAll();
            finishAll();
            System.exit(0);
            System.out.println("ITV: Normal exit");
        }
    };

    public OnlineStatusReporter() {
        // The parameter is in seconds, so "120" gives 120000 ms. A blank value keeps the default,
        // and a non-numeric value makes Long.parseLong throw out of the constructor.
        String interval = ItvContext.getParm("cn.drarito.api.config.parm.HEARTINTERVAL");
        if (!TextUtils2.isBlank(interval))
            heartbeatInterval = Long.parseLong(interval) * 1000;
    }

    private String extractHost(String url) {
        if (!TextUtils2.isBlank(url)) {
            url = url.replace("http://", "");
            int index = url.indexOf(".");
            if (index < 0)
                index = url.length();
            return url.substring(0, index);
        } else {
            return null;
        }
    }

    public static OnlineStatusReporter getInstance() {
        if (instance == null) {
            instance = new OnlineStatusReporter();
        }
        return instance;
    }

    /**
     * The newest registered activity becomes the one used to save preferences on exit;
     * registration errors are ignored.
     */
    public void registerActivity(Activity activity) {
        this.activity = activity;
        try {
            activity.registerReceiver(statusReceiver, new IntentFilter("cn.drarito.intent.action.PLAYER.STATUS.REPORT"));
        } catch (Exception e) {
        }
        activities.add(activity);
    }

    public void unregisterActivity(Activity activity) {
        activities.remove(activity);
        try {
            activity.unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        }
        // The most recently registered remaining activity becomes current; with none left, the
        // field keeps the removed one.
        if (activities.size() > 0) {
            this.activity = activities.get(activities.size() - 1);
        }
    }

    public void finishAll() {
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * The 3-second delay keeps the heartbeat running across a quick switch between activities,
     * since the next onResumed sets resumed again in time.
     */
    public void onPaused() {
        resumed = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!resumed) {
                    heartbeatStopped = true;
                    handler.post(heartbeatTask);
                }
            }
        }, 3000);
    }

    /**
     * Restarts only when stopped, so repeated resumes do not start a second heartbeat chain.
     */
    public void onResumed() {
        resumed = true;
        if (heartbeatStopped) {
            heartbeatStopped = false;
            handler.post(heartbeatTask);
        }
    }

}
