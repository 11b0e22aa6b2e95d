/*
 * Callback that receives either a verification code or a numeric failure code with its message.
 */
package com.renvivex.verifyservice;

public interface VerifyServiceHandler {

    void onCodeReceived(String code);

    void onFailure(int code, String message);
}
