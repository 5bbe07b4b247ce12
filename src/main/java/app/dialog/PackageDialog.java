/*
 * Shows a non-cancelable list dialog whose title embeds the current USER_ID and whose tip names
 * the app; only its own button closes it. Callers supply the adapter, whose row count also decides
 * the list height, and an item listener. clickItem selects a row from code.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;

public class PackageDialog extends Dialog {

    public ListView listView;
    public Activity activity;

    public PackageDialog(Activity context) {
        super(context, R.style.NoTitleDialog);
        activity = context;
        initViews();
        TextView title = (TextView) findViewById(cn.drarito.update.R.id.title);
        // Runs after initViews has set the content view; setTitle can replace this text later.
        title.setText(String.format(activity.getString(R.string.package_title), ItvContext.getParm("cn.drarito.api.config.auth.USER_ID")));
    }

    private int dpToPx(float dps) {
        // Rounds dp to the nearest pixel: 300 dp at density 2.0 gives 600.5, which is cast down to
        // 600.
        return (int) (dps * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void initViews() {
        setContentView(R.layout.dialog_package);
        listView = (ListView) findViewById(R.id.list_view);
        TextView tips = (TextView) findViewById(R.id.package_tips);
        tips.setText(String.format(activity.getString(R.string.package_expiry_tip), activity.getString(R.string.app_name)));
        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        // Back presses and outside touches do not close the dialog; the btn listener's cancel is
        // the only way out.
        setCancelable(false);
    }

    public void clickItem(int index) {
        // Passes 0 as the row id, so the listener gets index as the position only.
        listView.performItemClick(listView, index, 0L);
    }

    public void setAdapter(BaseAdapter adapter) {
        // More than two rows fixes the list at 300 dp so it scrolls; two or fewer keep the
        // layout's own height. The new params are LinearLayout ones, so the list's parent is
        // expected to be a LinearLayout.
        if (adapter.getCount() > 2) {
            listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(300f)));
        }
        listView.setAdapter(adapter);
    }

    public void setTitle(String text) {
        TextView title = (TextView) findViewById(cn.drarito.update.R.id.title);
        title.setText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
}
