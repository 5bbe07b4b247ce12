package cn.drarito.update.core.backstage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each received broadcast to UpdateService. The service reads the action from the extra
 * "action", not from the Intent's own action, so it is copied there.
 */
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, UpdateService.class);
        service.putExtra("action", intent.getAction());
        context.startService(service);
    }
}
