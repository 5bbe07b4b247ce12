/*
 * Feeds a list of strings into an AdapterView as one text row each, and reports a tapped row's
 * string to the OnSelectListener given at construction. The list starts unset, so the adapter
 * reports zero rows until setItems supplies data and triggers the redraw. Each row's click
 * listener captures its position when the row is bound, and the click looks that position up in
 * whatever list the adapter holds at that moment.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

import java.util.List;

public class AutoCompleteAdapter extends BaseAdapter
{
    /**
     * Unset until setItems is called; getCount reports 0 and getItem returns null while it is
     * null.
     */
    public List<String> items;
    
    public Context context;
    
    public OnSelectListener listener;
    
    public AutoCompleteAdapter(Context context, OnSelectListener l)
    {
        this.context = context;
        this.listener = l;
    }
    
    @Override
    public String getItem(int position)
    {
        return items == null ? null : items.get(position);
    }
    
    public void setItems(List<String> data)
    {
        items = data;
        
        // Without this notification the attached view keeps showing rows built from the previous
        // list.
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ItemHolder holder = new ItemHolder();
        
        if (null == convertView)
        {
            convertView = LayoutInflater.from(context)
                .inflate(R.layout.autocomplete_list_item, null);
            
            holder.textView = (TextView) convertView.findViewById(R.id.item);
            
            convertView.setTag(holder);
        }
        else
        {
            holder = (ItemHolder) convertView.getTag();
        }
        
        holder.textView.setText(items.get(position));
        
        // A new listener is set on every bind because recycled row views move to new positions,
        // and a listener holding the old position would select the wrong string.
        convertView.setOnClickListener(new ItemClickListener(position));
        
        return convertView;
    }
    
    public class ItemHolder
    {
        public TextView textView;
    }
    
    public class ItemClickListener implements View.OnClickListener
    {
        public int position = -1;
        
        public ItemClickListener(int position)
        {
            this.position = position;
        }
        
        @Override
        public void onClick(View v)
        {
            listener.onSelect(items.get(position));
        }
    }
    
    public interface OnSelectListener
    {
        void onSelect(String item);
    }
}
