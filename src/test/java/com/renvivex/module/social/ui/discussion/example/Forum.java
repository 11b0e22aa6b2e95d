/*
 * Holds the static helpers behind the forum tests. One group puts data straight on the server:
 * subject ids come from a clock-seeded counter, http calls the forum's REST API with the current
 * user's USERID and TOKEN headers, and comment and reply are built on http. The other group
 * handles screens: open builds a visible activity, started and next take the most recently
 * recorded launch, and done hands a finished child's result to its parent. texts lays the window
 * out on a tall screen and collects shown text, and in finds a view beside a given text. Waiting
 * goes through TestLogin.await.
 */
package com.renvivex.module.social.ui.discussion.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrilio.medicalnote.TestLogin;
import com.renvivex.module.social.ui.discussion.entity.Comment;
import com.renvivex.module.user.UserModule;
import com.renvivex.utils.F;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Test helpers for the example forum: data put straight on the server, screens read as text. */
final class Forum {
    /**
     * The seed is the seconds clock modulo 10,000,000, times 10. A clock of 1,700,000,123 s gives
     * 123 × 10 = 1230, so the first subject is 1231. The largest seed, 99,999,990, fits in an int.
     */
    private static int last = (int) (System.currentTimeMillis() / 1000 % 10000000) * 10;

    static int newSubject() {
        return ++last;
    }

    static Intent intent(int subject) {
        return new Intent().putExtra("subjectId", subject);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // visible() attaches the window, so views report isShown. collect relies on that to return
        // any text at all.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Builds the screen the last startActivity asked for, after checking which it is. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = started(type);
        return open(type, intent);
    }

    static Intent started(Class<?> type) {
        // Waits until a launch is recorded, then getNextStartedActivity consumes it, so the next
        // call sees the launch after it. The assertion fails if the launch targets a different
        // class.
        TestLogin.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The finished child's result reaches the screen that started it. */
    static void done(Activity parent, Activity child) {
        TestLogin.await(child::isFinishing);
        // The child's own intent is passed as the request intent, so the result is matched to the
        // startActivityForResult call that launched the child.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestLogin.await(() -> true);
    }

    static void toast(String text) {
        // Only the most recent toast is compared. Callers reset ShadowToast when they expect the
        // same text twice in a row.
        TestLogin.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Texts of the shown TextViews with this id (all shown texts for id 0), laid out on a tall screen. */
    static List<String> texts(Activity a, int id) {
        View root = a.getWindow().getDecorView();
        // An exact 480 by 6000 pixel size with a full layout lets list views lay out rows far
        // below a normal screen. Texts near the bottom are then found.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 6000);
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        // A view that is not shown skips its whole subtree.
        if (!v.isShown()) return;
        // An id of 0 matches every TextView.
        if (v instanceof TextView && (id == 0 || v.getId() == id)) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    static void await(Activity a, String text) {
        TestLogin.await(() -> texts(a, 0).contains(text));
    }

    /** The first shown view with this id whose parent also holds a TextView reading text. */
    static View in(Activity a, String text, int id) {
        // Called only for its layout pass. The texts it returns are not used.
        texts(a, 0);
        return find(a.getWindow().getDecorView(), text, id);
    }

    private static View find(View v, String text, int id) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // A match is a direct child TextView with exactly this text whose parent group
                // holds the id somewhere in its subtree. The search is depth-first, checking each
                // child before descending into it, and returns null when nothing matches.
                if (c instanceof TextView && ((TextView) c).getText().toString().equals(text) && g.findViewById(id) != null)
                    return g.findViewById(id);
                View found = find(c, text, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Calls the forum's REST api as the logged-in user and returns the body. */
    static String http(String method, String path, String... form) {
        try {
            // With subject 1231 and path "1231/comments", the URL is the server property followed
            // by "/social/api/v1/forums/1/subjects/1231/comments".
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("medicalnote.server") + "/social/api/v1/forums/"
                    + ExampleDiscussion.FORUM_ID + "/subjects/" + path).openConnection();
            c.setRequestMethod(method);
            // A user must be logged in. If getUser returns null, these calls throw a
            // NullPointerException.
            c.setRequestProperty("USERID", String.valueOf(UserModule.getUser().getId()));
            c.setRequestProperty("TOKEN", UserModule.getUser().getToken());
            if (form.length > 0) {
                StringBuilder body = new StringBuilder();
                // The form is alternating name and value pairs. Only the values are URL-encoded,
                // so ("content", a, "snapshot", b) becomes "content=<encoded a>&snapshot=<encoded
                // b>". An odd count throws on the missing value.
                for (int i = 0; i < form.length; i += 2)
                    body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                // Must be set before getOutputStream, so that the body is sent with the request.
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // The \A delimiter makes the whole body a single token. An empty body returns "", and
            // an error status throws from getInputStream.
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return in.hasNext() ? in.next() : "";
            }
        } catch (java.io.IOException e) {
            // Any I/O failure becomes an AssertionError, which fails the calling test at once.
            throw new AssertionError(e);
        }
    }

    static int comment(int subject, String content) {
        // Posts the content together with the snapshot as JSON, parses the response body as a
        // Comment and returns its id.
        return F.getGson().fromJson(http("POST", subject + "/comments", "content", content,
                "snapshot", F.getGson().toJson(ExampleDiscussion.snapshot(subject))), Comment.class).getId();
    }

    static void reply(int subject, int comment, String content) {
        // The response is not read, so failures show only when the body cannot be fetched.
        http("POST", subject + "/comments/" + comment + "/replys", "consigneeid", "-1", "content", content);
    }
}
