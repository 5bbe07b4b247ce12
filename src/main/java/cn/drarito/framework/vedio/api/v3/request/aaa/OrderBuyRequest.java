/*
 * Places a purchase order for the video held in an OrderInfo. getRequestBody builds an XML
 * OrderProgram command with the user token, the content id, a checksum from checkNum and an
 * optional play type. onSuccess reads ErrorCode and ErrorMsg from the XML reply with a SAX
 * handler, storing them in code and errorMessage. Those two fields then decide whether the
 * callback gets success or a PlayException, so getCode and getErrorMessage are meaningful only
 * after a callback has fired. Transport failures go through onFailure, which reports them under a
 * different error number.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import app.adverts.net.StringUtils;
import app.error.PlayException;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;

import org.apache.http.client.HttpResponseException;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 购买  <br>
 *
 * <pre>
 * 					   
 *&nbsp; &nbsp;           // 1.构造一个购买
 *&nbsp; &nbsp;           IRequest bReq = new OrderBuyRequest (this,orderInfo,1);
 *&nbsp; &nbsp;
 *&nbsp; &nbsp;           // 2.发起一个异步请求
 *&nbsp; &nbsp;           bReq.request(new IRequest.RequestCallback() {
 *&nbsp; &nbsp;                   
 *&nbsp; &nbsp;                   &#064;Override
 *&nbsp; &nbsp;                    public void failure(IRequest Req,Throwable error) {
 *&nbsp; &nbsp;                   
 *&nbsp; &nbsp;                    }
 *&nbsp; &nbsp;                   
 *&nbsp; &nbsp;                    &#064;Override
 *&nbsp; &nbsp;                    public void success(IRequest Req) {
 *&nbsp; &nbsp;                            
 *&nbsp; &nbsp;                    }
 *&nbsp; &nbsp;          });
 * </pre>
 *
 *
 */
public class OrderBuyRequest extends AbsAaaXmlRequest {

    public Context ctx = null;
    public OrderInfo orderInfo = null;
    /**
     * Starts at -1, so a reply with no ErrorCode element is reported as a failure; only an
     * explicit 0 yields success.
     */
    public int code = -1;
    public String errorMessage = null;
    /**
     * Values above 0 are sent as PlayType; 0 or a negative value omits the element.
     */
    public int pk = 1;

    public OrderBuyRequest(Context context, OrderInfo _orderInfo, int pk) {
        orderInfo = _orderInfo;
        ctx = context;
        this.pk = pk;

    }

    /**
     * 获取code <br>
     * 当request的tCallback中success or failure的句柄有效时,才能返回正确的结果
     *
     * @return
     */
    public int getCode() {
        return code;
    }

    /**
     * 获取错误消息<br>
     * 当request的tCallback中success or failure的句柄有效时,才能返回正确的结果
     *
     * @return
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /*
     * XML请求，组成xmlBody
     */
    @Override
    public RequestBody getRequestBody() {

        String token = ItvContext.getToken();
        // orderInfo and its video info must be non-null, otherwise this throws before any XML is
        // built.
        String contentID = this.orderInfo.getVedioInfo().getId();

        StringBuffer sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
        sb.append("<Request>");
        sb.append("<UserToken>");
        sb.append(token);
        sb.append("</UserToken> \n");

        sb.append("<Cmd>OrderProgram</Cmd> \n");
        sb.append("<ContentID>");
        sb.append(contentID);
        sb.append("</ContentID> \n");

        // 校验的算法：token前三位的ascii和，ID的前八位的ascii和，再加上12315
        sb.append("<CheckNum>");
        // checkNum reads fixed positions, so the token needs at least 3 characters and the id at
        // least 8, or a StringIndexOutOfBoundsException is thrown.
        sb.append(checkNum(token, contentID));
        sb.append("</CheckNum> \n");

        if (pk > 0) {
            sb.append("<PlayType>");
            sb.append(pk);
            sb.append("</PlayType> \n");
        }
        sb.append("</Request>");

        byte[] b = null;
        try {
            // UTF-8 is a charset every Java runtime must support, so this catch is not reached in
            // practice.
            b = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return RequestBody.create(MediaType.parse("multipart/form-data"), b);
    }

    /*
     * 请求成功，解析数据
     */
    @Override
    public void onSuccess(ResponseBody entity) {

        String body = null;
        try {
            // If reading fails, body stays null and Xml.parse throws; the outer catch then sets
            // code to 6.
            body = entity.string();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {

            Xml.parse(body, new DefaultHandler() {

                // 当前的文本内容
                public StringBuffer currText = new StringBuffer();

                /*
                 * 元素开始的回调
                 */
                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) throws SAXException {
                    // Each element starts with an empty buffer, so endElement of a leaf such as
                    // ErrorCode sees only that leaf's text.
                    currText = new StringBuffer();
                }

                /*
                 * 接收字符块的回调方法；SAX解析器可能会为一次持续的字符调用多次该方法（例如，如果父实体被首先被外部实体解析，然后返回）
                 */
                @Override
                public void characters(char[] ch, int start, int length)
                        throws SAXException {
                    // The parser may deliver one text run in several chunks, so the chunks are
                    // appended rather than assigned.
                    currText.append(new String(ch, start, length));
                }

                /*
                 * 元素结束的回调
                 */
                @Override
                public void endElement(String uri, String localName,
                                       String qName) throws SAXException {

                    String text = currText.toString().trim();
                    // Blank elements are ignored, so an empty ErrorCode leaves code at its earlier
                    // value of -1.
                    if (StringUtils.isBlank(text)) {
                        return;
                    }

                    if ("ErrorCode".equals(localName)) {
                        code = StringUtils.toInt(text);
                    } else if ("ErrorMsg".equals(localName)) {
                        errorMessage = text;
                    }
                }
            });

        } catch (Exception e) {
            // Any parse failure, including a null body, is reported as code 6.
            code = 6;
        } finally {
            // Runs after either the parse or the catch, so each onSuccess triggers exactly one
            // callback. For example, ErrorCode 0 gives success, while ErrorCode 12 with ErrorMsg
            // "x" gives a failure with PlayException(655, 3, 12) carrying "x".
            if (code != 0) {
                PlayException ex = PlayException.createException(655,
                        3, code);
                ex.setServerErrorMessage(errorMessage);
                getCallback().failure(this, ex);
            } else {
                getCallback().success(this);
            }
        }
    }

    /**
     * 校验的算法：token前三位的ascii和，ID的前八位的ascii和，再加上12315
     *
     * @param token
     * @param id
     * @return
     */
    public static int checkNum(String token, String id) {
        int res = 0;
        for (int i = 0; i < 3; i++) {
            // Sums char values. For a token starting "abc" this gives 97+98+99=294; for id
            // "00000001" it gives 48*7+49=385; the method returns 294+385+12315=12994.
            res += token.charAt(i);
        }
        for (int i = 0; i < 8; i++) {
            res += id.charAt(i);
        }
        return res + 12315;
    }

    @Override
    public void onFailure(Throwable error) {

        // Uses the HTTP status when the error is an HttpResponseException, for example 404, and 1
        // otherwise, under error number 651.
        code = -1;
        int errorCode = (error instanceof HttpResponseException) ? ((HttpResponseException) error).getStatusCode()
                : 1;

        PlayException ex = PlayException.createException(651,
                3, errorCode);
        getCallback().failure(this, ex);
    }

    @Override
    public String setPath() {
        // Same endpoint as the price query; the Cmd element in the body tells the two requests
        // apart.
        return "ProductOrderServices.ashx";
    }

}
