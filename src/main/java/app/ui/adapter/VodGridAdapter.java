/*
 * Grid adapter that shows GroupInfo entries as square tiles with a poster and a name. Tile size is
 * taken from the screen width read once in the constructor. Posters load through the shared
 * ImageLoader with one placeholder used while loading, for an empty URI and on failure, cached in
 * memory only.
 */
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class VodGridAdapter extends AbstractListAdapter {

    public List<GroupInfo> groups;
    public Context context;
    /**
     * Width in pixels of the application's display, captured at construction and not updated
     * afterwards.
     */
    public int screenWidth = 0;
    public ImageLoader imageLoader = null;
    public DisplayImageOptions displayOptions = null;

    public VodGridAdapter(Context context, List<GroupInfo> groups) {
        super();
        screenWidth = context.getApplicationContext().getResources()
                .getDisplayMetrics().widthPixels;
        this.context = context;
        this.groups = groups;
        imageLoader = ImageLoader.getInstance();
        // One placeholder covers loading, empty-URI and failed states; caching in memory but not
        // on disk keeps posters only while the process lives.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.vod_second_level_default_bg)
                .showImageForEmptyUri(R.drawable.vod_second_level_default_bg)
                .showImageOnFail(R.drawable.vod_second_level_default_bg)
                .cacheInMemory(true).cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    @Override
    public GroupInfo getItem(int pos) {
        // Unlike getCount this does not guard against a null list.
        return groups.get(pos);
    }

    @Override
    public int getCount() {
        // Treats a null list as empty, so the grid shows nothing instead of throwing.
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
            // Each tile gets a third of the screen width minus 3 px on both sides; on a 1080 px
            // screen that is 1080 / 3 − 3 = 357 px square.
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
        // Posters load only if the ImageLoader was initialised elsewhere; otherwise a recycled
        // tile keeps whatever image it showed before.
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.displayImage(groups.get(position)
                            .getImageUrl(),
                    itemHolder.poster, displayOptions);
        }
        itemHolder.titleView.setText(groups.get(position).getName());
        return convertView;
    }

    /**
     * Holds a tile's title and poster views, stored as the tag for reuse.
     */
    public class GridViewHolder {
        public TextView titleView;
        public ImageView poster;
    }

}
