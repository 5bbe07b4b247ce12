/*
 * Queries the price and order status of one video. getRequestBody sends a GetProgramPrice XML
 * command with the user token, the content id and an optional play type. onSuccess parses the XML
 * reply into a new OrderInfo linked to the requested video. While handling OrderStatus, it also
 * picks a URL order type from the status and from whether the single-order and package-order URL
 * parameters are set. A non-zero ErrorCode or a parse failure normally fails the callback, but if
 * PACKAGE_ORDER_URL is set, an error reply with a parsed OrderInfo becomes a success with order
 * type 3.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import app.adverts.net.StringUtils;
import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;

import org.apache.http.client.HttpResponseException;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 获取合作订购关系 <br>
 *
 * <pre>
 * 
 * &nbsp; &nbsp; // 1.构造一个查询
 * &nbsp; &nbsp; IRequest vedioInfoReq = new OrderInfoRequest(this,vedioInfo,1);
 * &nbsp; &nbsp;
 * &nbsp; &nbsp; // 2.发起一个异步请求
 * &nbsp; &nbsp; vedioInfoReq.request(new RequestCallback() {
 * 									
 * &nbsp; &nbsp;				&#064;Override
 * &nbsp; &nbsp;		public void failure(IRequest Req,Throwable error) {
 * 
 * &nbsp; &nbsp;		}
 * &nbsp; &nbsp;		
 * &nbsp; &nbsp;				&#064;Override
 * &nbsp; &nbsp; 		public void success(IRequest Req) {
 * &nbsp; &nbsp;				// 3.获取OrderInfo数据
 * &nbsp; &nbsp;				OrderInfo info = ((OrderInfoRequest)Req).getInfo();
 * &nbsp; &nbsp;				// ...
 * &nbsp; &nbsp; 		}
 * &nbsp; &nbsp; });
 * </pre>
 *
 *
 */
public class OrderInfoRequest extends AbsAaaXmlRequest {

    public Context ctx = null;
    public VedioDetailInfo vedioInfo = null;
    public OrderInfo orderInfo = null;
    /**
     * Starts at 0, unlike the purchase request, so a reply without an ErrorCode element counts as
     * success.
     */
    public int code = 0;
    /**
     * Values above 0 are sent as PlayType; 0 or a negative value omits the element.
     */
    public int pk = 1;

    public OrderInfoRequest(Context context, VedioDetailInfo vedioInfo, int pk) {
        this.vedioInfo = vedioInfo;
        ctx = context;
        this.pk = pk;

    }

    /**
     * 获取code
     *
     * @return
     */
    public int getCode() {
        return code;
    }

    /**
     * 获取订购关系数据<br>
     * 到达success句柄,才能返回正确的数据
     *
     * @return
     */
    public OrderInfo getInfo() {
        return orderInfo;
    }

    /*
     * XML请求，组成xmlBody
     */
    @Override
    public RequestBody getRequestBody() {

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
        sb.append("<Request> \n");

        sb.append("<UserToken>");
        sb.append(ItvContext.getToken());
        sb.append("</UserToken> \n");

        sb.append("<Cmd>GetProgramPrice</Cmd> \n");

        sb.append("<ContentID>");
        // vedioInfo must be non-null, otherwise building the body throws.
        sb.append(this.vedioInfo.getId());
        sb.append("</ContentID> \n");
        if (pk > 0) {
            sb.append("<PlayType>");
            sb.append(pk);
            sb.append("</PlayType> \n");
        }

        sb.append("</Request>");

        byte[] b = null;
        try {
            b = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return RequestBody.create(MediaType.parse("multipart/form-data"), b);
    }

    /*
     * 请求成功，解析数据
     */
    @Override
    public void onSuccess(String body) {

        try {
            // Created before parsing so that fields arriving in any element order land on the same
            // object; getInfo returns this object after success even when some fields were never
            // sent.
            orderInfo = new OrderInfo();
            orderInfo.setVedioInfo(vedioInfo);

            Xml.parse(body, new DefaultHandler() {

                // 当前的文本内容
                public StringBuffer currText = new StringBuffer();

                /*
                 * 元素开始的回调
                 */
                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) throws SAXException {
                    // Each element starts with an empty buffer, so endElement of a leaf sees only
                    // that leaf's text.
                    currText = new StringBuffer();
                }

                /*
                 * 接收字符块的回调方法；SAX解析器可能会为一次持续的字符调用多次该方法（例如，如果父实体被首先被外部实体解析，然后返回）
                 */
                @Override
                public void characters(char[] ch, int start, int length)
                        throws SAXException {
                    // The parser may deliver one text run in several chunks, so the chunks are
                    // appended.
                    currText.append(new String(ch, start, length));
                }

                /*
                 * 元素结束的回调
                 */
                @Override
                public void endElement(String uri, String localName,
                                       String qName) throws SAXException {

                    String text = currText.toString().trim();
                    // Blank elements are skipped entirely, so an empty OrderStatus leaves the
                    // order type unset.
                    if (StringUtils.isBlank(text)) {
                        return;
                    }

                    // start orderStatus
                    if ("OrderStatus".equals(localName)) {

                        // 是否购买
                        int orderStatus = StringUtils.toInt(text);

                        // 判断鉴权是否可用
                        if (orderStatus == 1
                                && !StringUtils.isBlank(ItvContext
                                .getParm("cn.drarito.api.config.parm.SINGLE_ORDER_URL"))) {
                            // 鉴权，但是单片URL不为空,则按照URL订购
                            orderInfo.setUrlOrderType(2);
                        } else if (orderStatus == -1
                                && !StringUtils.isBlank(ItvContext
                                .getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL"))) {
                            // 非鉴权,但是，包月URL不为空，按包月URL订购
                            orderInfo.setUrlOrderType(3);
                        }

                        // 鉴权，但是单片URL为空
                        else if (orderStatus == 1
                                && StringUtils.isBlank(ItvContext
                                .getParm("cn.drarito.api.config.parm.SINGLE_ORDER_URL"))) {
                            // Reached when status is 1 and SINGLE_ORDER_URL is blank. In full:
                            // status 1 with a single URL gives 2, status -1 with a package URL
                            // gives 3, status 1 without a single URL gives 1, and any other case,
                            // such as status 0 or -1 without a package URL, gives 0.
                            orderInfo.setUrlOrderType(1);
                        } else {
                            orderInfo.setUrlOrderType(0);
                        }

                        // The raw status is kept next to the derived type; for example, status 1
                        // with no single URL stores status 1 and type 1.
                        orderInfo.setStatus(orderStatus);

                        // end oderStatus
                    }

                    // price
                    else if ("OrderPrice".equals(localName)) {
                        // Prices are stored as the reply's text, not parsed as numbers.
                        orderInfo.setOrderPrice(text);
                    }

                    // 用户价格
                    else if ("UserPrice".equals(localName)) {
                        orderInfo.setUserPrice(text);
                    }

                    // 有效天数
                    else if ("Days".equals(localName)) {
                        if (!StringUtils.isBlank(text)) {
                            // Non-numeric text makes Integer.valueOf throw, which ends the parse
                            // and lands in the catch below with orderInfo null and code 6.
                            orderInfo.setDays(Integer.valueOf(text));
                        }
                    }

                    // 过期时间
                    else if ("ExpirationTime".equals(localName)) {
                        orderInfo.setExpirationTime(text);
                    }

                    // 描述
                    else if ("Description".equals(localName)) {
                        orderInfo.setDesc(text);
                    }

                    // 货币
                    else if ("Currency".equals(localName)) {
                        orderInfo.setCurrency(text);
                    }

                    // error code
                    else if ("ErrorCode".equals(localName)) {
                        // Only non-zero codes are written, so a later ErrorCode of 0 never clears
                        // an earlier error.
                        if (StringUtils.toInt(text) != 0) {
                            code = StringUtils.toInt(text);
                        }

                    }
                }
            });

        } catch (Exception e) {
            // With orderInfo null, the package-URL fallback below cannot apply, so parse failures
            // always fail the callback.
            orderInfo = null;
            code = 6;
        } finally {

            // For example, ErrorCode 5 with PACKAGE_ORDER_URL set overwrites the order type with 3
            // and reports success; without that URL, the callback fails with PlayException(655,
            // getErrorHeader(), 5).
            if (code != 0) {

                // 判断包月url是否为空
                if (orderInfo != null && !StringUtils.isBlank(ItvContext
                        .getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL"))) {
                    orderInfo.setUrlOrderType(3);
                    getCallback().success(this);
                } else {

                    PlayException ex = PlayException.createException(655,
                            getErrorHeader(), code);
                    getCallback().failure(this, ex);
                }
            } else {
                getCallback().success(this);
            }
        }
    }

    @Override
    public void onFailure(Throwable error) {
        code = -1;
        // Uses the HTTP status for an HttpResponseException, and 1 for any other error.
        int errorCode = (error instanceof HttpResponseException) ? ((HttpResponseException) error).getStatusCode()
                : 1;

        PlayException ex = PlayException.createException(651,
                3, errorCode);
        getCallback().failure(this, ex);
    }

    @Override
    public String setPath() {
        // Same endpoint as the purchase request; the Cmd element selects the operation.
        return "ProductOrderServices.ashx";
    }

}
