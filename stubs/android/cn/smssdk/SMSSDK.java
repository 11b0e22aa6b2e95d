// Stand-in for the Mob SMS SDK (cn.smssdk), which no registry serves. Written from its callers
// (MobVerifyService, StatusCode): getVerificationCode asks the app's server to send the code,
// POST {server}/smsstub/api/v1/codes with form fields country and phone, on a worker thread.
// The server checks the code later; the client never makes one up.
package cn.smssdk;

import android.content.Context;

import com.renvivex.applicationutils.Global;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {

    private static final int EVENT_GET_VERIFICATION_CODE = 2;
    private static final int RESULT_COMPLETE = -1;
    private static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

    public static void initSDK(Context context, String appKey, String appSecret) {
        // Nothing to set up: the app's server sends the codes.
    }

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    /**
     * Reports event 2 complete when the server answers 2xx; any other answer fails with
     * {"status":httpCode}, and a network error fails with that error.
     */
    public static void getVerificationCode(final String country, final String phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String server = System.getProperty("medicalnote.server");
                if (server == null) {
                    server = Global.getServerHost();
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + "/smsstub/api/v1/codes").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(("country=" + URLEncoder.encode(country, "UTF-8")
                            + "&phone=" + URLEncoder.encode(phone, "UTF-8")).getBytes("UTF-8"));
                    out.close();
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    if (code / 100 == 2) {
                        notifyHandlers(RESULT_COMPLETE, null);
                    } else {
                        notifyHandlers(RESULT_ERROR, new Throwable("{\"status\":" + code + "}"));
                    }
                } catch (IOException e) {
                    notifyHandlers(RESULT_ERROR, e);
                }
            }
        }).start();
    }

    private static void notifyHandlers(int result, Object data) {
        for (EventHandler handler : handlers) {
            handler.afterEvent(EVENT_GET_VERIFICATION_CODE, result, data);
        }
    }
}
