/*
 * Shows a list of SourceInfo records as rows of four text fields: domain, IP, parsing time and
 * connect time. The list comes from the constructor, and getCount reports zero when it is null.
 * Each getView reuses a recycled row through its ErrorDetailsHolder tag and then fills the fields
 * from getItem.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.SourceInfo;
import cn.drarito.mobile.tv.R;

import java.util.List;

public class ErrorDetailsAdapter extends BaseAdapter {
	
	public List<SourceInfo> items = null;
	public Context context;
	
	public ErrorDetailsAdapter(Context c, List<SourceInfo> list){
		this.context = c;
		this.items = list;
	}
	
	@Override
	public int getCount() {
		if (this.items == null) return 0;
		return this.items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		
		ErrorDetailsHolder holder = null;
		
		// Views are looked up only when a row is inflated; recycled rows carry the holder in their
		// tag, so the lookups are skipped for them.
		if(arg1 == null){
			arg1 = LayoutInflater.from(this.context).inflate(R.layout.error_details_item, null);
			holder= new ErrorDetailsHolder();
			holder.domainView = (TextView)arg1.findViewById(R.id.error_item_domain_content);
			holder.ipView = (TextView)arg1.findViewById(R.id.error_item_ip_content);
			holder.parsingTimeView = (TextView)arg1.findViewById(R.id.error_item_parsing_time_content);
			holder.connectTimeView = (TextView)arg1.findViewById(R.id.error_item_connect_time_content);
 			arg1.setTag(holder);
		}else{
			holder = (ErrorDetailsHolder)arg1.getTag();
		}
		
		// getItem returns the list element typed as Object, so it is cast back to SourceInfo
		// before its fields are read.
		SourceInfo info = (SourceInfo)getItem(arg0);
		// Fields map as ErrorNotifyActivity.probe writes them: first to domain, second to IP, third
		// to parsing time and fourth to connect time; each is cleared when that field is missing.
		if (!info.isFirstNull()) {
			holder.domainView.setText(info.getFirst());
		} else {
			holder.domainView.setText("");
		}
		if (!info.isSecondNull()) {
			holder.ipView.setText(info.getSecond());
		} else {
			holder.ipView.setText("");
		}
		
		if (!info.isThirdNull()) {
			holder.parsingTimeView.setText(info.getThird());
		} else {
			holder.parsingTimeView.setText("");
		}
		
		if (!info.isThirdOrFourthNull()) {
			holder.connectTimeView.setText(info.getFourth());
		} else {
			holder.connectTimeView.setText("");
		}
		
		return arg1;
	}
	
	/**
	 * Static, so the holders stored in row tags keep no reference to the adapter instance.
	 */
	public static class ErrorDetailsHolder {
		public TextView domainView;
		public TextView ipView;
		public TextView parsingTimeView;
		public TextView connectTimeView;
		public TextView extraView;
	}

}
