/*
 * Places a payment order with the server, runs the returned order parameters through the Alipay
 * SDK off the main thread, and reports the outcome to a PayHandler. pay() posts the goods type, a
 * fixed pay type of 1 and the goods id. Because this object is the request's response handler, the
 * decoded AlipayOrder arrives at onSuccess. onSuccess starts an AsyncTask: payV2 runs in
 * doInBackground, and onPostExecute, back on the UI thread, notifies the handler and posts the
 * SDK's result map to a second endpoint. Server errors reach onFailure and transport errors reach
 * onException.
 */
package com.renvivex.android.module.paykit.alipay;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.renvivex.android.module.paykit.PayHandler;
import com.renvivex.android.module.paykit.alipay.entity.AlipayOrder;
import com.renvivex.android.module.paykit.entity.Order;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.Map;

public class AlipayService extends SimpleResponseHandler<AlipayOrder> {

    private static final String OrderUrl = "/pay/api/v1/users/{uid}/alipayorders";

    /**
     * Receives the raw SDK result map after each payV2 call that returned a non-null map, whether
     * the payment succeeded or not.
     */
    private static final String AsyncResultUrl = "/pay/api/v1/users/{uid}/alipaysyncresults";

    private Gson gson = new Gson();

    protected HttpClient httpClient = new HttpClient();

    protected CBSActivity activity = null;

    protected int goodsType = -1;

    protected int goodsId = -1;

    protected PayHandler payHandler = null;

    public AlipayService(CBSActivity activity, int goodsType, int goodsId, PayHandler payHandler) {
        this.activity = activity;
        this.goodsType = goodsType;
        this.goodsId = goodsId;
        this.payHandler = payHandler;
    }

    public void setDebug(boolean open) {
        httpClient.setDebug(open);
    }

    public void pay() {
        RequestBody requestBody = new FormEncodingBuilder()
                .add("goodstype", "" + goodsType)
                .add("paytype", "1")
                .add("goodsid", "" + goodsId)
                .build();

        // setResponseHandler(this) routes the reply to this object's onSuccess, onFailure or
        // onException.
        Request request = new CBSUserUIRequest(activity, Global.getServerHost() + OrderUrl)
                .post(requestBody)
                .setDecoder(new GsonDecoder<AlipayOrder>(AlipayOrder.class))
                .setResponseHandler(this);

        httpClient.send(request);
    }
    
    @Override
    public void onSuccess(AlipayOrder alipayOrder) {
        // payV2 blocks, so it runs off the UI thread; a new task is created per order because an
        // AsyncTask instance can execute only once.
        AliPayAsyncTask task = new AliPayAsyncTask();
        task.execute(alipayOrder);
    }

    @Override
    public void onFailure(int code, String message) {
        // The server's refusal comes as an ErrorResponse; the handler gets its errorMsg.
        try {
            // If the body is not JSON, or parses to null, the exception is swallowed and the raw
            // message is passed on unchanged.
            message = gson.fromJson(message, ErrorResponse.class).getErrorMsg();
        } catch (Exception e) {
        }
        payHandler.onFailure(code, message);
    }

    @Override
    public void onException(Request request, Exception e) {
        // Base handling runs first, then the PayHandler sees the same exception.
        super.onException(request, e);
        payHandler.onException(e);
    }

    private class AliPayAsyncTask extends AsyncTask<AlipayOrder, Object, AliPayAsyncTask.AsyncResult> {
        /**
         * Carries the order together with the SDK result from the background thread to
         * onPostExecute.
         */
        class AsyncResult {
            public Order order;
            private Map<String, String> result;
        }

        @Override
        protected AsyncResult doInBackground(AlipayOrder... alipayOrder) {
            PayTask alipay = new PayTask(activity);
            AlipayOrder order = alipayOrder[0];
            Map<String, String> result = alipay.payV2(order.getParam(), true);
            AsyncResult asyncResult = new AsyncResult();
            asyncResult.order = order;
            asyncResult.result = result;
            return asyncResult;
        }

        @Override
        protected void onPostExecute(AsyncResult asyncResult) {
            // A null map skips the server report and yields the fixed code 999 with a generic
            // message.
            if (asyncResult.result != null) {

                if (TextUtils.equals(asyncResult.result.get("resultStatus"), "9000")) {
                    payHandler.onSuccess(asyncResult.order);
                } else {
                    // Any status other than "9000" becomes the failure code, parsed as an int,
                    // with the SDK's memo as the message.
                    payHandler.onFailure(Integer.parseInt(asyncResult.result.get("resultStatus")), asyncResult.result.get("memo"));
                }
                // The report is sent after the handler is notified, in both branches; the whole
                // map is serialised to JSON in "value", and no response handler is set, so the
                // reply is not processed here.
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("orderid", "" + asyncResult.order.getId())
                        .add("value", gson.toJson(asyncResult.result))
                        .build();

                Request request = new CBSUserUIRequest(activity, Global.getServerHost() + AsyncResultUrl)
                        .post(requestBody);

                httpClient.send(request);
            } else {
                payHandler.onFailure(999, "未知错误, 请稍后再试");

            }
        }
    }

}
