/*
 * Checks a phone number and verification code with the verify service, optionally first requiring
 * that the signed-in user's username equals that phone. When needCheck is true, start() fails
 * early with code 999 and returns before any request if there is no cached user (errorNo 99997) or
 * the names differ (errorNo 99996). Otherwise, or when needCheck is false, it sends a CBSRequest
 * rather than the CBSUserRequest used by the other user calls. A SimpleResponseHandler forwards
 * success, failure and exception unchanged to the ModuleHandler.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.google.gson.Gson;

/**
 * 校验验证码是否正确，若needCheck为false则不进行当前用户和用户名是否一致的校验
 */
public class UserModuleVerifyCode extends ModuleBase {

    /**
     * Placeholders are filled in order: server host, then code, then phone, matching the format
     * arguments below.
     */
    private static final String UrlTpl = "%s/verify/api/v1/code?code=%s&phone=%s";

    private String phone;
    private String verifyCode;
    private boolean needCheck;
    private ModuleHandler moduleHandler;

    /**
     * 校验验证码是否正确，若needCheck为false则不进行当前用户和用户名是否一致的校验
     * @param context 上下文关联
     * @param phone 用户名
     * @param verifyCode 验证码
     * @param needCheck 是否需要参与用户名校验
     * @param moduleHandler 回调接口 不可为空
     */
    public UserModuleVerifyCode(Context context, String phone, String verifyCode, boolean needCheck, ModuleHandler moduleHandler) {
        super(context);
        this.phone = phone;
        this.verifyCode = verifyCode;
        this.needCheck = needCheck;
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        if (needCheck){
            if (UserModule.getUser() == null){
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrorNo(99997);
                errorResponse.setErrorMsg("请先登录您的账号");
                moduleHandler.onFailure(999,new Gson().toJson(errorResponse));
                return;
            } else {
                User user = UserModule.getUser();
                // The comparison uses String.equals, so it is exact and case-sensitive.
                if (!user.getUserName().equals(phone)){
                    ErrorResponse errorResponse = new ErrorResponse();
                    errorResponse.setErrorNo(99996);
                    errorResponse.setErrorMsg("用户名不匹配");
                    moduleHandler.onFailure(999,new Gson().toJson(errorResponse));
                    return ;
                }
            }
        }
        // String.format inserts code and phone as given, without URL encoding, so they are
        // expected to be URL-safe already.
        Request request = new CBSRequest(String.format(UrlTpl,Global.getServerHost(),verifyCode,phone))
                .setResponseHandler(new SimpleResponseHandler() {
                    // Which status counts as success is left to SimpleResponseHandler; this module
                    // adds no status check of its own.
                    @Override
                    public void onSuccess(Object entity) {
                        moduleHandler.onSuccess(entity);
                    }

                    @Override
                    public void onFailure(int code, String content) {
                        moduleHandler.onFailure(code,content);
                    }

                    @Override
                    public void onException(Request request, Exception e) {
                        moduleHandler.onException(e);
                    }
                });
        httpClient.send(request);
    }
}
