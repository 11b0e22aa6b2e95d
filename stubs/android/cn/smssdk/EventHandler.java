// Stand-in for the Mob SMS SDK's EventHandler (cn.smssdk), which no registry serves. Written from
// its callers (MobVerifyService): SMSSDK calls afterEvent on every registered handler.
package cn.smssdk;

public class EventHandler {

    /**
     * @param event  2: a code was asked for
     * @param result -1: done; otherwise failed, and data is a Throwable
     * @param data   on failure a Throwable whose message is JSON {"status":code}
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
