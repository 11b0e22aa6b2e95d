package com.renvivex.android.module.paykit;

import com.renvivex.android.module.paykit.alipay.AlipayService;
import com.renvivex.application.activity.CBSActivity;

/**
 * Entry point of a payment: picks the channel by payType and runs it.
 */
public class PayKit {

    /** Alipay. */
    public static final int PayTypeAlipay = 1;

    /**
     * @param goodsType what is bought, e.g. 1 = top-up
     * @param goodsId   which one of that kind
     */
    public static void pay(CBSActivity activity, int payType, int goodsType, int goodsId, PayHandler payHandler) {
        if (payType == PayTypeAlipay) {
            new AlipayService(activity, goodsType, goodsId, payHandler).pay();
        } else {
            payHandler.onFailure(999, "暂不支持该支付方式");
        }
    }
}
