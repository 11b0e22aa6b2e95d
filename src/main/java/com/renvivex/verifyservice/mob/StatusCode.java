/*
 * Maps SMS server status codes to user-facing Chinese messages for failure callbacks. getMessage
 * gives related codes one shared text and gives every other code a generic text that includes the
 * number.
 */
package com.renvivex.verifyservice.mob;

/*
 * 服务器错误返回码定义
 */
public class StatusCode {

    /**
     * Success, EmptyVerifyCode and InvalidVerifyCode have no case in getMessage, so they also get
     * the generic text.
     */
    public static final int Success = 200;
    public static final int EmptyAppKey = 405;
    public static final int InvalidAppKey = 406;

    public static final int EmptyPhone = 456;
    public static final int InvalidPhone = 457;
    public static final int EmptyVerifyCode = 466;
    public static final int InvalidVerifyCode = 468;

    public static final int FrequentRequest = 467;
    public static final int ServerModeIsOff = 474;

    public static final int Unknown = 999;

    /**
     * For example, 405 and 406 return the same app-settings text, while 474, 999 or an unlisted
     * 500 fall to the default branch and return that number inside the generic message.
     */
    public static String getMessage(int code) {
        String message;
        switch (code) {
            case EmptyAppKey:
            case InvalidAppKey:
                message = "应用设置不正确,请重启应用";
                break;
            case EmptyPhone:
            case InvalidPhone:
                message = "手机号码不正确";
                break;
            case FrequentRequest:
                message = "操作太频繁,请稍后再试";
                break;
            case ServerModeIsOff:
            case Unknown:
            default:
                message = "code(" + code + "),未知错误,请与客服联系";
        }
        return message;
    }
}
