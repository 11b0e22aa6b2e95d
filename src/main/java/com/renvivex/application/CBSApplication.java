/*
 * Application base that can install MultiDex before Android 5.0, holding the main process until
 * the secondary dex is ready, and that keeps a process-wide foreground flag. attachBaseContext
 * compares the SHA1 digest of classes2.dex, read from the APK manifest, with the digest saved in
 * preferences named by versionName. If they differ, it starts CBSLoadResActivity and polls until
 * they match or a timeout passes. installFinish saves the digest, which ends the wait. When
 * MultiDex is enabled, processes whose name contains ":mini" skip both the install and the
 * onCreate setup.
 */
package com.renvivex.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.renvivex.application.activity.CBSLoadResActivity;
import com.renvivex.application.receiver.HomeWatcher;
import com.renvivex.log.L;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;

public class CBSApplication extends Application {

    private static final String TAG = CBSApplication.class.getName();

    private static final String KEY_DEX2_SHA1 = "dex2-SHA1-Digest";

    /**
     * Static, so it is shared by all code in the process; here it is only cleared, by the Home
     * listener, and setIsForeground lets callers set it.
     */
    private static boolean isForeground = false;

    protected static OnEnterForegroundListener listener = null;

    private HomeWatcher homeWatcher = null;

    public static boolean isForeground() {
        return isForeground;
    }

    public static void setIsForeground(boolean isForeground) {
        CBSApplication.isForeground = isForeground;
    }

    public static OnEnterForegroundListener getListener() {
        return listener;
    }

    public static void setListener(OnEnterForegroundListener listener) {
        CBSApplication.listener = listener;
    }

    // 是否使用MultiDex, 默认不使用, 如果需要使用可以在Application子类重写这个方法
    protected boolean multiDexEnabled() {
        return false;
    }

    // 如果multiDexEnabled为假, 或者快速启动为假, 则会调用这个方法
    public void onAppCreate() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        L.d(TAG, "on create");
        // Setup is skipped only when MultiDex is enabled and the process is a ":mini" one; with
        // MultiDex disabled it runs in every process.
        if (!multiDexEnabled() || !quickStart()) {
            onAppCreate();
            // 监听Home键, 按下时标记应用已进入后台
            homeWatcher = new HomeWatcher(this);
            homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    setIsForeground(false);
                }

                @Override
                public void onHomeLongPressed() {

                }
            });
            homeWatcher.startWatch();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // 兼容5.0以下
        if (multiDexEnabled()) {
            L.d(TAG, "App attachBaseContext");
            // From API 21 the runtime loads secondary dex files itself, so installation is needed
            // only below that level.
            if (!quickStart() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (needWait(base)) {
                    waitForDexopt(base);
                }
                MultiDex.install(this);
            }
        }
    }

    // 快速启动
    private boolean quickStart() {

        boolean isQuickStart = false;

        // 判断是否为:mini后台进程, 如果是, 则直接启动
        String currentProcessName = getCurProcessName(this);
        // StringUtils.contains returns false for a null name, so a failed process lookup means a
        // normal start.
        if (StringUtils.contains(currentProcessName, ":mini")) {
            L.d(TAG, ":mini start!");

            isQuickStart = true;
        }

        return isQuickStart;
    }

    private boolean needWait(Context context) {
        String flag = get2ndDexSHA1(context);
        L.d(TAG, "dex2-sha1" + flag);
        // Preferences are keyed by versionName, so each new app version starts with no saved
        // digest; MODE_MULTI_PROCESS makes a value written by another process visible on re-read
        // during polling.
        SharedPreferences sp = context.getSharedPreferences(getPackageInfo(context).versionName, Context.MODE_MULTI_PROCESS);
        // Defaults to null, which is also what installFinish leaves for an APK without the digest
        // (a null value removes the key), so such an APK never waits instead of always waiting.
        String saveValue = sp.getString(KEY_DEX2_SHA1, null);
        // StringUtils.equals treats two nulls as equal, so it matches only an identical saved
        // digest or both absent.
        return !StringUtils.equals(flag, saveValue);
    }

    private String get2ndDexSHA1(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        String source = ai.sourceDir;
        try {
            // The manifest is parsed before close, so its entries stay readable afterwards; a
            // missing manifest throws inside the try and yields null.
            JarFile jar = new JarFile(source);
            Manifest mf = jar.getManifest();
            jar.close();
            Map<String, Attributes> map = mf.getEntries();
            Attributes a = map.get("classes2.dex");
            return a != null? a.getValue("SHA1-Digest") : null;
        } catch (Exception e) {
            L.d(TAG, "", e);
        }
        return null;
    }

    private static String getCurProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            // A null process list throws inside the try, is logged, and gives null.
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
            L.d(TAG, "", e);
        }
        return null;
    }

    private void waitForDexopt(Context base) {

        Intent intent = new Intent();
        // Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK.
        ComponentName componentName = new ComponentName(getPackageInfo(base).packageName, CBSLoadResActivity.class.getName());
        intent.setComponent(componentName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        base.startActivity(intent);

        long startWait = System.currentTimeMillis();
        // Waits up to 10 s, or 20 s below API 12, checking every 200 ms (about 50 checks at 10 s);
        // on timeout it returns and MultiDex.install still runs.
        long waitTime = 10 * 1000;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            waitTime = 2 * waitTime;
        }
        /**
         * 对等待的时长进行限制, 避免classes2.dex未能安装完成时主进程一直等待
         */
        while (needWait(base)) {
            try {
                long nowWait = System.currentTimeMillis() - startWait;
                L.d(TAG, "wait ms: " + nowWait);
                if (nowWait >= waitTime) {
                    return;
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                L.d(TAG, "", e);
            }
        }

    }


    private PackageInfo getPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;

        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            L.d(TAG, "", e);
            // An empty PackageInfo is returned so callers always get a non-null object.
            pi = new PackageInfo();
        }

        return pi;
    }

    public void installFinish(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getPackageInfo(context).versionName, Context.MODE_MULTI_PROCESS);
        // apply() writes asynchronously; once the stored digest equals the APK's, needWait returns
        // false and the polling loop exits.
        sp.edit().putString(KEY_DEX2_SHA1, get2ndDexSHA1(context)).apply();
    }

}
