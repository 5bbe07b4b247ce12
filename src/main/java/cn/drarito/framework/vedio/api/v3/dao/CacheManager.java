/*
 * Schedules periodic cache expiry for the video API data access objects and holds the two switches
 * that tell them whether to cache at all. init reads two periods in seconds from configuration and
 * sets EPG_ON_OFF and PLAY_ON_OFF from them. It then schedules clearEpgCache and clearPlayCache on
 * one shared daemon Timer. The clear methods ask each DAO to expire its entries, while
 * forceClearAll drops them at once.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import android.util.Log;

import app.base.DebugMode;
import app.itv.core.ItvFramework;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;

import java.util.Timer;
import java.util.TimerTask;

public class CacheManager {
	
	/**
	 * Both periodic tasks share this timer, so a slow clear run delays the other one; init
	 * replaces it on every call.
	 */
	public static Timer clearTimer = null; 
	
	public static boolean EPG_ON_OFF = false;
	public static boolean PLAY_ON_OFF = false;
	
	public static void init(){
		// Cancelling the previous timer first keeps repeated init calls from stacking duplicate
		// tasks.
		if (clearTimer != null) {
			clearTimer.cancel();
			clearTimer.purge();
			clearTimer = null;
		}
		
		// Seconds are widened to milliseconds with a long multiply, so the default 86400 becomes
		// 86,400,000 ms without int overflow; a value of zero or less turns that cache off.
		long epgTime = ItvContext.getParmInt("cn.drarito.api.config.parm.CONTENTLISTCACHE", 24 * 60 * 60) * 1000L;
		long playTime = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULECACHE", 8 * 60 * 60) * 1000L;
		if (epgTime > 0) {
			EPG_ON_OFF = true;
			if (clearTimer == null) {
				// The true flag makes this a daemon thread, so it does not keep the process alive.
				clearTimer = new Timer("Cache clear timer", true);
			}
			// The first run comes one full period after init, then it repeats every period.
			clearTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					clearEpgCache();
				}

			}, epgTime, epgTime);
		} else {
			EPG_ON_OFF = false;

		}

		if (playTime > 0) {
			PLAY_ON_OFF = true;
			if (clearTimer == null) {
				clearTimer = new Timer("Cache clear timer", true);
			}
			clearTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					clearPlayCache();
				}

			}, playTime, playTime);
		} else {
			PLAY_ON_OFF = false;
		}
	}
	
	public static void clearAll(){
		clearEpgCache();
		clearPlayCache();
	}
	
	public static void clearEpgCache(){
		
		CodDAO.clear();
		GroupDAO.clear();
		if(ItvFramework.isEnableUpdate()){
			HotLinkDAO.clear();
		}
		if(!ItvFramework.isOfflineMode()){
			VedioMapping.clear();
		}
		    
		SeriesDAO.clear();
		VedioDetailDAO.clear();
		VedioListDAO.clear();
		
		if (DebugMode.isDebug())
			Log.d(CacheManager.class.getSimpleName(), "EPG cache clear !!!");
	}
	
	public static void clearPlayCache(){
		
		PlayUrl.clear();
		ScheduleDAO.clear();
		EpgAuthDao.clear();
		
		if (DebugMode.isDebug())
			Log.d(CacheManager.class.getSimpleName(), "PLAY cache clear !!!");
	}
	
	public static void forceClearAll() {
		forceClearAll(null);
	}
	
	public static void forceClearAll(VedioBaseInfo live) {
		
		// Hot links and the video mapping are cleared as alternatives: with updates enabled only
		// HotLinkDAO is dropped, otherwise VedioMapping is, either whole or through
		// forceClearFromId for the given item.
		if(ItvFramework.isEnableUpdate()){
			HotLinkDAO.forceClear();
		} else {
			if(null == live){
				VedioMapping.forceClear();
			} else {
				VedioMapping.forceClearFromId(live);
			}
		}
		
		CodDAO.forceClear();
		GroupDAO.forceClear();
		PlayUrl.forceClear();
		ScheduleDAO.forceClear();
		SeriesDAO.forceClear();
		VedioDetailDAO.forceClear();
		VedioListDAO.forceClear();
		EpgAuthDao.forceClear();
		
		if (DebugMode.isDebug())
			Log.d(CacheManager.class.getSimpleName(), "Allcache force clear !!!");
	}
	
}
