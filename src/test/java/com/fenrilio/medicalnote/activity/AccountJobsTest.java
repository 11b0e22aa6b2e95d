/*
 * Robolectric tests that drive each account flow through the real screens against StubServer,
 * starting from a MainActivity built by start. Helpers open the next started activity and check
 * its class, hand a finished child's result back to its parent, type and click by view id, and
 * wait on toasts, SMS codes and log lines while running the main looper. UserModule's current user
 * is global, so each test either creates a fresh user with TestLogin.newUser or clears the user
 * first. GatewayError makes the server fail for a stretch, and the Pictures provider feeds the
 * image picker.
 */
package com.fenrilio.medicalnote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilio.medicalnote.GatewayError;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.TestLogin;
import com.fenrilio.medicalnote.utils.QiniuPath;
import com.renvivex.application.CBSApplication;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.DefaultModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.module.user.ui.activity.ForgotGesturePasswordActivity;
import com.renvivex.module.user.ui.activity.ForgotModifyGesturePasswordActivity;
import com.renvivex.module.user.ui.activity.GestureLockActivity;
import com.renvivex.module.user.ui.activity.ModifyGesturePasswordActivity;
import com.renvivex.module.user.ui.activity.ModifyPasswordActivity;
import com.renvivex.module.user.ui.activity.QrCodeActivity;
import com.renvivex.ui.imagepick.ImagePickActivity;
import com.renvivex.utils.F;
import com.sevenheaven.gesturelock.GestureLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import cn.jpush.android.api.JPushInterface;
import stubs.server.StubServer;

/** The account jobs, each from the app's start through its own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
    /**
     * The controller is kept so a test can drive main's lifecycle later, as with pause and resume.
     */
    ActivityController<MainActivity> app;
    MainActivity main;

    MainActivity start() {
        // setup runs create, start and resume; unlike open, it does not make the window visible.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return main = app.get();
    }

    static <T extends Activity> T open(Class<T> type) {
        // A start can follow a network reply, so this waits for one. peek leaves the start queued
        // and the get below consumes it, so the next open sees the following start.
        TestLogin.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** The finished child's result reaches the screen that started it. */
    static void done(Activity parent, Activity child) {
        TestLogin.await(child::isFinishing);
        // The two activities were built separately, so the child's result code and data are handed
        // over with receiveResult, using the child's intent as the request.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Lets the parent's result handling run on the looper.
        TestLogin.await(() -> true);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        // performClick runs the listener at once, but any request it sends still needs an await
        // for its reply.
        a.findViewById(id).performClick();
    }

    static void toast(String text) {
        // Only the latest toast is compared, so a later toast hides an earlier one.
        TestLogin.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String code(String phone) {
        // The code is sent asynchronously, so this waits until StubServer has recorded one for the
        // phone.
        TestLogin.await(() -> StubServer.lastSms(phone) != null);
        return StubServer.lastSms(phone);
    }

    MyInformationActivity information() {
        start();
        click(main, R.id.main_tab_me);
        // The Me tab's content appears only after the looper runs, so the user row is awaited
        // before the click.
        TestLogin.await(() -> main.findViewById(R.id.main_me_user) != null);
        click(main, R.id.main_me_user);
        return open(MyInformationActivity.class);
    }

    /**
     * Three submits on one login screen. While the gateway answers 502, the generic failure toast
     * shows. After it closes, the wrong password gets the credentials toast and no user. The right
     * password finishes login with RESULT_OK and the new user's id.
     */
    @Test
    public void loginFromTheMainScreen() throws Exception {
        User user = TestLogin.newUser();
        // newUser leaves the account logged in; clearing it makes main start the login screen.
        UserModule.setUser(null);
        start();
        MyLoginActivity login = open(MyLoginActivity.class);
        type(login, R.id.cbs_user_login_username, user.getUserName());
        type(login, R.id.cbs_user_login_password, "wrong-password");
        // The host is restored when the block closes, so the next click reaches StubServer again.
        try (GatewayError gateway = new GatewayError()) {
            click(login, R.id.cbs_user_login_submit);
            toast("登录失败, 请重新登录");
        }
        click(login, R.id.cbs_user_login_submit);
        toast("用户名或密码错误");
        assertNull(UserModule.getUser());

        type(login, R.id.cbs_user_login_password, TestLogin.PASSWORD);
        click(login, R.id.cbs_user_login_submit);
        done(main, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(user.getId(), UserModule.getUser().getId());
    }

    @Test
    public void logoutResetsTheMainScreen() {
        TestLogin.newUser();
        MyInformationActivity information = information();
        System.gc(); // a collection while the screen is open keeps the flow's result
        click(information, R.id.cbs_user_information_logout);
        done(main, information);
        assertNull(UserModule.getUser());
        // No MeFragment may remain among main's fragments once the user is logged out.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof MeFragment);
        }
        // Pausing and resuming makes main check again and start login, which open asserts.
        app.pause().resume();
        open(MyLoginActivity.class);
    }

    /**
     * Registers through the screens. The agreement link opens the server's agreement page, and the
     * code button turns into a countdown. Submitting before the agreement box is ticked is refused
     * with a toast.
     */
    @Test
    public void registerWithAnSmsCode() {
        UserModule.setUser(null);
        start();
        MyLoginActivity login = open(MyLoginActivity.class);
        click(login, R.id.cbs_user_login_register);
        MyRegisterActivity register = open(MyRegisterActivity.class);
        System.gc();

        click(register, R.id.cbs_user_register_agreement);
        WebviewActivity page = open(WebviewActivity.class);
        // The page URL is built on the host named by the medicalnote.server property.
        assertEquals(System.getProperty("medicalnote.server") + "/storage/api/v1/public/binary/html/extra/userregister.htm",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl());

        // Adds the last eight digits of the time to 13900000000, which always gives an 11-digit
        // number: a millisecond count ending in 12345678 gives 13912345678.
        String phone = String.valueOf(13900000000L + System.currentTimeMillis() % 100000000L);
        type(register, R.id.cbs_user_register_username, phone);
        click(register, R.id.cbs_user_register_getverifycode);
        String code = code(phone);
        TextView countdown = register.findViewById(R.id.cbs_user_register_getverifycode);
        // The button text ends with the countdown suffix once the countdown has started.
        TestLogin.await(() -> countdown.getText().toString().endsWith("秒后重试"));
        type(register, R.id.cbs_user_register_verifycode, code);
        type(register, R.id.cbs_user_register_password, TestLogin.PASSWORD);
        type(register, R.id.cbs_user_register_password2, TestLogin.PASSWORD);
        click(register, R.id.cbs_user_register_submit);
        toast("请先同意用户协议");
        ((android.widget.CheckBox) register.findViewById(R.id.cbs_user_register_agree)).setChecked(true);
        click(register, R.id.cbs_user_register_submit);
        // Register finishes into login, which then finishes into main, so both results are handed
        // on in that order.
        done(login, register);
        done(main, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(phone, UserModule.getUser().getUserName());
    }

    /**
     * Calls the module directly with a null code: the handler's onException must fire, and no user
     * is set.
     */
    @Test
    public void registerWithoutACodeReportsAnError() {
        UserModule.setUser(null);
        // A one-slot array lets the anonymous handler store the exception, since an inner class
        // can capture only effectively final locals.
        Exception[] error = new Exception[1];
        UserModule.register("13900000000", TestLogin.PASSWORD, null, new DefaultModuleHandler() {
            @Override
            public void onException(Exception e) {
                error[0] = e;
            }
        });
        TestLogin.await(() -> error[0] != null);
        assertNull(UserModule.getUser());
    }

    /**
     * Resets a user's password with an SMS code from the login screen. It then checks that the old
     * password is refused and that newpass1 logs in as the same user.
     */
    @Test
    public void forgotPasswordReplacesIt() {
        User user = TestLogin.newUser();
        UserModule.setUser(null);
        start();
        MyLoginActivity login = open(MyLoginActivity.class);
        click(login, R.id.cbs_user_login_forgotpassword);
        MyForgotPasswordActivity forgot = open(MyForgotPasswordActivity.class);
        type(forgot, R.id.cbs_user_forgotpassword_username, user.getUserName());
        click(forgot, R.id.cbs_user_forgotpassword_getverifycode);
        // The code is read from StubServer's record for the user's phone.
        type(forgot, R.id.cbs_user_forgotpassword_verifycode, code(user.getUserName()));
        type(forgot, R.id.cbs_user_forgotpassword_password, "newpass1");
        type(forgot, R.id.cbs_user_forgotpassword_password2, "newpass1");
        click(forgot, R.id.cbs_user_forgotpassword_submit);
        toast("重置成功");
        done(login, forgot);

        type(login, R.id.cbs_user_login_username, user.getUserName());
        type(login, R.id.cbs_user_login_password, TestLogin.PASSWORD);
        click(login, R.id.cbs_user_login_submit);
        toast("用户名或密码错误");
        type(login, R.id.cbs_user_login_password, "newpass1");
        click(login, R.id.cbs_user_login_submit);
        done(main, login);
        assertEquals(user.getId(), UserModule.getUser().getId());
    }

    /**
     * Changes the password from the information screen. A wrong old password gets its toast and
     * the screen stays. The right one finishes the screen with a success toast, and a fresh login
     * with newpass2 then succeeds.
     */
    @Test
    public void modifyPasswordFromTheInformationScreen() {
        User user = TestLogin.newUser();
        MyInformationActivity information = information();
        click(information, R.id.cbs_user_information_modifypasswordclick);
        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
        type(modify, R.id.cbs_user_modifypassword_oldpassword, "wrong-password");
        type(modify, R.id.cbs_user_modifypassword_newpassword, "newpass2");
        type(modify, R.id.cbs_user_modifypassword_newpassword2, "newpass2");
        click(modify, R.id.cbs_user_modifypassword_submit);
        toast("原密码不正确");
        type(modify, R.id.cbs_user_modifypassword_oldpassword, TestLogin.PASSWORD);
        click(modify, R.id.cbs_user_modifypassword_submit);
        done(information, modify);
        toast("修改成功");

        // Clearing the user first means the await passes only once this login has set one.
        UserModule.setUser(null);
        UserModule.login(user.getUserName(), "newpass2", new DefaultModuleHandler());
        TestLogin.await(() -> UserModule.getUser() != null);
    }

    /**
     * Moves the account to a new phone, 159 followed by the last eight digits of the time, and
     * checks that the name changes while the id stays the same.
     */
    @Test
    public void modifyUsernameWithAnSmsCode() {
        User user = TestLogin.newUser();
        MyInformationActivity information = information();
        click(information, R.id.cbs_user_information_modifyusernameclick);
        MyModifyUsernameActivity modify = open(MyModifyUsernameActivity.class);
        String phone = String.valueOf(15900000000L + System.currentTimeMillis() % 100000000L);
        type(modify, R.id.cbs_user_modifyusername_password, TestLogin.PASSWORD);
        type(modify, R.id.cbs_user_modifyusername_username, phone);
        click(modify, R.id.cbs_user_modifyusername_getverifycode);
        type(modify, R.id.cbs_user_modifyusername_verifycode, code(phone));
        click(modify, R.id.cbs_user_modifyusername_submit);
        done(information, modify);
        toast("修改成功");
        assertEquals(phone, UserModule.getUser().getUserName());
        assertEquals(user.getId(), UserModule.getUser().getId());
    }

    /**
     * Fields saved through the module before the screen opens are shown from the cached user; sex
     * 1 shows as 男.
     */
    @Test
    public void informationShowsTheCachedUser() {
        TestLogin.newUser();
        User changes = new User().setNickName("小明").setRealName("王明").setBirthday("1990-05-07");
        changes.setSex(1);
        UserModule.setUserInformation(changes, new DefaultModuleHandler());
        TestLogin.await(() -> "小明".equals(UserModule.getUser().getNickName()));
        MyInformationActivity information = information();
        assertEquals("小明", ((TextView) information.findViewById(R.id.cbs_user_information_nickname)).getText().toString());
        assertEquals("王明", ((TextView) information.findViewById(R.id.cbs_user_information_realname)).getText().toString());
        assertEquals("男", ((TextView) information.findViewById(R.id.cbs_user_information_sex)).getText().toString());
        assertEquals("1990-05-07", ((TextView) information.findViewById(R.id.cbs_user_information_birthday)).getText().toString());
    }

    /**
     * Opens the row's dialog, waits until the fragment tagged confirm exists, and returns its
     * view.
     */
    View dialog(MyInformationActivity information, int row) {
        click(information, row);
        TestLogin.await(() -> information.getSupportFragmentManager().findFragmentByTag("confirm") != null);
        return ((DialogFragment) information.getSupportFragmentManager().findFragmentByTag("confirm")).getView();
    }

    /**
     * Saves sex, nickname, real name and birthday one dialog at a time, awaiting each on the
     * screen. The later checks on sex and nickname show that a save keeps the fields saved before
     * it.
     */
    @Test
    public void informationDialogsSaveEachField() {
        TestLogin.newUser();
        // A new user's sex starts at -1, so the radio button picked below changes it to 1.
        assertEquals(-1, UserModule.getUser().getSex());
        MyInformationActivity information = information();
        View sex = dialog(information, R.id.cbs_user_information_sexclick);
        sex.findViewById(R.id.radiobutton2).performClick();
        sex.findViewById(R.id.cbs_user_information_sex_submit).performClick();
        TestLogin.await(() -> "男".equals(((TextView) information.findViewById(R.id.cbs_user_information_sex)).getText().toString()));

        View nickname = dialog(information, R.id.cbs_user_information_nicknameclick);
        ((TextView) nickname.findViewById(R.id.cbs_user_information_input_input)).setText("小红");
        nickname.findViewById(R.id.cbs_user_information_input_submit).performClick();
        TestLogin.await(() -> "小红".equals(((TextView) information.findViewById(R.id.cbs_user_information_nickname)).getText().toString()));
        assertEquals(1, UserModule.getUser().getSex());

        View realname = dialog(information, R.id.cbs_user_information_realnameclick);
        ((TextView) realname.findViewById(R.id.cbs_user_information_input_input)).setText("李红");
        realname.findViewById(R.id.cbs_user_information_input_submit).performClick();
        TestLogin.await(() -> "李红".equals(((TextView) information.findViewById(R.id.cbs_user_information_realname)).getText().toString()));

        View birthday = dialog(information, R.id.cbs_user_information_birthdayclick);
        ((DatePicker) birthday.findViewById(R.id.cbs_user_information_birthday_date)).updateDate(1990, 4, 7);
        // DatePicker months count from 0, so updateDate(1990, 4, 7) above is 7 May and shows as
        // 1990-05-07.
        birthday.findViewById(R.id.cbs_user_information_birthday_submit).performClick();
        TestLogin.await(() -> "1990-05-07".equals(((TextView) information.findViewById(R.id.cbs_user_information_birthday)).getText().toString()));
        assertEquals("小红", UserModule.getUser().getNickName());
    }

    /**
     * Checks that the nickname dialog's buttons fit on one line, and that the sex dialog's radio
     * labels fit their text beside the button and are not white.
     */
    @Test
    public void informationDialogsAreWideEnoughToRead() {
        TestLogin.newUser();
        MyInformationActivity information = information();
        View nickname = dialog(information, R.id.cbs_user_information_nicknameclick);
        for (int button : new int[]{R.id.cbs_user_information_input_cancel, R.id.cbs_user_information_input_submit}) {
            assertEquals(1, ((TextView) nickname.findViewById(button)).getLineCount());
        }
        nickname.findViewById(R.id.cbs_user_information_input_cancel).performClick();
        // Cancel must dismiss the dialog before the next one opens under the same tag.
        TestLogin.await(() -> information.getSupportFragmentManager().findFragmentByTag("confirm") == null);
        View sex = dialog(information, R.id.cbs_user_information_sexclick);
        for (int radio : new int[]{R.id.radiobutton1, R.id.radiobutton2}) {
            TextView label = sex.findViewById(radio);
            // The width must cover the left compound padding, where the radio button sits, plus
            // the measured text.
            assertTrue(label.getWidth() >= label.getCompoundPaddingLeft() + label.getPaint().measureText(label.getText().toString()));
            assertFalse(label.getCurrentTextColor() == Color.WHITE); // on the dialog's white
        }
    }

    @Test
    public void qrCodeCarriesTheUserId() {
        User user = TestLogin.newUser();
        MyInformationActivity information = information();
        click(information, R.id.cbs_user_information_qrcodeclick);
        QrCodeActivity qr = open(QrCodeActivity.class);
        ImageView code = qr.findViewById(R.id.cbs_user_qrcode_code);
        // The code bitmap is set asynchronously, so this waits until the drawable is a
        // BitmapDrawable.
        TestLogin.await(() -> code.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        assertEquals("user://" + new String(F.Base64.base64Encode(String.valueOf(user.getId()).getBytes())),
                QRCodeDecoder.syncDecodeQRCode(bitmap));
    }

    /** Draws a pattern over the blocks; none: a lift that touched no block. */
    static void draw(Activity a, int lockId, int... blocks) {
        GestureLock lock = a.findViewById(lockId);
        // Children have no size until laid out, and the centres of unmeasured blocks would all be
        // 0.
        TestLogin.await(() -> lock.getChildAt(0).getWidth() > 0);
        for (int i = 0; i < blocks.length; i++) {
            View b = lock.getChildAt(blocks[i]);
            lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (b.getLeft() + b.getRight()) / 2f, (b.getTop() + b.getBottom()) / 2f, 0));
        }
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Lets the lock handle the gesture before the next draw.
        TestLogin.await(() -> true);
    }

    /**
     * Fetches the gesturepassword setting through the module and waits for the reply. The stored
     * value is the block indexes in order, such as 048.
     */
    static String gesture() {
        final String[] value = new String[1];
        UserModule.getSetting("gesturepassword", new DefaultModuleHandler() {
            @Override
            public void onSuccess(Object entity) {
                value[0] = ((Setting) entity).getValue();
            }
        });
        TestLogin.await(() -> value[0] != null);
        return value[0];
    }

    /**
     * Sets a pattern after a stray lift by drawing 0-4-8 twice, then changes it. A wrong old
     * pattern followed by 2-4-6 twice ends in the wrong-old toast. The right old pattern followed
     * by 2-4-6 twice stores 246.
     */
    @Test
    public void setAndModifyTheGesturePassword() {
        TestLogin.newUser();
        MyInformationActivity information = information();
        int id = R.id.cbs_user_gesturepassword_password;
        click(information, R.id.cbs_user_information_modifygesturepasswordclick);
        ModifyGesturePasswordActivity set = open(ModifyGesturePasswordActivity.class);
        draw(set, id);
        draw(set, id, 0, 4, 8);
        draw(set, id, 0, 4, 8);
        TestLogin.await(set::isFinishing);
        assertEquals("048", gesture());

        click(information, R.id.cbs_user_information_modifygesturepasswordclick);
        ModifyGesturePasswordActivity modify = open(ModifyGesturePasswordActivity.class);
        draw(modify, id, 1, 2);
        draw(modify, id, 2, 4, 6);
        draw(modify, id, 2, 4, 6);
        toast("原密码不正确,请重新输入原密码");
        draw(modify, id, 0, 4, 8);
        draw(modify, id, 2, 4, 6);
        draw(modify, id, 2, 4, 6);
        TestLogin.await(modify::isFinishing);
        assertEquals("246", gesture());
    }

    /** Leaves the app with Home and comes back. */
    void leaveAndReturn() {
        // The close-system-dialogs broadcast with reason homekey is what Android sends on Home.
        // Once the app reports it is in the background, the lifecycle runs back to resumed, as on
        // a return.
        start();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        TestLogin.await(() -> !CBSApplication.isForeground());
        app.pause().stop().restart().resume();
    }

    /** A user with pattern 2-4-6 leaves the app and comes back: the lock is started. */
    void returnWithAPattern() {
        // Stores 2-4-6 on the server and waits until reading it back gives 246, so the return
        // below finds it.
        UserModule.setSetting("gesturepassword", "246", new DefaultModuleHandler());
        TestLogin.await(() -> "246".equals(gesture()));
        leaveAndReturn();
        // Waits for a start without consuming it, so the caller can open or inspect it.
        TestLogin.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    GestureLockActivity lockOnReturn() {
        returnWithAPattern();
        return open(GestureLockActivity.class);
    }

    /** No lock screen was started, the setting's reply handled (its log comes before its callback). */
    static void noLock() {
        // 300 ms of wall time with the looper running leaves room for the setting's reply. Every
        // queued start is then consumed, and none may be the lock screen.
        long handled = System.currentTimeMillis() + 300;
        TestLogin.await(() -> System.currentTimeMillis() > handled);
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName().equals(GestureLockActivity.class.getName()));
        }
    }

    /**
     * No lock may appear on return with nobody logged in, nor for a logged-in user without a
     * pattern. The second case waits for the 200 log line of the pattern request, so the reply has
     * arrived before the check.
     */
    @Test
    public void noGestureLockWithoutAPattern() {
        UserModule.setUser(null);
        leaveAndReturn();
        noLock();
        User user = TestLogin.newUser();
        leaveAndReturn();
        TestLogin.await(() -> logged("response: 200 (GET) " + System.getProperty("medicalnote.server")
                + "/user/api/v1/users/" + user.getId() + "/settings/gesturepassword"));
        noLock();
    }

    /** Draws on the lock screen until it answers so: it loads its pattern from the server meanwhile. */
    static void drawUntil(GestureLockActivity lock, BooleanSupplier answered, int... blocks) {
        // The draw is repeated on every step, so that one lands after the pattern has loaded.
        TestLogin.await(() -> {
            draw(lock, R.id.cbs_user_gesturelock, blocks);
            return answered.getAsBoolean();
        });
    }

    /**
     * On the lock screen, back is consumed, a wrong pattern gets its toast and leaves the screen
     * open, and 2-4-6 closes it.
     */
    @Test
    public void gestureLockAsksOnReturn() {
        TestLogin.newUser();
        GestureLockActivity lock = lockOnReturn();
        assertTrue(lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        drawUntil(lock, () -> "密码不正确".equals(ShadowToast.getTextOfLatestToast()), 0, 4, 8);
        assertFalse(lock.isFinishing());
        drawUntil(lock, lock::isFinishing, 2, 4, 6);
    }

    /**
     * The lock opens while the server answers 502, so the pattern fetch fails. After the failed
     * reply is handled, a single-block draw leaves the screen locked. Once the gateway closes,
     * 2-4-6 closes it.
     */
    @Test
    public void gestureLockWaitsForAPatternItCouldNotFetch() throws Exception {
        User user = TestLogin.newUser();
        returnWithAPattern();
        GestureLockActivity lock;
        try (GatewayError gateway = new GatewayError()) {
            lock = open(GestureLockActivity.class);
            // Read inside the block, the host is the gateway's, so this is the log line of the
            // failed request.
            String failed = "response: 502 (GET) " + Global.getServerHost() + "/user/api/v1/users/" + user.getId() + "/settings/gesturepassword";
            TestLogin.await(() -> logged(failed));
            noLock(); // the reply handled
            draw(lock, R.id.cbs_user_gesturelock, 0);
            assertFalse(lock.isFinishing());
        }
        drawUntil(lock, lock::isFinishing, 2, 4, 6);
    }

    /**
     * From the lock screen, a number that is not the user's gets a mismatch toast. The right
     * number and its SMS code open the reset screen, where 1-2-3 drawn twice becomes the stored
     * pattern, which then unlocks the lock.
     */
    @Test
    public void forgotGesturePasswordWithAnSmsCode() {
        User user = TestLogin.newUser();
        GestureLockActivity lock = lockOnReturn();
        click(lock, R.id.cbs_user_gesturelock_forgot);
        ForgotGesturePasswordActivity forgot = open(ForgotGesturePasswordActivity.class);
        type(forgot, R.id.forgotgesturepassword_username, "13000000000");
        type(forgot, R.id.forgotgesturepassword_verifycode, "0000");
        click(forgot, R.id.forgotgesturepassword_submit);
        toast("用户名不匹配");

        type(forgot, R.id.forgotgesturepassword_username, user.getUserName());
        click(forgot, R.id.forgotgesturepassword_getcode);
        type(forgot, R.id.forgotgesturepassword_verifycode, code(user.getUserName()));
        click(forgot, R.id.forgotgesturepassword_submit);
        ForgotModifyGesturePasswordActivity reset = open(ForgotModifyGesturePasswordActivity.class);
        draw(reset, R.id.cbs_user_gesturepassword_password, 1, 2, 3);
        draw(reset, R.id.cbs_user_gesturepassword_password, 1, 2, 3);
        TestLogin.await(reset::isFinishing);
        // the lock screen's request was passed on, so the reset screen's result is what it gets
        assertTrue((reset.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The forgot screen's intent is the request the lock made, so delivering the reset's
        // result with it reaches the lock's handler as a forwarded result would.
        shadowOf(lock).receiveResult(forgot.getIntent(), shadowOf(reset).getResultCode(), null);
        assertEquals("123", gesture());
        drawUntil(lock, lock::isFinishing, 1, 2, 3);
    }

    /** The device's pictures: one. */
    public static class Pictures extends ContentProvider {
        /**
         * File path returned by every query; the test sets it before registering the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query returns a single row holding path under the requested columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static Bitmap uploaded(String key) throws Exception {
        // Downloads the stored image from the URL built for the key and decodes it.
        InputStream in = new URL(QiniuPath.getQiniuPath(key)).openStream();
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }

    /** Picks the device's picture for a row; gives the stored key once the user holds it. */
    String pick(MyInformationActivity information, int row, Supplier<String> key) {
        // Opens the picker from the row, waits for its single picture, picks it, and hands the
        // result back.
        click(information, row);
        ImagePickActivity gallery = open(ImagePickActivity.class);
        RecyclerView grid = gallery.findViewById(R.id.cbs_imagepick_recyclerview);
        TestLogin.await(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        done(information, gallery);
        // The key getter is polled until the upload has stored a non-empty key on the user.
        TestLogin.await(() -> !key.get().isEmpty());
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        return key.get();
    }

    /**
     * Writes an 800x600 red PNG to the cache directory and serves it through Pictures so the
     * picker lists it. The avatar upload must be 512x512 and the home image 1024x512, and setting
     * the home image must leave the avatar key unchanged.
     */
    @Test
    public void avatarAndHomeImageAreUploaded() throws Exception {
        TestLogin.newUser();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Pictures.path = picture.getPath();
        // Registered under MediaStore's authority so that media queries reach Pictures.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        MyInformationActivity information = information();

        String avatarKey = pick(information, R.id.cbs_user_information_avatarclick, () -> UserModule.getUser().getAvatar());
        Bitmap avatar = uploaded(avatarKey);
        assertEquals(512, avatar.getWidth());
        assertEquals(512, avatar.getHeight());
        ImageView avatarView = information.findViewById(R.id.cbs_user_information_avatar);
        TestLogin.await(() -> avatarView.getDrawable() != null);

        Bitmap home = uploaded(pick(information, R.id.cbs_user_information_homeimageclick, () -> UserModule.getUser().getHomeImage()));
        assertEquals(1024, home.getWidth());
        assertEquals(512, home.getHeight());
        assertEquals(avatarKey, UserModule.getUser().getAvatar());
    }

    /**
     * True if any captured log message equals text exactly.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (text.equals(item.msg)) return true;
        }
        return false;
    }

    /**
     * The push token is checked through logged request lines: a body with the registration id and
     * device type 0, and a 201 reply to the user's pushtoken POST.
     */
    @Test
    public void pushTokenIsPostedAfterLogin() {
        User user = TestLogin.newUser();
        String token = JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication());
        TestLogin.await(() -> logged("body: pushtoken=" + token + "&devicetype=0") && logged("response: 201 (POST) "
                + System.getProperty("medicalnote.server") + "/user/api/v1/users/" + user.getId() + "/pushtoken"));
    }

    /**
     * One request is built twice. Before login it has no token header; after login the same object
     * fills uid in the URL and sets the id and token headers, so the user is read at build time.
     */
    @Test
    public void userRequestTakesTheUserWhenItIsBuilt() {
        UserModule.setUser(null);
        CBSUserRequest request = new CBSUserRequest("http://host/user/api/v1/users/{uid}/settings");
        assertNull(request.build().header(CBSUserRequest.TOKEN));
        User user = TestLogin.newUser();
        com.squareup.okhttp.Request built = request.build();
        assertEquals("http://host/user/api/v1/users/" + user.getId() + "/settings", built.urlString());
        assertEquals(String.valueOf(user.getId()), built.header(CBSUserRequest.USERID));
        assertEquals(user.getToken(), built.header(CBSUserRequest.TOKEN));
    }
}
