/*
 * Sends a per-device-model authentication request and turns the JSON reply into a ModelParams
 * object. setParm adds the model and MAC to the base parameters, while setPath and setDomain
 * choose the endpoint. onSuccess checks ErrorInfo first, fills a new ModelParams and then calls
 * the callback. If the reply carries a non-zero ErrorCode, the callback fails and mModelParams is
 * left as it was, so getModelParams returns null until a successful reply has been parsed.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import app.itv.core.ItvFramework;

import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 鉴权配置
 */
public class ModelAuthenticateRequest extends AbsAaaRequest {

    public String mDeviceModel = null;
    public String mMacAddress = null;
    /**
     * Stays null until onSuccess parses a reply with no non-zero error code, and each such reply
     * replaces it with a fresh instance.
     */
    public ModelParams mModelParams = null;

    public ModelAuthenticateRequest(String deviceModel,String macAddress  ){
        mDeviceModel = deviceModel;
        mMacAddress = macAddress;
    }

    /**
     * 获取模式下参数信息
     * @return
     */
    public ModelParams getModelParams(){
        return mModelParams;
    }

    @Override
    public void onSuccess(JSONObject body) {

        // A missing ErrorInfo object counts as success; only a present block whose ErrorCode is
        // not 0 causes failure.
        JSONObject errCodeInfo = body.getJSONObject("ErrorInfo");

        // 发现错误信息
        if (errCodeInfo != null){
            //  错误码中存在错误
            int code = errCodeInfo.getIntValue("ErrorCode");

            if (code != 0){
                // The error code text becomes the exception message.
                getCallback().failure(this, new IllegalAccessException(errCodeInfo.getString("ErrorCode")));
                return;
            }
        }

        mModelParams = new ModelParams();
        // fastjson's primitive getters return 0 or false for absent keys, so a reply without Begin
        // gives begin 0, not the field's -1 default.
        mModelParams.setBegin(body.getIntValue("Begin"));
        mModelParams.setLength(body.getIntValue("Length"));
        mModelParams.setLoginType(body.getString("LoginType"));
        mModelParams.setMcidPrefix(body.getString("McidPrefix"));
        mModelParams.setMqttEnable(body.getBooleanValue("MqttEnable"));
        // IsSetTime is numeric and only the value 1 maps to true; 0, 2 or a missing key all give
        // false.
        mModelParams.setSetTime(body.getIntValue("IsSetTime") == 1);
        mModelParams.setTitle(body.getString("Title"));

        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        // Starts from the base map so the parent's parameters are kept, and Model and mac
        // overwrite any keys of the same name.
        Map<String, String> parmMap = super.setParm();
        parmMap.put("Model", mDeviceModel);
        parmMap.put("mac", mMacAddress);

        return parmMap;
    }

    @Override
    public String setPath() {
        return "ModelAuthenticate.ashx";
    }

    @Override
    public String setDomain() {
        return ItvFramework.getClientId();
    }

    /**
     * Inner (non-static) holder, so each instance belongs to an enclosing request; the -1, null
     * and false defaults show only for instances built outside onSuccess.
     */
    public class ModelParams{
        public int begin = -1;
        public int length = -1;
        public String loginType = null;
        public String mcidPrefix = null;
        public boolean mqttEnable = false;
        public boolean isSetTime = false;
        public String title = null;

        public void setBegin(int age){
            begin = age;
        }

        public void setLength(int age){
            length = age;
        }

        public void setLoginType(String age){
            loginType = age;
        }

        public void setMcidPrefix(String age){
            mcidPrefix = age;
        }

        public void setMqttEnable(boolean age){
            mqttEnable = age;
        }

        public void setSetTime(boolean age){
            isSetTime = age;
        }

        public void setTitle(String age){
            title = age;
        }


        public int getBegin(){
            return begin;
        }

        public int getLength(){
            return length;
        }

        public String getLoginType(){
            return loginType;
        }

        public String getMcidPrefix(){
            return mcidPrefix;
        }

        public boolean isMqttEnable(){
            return mqttEnable;
        }

        public boolean isSetTime(){
            return isSetTime;
        }

        public String getTitle(){
            return title;
        }
    }
}
