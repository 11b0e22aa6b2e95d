package com.renvivex.android.module.paykit;

import com.renvivex.android.module.paykit.entity.Order;

public interface PayHandler {

    void onSuccess(Order order);

    /**
     * @param message text to show the user
     */
    void onFailure(int code, String message);

    void onException(Exception e);
}
