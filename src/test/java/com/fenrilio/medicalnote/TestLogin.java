package com.fenrilio.medicalnote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvivex.module.user.DefaultModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Test helper: a fresh account on the replacement server, logged in through the user module. */
public class TestLogin {
    public static final String PASSWORD = "secret1";
    private static long last;

    /** Registers a new phone (code texted through the SMS stand-in) and logs it in. */
    public static User newUser() {
        TestServer.ensureStarted();
        final String phone = String.valueOf(last = Math.max(last + 1, 13000000000L + System.currentTimeMillis() % 1000000000L));
        UserModule.sendVerifyCode(phone);
        await(() -> StubServer.lastSms(phone) != null);
        UserModule.register(phone, PASSWORD, StubServer.lastSms(phone));
        await(() -> UserModule.getUser() != null && phone.equals(UserModule.getUser().getUserName()));
        UserModule.setUser(null);
        UserModule.login(phone, PASSWORD, new DefaultModuleHandler());
        await(() -> UserModule.getUser() != null);
        return UserModule.getUser();
    }

    /**
     * Runs the main looper, its clock 10 ms on a step, until done holds (network replies arrive
     * there); at most 30 s.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
