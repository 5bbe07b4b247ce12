package cn.drarito.framework.vedio.api.v3.request.aaa;

import app.adverts.net.StringUtils;

import java.util.Locale;

/**
 * 手机登录: the set-top box's login flow (user centre, logout of the old token, authentication,
 * EPG config) for the phone, whose user and password are typed in rather than bound to the
 * device. A blank user logs in anonymously, which is also how the phone logs off.
 */
public class MobileLogin extends StbLogin
{
    public String userId;
    public String userPwd;

    /**
     * @param oldToken the token of the last login, logged out first (the saved Last_Token)
     */
    public MobileLogin(String userId, String userPwd, String oldToken)
    {
        this.userId = userId;
        this.userPwd = userPwd;
        this.oldToken = oldToken;
    }

    @Override
    public boolean isAnonymous() {
        return StringUtils.isBlank(userId) || ANONYMOUS.equals(userId.toUpperCase(Locale.getDefault()));
    }

    /**
     * The user centre answers with the device's account; the phone authenticates with the typed
     * one, or as ANONYMOUS.
     */
    @Override
    protected void requestAuthenticate()
    {
        mCtx.put("cn.drarito.api.config.auth.USER_ID", isAnonymous() ? ANONYMOUS : userId);
        mCtx.put("cn.drarito.api.config.auth.USER_PWD", userPwd);
        super.requestAuthenticate();
    }
}
