/*
 * Fetches the current user's account details with an XML command that carries the token from
 * ItvContext, and fills a UserInfo from the XML reply. A SAX handler collects each element's text
 * and copies the known fields. A non-zero ErrorCode aborts the parse and turns the result into a
 * failure, with userInfo set to null.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import app.adverts.net.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.UserInfo;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserInfoRequest extends AbsAaaXmlRequest
{
    /**
     * Stored only; nothing shown here reads it.
     */
    public Context ctx;
    
    /**
     * Null until a response arrives and null again after a failed parse; a reply missing some
     * fields leaves them unset.
     */
    public UserInfo userInfo;
            
    public UserInfoRequest(Context ctx) 
    {
        this.ctx = ctx;
    }
    
    public UserInfo getUserInfo() 
    {
        return this.userInfo;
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
    	// The token is read from ItvContext when the body is built, so a login must have synced
    	// the context first.
    	body.append("<UserToken>").append(ItvContext.getToken()).append("</UserToken> \n");
    	body.append("<Cmd>GetUserInfo</Cmd> \n");
    	body.append("</Request>");
    	byte[] reqBody = null;
    	try {
    		// UTF-8 is a charset every Java platform must support, so the empty catch is not
    		// reached in practice.
    		reqBody = body.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}
        // The XML is sent as it is under a multipart/form-data type, with no multipart boundaries.
        return RequestBody.create(MediaType.parse("multipart/form-data"),  reqBody);
    }
    
    @Override
    public void onSuccess(String response){
        try 
        {
            userInfo = new UserInfo();
            
            Xml.parse(response, new DefaultHandler()
            {        
                public StringBuffer _cdata = new StringBuffer();
                
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
                {
                	// The buffer is reset at each opening tag, so endElement sees only the text
                	// since the last opening tag.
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
                    String cdata = _cdata.toString().trim();                    

                    // Blank elements are ignored, including parents whose text since their last
                    // child is only whitespace.
                    if ( StringUtils.isBlank(cdata) ) return ;                    
                    // Matched by local name at any depth; if a name occurs twice, the later
                    // non-blank value wins.
                    if ( "UserId".equals(localName) )
                    {
                        userInfo.setUserId(cdata);
                    } 
                    else if ("UserName".equals(localName)) 
                    {
                    	userInfo.setUserName(cdata);
                    } 
                    else if ("StbNum".equals(localName)) 
                    {
                    	userInfo.setStbNum(cdata);
                    } 
                    else if ("MobilePhone".equals(localName)) 
                    {
                    	userInfo.setMobilePhone(cdata);
                    } 
                    else if ("HomePhone".equals(localName)) 
                    {
                    	userInfo.setHomePhone(cdata);
                    } 
                    else if ("Email".equals(localName)) 
                    {
                    	userInfo.setEmail(cdata);
                    } 
                    else if ("ZipCode".equals(localName)) 
                    {
                    	userInfo.setZipCode(cdata);
                    } 
                    else if ("Address".equals(localName)) 
                    {
                    	userInfo.setAddress(cdata);
                    }
                    else if ("ErrorCode".equals(localName))
                    {
                        // Throwing stops the parse at once, so fields after ErrorCode are never
                        // read, and the catch below reports the failure.
                        if ( StringUtils.toInt(cdata) != 0 )
                            throw new SAXException("ErrorCode : " + cdata);                        
                    }
                }
            });
            
            // Reached only when the whole document parsed without a non-zero ErrorCode.
            getCallback().success(UserInfoRequest.this);
            
        } catch (SAXException e) {
            this.userInfo = null;
            getCallback().failure(UserInfoRequest.this, e);
        }        
    }

    @Override
    public void onFailure(Throwable e)
    {
        getCallback().failure(UserInfoRequest.this, e);
    }
}
