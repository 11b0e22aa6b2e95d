/*
 * Runs the user account screens (register, login, rename, password change, forgotten password,
 * profile) and returns each screen's result to the caller. A single instance is created by init,
 * and every static entry point forwards to it, doing nothing or returning false before init. Each
 * flow stores the caller's handler and a weak reference to the calling screen under the flow's
 * request code. It adds the shared result handler to that screen and starts the activity class
 * named by UISetting. When the result arrives, MyActivityResultHandler drops both entries and
 * passes the result to the stored handler. startActivity and startActivityForResult first send a
 * logged-out user through login.
 */
package com.renvivex.module.user.ui;

import android.content.Context;
import android.content.Intent;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.log.L;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.activity.GestureLockActivity;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;

public class UserKit {
    /**
     * These six codes (65535 down to 65530) serve both as request codes and as keys in the two
     * maps. A caller's own request with one of these values would be taken for the matching flow.
     */
    public static final int UserModuleRegister = 0xFFFF;
    public static final int UserModuleLogin = 0xFFFE;
    public static final int UserModuleModifyUserName = 0xFFFD;
    public static final int UserModuleModifyPassword = 0xFFFC;
    public static final int UserModuleForgotPassword = 0xFFFB;
    public static final int UserModuleInformation = 0xFFFA;

    private static final String TAG = UserKit.class.getName();

    /**
     * Set once by the first init call and never cleared, so later init calls keep the first
     * UISetting.
     */
    private static UserKit instance = null;

    /**
     * Only stored and read through isDebug and setDebug in this class.
     */
    private static boolean debug = false;

    /**
     * Each flow's handler is held until its result is delivered, so callers may hand in handlers
     * that nothing else holds.
     */
    private Map<Integer, CBSActivityResultHandler> handlers;

    /**
     * Held weakly so a pending flow does not keep a closed screen alive. The entry is compared
     * with the caller to refuse a repeat start from the same screen.
     */
    private Map<Integer, WeakReference<CBSActivity>> contexts;

    /**
     * One shared handler is added to every screen that starts a flow, and it sorts results out by
     * request code.
     */
    private MyActivityResultHandler activityResultHandler;

    private UISetting uiSetting;

    /**
     * Package-private, so outside code gets an instance only through init.
     */
    UserKit(UISetting uiSetting) {
        handlers = new Hashtable<Integer, CBSActivityResultHandler>();
        contexts = new Hashtable<Integer, WeakReference<CBSActivity>>();
        activityResultHandler = new MyActivityResultHandler();
        this.uiSetting = uiSetting;
    }

    public static void init(UISetting uiSetting) {
        if (instance == null) {
            instance = new UserKit(uiSetting);
        }
    }

    /**
     * Uses a UISetting with every default class and size.
     */
    public static void init() {
        init(new UISetting());
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        UserKit.debug = debug;
    }

    /**
     * With no logged-in user, this runs the login flow first and starts the intent only if login
     * succeeds. A cancelled login drops the intent and tells the caller nothing.
     */
    private void _startActivity(final CBSActivity context, final Intent intent) {
        User user = UserModule.getUser();
        if (user == null) {
            login(context, new CBSSimpleActivityResultHandler() {
                @Override
                public void onSuccess(int requestCode, Intent data) {
                    context.startActivity(intent);
                }

                @Override
                public void onCancel(int requestCode, Intent data) {
                }
            });
        } else {
            context.startActivity(intent);
        }
    }

    public static void startActivity(final CBSActivity context, final Intent intent) {
        if (instance != null) {
            instance._startActivity(context, intent);
        }
    }

    /**
     * Works like _startActivity but starts the intent for a result under the caller's request code
     * once login has succeeded.
     */
    private void _startActivityForResult(final CBSActivity context, final Intent intent, final int requestCode) {
        User user = UserModule.getUser();
        if (user == null) {
            login(context, new CBSSimpleActivityResultHandler() {
                @Override
                public void onSuccess(int loginRequestCode, Intent data) {
                    context.startActivityForResult(intent, requestCode);
                }

                @Override
                public void onCancel(int requestCode, Intent data) {
                }
            });
        } else {
            context.startActivityForResult(intent, requestCode);
        }
    }

    public static void startActivityForResult(final CBSActivity context, final Intent intent, final int requestCode) {
        if (instance != null) {
            instance._startActivityForResult(context, intent, requestCode);
        }
    }

    /**
     * Refuses a second register flow from the same screen while the earlier one awaits its
     * result. Once another screen starts the flow (a flow left open when the app was closed), its
     * slot is reused.
     */
    private boolean _register(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (handlers.containsKey(UserModuleRegister)) {
            CBSActivityResultHandler thandler = handlers.get(UserModuleRegister);
            if (thandler != null && contexts.get(UserModuleRegister).get() == context) {
                return false;
            }
        }
        // Hashtable rejects null values, so a null handler throws NullPointerException here,
        // before anything is started.
        handlers.put(UserModuleRegister, handler);
        contexts.put(UserModuleRegister, new WeakReference<CBSActivity>(context));
        // The shared handler must be on this screen before the activity starts, or the result
        // would never reach the stored handler.
        context.addActivityResultHandler(activityResultHandler);
        Intent intent = new Intent(context, uiSetting.getRegisterActivityClass());
        context.startActivityForResult(intent, UserModuleRegister);
        return true;
    }

    public static boolean register(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (instance != null) {
            return instance._register(context, handler);
        } else {
            return false;
        }
    }

    /**
     * Same guard as _register: a second login from the same screen before the first result returns
     * false. Suppose screen A and then screen B each call login. B's handler replaces A's in the
     * shared slot, so only B's handler receives the result, and A's is never called.
     */
    private boolean _login(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (handlers.containsKey(UserModuleLogin)) {
            CBSActivityResultHandler thandler = handlers.get(UserModuleLogin);
            if (thandler != null && contexts.get(UserModuleLogin).get() == context) {
                return false;
            }
        }
        handlers.put(UserModuleLogin, handler);
        contexts.put(UserModuleLogin, new WeakReference<CBSActivity>(context));
        context.addActivityResultHandler(activityResultHandler);
        Intent intent = new Intent(context, uiSetting.getLoginActivityClass());
        context.startActivityForResult(intent, UserModuleLogin);
        return true;
    }

    public static boolean login(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (instance != null) {
            return instance._login(context, handler);
        } else {
            return false;
        }
    }

    /**
     * Same guard and start order as _register, keyed by UserModuleModifyUserName.
     */
    private boolean _modifyUserName(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (handlers.containsKey(UserModuleModifyUserName)) {
            CBSActivityResultHandler thandler = handlers.get(UserModuleModifyUserName);
            if (thandler != null && contexts.get(UserModuleModifyUserName).get() == context) {
                return false;
            }
        }
        handlers.put(UserModuleModifyUserName, handler);
        contexts.put(UserModuleModifyUserName, new WeakReference<CBSActivity>(context));
        context.addActivityResultHandler(activityResultHandler);
        Intent intent = new Intent(context, uiSetting.getModifyUserNameActivityClass());
        context.startActivityForResult(intent, UserModuleModifyUserName);
        return true;
    }

    public static boolean modifyUserName(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (instance != null) {
            return instance._modifyUserName(context, handler);
        } else {
            return false;
        }
    }

    /**
     * Same guard and start order as _register, keyed by UserModuleModifyPassword.
     */
    private boolean _modifyPassword(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (handlers.containsKey(UserModuleModifyPassword)) {
            CBSActivityResultHandler thandler = handlers.get(UserModuleModifyPassword);
            if (thandler != null && contexts.get(UserModuleModifyPassword).get() == context) {
                return false;
            }
        }
        handlers.put(UserModuleModifyPassword, handler);
        contexts.put(UserModuleModifyPassword, new WeakReference<CBSActivity>(context));
        context.addActivityResultHandler(activityResultHandler);
        Intent intent = new Intent(context, uiSetting.getModifyPasswordActivityClass());
        context.startActivityForResult(intent, UserModuleModifyPassword);
        return true;
    }

    public static boolean modifyPassword(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (instance != null) {
            return instance._modifyPassword(context, handler);
        } else {
            return false;
        }
    }

    /**
     * Same guard and start order as _register, keyed by UserModuleForgotPassword.
     */
    private boolean _forgotPassword(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (handlers.containsKey(UserModuleForgotPassword)) {
            CBSActivityResultHandler thandler = handlers.get(UserModuleForgotPassword);
            if (thandler != null && contexts.get(UserModuleForgotPassword).get() == context) {
                return false;
            }
        }
        handlers.put(UserModuleForgotPassword, handler);
        contexts.put(UserModuleForgotPassword, new WeakReference<CBSActivity>(context));
        context.addActivityResultHandler(activityResultHandler);
        Intent intent = new Intent(context, uiSetting.getForgotPasswordActivityClass());
        context.startActivityForResult(intent, UserModuleForgotPassword);
        return true;
    }

    public static boolean forgotPassword(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (instance != null) {
            return instance._forgotPassword(context, handler);
        } else {
            return false;
        }
    }

    /**
     * Same guard and start order as _register, keyed by UserModuleInformation and opening the
     * profile activity class from UISetting.
     */
    private boolean _setUserInformation(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (handlers.containsKey(UserModuleInformation)) {
            CBSActivityResultHandler thandler = handlers.get(UserModuleInformation);
            if (thandler != null && contexts.get(UserModuleInformation).get() == context) {
                return false;
            }
        }
        handlers.put(UserModuleInformation, handler);
        contexts.put(UserModuleInformation, new WeakReference<CBSActivity>(context));
        context.addActivityResultHandler(activityResultHandler);
        Intent intent = new Intent(context, uiSetting.getInformationActivityClass());
        context.startActivityForResult(intent, UserModuleInformation);
        return true;
    }

    public static boolean setUserInformation(final CBSActivity context, final CBSActivityResultHandler handler) {
        if (instance != null) {
            return instance._setUserInformation(context, handler);
        } else {
            return false;
        }
    }

    /**
     * Opens GestureLockActivity directly, not gestureLockActivityClass from UISetting, and only
     * when its needShow says so. It registers no handler and returns true whether or not the
     * screen opened.
     */
    private boolean _showGestureLock(final Context context) {
        if (GestureLockActivity.needShow()) {
            Intent intent = new Intent(context, GestureLockActivity.class);
            context.startActivity(intent);
        }
        return true;
    }

    public static boolean showGestureLock(Context context) {
        if (instance != null) {
            return instance._showGestureLock(context);
        } else {
            return false;
        }
    }

    /**
     * Returns null before init, so callers reading sizes or classes must check for null.
     */
    public static UISetting getUISetting() {
        if (instance != null) {
            return instance.uiSetting;
        } else {
            return null;
        }
    }

    /**
     * One instance is made per UserKit and shared by every screen that started a flow. It ignores
     * request codes outside the six flow codes, so those screens' own results go by untouched.
     */
    class MyActivityResultHandler implements CBSActivityResultHandler {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == UserModuleRegister || requestCode == UserModuleLogin || requestCode == UserModuleModifyUserName || requestCode == UserModuleModifyPassword || requestCode == UserModuleForgotPassword || requestCode == UserModuleInformation) {
                WeakReference<CBSActivity> activityRef = contexts.get(requestCode);
                CBSActivity tcontext = activityRef.get();
                // A cleared reference means the starting screen has been collected. Its entry is
                // left in place, but the handler is still called below.
                if (tcontext == null) {
                    L.w(TAG, "context is null");
                } else {
                    contexts.remove(requestCode);
                }
                CBSActivityResultHandler thandler = handlers.get(requestCode);
                if (thandler == null) {
                    L.w(TAG, "handler is null");
                } else {
                    // The handler is removed before it is called, so it can start the same flow
                    // again from inside its callback without being refused by the pending-flow
                    // check.
                    handlers.remove(requestCode);
                    thandler.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
