/*
 * Static entry point to the user module: it holds one UserModuleInstance and forwards each call to
 * it, filling in defaults for omitted arguments. Overloads without a ModuleHandler pass the shared
 * no-op handler, and those without a LoginListener pass null. Before init runs, setDebug and
 * setUser do nothing and isDebug and getUser return false and null, but every other call
 * dereferences the null instance and throws NullPointerException. It also keeps four default
 * LoginListener slots and derives the salted password hash.
 */
package com.renvivex.module.user;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvivex.cloudstorage.StoreService;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.entity.User;
import com.renvivex.pushservice.PushService;
import com.renvivex.utils.F;
import com.renvivex.verifyservice.VerifyService;
import com.renvivex.verifyservice.VerifyServiceHandler;

import java.util.List;

public class UserModule {
    /**
     * Name of the RuntimeCache opened by both UserModuleInstance and UserPushServiceHandler, so
     * both address the same cache.
     */
    public final static String RuntimeCacheName = "cbs_user";
    /**
     * Salt that getPassword appends between the two MD5 rounds; changing it changes every derived
     * password string.
     */
    public final static String SALT = "cbsapp";

    private static final String TAG = UserModule.class.getName();
    /**
     * Set only by init, and replaced whenever init receives a Context other than the stored one;
     * the replacement discards everything held on the old object.
     */
    private static UserModuleInstance instance = null;
    /**
     * Four static listener slots; this class only stores and returns them, and each setter
     * overwrites the value seen by every caller in the process.
     */
    private static LoginListener defaultLoginListener = null;
    private static LoginListener defaultLoginLoginListener = null;
    private static LoginListener defaultLogoutLoginListener = null;
    private static LoginListener defaultRegisterLoginListener = null;
    /**
     * One handler with no fields and empty callbacks, shared by every overload that omits a
     * ModuleHandler, so the results of those calls are dropped.
     */
    private static DefaultModuleHandler emptyModuleHandler = new DefaultModuleHandler();

    /**
     * Ignored until init has created an instance; the flag lives on that instance, so a re-init
     * with a new Context resets it to false.
     */
    public static void setDebug(boolean isDebug) {
        if (instance != null) {
            instance.setDebug(isDebug);
        }
    }

    public static boolean isDebug() {
        if (instance != null) {
            return instance.isDebug();
        }
        return false;
    }

    /**
     * Returns null before init; afterwards it returns whatever the instance reads from its runtime
     * cache under UserCache.
     */
    public static User getUser() {
        if (instance != null) {
            return instance.getUser();
        }
        return null;
    }

    public static void setUser(User user) {
        if (instance != null) {
            instance.setUser(user);
        }
    }

    public static LoginListener getDefaultLoginListener() {
        return defaultLoginListener;
    }

    public static void setDefaultLoginListener(LoginListener defaultLoginListener) {
        UserModule.defaultLoginListener = defaultLoginListener;
    }

    public static LoginListener getDefaultLoginLoginListener() {
        return defaultLoginLoginListener;
    }

    public static void setDefaultLoginLoginListener(LoginListener defaultLoginLoginListener) {
        UserModule.defaultLoginLoginListener = defaultLoginLoginListener;
    }

    public static LoginListener getDefaultLogoutLoginListener() {
        return defaultLogoutLoginListener;
    }

    public static void setDefaultLogoutLoginListener(LoginListener defaultLogoutLoginListener) {
        UserModule.defaultLogoutLoginListener = defaultLogoutLoginListener;
    }

    public static LoginListener getDefaultRegisterLoginListener() {
        return defaultRegisterLoginListener;
    }

    public static void setDefaultRegisterLoginListener(LoginListener defaultRegisterLoginListener) {
        UserModule.defaultRegisterLoginListener = defaultRegisterLoginListener;
    }

    /**
     * Contexts are compared by reference, so calling init again with the same Context keeps the
     * existing instance and ignores the new service arguments.
     */
    public static void init(Context context, VerifyService verifyService, PushService pushService, StoreService storeService) {
        // once per application; a test run starts several applications in one process
        if (instance == null || instance.getContext() != context) {
            instance = new UserModuleInstance(context, verifyService, pushService, storeService);
        }
    }

    /**
     * All three services are null here, and UserModuleInstance replaces them with
     * EmptyVerifyService, EmptyPushService and EmptyStoreService.
     */
    public static void init(Context context) {
        init(context, null, null, null);
    }

    /**
     * In the login overloads a missing listener becomes null and a missing handler becomes
     * emptyModuleHandler; register below follows the same pattern.
     */
    public static void login(String username, String password, LoginListener loginListener, ModuleHandler<User> moduleHandler) {
        instance.login(username, password, loginListener, moduleHandler);
    }

    public static void login(String username, String password, LoginListener loginListener) {
        instance.login(username, password, loginListener, emptyModuleHandler);
    }

    public static void login(String username, String password, ModuleHandler<User> moduleHandler) {
        instance.login(username, password, null, moduleHandler);
    }

    public static void login(String username, String password) {
        instance.login(username, password, null, emptyModuleHandler);
    }

    public static void register(String phone, String password, String verifyCode, LoginListener loginListener, ModuleHandler<User> moduleHandler) {
        instance.register(phone, password, verifyCode, loginListener, moduleHandler);
    }

    public static void register(String phone, String password, String verifyCode, LoginListener loginListener) {
        instance.register(phone, password, verifyCode, loginListener, emptyModuleHandler);
    }

    public static void register(String phone, String password, String verifyCode, ModuleHandler<User> moduleHandler) {
        instance.register(phone, password, verifyCode, null, moduleHandler);
    }

    public static void register(String phone, String password, String verifyCode) {
        instance.register(phone, password, verifyCode, null, emptyModuleHandler);
    }

    /**
     * Takes a raw ModuleHandler; the shorter overloads fill in null and emptyModuleHandler as
     * login does.
     */
    public static void logout(LoginListener loginListener, ModuleHandler moduleHandler) {
        instance.logout(loginListener, moduleHandler);
    }

    public static void logout(LoginListener loginListener) {
        instance.logout(loginListener, emptyModuleHandler);
    }

    public static void logout(ModuleHandler<User> moduleHandler) {
        instance.logout(null, moduleHandler);
    }


    public static void logout() {
        instance.logout(null, emptyModuleHandler);
    }

    /**
     * Goes straight to the configured VerifyService; with EmptyVerifyService the callback never
     * fires.
     */
    public static void sendVerifyCode(String phone, VerifyServiceHandler callback) {
        instance.sendVerifyCode(phone, callback);
    }

    public static void sendVerifyCode(String phone) {
        // This anonymous handler ignores both the received code and any failure, so the caller
        // learns nothing about the outcome.
        instance.sendVerifyCode(phone, new VerifyServiceHandler() {
            @Override
            public void onCodeReceived(String code) {

            }

            @Override
            public void onFailure(int code, String msg) {

            }
        });
    }

    /**
     * Both variants reach the same method and differ only in the check flag, which is true here
     * and false in verifyCodeWithOutCheck.
     */
    public static void verifyCode(String phone, String verifyCode, ModuleHandler callback) {
        instance.verifyCode(phone, verifyCode, true, callback);
    }

    public static void verifyCodeWithOutCheck(String phone, String verifyCode, ModuleHandler callback) {
        instance.verifyCode(phone, verifyCode, false, callback);
    }

    public static void checkUser(String phone, ModuleHandler<Boolean> moduleHandler) {
        instance.checkUser(phone, moduleHandler);
    }

    public static void forgotPassword(String phone, String password, String verifyCode, ModuleHandler moduleHandler) {
        instance.forgotPassword(phone, password, verifyCode, moduleHandler);
    }

    /**
     * Passes emptyModuleHandler, so success or failure of the reset never reaches the caller.
     */
    public static void forgotPassword(String phone, String password, String verifyCode) {
        instance.forgotPassword(phone, password, verifyCode, emptyModuleHandler);
    }

    public static void getUserInformation(ModuleHandler<User> moduleHandler) {
        instance.getUserInformation(moduleHandler);
    }

    /**
     * Read calls such as getSetting, getSettings, getUserInformation and checkUser have no
     * handler-less overload; their result arrives only through the handler.
     */
    public static void getSetting(String attr, ModuleHandler<Setting> moduleHandler) {
        instance.getSetting(attr, moduleHandler);
    }

    public static void getSettings(ModuleHandler<List<Setting>> moduleHandler) {
        instance.getSettings(moduleHandler);
    }

    public static void modifyPassword(String password, String newPassword, ModuleHandler<User> moduleHandler) {
        instance.modifyPassword(password, newPassword, moduleHandler);
    }

    public static void modifyPassword(String password, String newPassword) {
        instance.modifyPassword(password, newPassword, emptyModuleHandler);
    }

    public static void modifyUsername(String password, String newUsername, String verifyCode, ModuleHandler<User> moduleHandler) {
        instance.modifyUsername(password, newUsername, verifyCode, moduleHandler);
    }

    public static void modifyUsername(String password, String newUsername, String verifyCode) {
        instance.modifyUsername(password, newUsername, verifyCode, emptyModuleHandler);
    }

    public static void setUserInformation(User user, ModuleHandler<User> moduleHandler) {
        instance.setUserInformation(user, moduleHandler);
    }

    public static void setUserInformation(User user) {
        instance.setUserInformation(user, emptyModuleHandler);
    }

    public static void setUserAvatar(Bitmap bitmap, ModuleHandler<User> moduleHandler) {
        instance.setUserAvatar(bitmap, moduleHandler);
    }

    public static void setUserAvatar(Bitmap bitmap) {
        instance.setUserAvatar(bitmap, emptyModuleHandler);
    }

    public static void setUserHomeImage(Bitmap bitmap, ModuleHandler<User> moduleHandler) {
        instance.setUserHomeImage(bitmap, moduleHandler);
    }

    public static void setUserHomeImage(Bitmap bitmap) {
        instance.setUserHomeImage(bitmap, emptyModuleHandler);
    }

    /**
     * Sends the given token; refreshPushToken below instead resends the last token cached under
     * PushTokenCache.
     */
    public static void setPushToken(String pushToken, ModuleHandler moduleHandler) {
        instance.setPushToken(pushToken, moduleHandler);
    }

    public static void setPushToken(String pushToken) {
        instance.setPushToken(pushToken, emptyModuleHandler);
    }

    public static void setSettings(List<Setting> settings, ModuleHandler moduleHandler) {
        instance.setSettings(settings, moduleHandler);
    }

    public static void setSettings(List<Setting> settings) {
        instance.setSettings(settings, emptyModuleHandler);
    }

    public static void setSetting(String attr, String value, ModuleHandler moduleHandler) {
        instance.setSetting(attr, value, moduleHandler);
    }

    public static void setSetting(String attr, String value) {
        instance.setSetting(attr, value, emptyModuleHandler);
    }

    public static void refreshPushToken(ModuleHandler moduleHandler) {
        instance.refreshPushToken(moduleHandler);
    }

    public static void refreshPushToken() {
        instance.refreshPushToken(emptyModuleHandler);
    }

    /**
     * Hashes twice: the MD5 of the password bytes, lower-cased, then SALT appended, then MD5
     * again, lower-cased; password p gives md5(lower(md5(p)) + SALT). getBytes uses the platform
     * default charset, so non-ASCII passwords depend on it, and a null password throws
     * NullPointerException.
     */
    public static String getPassword(String password) {
        return F.Security.md5((F.Security.md5(password.getBytes()).toLowerCase() + SALT).getBytes()).toLowerCase();
    }
}
