/*
 * Embedded advert carousel: a ViewFlipper whose pages are transparent FrameLayouts, each expected
 * to hold an AdvertDisplay as its first child. Construction runs configure to add one page and set
 * focusability, then passes the view and its channel id, taken from the view tag, to an
 * AdvertsController for loading. playingIndex marks the page whose start event was last reported;
 * startAd, stopAd and switchIndex use it together with page visibility to pair start and stop
 * reports. Key and touch input open the current ad's link and report a click.
 */
package cn.drarito.client.adverts.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import app.ad.loader.AdEventType;
import app.ad.loader.AdInfo;
import app.ad.loader.AdvertsManager;
import app.util.StringUtil;
import app.advert.AdvertDisplay;
import app.advert.view.AdvertsController;

/**
 *嵌入式广告展示
 */
public class AdvertsView extends ViewFlipper {

	/**内部控制器*/
	public AdvertsController stats = new AdvertsController();
	/**广告数据回调监听*/
	public AdReceiveListener adReceiveListener;
	/**正在播放的页索引*/
	public int playingIndex = -1;
	/**频道号*/
	public String channelId;
	/**
	 * Content id set by setCtId and cleared by stopAd.
	 */
	public String ctId;

	public AdvertsView(Context context) {
		super(context);
		this.init();
	}

	public AdvertsView(Context context, String channelId, int backgroundResId) {
		super(context);
		// The tag is set before init or reload runs, because both read the channel id from it.
		setTag(channelId);
		setBackgroundResource(backgroundResId);
		this.init();
	}

	public AdvertsView(Context context, String channelId, int backgroundResId, boolean isFromNetwork) {
		super(context);
		setTag(channelId);
		setBackgroundResource(backgroundResId);
		// This path skips init, so the channelId field stays unset here.
		reload(isFromNetwork);
	}

	public AdvertsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	private void init(){
		configure();
		String channelId = getTag()==null?null:getTag().toString();
		// A tag such as "CHANNEL_12" stores "12" and loads nothing yet; any other tag, including
		// null, is stored as is and default adverts are loaded for it.
		if (!StringUtil.isBlank(channelId) && channelId.startsWith("CHANNEL_")) {
			this.channelId = channelId.replace("CHANNEL_", "");
		}else{
			this.channelId = channelId;
			this.stats.loadAdvertsDefault(this,channelId);
		}
	}

	/**
	 * 配置广告
	 */
	private void configure(){
		// openAdLink needs both focus flags, so links can open only when logging was enabled when
		// configure ran.
		if(AdvertsManager.isLogEnabled()){
			setFocusable(true);
			setFocusableInTouchMode(true);
		}else{
			setFocusable(false);
			setFocusableInTouchMode(false);
		}
			// Each configure call adds one more page.
			addPages(1);
			setMinimumHeight(100);
	}

	/**
	 * 重新加载广告信息
	 * @param flush true 时加载默认广告
	 */
	private void reload(boolean flush){
		configure();
		String channelId = getTag()==null?null:getTag().toString();
		if(flush){
			this.stats.loadAdvertsDefault(this,channelId);
		}else{
			this.stats.attachAdverts(this,channelId);
		}
	}

	/**
	 * 触发广告事件
	 *
	 * @param currentView
	 *            the currentView to {@link ViewGroup}
	 * @param event
	 *            the event: start、stop 或 click
	 */
	private void reportEvent(ViewGroup currentView, AdEventType event) {
		if (currentView != null && currentView.getChildCount() > 0) {
			// The first child of a page must implement AdvertDisplay, or this cast throws.
			AdvertDisplay display = (AdvertDisplay) currentView.getChildAt(0);
			AdInfo ad = display.getAdverts();

			AdvertsManager.getInstance().reportAdEvent(
					getContext(),
					ad,
					event
			);
		}
	}

	/**
	 * 打开广告的链接
	 *
	 * @return true:处理打开链接,false:未处理打开链接
	 */
	private boolean openAdLink() {
		if (isFocusable() && isFocusableInTouchMode()) {
			ViewGroup currentView = getCurrentView();
			AdInfo advert = null;
			String url = null;
			// A page with no child leaves advert and url null, so nothing opens.
			if (currentView.getChildCount() > 0) {
				AdvertDisplay adDisplay = (AdvertDisplay) (getCurrentView().getChildAt(0));
				advert = adDisplay != null ? adDisplay.getAdverts() : null;
				url = advert != null ? advert.getLinkUrl() : null;
			}
			// 执行跳转
			if (advert != null && !StringUtil.isBlank(url)) {
				try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The intent names the browser activity explicitly. If it cannot be started, the
				// exception returns false and no click is reported.
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				getContext().startActivity(intent);
				// 触发广告点击事件
				AdvertsManager.getInstance().reportAdEvent(getContext(), advert, AdEventType.click);
				return true;
				}catch(Exception e){
				     return false;
				}
			}
		}
		return false;
	}

	/**
	 * 控制广告显示时背景活动显示
	 */
	public void updateBackground() {
		ViewGroup currentView = getCurrentView();
		if (currentView != null && currentView.getChildCount() > 0) {
			AdInfo adverts = ((AdvertDisplay) currentView.getChildAt(0)).getAdverts();
			if (adverts != null && adverts.getBitmap() != null) {
				// The view background is dropped when the current ad has a bitmap; otherwise the
				// existing background is set again.
				setBackgroundDrawable(null);
			}else {
				setBackgroundDrawable(getBackground());
			}
		}else {
			setBackgroundDrawable(getBackground());
		}
	}

	/**
	 * 增加展示页
	 * @param count the count to {@link int,展示页数目}
	 */
	public void addPages(int count) {
		for (int i = 0 ; i < count ; i++) {
			FrameLayout panel = new FrameLayout(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			panel.setLayoutParams(params);
			panel.setBackgroundColor(0x00000000);
			addView(panel);
		}
	}

	@Override
	public ViewGroup getCurrentView() {
		return (ViewGroup) super.getCurrentView();
	}

	@Override
	public ViewGroup getChildAt(int index) {
		// Out-of-range indexes return null instead of throwing. With the initial playingIndex of
		// -1, startAd, stopAd and switchIndex therefore find no page and do nothing.
		if (index >= 0 && index < getChildCount()) {
			return (ViewGroup) super.getChildAt(index);
		}
		return null;
	}

	/**
	 * 得到当前居中页
	 * @return current the page to {@link int}
	 */
	public int getCurrentIndex() {
		ViewGroup currentView = getCurrentView();
		if(currentView==null){
		  return -1;
		}
		// Pages are compared by identity; -1 means the current view is not among the children.
		for (int i=0; i<getChildCount(); ++i) {
			if (getChildAt(i) == currentView) {
			    return i;
			}
		}
		return -1;
	}

	/**
	 * 得到下一个页
	 * @return next the page to {@link int}
	 */
	public int getNextIndex() {
		int nextIndex= getCurrentIndex()+1;
		// Wraps to the first page: with 3 pages and current 2, 3 becomes 0. A current index of -1
		// also yields 0.
		return nextIndex>=getChildCount()?0:nextIndex;
	}

	/**
	 * 得到上一个页
	 * @return prev the page to {@link int}
	 */
	public int getPreviousIndex() {
		int prevIndex= getCurrentIndex()-1;
		// Wraps to the last page: current 0 gives -1, which becomes count-1.
		return prevIndex<0?getChildCount()-1:prevIndex;
	}



	/**
	 * 停止正在播放的广告
	 */
	public void stopAd() {
		ViewGroup playingView = getChildAt(playingIndex);
		// 正在播放
		if (playingView != null && playingView.getVisibility() == View.VISIBLE) {
			playingView.setVisibility(View.INVISIBLE);
			reportEvent(playingView, AdEventType.stop);
		}
		// Clearing channelId means a later setCtId loads with a null channel.
		ctId = null;
		channelId = null;
	}

	/**
	 * 触发广告回调监听接口
	 */
	public void notifyAdReceived() {
		if (adReceiveListener != null) {
			adReceiveListener.onAdReceived();
		}
	}

	public void startAd() {
		ViewGroup currentView = getChildAt(playingIndex);
		// The start is reported only for a hidden page and before it is shown, so repeated calls
		// report once.
		if (currentView != null && currentView.getVisibility() != View.VISIBLE) {
			reportEvent(currentView, AdEventType.start);
			currentView.setVisibility(View.VISIBLE);
		}
	}

	public void flushStats(){
		if(this.stats != null){
			this.stats.clearAdverts();
		}
	}
	public void clearAdReceiveListener() {
		adReceiveListener = null;
	}

	public interface AdReceiveListener {
		void onAdReceived();
	}

	/**
	 * Call after the flipper has moved. It reports stop for the old playing page without checking
	 * its visibility, then start for the current page, and only then updates playingIndex.
	 */
	public void switchIndex() {
		ViewGroup viewPlaying = getChildAt(playingIndex);
		if (viewPlaying != null) {
			reportEvent(viewPlaying, AdEventType.stop);
		}
		ViewGroup currentView = getCurrentView();
		 reportEvent(currentView, AdEventType.start);
		playingIndex = getCurrentIndex();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER|| keyCode == KeyEvent.KEYCODE_ENTER||keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER){
			if(openAdLink())return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if(openAdLink())return true;
				break;
			}
			default: {
				// Every touch action is consumed, so none reaches the ViewFlipper's own handling;
				// only ACTION_DOWN tries to open a link.
				return true;
			}

		}
		return true;
	}

	public void setCtId(String ctId) {
		this.ctId = ctId;
		// Existing adverts are cleared before loading for the stored channelId and the new ctId.
		stats.clearAdverts();
		stats.loadAdverts(this, channelId, ctId);
	}

	public void setOnAdReceiveListener(AdReceiveListener listener) {
		this.adReceiveListener = listener;
	}

}
