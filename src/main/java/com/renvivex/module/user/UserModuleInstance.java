/*
 * Holds the user module's per-Context state and turns each request into a newly built operation
 * module that it starts at once. The constructor fixes the three services, substituting no-op
 * implementations for null ones, registers a UserPushServiceHandler on the push service and opens
 * the runtime cache. Most operations pass only the Context and their arguments to the module. The
 * two image uploads also get the store service, sendVerifyCode alone uses the verify service, and
 * the cache supplies the current user and the last push token.
 */
package com.renvivex.module.user;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvivex.cloudstorage.StoreService;
import com.renvivex.module.user.cache.PushTokenCache;
import com.renvivex.module.user.cache.UserCache;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.usermodule.LoginModule;
import com.renvivex.module.user.usermodule.LogoutModule;
import com.renvivex.module.user.usermodule.RegisterModule;
import com.renvivex.module.user.usermodule.UserModuleCheckUser;
import com.renvivex.module.user.usermodule.UserModuleForgotPassword;
import com.renvivex.module.user.usermodule.UserModuleGetInformation;
import com.renvivex.module.user.usermodule.UserModuleGetSetting;
import com.renvivex.module.user.usermodule.UserModuleGetSettings;
import com.renvivex.module.user.usermodule.UserModuleModifyPassword;
import com.renvivex.module.user.usermodule.UserModuleModifyUsername;
import com.renvivex.module.user.usermodule.UserModuleSetInformation;
import com.renvivex.module.user.usermodule.UserModuleSetPushToken;
import com.renvivex.module.user.usermodule.UserModuleSetSettings;
import com.renvivex.module.user.usermodule.UserModuleVerifyCode;
import com.renvivex.module.user.usermodule.setinformation.UserModuleSetUserAvatar;
import com.renvivex.module.user.usermodule.setinformation.UserModuleSetUserHomeImage;
import com.renvivex.pushservice.PushService;
import com.renvivex.runtimecache.RuntimeCache;
import com.renvivex.verifyservice.VerifyService;
import com.renvivex.verifyservice.VerifyServiceHandler;

import java.util.ArrayList;
import java.util.List;

public class UserModuleInstance {
    /**
     * Opened under UserModule.RuntimeCacheName; holds the current user under UserCache and the
     * last push token under PushTokenCache.
     */
    private RuntimeCache runtimeCache;
    /**
     * UserModule.init compares this by reference to decide whether this instance can be reused.
     */
    private Context context;
    private VerifyService verifyService;
    private PushService pushService;
    private StoreService storeService;
    /**
     * Only stored and returned here; nothing in this class passes it to the services or modules.
     */
    private boolean debug;

    public UserModuleInstance(Context context, VerifyService verifyService, PushService pushService, StoreService storeService) {
        this.context = context;
        // Null services become no-op implementations, so later calls never need a null check on
        // these fields.
        if (verifyService == null) {
            this.verifyService = new EmptyVerifyService();
        } else {
            this.verifyService = verifyService;
        }

        if (pushService == null) {
            this.pushService = new EmptyPushService();
        } else {
            this.pushService = pushService;
        }
        // Must follow the assignment above so the handler is added to the substituted service when
        // none was passed; with EmptyPushService the handler is never called.
        this.pushService.addPushServiceHandler(new UserPushServiceHandler(context));

        if (storeService == null) {
            this.storeService = new EmptyStoreService();
        } else {
            this.storeService = storeService;
        }

        runtimeCache = new RuntimeCache(context, UserModule.RuntimeCacheName);
    }

    /**
     * Package-private accessor read by UserModule.init.
     */
    Context getContext() {
        return context;
    }

    public void setDebug(boolean isDebug) {
        this.debug = isDebug;
    }

    public boolean isDebug() {
        return this.debug;
    }

    /**
     * setUser and getUser lock on this instance, so these two methods never touch the cache at the
     * same time; other users of the runtime cache do not take this lock.
     */
    public void setUser(User user) {
        synchronized (this) {
            runtimeCache.setValue(UserCache.class, user);
        }
    }

    public User getUser() {
        synchronized (this) {
            // Casts whatever is stored under UserCache; a value of another type would throw
            // ClassCastException.
            return (User) runtimeCache.getValue(UserCache.class);
        }
    }

    /**
     * A new module object is built for every request and never reused; login and register call
     * execute() while the other operations call start().
     */
    public void login(String username, String password, LoginListener loginListener, ModuleHandler<User> moduleHandler) {
        LoginModule loginModule = new LoginModule(context, username, password, loginListener, moduleHandler);
        loginModule.execute();
    }

    public void register(String phone, String password, String verifyCode, LoginListener loginListener, ModuleHandler<User> moduleHandler) {
        RegisterModule registerModule = new RegisterModule(context, phone, password, verifyCode, loginListener, moduleHandler);
        registerModule.execute();
    }

    /**
     * Goes directly to the verify service without building a module or passing the Context.
     */
    public void sendVerifyCode(String phone, VerifyServiceHandler callback) {
        verifyService.getVerifyCode(phone, callback);
    }

    /**
     * The check flag is forwarded unchanged to UserModuleVerifyCode.
     */
    public void verifyCode(String phone, String verifyCode, boolean check, ModuleHandler callback) {
        UserModuleVerifyCode verifyCodeModule = new UserModuleVerifyCode(context, phone, verifyCode, check, callback);
        verifyCodeModule.start();
    }

    public void logout(LoginListener loginListener, ModuleHandler moduleHandler) {
        LogoutModule module = new LogoutModule(context, loginListener, moduleHandler);
        module.start();
    }

    public void checkUser(String phone, ModuleHandler<Boolean> moduleHandler) {
        UserModuleCheckUser module = new UserModuleCheckUser(context, phone, moduleHandler);
        module.start();
    }

    public void forgotPassword(String phone, String password, String verifyCode, ModuleHandler moduleHandler) {
        UserModuleForgotPassword module = new UserModuleForgotPassword(context, phone, password, verifyCode, moduleHandler);
        module.start();
    }

    public void getUserInformation(ModuleHandler<User> moduleHandler) {
        UserModuleGetInformation module = new UserModuleGetInformation(context, moduleHandler);
        module.start();
    }

    public void getSetting(String attr, ModuleHandler<Setting> moduleHandler) {
        UserModuleGetSetting module = new UserModuleGetSetting(context, attr, moduleHandler);
        module.start();
    }

    public void getSettings(ModuleHandler<List<Setting>> moduleHandler) {
        UserModuleGetSettings module = new UserModuleGetSettings(context, moduleHandler);
        module.start();
    }

    public void modifyPassword(String password, String newPassword, ModuleHandler<User> moduleHandler) {
        UserModuleModifyPassword module = new UserModuleModifyPassword(context, password, newPassword, moduleHandler);
        module.start();
    }

    public void modifyUsername(String password, String newUsername, String verifyCode, ModuleHandler<User> moduleHandler) {
        UserModuleModifyUsername module = new UserModuleModifyUsername(context, password, newUsername, verifyCode, moduleHandler);
        module.start();
    }

    public void setUserInformation(User user, ModuleHandler<User> moduleHandler) {
        UserModuleSetInformation module = new UserModuleSetInformation(context, user, moduleHandler);
        module.start();
    }

    /**
     * Only the two image operations receive storeService; with EmptyStoreService their uploads
     * return an empty id and never call back.
     */
    public void setUserAvatar(Bitmap bitmap, ModuleHandler<User> moduleHandler) {
        UserModuleSetUserAvatar module = new UserModuleSetUserAvatar(context, storeService, bitmap, moduleHandler);
        module.start();
    }

    public void setUserHomeImage(Bitmap bitmap, ModuleHandler<User> moduleHandler) {
        UserModuleSetUserHomeImage module = new UserModuleSetUserHomeImage(context, storeService, bitmap, moduleHandler);
        module.start();
    }

    public void setPushToken(String pushToken, ModuleHandler moduleHandler) {
        UserModuleSetPushToken module = new UserModuleSetPushToken(context, pushToken, moduleHandler);
        module.start();
    }

    /**
     * Resends the token that UserPushServiceHandler last wrote under PushTokenCache in the cache
     * of the same name; the value is passed on exactly as read.
     */
    public void refreshPushToken(ModuleHandler moduleHandler) {
        String pushToken = (String) runtimeCache.getValue(PushTokenCache.class);
        setPushToken(pushToken, moduleHandler);
    }

    public void setSettings(List<Setting> settings, ModuleHandler moduleHandler) {
        UserModuleSetSettings module = new UserModuleSetSettings(context, settings, moduleHandler);
        module.start();
    }

    /**
     * Wraps one pair in a one-element list so single and bulk updates share one path;
     * setSetting("a", "1") sends the list [attr a, value 1] through setSettings.
     */
    public void setSetting(String attr, String value, ModuleHandler moduleHandler) {
        List<Setting> settings = new ArrayList<>();
        // Relies on Setting's setters returning the same Setting, which allows the chained calls.
        Setting setting = new Setting().setAttr(attr).setValue(value);
        settings.add(setting);
        setSettings(settings, moduleHandler);
    }
}
