package app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.mobile.tv.R;

import d.g.a.b.c_2;
import d.g.a.b.d_2;

import java.util.List;

/**
 * Shows groups in a grid, each cell a poster with a title.
 */
public class VodGridAdapter extends AbstractListAdapter {

    public List<GroupInfo> groups;
    public Context context;
    /**
     * Read once at construction. A later width change does not resize cells.
     */
    public int screenWidth = 0;
    public d_2 imageLoader = null;
    public c_2 displayOptions = null;

    public VodGridAdapter(Context context, List<GroupInfo> groups) {
        super();
        screenWidth = context.getApplicationContext().getResources()
                .getDisplayMetrics().widthPixels;
        this.context = context;
        this.groups = groups;
        imageLoader = d_2.v();
        // The same default drawable is given to all three drawable slots, and bitmaps use
        // ARGB_8888.
        displayOptions = new c_2.a_2()
                .Q(R.drawable.vod_second_level_default_bg)
                .M(R.drawable.vod_second_level_default_bg)
                .O(R.drawable.vod_second_level_default_bg)
                .w(true).z(false)
                .B(true)
                .t(Bitmap.Config.ARGB_8888).u();
    }

    @Override
    public GroupInfo getItem(int pos) {
        return groups.get(pos);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are not called while it is null.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder itemHolder = null;
        if (convertView == null) {
            itemHolder = new GridViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.vod_gridview_item, null);
            // Cells are square at a third of the screen width minus 3 pixels; 1080 px gives 357 x
            // 357. This is set only on inflation, and recycled cells keep it.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    screenWidth / 3 - 3, screenWidth / 3 - 3));
            itemHolder.titleView = (TextView) convertView
                    .findViewById(R.id.name);
            itemHolder.poster = (ImageView) convertView
                    .findViewById(R.id.imageVodGridItem);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (GridViewHolder) convertView.getTag();
        }
        // Poster loading is skipped when the loader is null or B() returns false. The view then
        // keeps what it last showed.
        if (imageLoader != null && imageLoader.B()) {
            imageLoader.k(groups.get(position)
                            .getImageUrl(),
                    itemHolder.poster, displayOptions);
        }
        itemHolder.titleView.setText(groups.get(position).getName());
        return convertView;
    }

    public class GridViewHolder {
        public TextView titleView;
        public ImageView poster;
    }

}
