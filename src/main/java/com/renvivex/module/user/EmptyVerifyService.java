/*
 * A VerifyService that does nothing; getVerifyCode never calls its callback, so neither a code nor
 * a failure arrives.
 */
package com.renvivex.module.user;

import com.renvivex.verifyservice.VerifyService;
import com.renvivex.verifyservice.VerifyServiceHandler;

public class EmptyVerifyService implements VerifyService {
    @Override
    public void setDebug(boolean isDebug) {

    }

    @Override
    public void getVerifyCode(String phone, VerifyServiceHandler callback) {

    }
}
