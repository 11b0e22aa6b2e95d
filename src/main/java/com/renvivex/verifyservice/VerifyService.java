/*
 * Contract for requesting an SMS verification code for a phone number, with the outcome reported
 * later through a callback.
 */
package com.renvivex.verifyservice;

public interface VerifyService {

    void getVerifyCode(String phoneNum, VerifyServiceHandler handler);

    void setDebug(boolean debug);
}
