/*
 * Configures the app's shared services once at startup. The server host and app id are given to
 * Global before Global.init runs, and the shared HTTP client timeouts are set afterwards. Verify,
 * push and Qiniu store services are built and handed to UserModule, and the app's own user-screen
 * activities are registered for UserModuleUI. A resume listener shows the gesture lock for a
 * logged-in user. The share service and Qiniu image-path mapping are wired into DiscussionModule,
 * and logging and debug flags are set last.
 */
package com.fenrilio.medicalnote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.renvivex.analyticsservice.umeng.UmengService;
import com.renvivex.application.CBSApplication;
import com.renvivex.applicationutils.Global;
import com.renvivex.cloudstorage.StoreService;
import com.renvivex.cloudstorage.qiniu.QiniuService;
import com.renvivex.log.L;
import com.renvivex.module.social.ui.discussion.DiscussionModule;
import com.renvivex.module.user.DefaultModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.ui.ImagePathTranslator;
import com.renvivex.module.user.ui.UISetting;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.pushservice.PushService;
import com.renvivex.pushservice.PushServiceHandler;
import com.renvivex.pushservice.jpush.JPushService;
import com.renvivex.share.ShareConfig;
import com.renvivex.share.ShareService;
import com.renvivex.share.umeng.UMengService;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.diskcache.DiskCache;
import com.renvivex.verifyservice.VerifyService;
import com.renvivex.verifyservice.mob.MobVerifyService;
import com.renvivex.widget.webview.WebView;
import com.fenrilio.medicalnote.activity.MyForgotPasswordActivity;
import com.fenrilio.medicalnote.activity.MyInformationActivity;
import com.fenrilio.medicalnote.activity.MyLoginActivity;
import com.fenrilio.medicalnote.activity.MyModifyUsernameActivity;
import com.fenrilio.medicalnote.activity.MyRegisterActivity;
import com.fenrilio.medicalnote.utils.IconToast;
import com.fenrilio.medicalnote.utils.ProjectGlobal;
import com.fenrilio.medicalnote.utils.QiniuPath;

import org.apache.commons.lang3.StringUtils;

import java.util.concurrent.TimeUnit;

public class MyApplication extends CBSApplication{

  @Override
  public void onAppCreate() {
    // The host comes from the "medicalnote.server" system property and falls back to the built-in
    // default when that property is unset.
    Global.setServerHost(System.getProperty("medicalnote.server", "http://api.clinic-app.example:8080"));
    Global.setAppId(1);
    Global.init(this);

    ProjectGlobal.initStoreService();

    // Connect and read timeouts on the shared client are both two minutes, so a stalled request
    // can take that long to fail.
    Global.getHttpClient().setConnectTimeout(2L, TimeUnit.MINUTES);
    Global.getHttpClient().setReadTimeout(2L, TimeUnit.MINUTES);

    Toast.init(this);
    IconToast.init(this);

    VerifyService verifyService=new MobVerifyService(this,"","");

    PushService pushService=new JPushService(this);
    pushService.addPushServiceHandler(new PushServiceHandler() {
      @Override
      public void onPushTokenReceived(String s) {

      }

      @Override
      public void onMessageReceived(Context context, Bundle bundle) {

      }

      @Override
      public void onNotificationOpen(Context context, Bundle bundle) {

      }
    });
    // The store service is built on the same server host that Global holds. This one instance goes
    // to UserModule and later gets its debug flag.
    StoreService storeService=new QiniuService(Global.getServerHost());

    // UserModule receives the verify, push and store services here, before the UI setup and the
    // resume listener that reads UserModule state.
    UserModule.init(this, verifyService, pushService, storeService);

    UISetting uiSetting=new UISetting();
    // Avatar and home-image keys both go through QiniuPath.getQiniuPath, so user-module images
    // resolve the same way as discussion avatars further down.
    uiSetting.setImagePathTranslator(new ImagePathTranslator() {
      @Override
      public String avatarPath(String s) {
        return QiniuPath.getQiniuPath(s);
      }
      @Override
      public String homeImagePath(String s) {
        return QiniuPath.getQiniuPath(s);
      }
    });

    // All five activities are registered on this UISetting before UserModuleUI.init receives it.
    uiSetting.registerClass(MyInformationActivity.class);
    uiSetting.registerClass(MyLoginActivity.class);
    uiSetting.registerClass(MyRegisterActivity.class);
    uiSetting.registerClass(MyForgotPasswordActivity.class);
    uiSetting.registerClass(MyModifyUsernameActivity.class);
    UserModuleUI.init(uiSetting);
    // back from the background: the gesture lock asks a logged-in user for the pattern set
    setListener(activity -> {
      // With no logged-in user, the settings lookup is skipped entirely and the activity is never
      // locked.
      if (UserModule.getUser() != null) {
        // The result arrives through onSuccess. Only that callback is overridden, so any other
        // outcome is left to DefaultModuleHandler.
        UserModule.getSetting("gesturepassword", new DefaultModuleHandler() {
          @Override
          public void onSuccess(Object entity) {
            // The lock is shown only when a setting comes back with a non-empty value. A null
            // entity or a value of "" leaves the activity open.
            if (entity != null && StringUtils.isNotEmpty(((Setting) entity).getValue())) {
              UserModuleUI.showGestureLock(activity);
            }
          }
        });
      }
    });


    ShareConfig shareConfig = new ShareConfig()
            .setQqAK("")
            .setQqSK("")
            .setWechatAK("")
            .setWechatSK("");
    // The share service is initialised with the config before DiscussionModule gets it.
    ShareService shareService = new UMengService();
    shareService.init(shareConfig);

    DiscussionModule.setShareService(shareService);

    // DiscussionModule has its own ImagePathTranslator type, so it is fully qualified here. It
    // uses the same QiniuPath mapping for avatars only.
    DiscussionModule.setImagePathTranslator(new com.renvivex.module.social.ui.discussion.ImagePathTranslator() {
      @Override
      public String avatarPath(String s) {
        return QiniuPath.getQiniuPath(s);
      }
    });

    DiskCache.initDefaultCachePath(this);

    UmengService umengService=new UmengService();
    umengService.init(this);

    // Logging is set to INFO, and the next five debug flags are switched on unconditionally.
    L.setLogLevel(Log.INFO);
    umengService.setDebug(true);
    Global.getHttpClient().setDebug(true);
    UserModule.setDebug(true);
    UserModuleUI.setDebug(true);
    storeService.setDebug(true);
    // Only WebView debugging follows the build: a non-zero result for the FLAG_DEBUGGABLE bit
    // means a debuggable build.
    WebView.setDebug((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
  }

  /**
   * Reports multidex as enabled to the CBSApplication base class.
   */
  @Override
  protected boolean multiDexEnabled() {
    return true;
  }
}
