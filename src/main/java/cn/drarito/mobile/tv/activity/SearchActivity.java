/*
 * Video search screen: on creation it shows a hot catalog list, and the search button or the Enter
 * key starts a keyword search. Each search or load switches between the loading, result list,
 * no-data and retry views, and a retry repeats the hot list load or the last search. The shared
 * keyword field links input to retry, and onCreate must bind views before listeners because the
 * listeners use those views. Tapping a result opens the channel or VOD detail screen, chosen by
 * the video's type.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.ui.adapter.AutoCompleteAdapter;
import app.ui.adapter.VodListAdapter2;
import app.launcher.data.TextUtils2;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.SearchRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.List;

public class SearchActivity extends BaseActivity implements AutoCompleteAdapter.OnSelectListener {

	private Context context = this;
	private EditText searchInput;
	private ListView resultListView;
	private ItvLoadingView loadingView;
	private View retryView;
	private PopupWindow popupWindow;
	/**
	 * Holds the raw, untrimmed text of the last search, and stays null until the first search is
	 * started.
	 */
	private String keyword;
	private View noDataView;
	private int pageIndex = 1;
	/**
	 * Maximum number of results asked for in each search request.
	 */
	public static final int PAGE_SIZE = 50;

	/**
	 * Callers reject blank input first, so the keyword trimmed here is never empty.
	 */
	private void searchVideos(String keywordString, int pageIndex) {
		// 隐藏键盘
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// trim
		final String keyword = keywordString.trim();
		retryView.setVisibility(View.GONE);
		noDataView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		// Clears old results before the request, so stale items can't be tapped while loading.
		resultListView.setAdapter(null);
		resultListView.setVisibility(View.GONE);
		int pageSize = PAGE_SIZE;

		// Each request asks for at most PAGE_SIZE (50) results, skipping the pages before pageIndex,
		// with keyword type 1. pageIndex starts at 1 and nothing in this class changes it, so only
		// the first page is ever fetched.
		SearchRetrofitRequest request = new SearchRetrofitRequest(keyword,
				pageSize, (pageIndex - 1) * pageSize, 1);
		request.request(new IRequest.RequestCallback() {
			@Override
			public void success(IRequest request) {
				@SuppressWarnings("unchecked")
				List<VedioDetailInfo> vedioList = ((SearchRetrofitRequest) request)
						.getList();
				// An empty list and a null list are handled the same way: the no-data view plus a
				// toast.
				if (vedioList != null && vedioList.size() > 0) {
					loadingView.setVisibility(View.GONE);
					resultListView.setVisibility(View.VISIBLE);
					VodListAdapter2 adapter = new VodListAdapter2(context,
							vedioList);
					resultListView.setAdapter(adapter);
					resultListView.setOnItemClickListener(itemClickListener);
					noDataView.setVisibility(View.GONE);
				} else {
					resultListView.setAdapter(null);
					loadingView.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
					Toast.makeText(context, getString(R.string.search_no_result),
							Toast.LENGTH_SHORT).show();
				}
				retryView.setVisibility(View.GONE);
			}

			@Override
			public void failure(IRequest request, Throwable e) {
				loadingView.setVisibility(View.GONE);
				retryView.setVisibility(View.VISIBLE);
				resultListView.setAdapter(null);

			}
		});
	}

	private void bindViews() {
		retryView = findViewById(R.id.retry);
		noDataView = findViewById(R.id.no_data);
		searchInput = (EditText) findViewById(R.id.input_keyword);
		resultListView = (ListView) findViewById(R.id.list_view);
		loadingView = (ItvLoadingView) findViewById(R.id.loading);
	}

	private void bindListeners() {

		// search action
		ImageButton searchBtn = (ImageButton) findViewById(R.id.search_action);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyword = searchInput.getText().toString();
				// The check uses the trimmed text, so input of only spaces gives the "keyword
				// null" toast instead of a request.
				if (!TextUtils.isEmpty(keyword.trim())) {
					searchVideos(keyword, pageIndex);
				} else {
					Toast.makeText(context,
							getString(R.string.search_keyword_null),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// retry btn
		retryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no keyword entered yet, retry repeats the hot catalog load that onCreate
				// started.
				if (TextUtils2.isBlank(keyword)) {
					loadHotList();
				} else {
					searchVideos(keyword, pageIndex);
				}
			}
		});

		// change listener
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the EditText keep its normal touch handling.
				return false;
			}
		});

		searchInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true for Enter consumes the key event, so the EditText doesn't handle
				// it further.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					keyword = searchInput.getText().toString();
					if (TextUtils.isEmpty(keyword.trim())) {
						Toast.makeText(context,
								getString(R.string.search_keyword_null),
								Toast.LENGTH_SHORT).show();
					} else {
						searchVideos(keyword, pageIndex);
					}
					return true;
				}
				return false;
			}
		});

		ImageView btnBack = (ImageView) this
				.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void loadHotList() {
		// The hot list is loaded as a group whose id is read from the ItvContext config parameter.
		GroupInfo groupInfo = new GroupInfo();
		groupInfo.setId(ItvContext
				.getParm("cn.drarito.api.config.parm.HOT_CATALOG_ID"));
		groupInfo.setName("HOT_CATALOG_ID");
		VedioListDAO.load(groupInfo, new ICallback.AbsCallback() {
			@Override
			public void loading() {
				loadingView.setVisibility(View.VISIBLE);
				retryView.setVisibility(View.GONE);
			}

			@Override
			public void end() {
				// end only hides the loading and retry views; success and failure set the final
				// state.
				loadingView.setVisibility(View.GONE);
				retryView.setVisibility(View.GONE);
			}

			@Override
			public void failure(Throwable e) {
				loadingView.setVisibility(View.GONE);
				retryView.setVisibility(View.VISIBLE);
			}

			@Override
			public void success(Object t) {
				@SuppressWarnings("unchecked")
				List<VedioDetailInfo> vedioList = (List<VedioDetailInfo>) t;
				if (vedioList != null && vedioList.size() > 0) {
					VodListAdapter2 adapter = new VodListAdapter2(context,
							vedioList);
					resultListView.setAdapter(adapter);
					resultListView.setOnItemClickListener(itemClickListener);
				} else {
					resultListView.setAdapter(null);
				}
			}
		});
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			VedioDetailInfo vedioDetailInfo = (VedioDetailInfo) parent
					.getItemAtPosition(position);
			// A null item at the tapped position starts nothing.
			if (vedioDetailInfo != null) {
				// VOD, LINK_VOD, LINK_VOD_CHILD, SCHEDULE and any other type open
				// VODDetailActivity under "vodInfo", while LIVE, VIRTUAL_LIVE and COD open
				// ChannelDetailActivity under "channelInfo".
				switch (vedioDetailInfo.getType()) {
				case VOD:
				case LINK_VOD:
				case LINK_VOD_CHILD:
				case SCHEDULE:
					intent.setClass(context, VODDetailActivity.class);
					intent.putExtra("vodInfo",
							vedioDetailInfo);
					break;

				case LIVE:
				case VIRTUAL_LIVE:
				case COD:
					intent.setClass(context, ChannelDetailActivity.class);
					intent.putExtra("channelInfo",
							vedioDetailInfo);
					break;
				default:
					intent.setClass(context, VODDetailActivity.class);
					intent.putExtra("vodInfo",
							vedioDetailInfo);
					break;
				}
				context.startActivity(intent);
			}
		}
	};

	@Override
	public void onSelect(String text) {
		searchInput.setText(text);
		// Puts the caret after the chosen text, e.g. at index 5 for a five-letter suggestion.
		searchInput.setSelection(text.length());
		popupWindow.dismiss();
	}

	@Override
	public void finish() {
		super.finish();
		// Runs on every finish, including the back button, so closing always plays the slide-right
		// animation.
		overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		bindViews();
		bindListeners();
		loadHotList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// hide soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both checks are needed, since a window can have no focused view when paused.
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
