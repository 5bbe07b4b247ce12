package cn.drarito.update.core.update.offline;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.update.offline.ui.OfflineItemAdapter;

/**
 * List of the local update packages found by FileListDialog. Rows are {name, path, Date}, shown
 * by OfflineItemAdapter newest first; choosing a row hands its path to the listener.
 */
public class FileListView extends ListView implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    public interface OnPackageSelectedListener {
        void onClose();

        void onPackageSelected(String filePath);
    }

    public OfflineItemAdapter adapter = null;
    public OnPackageSelectedListener listener = null;

    public FileListView(Context context) {
        super(context);
        this.adapter = new OfflineItemAdapter(context);
        setAdapter(this.adapter);
        setOnItemClickListener(this);
        setOnItemSelectedListener(this);
    }

    public void setOnPackageSelectedListener(OnPackageSelectedListener listener) {
        this.listener = listener;
    }

    public void addItem(Object[] item) {
        this.adapter.addItem(item);
        this.adapter.notifyDataSetChanged();
    }

    public void clearItems() {
        this.adapter.clear();
        this.adapter.setSelectedPosition(0);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Redraws the rows once count of them are in the list.
     */
    public void updateCount(int count) {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Empties the list and tells the listener it was closed without a choice.
     */
    public void reset() {
        clearItems();
        this.listener.onClose();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.listener.onPackageSelected(String.valueOf(this.adapter.getItem(position)[1]));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.adapter.setSelectedPosition(position);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
