/*
 * Runs the real app start under Robolectric with native graphics on a 360x640 dp screen. Once the
 * stub server is up, it checks the application class, the server host and the share service. It
 * then drives the splash to the main screen, the main screen to login, and the back-key exit. Time
 * on the main looper is advanced by hand, so delays are checked to the millisecond.
 */
package com.fenrilio.medicalnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.fenrilio.medicalnote.activity.MainActivity;
import com.fenrilio.medicalnote.activity.MyLoginActivity;
import com.fenrilio.medicalnote.activity.WelcomeActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.social.ui.discussion.DiscussionModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start as Android runs it: MyApplication, the splash, the main screen and, with nobody
 * logged in, the login screen. Leaves target/splash.png, target/main.png and target/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {

    @Test
    public void splashOpensTheMainScreenThenLoginAndBackTwiceExits() throws Exception {
        TestServer.ensureStarted();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // The app's server host must equal the medicalnote.server property that TestServer uses.
        assertEquals(System.getProperty("medicalnote.server"), Global.getServerHost());
        assertNotNull(DiscussionModule.getShareService());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().visible().get();
        png(welcome, "splash");
        // The splash waits between 2900 and 3000 ms: nothing has started after 2900 ms, and
        // MainActivity has started after 100 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // Runs pending main-looper work so the screen settles; with nobody logged in, main has
        // then started login.
        TestLogin.await(() -> true);
        png(main, "main");
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(MyLoginActivity.class.getName(), login.getComponent().getClassName());
        png(Robolectric.buildActivity(MyLoginActivity.class, login).setup().visible().get(), "login");

        back(main);
        TestLogin.await(() -> "再次点击返回键退出应用".equals(ShadowToast.getTextOfLatestToast()));
        // After 1100 ms the exit prompt has lapsed. The next back therefore only shows the prompt
        // again, and the one after it exits.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        back(main);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    static void back(Activity a) {
        // Only the key-down is sent, straight to the activity's onKeyDown and not through the
        // window.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Draws the activity's window into target/NAME.png. */
    public static void png(Activity a, String name) throws Exception {
        // Awaiting a condition that is already true still idles the main looper once, so pending
        // layout and posted work finish before drawing.
        TestLogin.await(() -> true);
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must be visible and
        // laid out, or createBitmap is handed a size of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files go to target under the working directory, which is created if absent.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
