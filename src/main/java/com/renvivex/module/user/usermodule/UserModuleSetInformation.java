/*
 * Updates the signed-in user's profile by PATCHing only those fields of the given User that carry
 * a value. start() refuses to run without a cached user. It then builds a form from the User's
 * fields, each guarded by its own test, and sends it. A 201 reply is decoded as a User, given the
 * cached user's token, stored through UserModule.setUser and passed to onSuccess. Other statuses
 * go to onFailure and transport errors to onException.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * 设置用户信息
 */
public class UserModuleSetInformation extends ModuleBase {

    private final static String UrlTpl = "%s/user/api/v1/users/{uid}/information";
    /**
     * Used as a partial update: fields left null, empty or with sex at -1 are not sent, so the
     * server receives only what the caller filled in.
     */
    private User user;
    private ModuleHandler<User> moduleHandler;

    /**
     * 设置用户资料
     * @param context 上下文对象
     * @param user 资料
     * @param moduleHandler 回调接口
     */
    public UserModuleSetInformation(Context context, User user, ModuleHandler<User> moduleHandler) {
        super(context);
        this.user = user;
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        if (UserModule.getUser() == null){
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setErrorNo(99997);
            errorResponse.setErrorMsg("请先登录您的账号");
            moduleHandler.onFailure(999,new Gson().toJson(errorResponse));
        } else {
            FormEncodingBuilder builder = new FormEncodingBuilder();
            // Nickname, realname, avatar and homeimage are skipped when null or empty, so an empty
            // string cannot be used to clear them through this request.
            if (user.getNickName() != null && ! user.getNickName().equals("")){
                builder.add("nickname",user.getNickName());
            }
            if (user.getRealName() != null && ! user.getRealName().equals("")){
                builder.add("realname",user.getRealName());
            }
            // Sex is skipped only when it equals -1; any other number, including 0, is sent as its
            // decimal string, e.g. 1 becomes "1".
            if (user.getSex() != -1){
                builder.add("sex",user.getSex() +"");
            }
            // Birthday and the five extra fields are checked for null only, so an empty string is
            // still sent and reaches the server as an empty value.
            if (user.getBirthday() != null){

                builder.add("birthday",user.getBirthday());
            }
            if (user.getAvatar() != null && ! user.getAvatar().equals("")){
                builder.add("avatar",user.getAvatar());
            }
            if (user.getHomeImage() != null && ! user.getHomeImage().equals("")) {
                builder.add("homeimage", user.getHomeImage());
            }
            if (user.getExtra_1() != null){
                builder.add("extra_1",user.getExtra_1());
            }
            if (user.getExtra_2() != null){
                builder.add("extra_2",user.getExtra_2());
            }
            if (user.getExtra_3() != null){
                builder.add("extra_3",user.getExtra_3());
            }
            if (user.getExtra_4() != null){
                builder.add("extra_4",user.getExtra_4());
            }
            if (user.getExtra_5() != null){
                builder.add("extra_5",user.getExtra_5());
            }

            // If every check skips, the form is built with no fields and the PATCH is still sent.
            RequestBody body = builder.build();
            Request request = new CBSUserRequest(String.format(UrlTpl,Global.getServerHost()))
                    .setDecoder(new GsonDecoder(User.class))
                    .patch(body)
                    .setResponseHandler(new ResponseHandler() {
                        @Override
                        public void onResponse(Response response) {
                            if (response.getCode() == 201) {
                                // This local user shadows the field holding the caller's input; it
                                // is the server's decoded copy.
                                User user = (User) response.getResult();
                                // The cached user's token overwrites whatever the decoded reply
                                // holds, so the stored user keeps its existing token; the null
                                // check covers the cache being empty by the time the reply
                                // arrives.
                                if (UserModule.getUser() != null) {
                                    user.setToken(UserModule.getUser().getToken());
                                }
                                UserModule.setUser(user);
                                moduleHandler.onSuccess(user);
                            } else {
                                moduleHandler.onFailure(response.getCode(), response.getResult().toString());
                            }
                        }

                        @Override
                        public void onException(Request request, Exception e) {
                            moduleHandler.onException(e);
                        }
                    });
            httpClient.send(request);
        }
    }
}
