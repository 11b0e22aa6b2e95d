package com.renvivex.android.module.paykit.alipay.entity;

import com.renvivex.android.module.paykit.entity.Order;

/**
 * An Alipay order: param is the signed order string handed to the Alipay SDK.
 */
public class AlipayOrder extends Order {

    private String param;

    public String getParam() {
        return param;
    }
}
