/*
 * Wraps a single ListView from dialog_list in an untitled dialog; callers supply the adapter and
 * item listeners. clickItem lets code select a row without a touch. On open the soft keyboard
 * stays hidden, and the window resizes if the keyboard appears.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

public class ListDialog extends Dialog {

    public ListView listView;

    public ListDialog(Activity context) {
        super(context, R.style.NoTitleDialog);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_list);
        listView = (ListView) findViewById(R.id.list_view);
    }

    public void clickItem(int index) {
        // Passes the ListView as the clicked view and 0 as the row id, so the item listener
        // receives index as the position but not the adapter's own id. Nothing checks index
        // against the adapter count.
        listView.performItemClick(listView, index, 0L);
    }

    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setTitle(String text) {
        // Looks the title view up on every call instead of caching it.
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

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        listView.setOnItemLongClickListener(listener);
    }
}
