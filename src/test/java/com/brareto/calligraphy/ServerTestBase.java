package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.UrlUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** Starts the backend stand-in of stubs/ once per JVM, before UrlUtils reads its address. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected static final BackendServer SERVER;

    private static final AtomicLong PHONES = new AtomicLong(13500000000L);

    static {
        SERVER = BackendServer.start(0);
        System.setProperty("calligraphy.url", SERVER.url());
        System.setProperty("calligraphy.apk.url", SERVER.url() + "app.apk");
    }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds (OkHttp
     * answers on its own threads).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * True once no request of the app's HTTP client is under way and the main looper has run every
     * callback the replies posted. OkHttp counts an asynchronous call as running until its callback
     * (which posts the app's callback to the main looper) has returned, so with no call running every
     * reply's callback is queued or done; the looper is then run once more. A callback that sends a new
     * request makes this false again.
     */
    protected static boolean repliesHandled() {
        Dispatcher d = dispatcher();
        if (d.runningCallsCount() + d.queuedCallsCount() > 0) {
            return false;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return d.runningCallsCount() + d.queuedCallsCount() == 0;
    }

    /**
     * No test ends with replies under way: one that lands after the test has ended runs on the next test's
     * main looper, against an activity of the test before (a toast there throws in Toast.show).
     */
    @After
    public void repliesOfThisTestHandled() throws Exception {
        waitForReplies();
    }

    /** Waits until every request sent so far has been answered and its callback run (see repliesHandled). */
    protected static void waitForReplies() throws Exception {
        waitFor(ServerTestBase::repliesHandled);
    }

    private static Dispatcher dispatcher() {
        try {
            Field f = OkhttpUtil.class.getDeclaredField("CLIENT");
            f.setAccessible(true);
            return ((OkHttpClient) f.get(null)).dispatcher();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the replies under way arrive and be handled. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The last SMS code the server wrote to its log for this phone number. */
    protected static String smsCode(String phone) {
        List<String> log = SERVER.log();
        Pattern p = Pattern.compile("SMS code for " + phone + ": (\\d+)");
        for (int i = log.size() - 1; i >= 0; i--) {
            Matcher m = p.matcher(log.get(i));
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("no SMS code logged for " + phone);
    }

    /** A phone number no other test of this JVM registers. */
    protected static String newPhone() {
        return String.valueOf(PHONES.incrementAndGet());
    }

    /** Posts through the app's client as the screens do (DES in the "json" field) and returns the reply. */
    protected static JSONObject post(String url, JSONObject json) throws Exception {
        final String[] reply = new String[1];
        OkhttpUtil.okHttpPost(url, Collections.singletonMap("json",
                DESUtil.encrypt(RuntimeEnvironment.getApplication(), json.toString())),
                new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        reply[0] = "{}";
                    }

                    @Override
                    public void onResponse(String response) {
                        reply[0] = response;
                    }
                });
        waitFor(() -> reply[0] != null);
        return new JSONObject(reply[0]);
    }

    /** Registers the phone with password "secret1" through the server; returns the user the reply holds. */
    protected static JSONObject registerPhone(String phone) throws Exception {
        String msgid = post(UrlUtils.sendSMSCode, new JSONObject().put("telnum", phone)).getString("msgid");
        return post(UrlUtils.userRegister, new JSONObject().put("phoneNo", phone).put("secret", "secret1")
                .put("code", smsCode(phone)).put("msgid", msgid)).getJSONObject("data");
    }

    /**
     * Registers a new phone user (password "secret1") through the server and stores it as LoginActivity's
     * setUserInfo does; returns its userId.
     */
    protected static String login() throws Exception {
        JSONObject u = registerPhone(newPhone());
        Context app = RuntimeEnvironment.getApplication();
        for (String[] k : new String[][]{{"phoneNum", "phoneNo"}, {"userId", "userId"}, {"nickname", "nickname"},
                {"city", "city"}, {"age", "age"}, {"birthDay", "birthDay"}, {"gender", "gender"}, {"headUrl", "head"},
                {"specInviteCode", "specInviteCode"}}) {
            Preference.SetPreference(app, k[0], u.optString(k[1]));
        }
        Preference.SetBoolean(app, "isLogin", true);
        return u.getString("userId");
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A tap at (10, 10) of the view: on a list, its first row. */
    protected static void tapTopLeft(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The activity a started last, checked to be of the expected class. */
    protected static Intent next(Activity a, Class<?> expected) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
