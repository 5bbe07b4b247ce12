/*
 * Empty base over BaseAdapter; subclasses must implement every adapter method.
 */
package app.ui.adapter;

import android.widget.BaseAdapter;

public abstract class AbstractListAdapter extends BaseAdapter {

}
