/*
 * List adapter that shows a viewing history, giving each row a thumbnail, title, last-watched
 * count and either a view date or an HH:MM:SS resume position. Taps go through ItemClickListener,
 * which picks an activity by the tapped view's id. Long presses go through DeleteListener, which
 * asks for confirmation, sends a delete request and, on success, removes the entry from the shared
 * histories list, messages the handler with the new size and refreshes. The caller's list is
 * changed in place, and setHistories swaps it without calling notifyDataSetChanged.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.itv.core.types.ProgramKind;
import app.itv.core.types.RecordAction;
import app.time.DateFormats;
import app.dialog.ConfirmDialog;
import app.continueplay.ContinuePlayCallback;
import app.launcher.data.DialogFactory;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;

import com.bumptech.glide.Glide;

import java.util.List;

public class HistoryAdapter2 extends BaseAdapter {

    /**
     * Gets a message with what 0 and obj set to the remaining entry count after each successful
     * delete.
     */
    public Handler handler;
    public Context context;
    public List<ViewHistoryInfo> histories;
    public LayoutInflater inflater;
    /**
     * Holds the most recently opened confirmation dialog; each long press replaces it.
     */
    public ConfirmDialog dialog;

    public HistoryAdapter2(Context context, List<ViewHistoryInfo> histories, Handler handler) {
        this.context = context;
        this.histories = histories;
        this.handler = handler;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Turns a count of seconds into zero-padded HH:MM:SS. Example: 3725 gives hours 1 ("01:"),
     * then 125 left gives minutes 2 ("02:") and seconds 5 ("05"), so "01:02:05". Hours above 99
     * print with more digits, and callers pass a value clamped to at least 0.
     */
    public String formatTime(int param) {
        StringBuffer buf = new StringBuffer();
        int mid = param / 3600;
        if (mid == 0) {
            buf.append("00" + ":" );
        } else {
            if (mid > 9) {
                buf.append(mid + ":" );
            } else {
                buf.append("0" + mid + ":" );
            }
        }
        // Seconds left after whole hours; when none remain the shortcut branch appends "00:00", so
        // 7200 becomes "02:00:00".
        int last = param % 3600;
        if (last != 0) {
            mid = last / 60;
            if (mid == 0) {
                buf.append("00" + ":" );
            } else {
                if (mid > 9) {
                    buf.append(mid + ":" );
                } else {
                    buf.append("0" + mid + ":" );
                }
            }
            // Reduces to the seconds within the current minute, which always fit in two digits.
            last = last % 60;
            if (last > 9) {
                buf.append(String.valueOf(last));
            } else {
                buf.append("0" + String.valueOf(last));
            }
        } else {
            buf.append("00" + ":" + "00" );
        }
        return buf.toString();
    }

    public void setHistories(List<ViewHistoryInfo> histories) {
        this.histories = histories;
    }

    @Override
    public int getCount() {
        // Assumes histories is non-null; a null list throws here.
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses a recycled row when given one, otherwise inflates the layout once and caches its
     * child views in a ViewHolder stored as the tag. Every bound value and listener is reset on
     * each call so a recycled row shows no stale data.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.history_list_item_new,
                    null);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.list_item_img);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.history_list_item_new_name);
            holder.countView = (TextView) convertView
                    .findViewById(R.id.history_list_item_new_count);
            holder.timeView = (TextView) convertView
                    .findViewById(R.id.history_list_item_new_time);
            holder.playButton = (ImageView) convertView
                    .findViewById(R.id.history_list_item_new_play);
            holder.continueButton = (ImageView) convertView
                    .findViewById(R.id.history_list_item_new_play_continue);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ViewHistoryInfo history = histories.get(position);
        VedioDetailInfo vedio = history.getVedioInfo();
        String imageurl = vedio.getImageUrl();
        // Clears the previous bitmap first, so a recycled row does not show the old thumbnail
        // while Glide loads or when the URL is null.
        holder.thumbnail.setImageBitmap(null);
        if (imageurl != null)
           Glide.with(context).load(imageurl).into(holder.thumbnail);
        holder.playButton.setOnClickListener(new ItemClickListener(position));
        int index = history.getBookmarkIndex();
        // Shows the watched-episode text only for a positive index; zero or negative clears the
        // field.
        if (index > 0) {
            holder.countView.setText(context.getString(R.string.last_watch)
                    + String.valueOf(index));
        } else {
            holder.countView.setText("");
        }
        int bookmark = history.getBookmark();
        // Clamps a negative bookmark to 0 so formatTime never receives a negative value.
        if (bookmark < 0) {
            bookmark = 0;
        }
        // Live, virtual-live and COD entries show the channel number prefix and the view date,
        // with resuming disabled. Other types show the saved position and get a continue listener.
        if (vedio.getType() == ProgramKind.LIVE
                || vedio.getType() == ProgramKind.VIRTUAL_LIVE
                || vedio.getType() == ProgramKind.COD) { //更新标题
            if (vedio.getNumber() != null) {
                holder.nameView.setText(vedio.getNumber() + " " + vedio.getName());
            } else {
                holder.nameView.setText(vedio.getName());
            }
            holder.continueButton.setEnabled(false);
            holder.timeView.setText(DateFormats.monthDayTimeFormat().format(
                    history.getViewTime()));
        } else {
            holder.nameView.setText(vedio.getName());
            holder.timeView.setText(formatTime(bookmark));
            holder.continueButton.setEnabled(true);
            holder.continueButton.setOnClickListener(new ItemClickListener(position));
        }
        // Listeners are rebuilt on every bind so they capture the row's current position rather
        // than the one from an earlier use of the view.
        convertView.setOnLongClickListener(new DeleteListener(position));
        convertView.setOnClickListener(new ItemClickListener(position));
        return convertView;
    }

    /**
     * Handles taps on a row, its play button or its continue button, choosing the action by the id
     * of the tapped view.
     */
    public class ItemClickListener implements View.OnClickListener {
        public int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            Intent intent = null;
            // histories.get throws for an out-of-range position; the null check below only covers
            // a null entry stored in the list.
            ViewHistoryInfo info = histories.get(position);
            if (null != info) {
                if (id == R.id.history_list_item) {
                    VedioBaseInfo vedioInfo = info.getVedioInfo();
                    // VOD types open VODDetailActivity with the item under "vodInfo"; live-like
                    // types open ChannelDetailActivity with it under "channelInfo".
                    switch (vedioInfo.getType()) {
                        case VOD:
                        case LINK_VOD:
                        case LINK_VOD_CHILD:
                            intent = new Intent(context, VODDetailActivity.class);
                            intent.putExtra("vodInfo", vedioInfo);
                            break;
                        case LIVE:
                        case VIRTUAL_LIVE:
                        case COD:
                            intent = new Intent(context,
                                    ChannelDetailActivity.class);
                            intent.putExtra("channelInfo", vedioInfo);
                            break;
                        default:
                            break;
                    }
                    context.startActivity(intent);
                } else if (id == R.id.history_list_item_new_play_continue) {
                    intent = new Intent(context, PlayerActivity.class);
                    intent.putExtra("PARM_VEDIO", info.getVedioInfo());
                    intent.putExtra("continueTag",
                            ContinuePlayCallback.ContinueChoice.CONTINUE);
                    context.startActivity(intent);
                } else if (id == R.id.history_list_item_new_play) {
                    intent = new Intent(context, PlayerActivity.class);
                    intent.putExtra("PARM_VEDIO", info.getVedioInfo());
                    context.startActivity(intent);
                }
            } else {
                Toast.makeText(context, R.string.not_exist,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles a long press on a row by confirming, then deleting that history entry on the server
     * and locally.
     */
    public class DeleteListener implements View.OnLongClickListener {
        public int position;

        public DeleteListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // Casts the context to Activity, so this adapter must be built with an Activity
            // context or the long press throws.
            dialog = DialogFactory.createConfirmDialog((Activity) context, new ConfirmDialog.ButtonListener() {
				
				@Override
				public void onConfirm(ConfirmDialog dialog) {
					// Looks the entry up again with a bounds check, since earlier deletes may have
					// shrunk the list after this row was bound.
					final ViewHistoryInfo info = position < histories.size() ? histories.get(position) : null;
                    if (null != info) {
                        new ViewHistoryRetrofitRequest(RecordAction.DELETE, null, info.getVedioInfo() , 0)
                                .request(new IRequest.RequestCallback() {
                                    @Override
                                    public void success(IRequest request) {
                                        Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                        // Removes by object rather than index, so the intended
                                        // entry goes even if positions have shifted while the
                                        // request ran.
                                        histories.remove(info);
                                        // Sends the new size to the handler before refreshing the
                                        // list, so the owner can react, for example when the list
                                        // becomes empty.
                                        handler.sendMessage(handler.obtainMessage(0, histories.size()));
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void failure(IRequest request, Throwable t) {
                                        Toast.makeText(context, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        Toast.makeText(context, R.string.delete_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Closes the dialog right after starting the request; the outcome arrives
                    // later as a toast.
                    dialog.cancel();
				}
				
				@Override
				public void onCancel(ConfirmDialog dialog) {
					dialog.cancel();
					
				}
			});
            // Stops the back key from dismissing the dialog, so only Yes or No closes it.
            dialog.setBackCancelable(false);
            dialog.setContentText(context.getResources().getString(R.string.delete))
            	.setOkText(context.getResources().getString(R.string.yes))
            	.setCancelText(context.getResources().getString(R.string.no));
            dialog.show();
            // Returns true to consume the long press, so the row's normal click does not also
            // fire.
            return true;
        }
    }

    /**
     * Caches the row's child views so getView avoids repeated findViewById calls.
     */
    public class ViewHolder {
        public ImageView thumbnail;
        public ImageView playButton;
        public ImageView continueButton;
        public TextView nameView;
        public TextView countView;
        public TextView timeView;
    }

}
