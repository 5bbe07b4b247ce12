/*
 * Requests the user's current packages by posting an XML body to UserAccountServices.ashx and
 * SAX-parses the XML reply into PackageInfo items. The constructor fixes a cutoff date, server
 * time plus PACKAGE_COUNTDOWN_DAYS days (default 0). While parsing, a package expiring between now
 * and that cutoff is flagged fast-expired when PACKAGE_TIPS_CONDITION is 2 (its default);
 * getExpiredPackages returns those. The outcome reaches the callback at the closing Response tag,
 * from the ErrorCode read earlier.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import app.time.ServerTime;
import app.adverts.net.StringUtils;
import app.time.DateFormats;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserPackagesRequest extends AbsAaaXmlRequest {
	/**
	 * Sent as PageSize and PageNum; the constructor replaces both defaults.
	 */
	public int pageSize = 0;
	public int pageNumber = 1;
	/**
	 * Filled during parsing and returned as-is by getPackages; nothing clears it, so a second
	 * parse on the same instance appends.
	 */
	public List<PackageInfo> data = new ArrayList<PackageInfo>();
	public Context ctx;
	/**
	 * Cutoff for the fast-expired flag: with server time on day 10 and a countdown of 7 it falls
	 * on day 17.
	 */
	public Calendar calendar;
	/**
	 * 获取用户包服务接口
	 * @param pageSize 每页条数
	 * @param pageNumber 页号
	 */
	public UserPackagesRequest(Context ctx, int pageSize, int pageNumber) {
		super();
		this.ctx = ctx;
		this.pageSize = pageSize;
		this.pageNumber = pageNumber;
		calendar = Calendar.getInstance();
		calendar.setTime(ServerTime.now());
		calendar.add(Calendar.DATE, ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_COUNTDOWN_DAYS", 0));
	}
	
	/**
	 * Only filters the flags set during parsing; it is empty before a parse or when nothing was
	 * flagged.
	 */
	public List<PackageInfo> getExpiredPackages() {
		List<PackageInfo>es = new ArrayList<PackageInfo>();
		if (data.size() > 0) {
			for (PackageInfo info: data) {
				if (info.isFastExpired()) {
					es.add(info);
				}
			}
		}
		return es;
	}
	
	public List<PackageInfo> getPackages() {
		return data;
	}
	
	/**
	 * For example, pageSize 20 and pageNumber 1 give <PageSize>20</PageSize> and
	 * <PageNum>1</PageNum> next to the user token and the fixed GetUserNowPackage command.
	 */
	@Override
	public RequestBody getRequestBody() {
		StringBuffer body = new StringBuffer()
			.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n")
			.append("<Request> \n")
			.append("<UserToken>").append(ItvContext.getToken()).append("</UserToken> \n")
			.append("<PageSize>").append(pageSize).append("</PageSize> \n")
			.append("<PageNum>").append(pageNumber).append("</PageNum> \n")
			.append("<Cmd>GetUserNowPackage</Cmd> \n")
			.append("</Request>");
		byte[] data = null;
		try {
			// Every Java platform supports UTF-8, so data is set here.
			data = body.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {}
		RequestBody bodys = RequestBody.create(MediaType.parse("multipart/form-data"), data);
		return bodys;
	}
	
	@Override
	public String setPath() {
		return "UserAccountServices.ashx";
    }

	
	@Override
	public void onFailure(Throwable error) {
		getCallback().failure(this, error);
	}

	@Override
	public void onSuccess(String content) {
		// A blank response is a failure.
		if (StringUtils.isBlank(content)) {
			onFailure(new SAXException("blank response"));
			return;
		}
		// 解析
		try {
			Xml.parse(content, new DefaultHandler() {
				public PackageInfo info = null;
				// Reset at every start tag, so at an end tag it holds only the text read since the
				// latest start tag.
				public StringBuffer buffer;
				public String errorCode;
				
				public void characters(char[] ch, int start, int length) throws SAXException {
					buffer.append(new String(ch, start, length));
				}
				
				public void endElement(String uri, String localName, String qName) throws SAXException {
					String txt = buffer.toString().trim();
					// Blank text ends handling, except for Item and Response, which act on stored
					// state rather than on their own text.
					if (StringUtils.isBlank(txt) && !"Item".equals(localName) && !"Response".equals(localName)) {
						return;
					}
					
					if ("Num".equals(localName)) {
						info.setNum(Integer.valueOf(txt));
					} else if ("logo".equals(localName)) {
						info.setLogoUrl(txt);
					} else if ("picture".equals(localName)) {
						info.setIconUrl(txt);
					} else if ("Name".equals(localName)) {
						info.setName(txt);
					} else if ("CreatTime".equals(localName)) {
						// An unparseable date is printed and left unset; parsing goes on.
						try {
							info.setCreateTime(DateFormats.dashDateFormat().parse(txt));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else if ("ExpirationTime".equals(localName)) {
						try {
							info.setExpirationTime(DateFormats.dashDateFormat().parse(txt));
							// Flagged only under condition 2, and only for an expiry strictly
							// after now and strictly before the cutoff: with now day 10 and cutoff
							// day 17, day 15 is flagged, day 9 and day 20 are not.
							if (ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 2) {
								if (info.getExpirationTime().before(calendar.getTime()) && info.getExpirationTime().after(ServerTime.getDate())) {
									info.setFastExpired(true);
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else if ("Money".equals(localName)) {
						info.setMoney(txt);
					} else if ("Status".equals(localName)) {
						info.setStatus(txt);
					} else if ("Item".equals(localName)) {
						// Adds the PackageInfo built since this Item's start tag.
						data.add(info);
					} else if ("ErrorCode".equals(localName)) {
						// Held until Response closes, where "0" alone means success.
						errorCode = txt;
					} else if ("Response".equals(localName)) {
						// The result is signalled at the closing Response tag: success when
						// ErrorCode was "0", else failure.
						if ("0".equals(errorCode)) {
							getCallback().success(UserPackagesRequest.this);
						} else {
							getCallback().failure(UserPackagesRequest.this, new SAXException("ErrorCode : " + errorCode));
						}
					}
				}
				
				public void startElement (String uri, String localName, String qName, Attributes attrs) throws SAXException {
					buffer = new StringBuffer();
					// A new PackageInfo for each Item keeps every list entry separate.
					if ("Item".equals(localName)) {
						info = new PackageInfo();
					}
				}
			});
		} catch (SAXException e) {
			// Parse errors, including SAXExceptions thrown by the callbacks above, become
			// failures.
			getCallback().failure(this, e);
		}
	}
}
