// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), which no registry serves. Written
// from its caller (AlipayService). No payment can be made here: payV2 always answers "not paid"
// (6001) unless a test sets paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /**
     * Only tests may set this; then payV2 answers paid (9000).
     */
    public static volatile boolean paid = false;

    public PayTask(Activity activity) {
    }

    /**
     * Blocks like the SDK, so call it off the UI thread. Answers resultStatus, memo and result.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (paid) {
            result.put("resultStatus", "9000");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "支付未完成");
        }
        result.put("result", "");
        return result;
    }
}
