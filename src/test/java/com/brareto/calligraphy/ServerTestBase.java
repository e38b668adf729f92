package com.brareto.calligraphy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the backend stand-in of stubs/ once per JVM, before UrlUtils reads its address. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected static final BackendServer SERVER;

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
}
