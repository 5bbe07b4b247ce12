/*
 * Shows the user's viewing history and lets them clear all of it. onCreate looks up the views,
 * attaches the click listeners and builds one adapter, and onResume calls loadHistory on every
 * return to the screen. loadHistory asks the server for the records, may drop VOD entries, and
 * then shows the list, an empty-state text or a retry view. The delete-all button opens a
 * confirmation dialog, and its confirm action sends a clear request and resets the list.
 */
package cn.drarito.mobile.tv.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.itv.core.types.ContentType;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.RecordAction;
import app.ui.adapter.HistoryAdapter2;
import app.launcher.data.DialogFactory;
import app.launcher.data.TextUtils2;
import app.dialog.ConfirmDialog;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 观看记录
 * 
 */
public class ViewHistoryActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Built again on every delete-all tap, so this field only holds the most recent dialog.
	 */
	public ConfirmDialog deleteDialog;			//全部删除打开的弹出框  
	
	public ListView listView;					//观看记录列表
	public View tryAgainView;					//获取数据失败显示框
	public TextView noDataView;				//无数据提示语
	public TextView titleView;					//标题
	public LinearLayout progressLayout;		//加载进度
	
	public Button deleteAllButton;				//按钮
	public HistoryAdapter2 historyAdapter;
	/**
	 * loadHistory swaps this reference for a new list instead of clearing it, so the adapter gets
	 * each new list through setHistories.
	 */
	public List<ViewHistoryInfo> historyList = new ArrayList<ViewHistoryInfo>();
	/**
	 * The adapter receives this handler. A message whose obj is an Integer count of 0 shows the
	 * empty-state text, so the screen can switch to empty without a reload.
	 */
	public Handler messageHandler= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Integer size = (Integer)msg.obj;
			if(size == 0)
			{
				ViewHistoryActivity.this.noDataView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfavorite_layout);
		initViews();
		setListeners();
		
		// Built once, after initViews, around the list that is empty at this point, and reused by
		// every later load.
		historyAdapter = new HistoryAdapter2(ViewHistoryActivity.this,historyList,messageHandler);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume means entries added on other screens appear when the user
		// comes back.
		loadHistory();
	}

	/** 加载观看记录  */
	private void loadHistory(){
		titleView.setText(this.getString(R.string.title_viewhistory));
		progressLayout.setVisibility(View.VISIBLE);
		ViewHistoryRetrofitRequest viewHistoryRequest = 
				new ViewHistoryRetrofitRequest(RecordAction.QUERY, ContentType.ALL, null, 0);
		viewHistoryRequest.request(new IRequest.RequestCallback() {
			@Override
			public void success(IRequest request) {
				progressLayout.setVisibility(View.GONE);
				tryAgainView.setVisibility(View.GONE);
				List<ViewHistoryInfo> viewHistoryInfos = ((ViewHistoryRetrofitRequest)request).getHistoryList();
				// An empty server result detaches the adapter, disables delete-all and shows the
				// no-data text before any filtering is done.
				if(TextUtils2.isEmptyList(viewHistoryInfos)){
					listView.setAdapter(null);
					deleteAllButton.setEnabled(false);
				noDataView.setVisibility(View.VISIBLE);
					return;
				}
				noDataView.setVisibility(View.GONE);
				String channelGroupId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
				// When ROOT_VOD_ID is "-1" or blank, VOD and LINK_VOD records are skipped. For
				// example, three records of which two are VOD leave a list of one.
				if("-1".equals(channelGroupId)||TextUtils2.isBlank(channelGroupId)){//判断是否为VOD版
					historyList = new ArrayList<ViewHistoryInfo>();
					for(ViewHistoryInfo viewHistory : viewHistoryInfos){
						ProgramKind kind = viewHistory.getType();
						if(kind==ProgramKind.VOD||kind==ProgramKind.LINK_VOD){	//过滤VOD内容
							continue;
						}
						historyList.add(viewHistory);
					}
				}else{
					historyList = viewHistoryInfos;	
				}
				// Checked again because filtering can empty the list; for example, two records
				// that are both VOD leave nothing to show.
				if(TextUtils2.isEmptyList(historyList)){
					listView.setAdapter(null);
					deleteAllButton.setEnabled(false);
				noDataView.setVisibility(View.VISIBLE);
					return;
				}
				historyAdapter.setHistories(historyList);
				listView.setAdapter(historyAdapter);
				deleteAllButton.setEnabled(true);
			}

			@Override
			public void failure(IRequest request, Throwable e) {
				// On failure the list and the button are left as they were, and a tap on the retry
				// view calls loadHistory again.
				progressLayout.setVisibility(View.GONE);
				tryAgainView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void setListeners() {
		findViewById(R.id.myfavorite_back).setVisibility(View.VISIBLE);
		findViewById(R.id.myfavorite_back).setOnClickListener(this);
		deleteAllButton.setOnClickListener(this);
		tryAgainView.setOnClickListener(this);
	}
	
	private void initViews() {
		listView = (ListView) findViewById(R.id.myfavorite_content_viewpager_list);
		titleView = (TextView) findViewById(R.id.my_tv_title_txt);
		deleteAllButton = (Button) findViewById(R.id.myfavorite_delete_all_new);
		progressLayout = (LinearLayout) findViewById(R.id.myfavorite_progress_bar); 
		tryAgainView = findViewById(R.id.myfavorite_content_viewpager_try);
		noDataView = (TextView) findViewById(R.id.myfavorite_no_data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) { 
		case R.id.myfavorite_back:
			finish();
			break;
		case R.id.myfavorite_delete_all_new:
			//创建确认对话框
	        deleteDialog = DialogFactory.createConfirmDialog(this, new ConfirmDialog.ButtonListener() {
	            @Override
	            public void onCancel(ConfirmDialog dialog) {
	                //关闭确认对话框
	            	dialog.cancel();
	            }

	            @Override
	            public void onConfirm(ConfirmDialog dialog) {
	                //尝试删除全部
	            	deleteAllHistory();
	                dialog.cancel();
	            }
	        });
	        // Neither an outside touch nor the back key closes the dialog, so it only goes away
	        // through its yes or no button.
	        deleteDialog.setCancelable(false);
	        deleteDialog.setBackCancelable(false);
	        deleteDialog.setContentText(getResources().getString(R.string.delete_all)).setOkText(getResources().getString(R.string.yes)).setCancelText(getResources().getString(R.string.no));
	        deleteDialog.show();
			break;
		case R.id.myfavorite_content_viewpager_try:
			loadHistory();
			break;
		default:
			break;
		}
	}
	
	private void deleteAllHistory() {
		// The button is not enabled again here after success or failure; only a later loadHistory
		// that finds records enables it.
		deleteAllButton.setEnabled(false);//点击后按钮不可用
		ViewHistoryRetrofitRequest viewHistoryRequest = 
				new ViewHistoryRetrofitRequest(RecordAction.CLEAR, ContentType.ALL, null, 0);
		viewHistoryRequest.request(new IRequest.RequestCallback() {
			@Override
			public void success(IRequest request) {
				// On success the empty state is shown locally and no reload is done.
				noDataView.setVisibility(View.VISIBLE);
				listView.setAdapter(null);
				Toast.makeText(ViewHistoryActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void failure(IRequest request, Throwable e) {
				Toast.makeText(ViewHistoryActivity.this, R.string.delete_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
