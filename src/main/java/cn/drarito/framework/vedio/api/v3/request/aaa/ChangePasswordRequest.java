package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 修改密码: asks the AAA to replace the user's password. The AAA's ErrorCode (0 = changed) is
 * kept for the caller.
 */
public class ChangePasswordRequest extends AbsAaaXmlRequest
{
    public Context ctx;
    public String oldPassword;
    public String newPassword;
    public int errorCode = -1;

    public ChangePasswordRequest(Context ctx, String oldPassword, String newPassword)
    {
        this.ctx = ctx;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    public int getErrorCode()
    {
        return this.errorCode;
    }

    public String getNewPassword()
    {
        return this.newPassword;
    }

    @Override
    public String setPath() {
        return "UserAccountServices.ashx";
    }

    @Override
    public RequestBody getRequestBody()
    {
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
    	body.append("<Request> \n");
    	body.append("<UserToken>").append(ItvContext.getToken()).append("</UserToken> \n");
    	body.append("<Cmd>ModifyPassword</Cmd> \n");
    	body.append("<OldPassword>").append(escapeXml(oldPassword)).append("</OldPassword> \n");
    	body.append("<NewPassword>").append(escapeXml(newPassword)).append("</NewPassword> \n");
    	body.append("</Request>");
    	byte[] reqBody = null;
    	try {
    		reqBody = body.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}
        return RequestBody.create(MediaType.parse("multipart/form-data"),  reqBody);
    }

    private static String escapeXml(String s)
    {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    @Override
    public void onSuccess(String response){
        try
        {
            Xml.parse(response, new DefaultHandler()
            {
                public StringBuffer _cdata = new StringBuffer();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
                {
                	_cdata = new StringBuffer();
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException
                {
                    _cdata.append(new String(ch, start, length));
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException
                {
                    if ( "ErrorCode".equals(localName) )
                    {
                        errorCode = StringUtils.toIntOrDefault(_cdata.toString().trim(), -1);
                    }
                }
            });

            getCallback().success(ChangePasswordRequest.this);

        } catch (SAXException e) {
            getCallback().failure(ChangePasswordRequest.this, e);
        }
    }

    @Override
    public void onFailure(Throwable e)
    {
        getCallback().failure(ChangePasswordRequest.this, e);
    }
}
