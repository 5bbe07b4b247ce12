/*
 * Schedules and cancels a repeating alarm that starts a given service with a given action, using
 * AlarmManager on the elapsed-realtime clock. cancelAlarm only stops an alarm that
 * scheduleRepeating set with the same context package, service class and action, because both
 * build the same PendingIntent to match on.
 */
package app.server;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmScheduler {

    /**
     * 设定一个定时的服务
     */
    public static void scheduleRepeating(Context context, int second, Class<?> serviceClass, String action) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, serviceClass);
        intent.setAction(action);
        // Request code 0 and FLAG_UPDATE_CURRENT make a later call with the same class and action
        // reuse and update one PendingIntent rather than adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), second * 1000, pendingIntent);
    }

    /**
     * 取消
     */
    public static void cancelAlarm(Context context, Class<?> serviceClass, String action) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, serviceClass);
        intent.setAction(action);
        // The intent is rebuilt the same way as in scheduleRepeating so that AlarmManager.cancel
        // matches the scheduled PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
