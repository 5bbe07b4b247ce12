/*
 * Describes one order for a VedioDetailInfo: status, original and user prices, validity days or
 * expiry time, a description, the currency unit and a URL order strategy from the three type
 * constants. It only holds data; prices and expiry stay strings, and nothing here parses or checks
 * them.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

/**
 * <P>
 * 订购信息
 * </P>
 * 
 */
public class OrderInfo implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized instances
	 * unreadable.
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * 默认连号策略
	 */
	public static final int DEFAULT_ORDER_TYPE = 1;

	/**
	 * 单片连号策略
	 */
	public static final int SINGLE_ORDER_TYPE = 2;

	/**
	 * 包周期连号策略，定向到包周期计费不定向到包周期部分的连号策略
	 */
	public static final int PACKAGE_ORDER_TYPE = 3;

	/**
	 * 订购的视频信息
	 */
	public VedioDetailInfo vedioInfo = null;

	/**
	 * 订购的状态，1：已订购，0：未订购，-1：订购失败
	 */
	public int status = -1;

	/**
	 * 如果该内容需要付费这里表示原价
	 */
	public String orderPrice = null;

	/**
	 * 如果该内容需要付费这里表示实际所需价格（包括运营商打折的价格等）
	 */
	public String userPrice = null;

	/**
	 * 订购有效天数，表示订购多少天后，将过期或者自动需重新定期的天数，0表示永久；
	 */
	public int days = 0;

	/**
	 * 过期时间，表示订购于该时间后失效，一般是周期计费的情况下需要
	 */
	public String expirationTime = null;

	/**
	 * 描述
	 */
	public String desc = null;

	/*
	 * 
	 * 表示最小计费单位
	 * 
	 * */
	public String currency = null;

	/**
	 * 二维策略
	 * <p>
	 * 获取策略订购码，默认策略为是1，定向到包周期计费不定向到包周期的部分好些策略为3，单片连号策略为2
	 * </p>
	 * 
	 * @see OrderInfo#DEFAULT_ORDER_TYPE
	 * @see OrderInfo#SINGLE_ORDER_TYPE
	 * @see OrderInfo#PACKAGE_ORDER_TYPE
	 */
	public int urlOrderType = 0;


	public String getCurrency() {
		return currency;
	}
	
	public int getDays() {
		return days;
	}

	public String getDesc() {
		return desc;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public String getOrderPrice() {
		return orderPrice;
	}

	/**
	 * Starts at -1, the failed state, so an order that was never set never reads as ordered.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Starts at 0, which matches none of the three strategy constants, until setUrlOrderType is
	 * called.
	 */
	public int getUrlOrderType() {
		return urlOrderType;
	}

	public String getUserPrice() {
		return userPrice;
	}

	public VedioDetailInfo getVedioInfo() {
		return vedioInfo;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public void setDays(int days) {
		this.days = days;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public void setOrderPrice(String orderPrice) {
		this.orderPrice = orderPrice;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Stores any int; nothing limits it to the three constants.
	 */
	public void setUrlOrderType(int urlOrderType) {
		this.urlOrderType = urlOrderType;
	}

	public void setUserPrice(String userPrice) {
		this.userPrice = userPrice;
	}

	public void setVedioInfo(VedioDetailInfo vedioInfo) {
		this.vedioInfo = vedioInfo;
	}

}
