/*
 * A ModuleHandler whose callbacks do nothing; UserModule passes it wherever a caller omits a
 * handler.
 */
package com.renvivex.module.user;

public class DefaultModuleHandler implements ModuleHandler {
    @Override
    public void onSuccess(Object entity) {

    }

    @Override
    public void onFailure(int code, String message) {

    }

    @Override
    public void onException(Exception e) {

    }
}
