/*
 * Holds the player's live status for one playback. setParms fills most fields from a JSON status
 * string, setSpeed tracks the start-up, maximum and minimum download speeds across calls, and some
 * getters clean values on read. Speed tracking keeps state: releaseSpeed or init zero it so that
 * the next positive speed restarts it, and reInitMaxAndMinSpeed narrows the range to the current
 * speed. The loss-rate, delay and duration getters turn blank, negative or out-of-range values
 * into 0.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import app.adverts.net.StringUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <P>
 * 播放状态数据模型
 * </P>
 * 
 */
public class PlayStatusInfo {
	/**
	 * 播放器码率
	 */
	public int bitrate=0;
	/**
	 * 缓冲恢复速率
	 */
	public int speed=0;
	/**
	 * 缓冲百分比
	 */
	public String bufferingPercent;
	/**
	 * 缓冲大小
	 */
	public String bufferingSize;
	/**
	 * 播放时长
	 */
	public String playDuration;
	/**
	 * 播放模式
	 */
	public String playMode;
	
	/**
	 * 播放返回码
	 */
	public int httpStatusCode=0;
	/**
	 * 错误码
	 */
	public int errorNomber=0;
	
	/**
	 * 错误类型
	 */
	public int errorType=0;//0:未启动合法播放；1：有合法并未完成；2:有合法完成
	
	/**
	 * 播放源的cdnname
	 */
	public String cdn="";
	
	/**
	 * 组播服务器时间
	 */
	public long liveServerTime;
	
	/**
	 * 最大丢包率
	 */
	public String lostRateMax;
	
	/**
	 * 平均丢包率
	 */
	public String lostRateAvg;
	
	/**
	 * 最近一秒丢包率
	 */
	public String lostRateLastSec;
	
	/**
	 * 组播延迟时间
	 */
	public int multicastDelay=0;
	
	/**
	 * 卡顿开始
	 */
	public long bufferingStatusStartTime=-1;
	
	/**
	 * 卡顿结束
	 */
	public long bufferingStatusEndTime=-1;
	
	/**
	 * dns解析时长
	 */
	public long dnsTime;
	/**
	 * 连接时间
	 */
	public long connectTime;
	/**
	 * 第一个字节到达时间
	 */
	public long firstByteTime;

	/**
	 * 本次起播取到的第一次速率
	 */
	public int startUpSpeed=0;

	/**
	 * 最大缓冲恢复下载率
	 */
	public int maxSpeed=0;
	/**
	 * 最小缓冲恢复下载率
	 */
	public int minSpeed=0;
	
	public int getBitrate() {
		return bitrate;
	}
	
	public String getBufferingPercent() {
		return bufferingPercent;
	}
	
	public String getBufferingSize() {
		return bufferingSize;
	}
	
	public long getBufferingStatusEndTime() {
		return bufferingStatusEndTime;
	}
	
	public long getBufferingStatusStartTime() {
		return bufferingStatusStartTime;
	}
	
	public String getCdn() {
		return cdn;
	}
	
	public long getConnectTime() {
		return connectTime;
	}
	
	public long getDnsTime() {
		return dnsTime;
	}
	
	public int getErrorNomber() {
		return errorNomber;
	}
	
	public int getErrorType() {
		return errorType;
	}
	
	public long getFirstByteTime() {
		return firstByteTime;
	}
	
	public int getHttpStatusCode() {
		return httpStatusCode;
	}
	
	public long getLiveServerTime() {
		return liveServerTime;
	}
	
	/**
	 * A blank loss rate reads as "0". setParms stores five-decimal text such as "0.01230", which
	 * is returned unchanged.
	 */
	public String getLostRateAvg() {
		if(StringUtils.isBlank(lostRateAvg)){
			return 0+"";
		}
		return lostRateAvg;
	}
	
	public String getLostRateLastSec() {
		if(StringUtils.isBlank(lostRateLastSec)){
			return 0+"";
		}
		return lostRateLastSec;
	}
	
	/**
	 * Applies the same blank-to-"0" rule as getLostRateAvg.
	 */
	public String getLostRateMax() {
		if(StringUtils.isBlank(lostRateMax)){
			return 0+"";
		}
		return lostRateMax;
	}
	
	public int getMaxSpeed() {
		return maxSpeed;
	}
	
	public int getMinSpeed() {
		return minSpeed;
	}
	
	public int getMulticastDelay() {
		// A negative delay is reported as 0, while the stored field keeps the negative value.
		if (multicastDelay< 0) {
			return 0;
		}
		return multicastDelay;
	}
	
	/**
	 * 获取PlayDuration内容
	 * 
	 */
	public String getPlayDuration() {
		// A blank or null duration gives "0"; otherwise the text must parse as a long no greater
		// than 1400000000. "3600" comes back as "3600", while "1500000000" and "12.5" both come
		// back as "0".
		if (!"".equals(playDuration) && !StringUtils.isBlank(playDuration)) {
			try {
				//超过阈值视为不合法，返回0
				if (Long.parseLong(playDuration) > 1400000000L) {
					return "0";
				}
				return playDuration;
			} catch (NumberFormatException e) {
				return "0";
			}
		}
		return "0";
	}
	
	/**
	 * 获取播放模式
	 */
	public String getPlayMode() {
		return playMode;
	}
	
	public int getSpeed() {
		return speed;
	}

	public int getStartUpSpeed() {
		return startUpSpeed;
	}

	/**
	 * 初始化所有状态信息
	 */
	public void init(){
		// Resets the playback counters and speed tracking. It leaves cdn, loss rates, multicast
		// delay, buffering times, server time and network timings as they were.
		bitrate=0;
		speed=0;
		bufferingPercent="0";
		bufferingSize="0";
		playDuration="0";
		playMode="";
		httpStatusCode=0;
		errorNomber=0;
		errorType=0;
		startUpSpeed=0;
		maxSpeed=0;
		minSpeed=0;
	}
	
	/**
	 * 最大最小值重新初始化
	 */
	public void reInitMaxAndMinSpeed(){
		// Both bounds jump to the current speed while startUpSpeed stays, so tracking continues;
		// after a speed of 400, the range is 400 to 400.
		maxSpeed=minSpeed=speed;
	}
	
	/**
	 * 释放最大最小值
	 */
	public void releaseSpeed(){
		// Zeroing startUpSpeed is what makes the next positive setSpeed call treat its value as a
		// new start-up speed.
		startUpSpeed=0;
		maxSpeed=0;
		minSpeed=0;
	}
	
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public void setBufferingPercent(String bufferingPercent) {
		this.bufferingPercent = bufferingPercent;
	}
	
	public void setBufferingSize(String bufferingSize) {
		this.bufferingSize = bufferingSize;
	}
	
	public void setBufferingStatusEndTime(long bufferingStatusEndTime) {
		this.bufferingStatusEndTime = bufferingStatusEndTime;
	}
	
	public void setBufferingStatusStartTime(long bufferingStatusStartTime) {
		this.bufferingStatusStartTime = bufferingStatusStartTime;
	}
	
	public void setCdn(String cdn) {
		this.cdn = cdn;
	}
	
	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}
	
	public void setDnsTime(long dnsTime) {
		this.dnsTime = dnsTime;
	}
	
	public void setErrorNomber(int errorNomber) {
		this.errorNomber = errorNomber;
	}
	
	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
	
	public void setFirstByteTime(long firstByteTime) {
		this.firstByteTime = firstByteTime;
	}
	
	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}
	
	public void setLiveServerTime(long liveServerTime) {
		this.liveServerTime = liveServerTime;
	}
	
	public void setLostRateAvg(String lostRateAvg) {
		this.lostRateAvg = lostRateAvg;
	}
	
	public void setLostRateLastSec(String lostRateLastSec) {
		this.lostRateLastSec = lostRateLastSec;
	}
	
	public void setLostRateMax(String lostRateMax) {
		this.lostRateMax = lostRateMax;
	}
	
	public void setMulticastDelay(int multicastDelay) {
		this.multicastDelay = multicastDelay;
	}
	
	/**
	 * 设置播放状态信息
	 */	
	public void setParms(String status) {
		String temp = status;
		JSONObject jsonSum = null;
		try {
			// Only this constructor can throw, so a malformed string leaves every field untouched.
			// Once the string parses, missing keys give 0 for ints, "" for strings and 0 for loss
			// rates.
			jsonSum = new JSONObject(temp);
			setBitrate(jsonSum.optInt("Bitrate"));
			// Goes through setSpeed, so each status update also feeds the start-up, maximum and
			// minimum tracking.
			setSpeed(jsonSum.optInt("DownloadSpeed"));
			setBufferingPercent(jsonSum.optString("BufferingPercent"));
			setBufferingSize(jsonSum.optString("BufferingSize"));
			setPlayDuration(jsonSum.optString("PlayDuration"));
			setPlayMode(jsonSum.optString("PlayMode"));
			setHttpStatusCode(jsonSum.optInt("HttpStatusCode"));
			setErrorNomber(jsonSum.optInt("ErrorNo"));
			// Loss rates are kept as text with five decimals; for example, 0.0123 becomes
			// "0.01230".
			DecimalFormat df = new DecimalFormat("0.00000");
			double lostRateLastSec = jsonSum.optDouble("CurrentLostRate", 0);
			double lostRateMax = jsonSum.optDouble("MaxLostRate", 0);
			double lostRateavg = jsonSum.optDouble("AvgLostRate", 0);
			setLostRateMax(df.format(lostRateMax));
			setLostRateAvg(df.format(lostRateavg));
			setLostRateLastSec(df.format(lostRateLastSec));
			setMulticastDelay(jsonSum.optInt("MCDelayTime"));
			setErrorType(jsonSum.optInt("ErrorType"));
			setLiveServerTime(jsonSum.optLong("LiveServerTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setPlayDuration(String playDuration) {
		this.playDuration = playDuration;
	}
	
	public void setPlayMode(String playMode) {
		this.playMode = playMode;
	}
	
	/**
	 * 设置speed
	 */
	public void setSpeed(int speed) {
		
		//记录速率值，可能有很多值
		if (speed>0&&startUpSpeed==0) {
			
			//保存起播后的第一次收到的速率
			startUpSpeed=speed;
			
			// The first positive speed also opens the range, so both bounds start equal to it.
			maxSpeed=speed;
			minSpeed=speed;
		}
		
		// Trace: starting from startUpSpeed 0, the speeds 500, 800, 300 and 0 give startUpSpeed
		// 500, maxSpeed 800 and minSpeed 300. The final 0 changes only speed, because the minimum
		// check requires a positive value.
		if (startUpSpeed>0&&speed>maxSpeed) {
			maxSpeed=speed;
		}
		if (startUpSpeed>0&&speed<minSpeed&&speed>0) {
			minSpeed=speed;
		}
		
		this.speed=speed;
	}

	/**
	 * Shows only the speed-tracking fields and playMode.
	 */
	@Override
	public String toString() {
		return "PlayStatusInfo [speed=" + speed + ",playMode=" + playMode+ ",startUpSpeed=" + startUpSpeed+ ",maxSpeed=" + maxSpeed+ ",minSpeed=" + minSpeed+ "]";
	}
}
