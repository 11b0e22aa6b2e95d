package com.renvivex.module.user;

/**
 * Result of a module call. message is usually ErrorResponse JSON: the server's error body, or one
 * built locally with code 999.
 */
public interface ModuleHandler<T> {
    void onSuccess(T entity);

    void onFailure(int code, String message);

    void onException(Exception e);
}
