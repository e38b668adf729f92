/*
 * Drives the app's start path under Robolectric against the test server: the launcher activity is
 * built, its permission requests are answered through the activity shadow, and the main activity
 * is then built from the intent the launcher started. Assertions read views, dialogs, toasts,
 * stored preferences and the server's request log. The static helpers keep no state of their own;
 * they read the shadows' records of requested permissions and started activities, so calls must
 * follow the order in which the app makes its requests. boot() has to run before main(boot), and
 * answer() only works after the activity has asked for a permission.
 */
package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brareto.calligraphy.Fragment.CalligrapherFragment;
import com.brareto.calligraphy.Fragment.CollectionFragment;
import com.brareto.calligraphy.Fragment.DictionaryFragment;
import com.brareto.calligraphy.Fragment.HomeFragment;
import com.brareto.calligraphy.Fragment.SectionFragment;
import com.brareto.calligraphy.activitys.BootPageActivity;
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.activitys.MyCenterActivity;
import com.brareto.calligraphy.activitys.SearchActivity;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.UrlUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class StartTest extends ServerTestBase {

    /** Answers the permission request the activity has just made, as a user would. */
    static void answer(Activity a, int code, boolean grant) {
        // Only the most recent request is read, and the code check makes a test fail here rather
        // than feed results to a step the activity is not on.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        int[] results = new int[r.requestedPermissions.length];
        // Every permission in the request gets the same answer; one request cannot be partly
        // granted through this helper.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting at the application shadow as well makes later permission checks by the app
            // agree with the results passed below; a denial leaves the application's grants as
            // they were.
            shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        }
        // The callback is invoked directly, with the same arrays the request carried.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    /** The launcher as the home screen starts it, its three permission requests granted in turn. */
    static BootPageActivity boot() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BootPageActivity boot = Robolectric.buildActivity(BootPageActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest r;
        // Each answer may make the activity ask for its next permission. The loop stops when there
        // is no request or the latest one is not newer: after 1001 and then 1002 are answered, if
        // no higher request follows, the latest code is still 1002, which is not greater than
        // last, and the loop ends.
        for (int last = 0; (r = shadowOf(boot).getLastRequestedPermission()) != null && r.requestCode > last; ) {
            last = r.requestCode;
            answer(boot, last, true);
        }
        return boot;
    }

    /** Waits for the launcher to open the main screen and starts it with the intent it sent. */
    static MainActivity main(final BootPageActivity boot) throws Exception {
        // A one-element array lets the lambda store the intent it finds, since a local variable
        // used in a lambda must be effectively final.
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            // The permission requests went out as started activities too; the next screen follows them.
            for (Intent i; (i = shadowOf(boot).getNextStartedActivity()) != null; ) {
                // The queue is drained on each check. An intent without a component resets the
                // slot to null, so the wait ends only when the last intent drained names an
                // activity.
                next[0] = i.getComponent() != null ? i : null;
            }
            return next[0] != null;
        });
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The launcher is expected to finish itself once it has started the main screen.
        assertTrue(boot.isFinishing());
        // Building from the launcher's own intent passes along any extras it set.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // The main looper is idled so work posted by the button's handler runs before the test
        // goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static <T extends View> T view(Activity a, int id) {
        return a.findViewById(id);
    }

    static Fragment shown(MainActivity main) {
        // Returns the first fragment placed in fragment_container that is not hidden, or null if
        // there is none.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f.getId() == R.id.fragment_container && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    static long count(String endpoint) {
        // The space after the endpoint keeps one endpoint's count from taking in another whose
        // name merely starts with it.
        return SERVER.log().stream().filter(l -> l.startsWith("POST " + endpoint + " ")).count();
    }

    /** Waits for the home tab's banner caption and its four recommended sections. */
    static void waitForHome(MainActivity main) throws Exception {
        // The home tab counts as loaded only when the banner caption has text and both recommended
        // blocks are visible.
        waitFor(() -> ((TextView) view(main, R.id.txt_vpname)).length() > 0
                && view(main, R.id.ll_tj_zidian).getVisibility() == View.VISIBLE
                && view(main, R.id.ll_tj_heji).getVisibility() == View.VISIBLE);
    }

    @Test
    public void launcherGetsCodeAndOpensHomeWithServerData() throws Exception {
        long before = count("getSecretCode");
        MainActivity main = main(boot());
        // A fresh start sends exactly one getSecretCode request.
        assertEquals(before + 1, count("getSecretCode"));
        assertFalse(Preference.GetPreference(main, "calligraphy_newkey").isEmpty());
        waitForHome(main);
        assertTrue(((RadioButton) view(main, R.id.rb1)).isChecked());
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("兰亭序·王羲之", ((TextView) view(main, R.id.txt_vpname)).getText().toString());
        // The banner pager is expected to hold three pages.
        assertEquals(3, ((android.support.v4.view.ViewPager) view(main, R.id.viewpager)).getAdapter().getCount());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be absent or some other dialog; only one with the new-version
        // field counts as an update prompt.
        assertTrue("no update prompt", latest == null || latest.findViewById(R.id.txt_new_version) == null);
    }

    @Test
    public void tabsSearchMyCenterAndBackTwice() throws Exception {
        // Built without the launcher, so the boot page and its permission requests are skipped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForHome(main);
        // the checkVersion reply checks rb1 again; it must come before the tabs are tapped
        waitForReplies();
        // Each row holds the radio button id, the fragment class that must be shown, and the id of
        // a view that must have content once that tab's data has arrived.
        Object[][] tabs = {{R.id.rb2, CalligrapherFragment.class, R.id.ll_calligrapher},
                {R.id.rb3, SectionFragment.class, R.id.ll_section},
                {R.id.rb4, DictionaryFragment.class, R.id.gv_dictionary},
                {R.id.rb5, CollectionFragment.class, R.id.gv_collection_list}};
        for (final Object[] tab : tabs) {
            view(main, (Integer) tab[0]).performClick();
            waitFor(() -> {
                Fragment f = shown(main);
                if (!((Class<?>) tab[1]).isInstance(f)) {
                    return false;
                }
                View content = f.getView().findViewById((Integer) tab[2]);
                // For an AdapterView the adapter's items are counted; any other container is
                // counted by its child views.
                return content instanceof AdapterView ? ((AdapterView<?>) content).getCount() > 0
                        : ((android.view.ViewGroup) content).getChildCount() > 0;
            });
            // The more button stays hidden on each of these four tabs.
            assertEquals(View.GONE, view(main, R.id.btn_more).getVisibility());
        }
        view(main, R.id.rb4).performClick();
        view(main, R.id.btn_search).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Searching from the dictionary tab sends type "2" to the search screen.
        assertEquals("2", search.getStringExtra("type"));
        view(main, R.id.rb1).performClick();
        // Idling lets the tab switch finish before the shown fragment is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof HomeFragment);
        // Back on the home tab the logo and the more button are visible again.
        assertEquals(View.VISIBLE, view(main, R.id.ll_logo).getVisibility());
        view(main, R.id.btn_more).performClick();
        assertEquals(MyCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // No clock time passes between the two presses, so the first only shows the toast and the
        // second finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerVersionOnServerPromptsUpdate() throws Exception {
        // The property is cleared in finally so later tests see the default newest version again.
        System.setProperty("backend.newestVersion", "9.9");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_install) != null);
            // Android 8+: the app first asks to be allowed to install packages.
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_install).performClick();
            // On this platform level the install button first opens the settings screen that
            // allows installing packages, for a result.
            ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
            shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
            // After install permission is allowed and RESULT_OK is delivered, the update dialog
            // itself must be showing.
            shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(update.isShowing());
            assertEquals("V9.9", ((TextView) update.findViewById(R.id.txt_new_version)).getText().toString());
            // The not-now button is visible on the update dialog.
            assertEquals(View.VISIBLE, update.findViewById(R.id.btn_noupdate).getVisibility());
        } finally {
            System.clearProperty("backend.newestVersion");
        }
    }

    @Test
    public void storedCodeIsNotFetchedAgainAndServerDownOffersRetry() throws Exception {
        String url = UrlUtils.getSecretCode;
        // Port 1 on the loopback address is expected to refuse the connection, so the first fetch
        // of the code fails.
        UrlUtils.getSecretCode = "http://127.0.0.1:1/calligraphy/getSecretCode";
        BootPageActivity boot;
        try {
            boot = boot();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "安全码获取失败，请检查网络后重试".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        } finally {
            // The URL is restored in finally, once the failure dialog is up or the wait has
            // failed, so the retry below and other tests reach the real server.
            UrlUtils.getSecretCode = url;
        }
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("安全码获取失败，请检查网络后重试", shadowOf(retry).getTitle().toString());
        retry.onBackPressed();
        // The retry dialog does not close on back; the user has to choose a button.
        assertTrue(retry.isShowing());
        long before = count("getSecretCode");
        click(retry, AlertDialog.BUTTON_POSITIVE);
        main(boot);
        // Retrying sends exactly one more request and then moves on to the main screen.
        assertEquals(before + 1, count("getSecretCode"));
        String key = Preference.GetPreference(boot, "calligraphy_newkey");
        assertFalse(key.isEmpty());
        // The next start finds the code stored and asks for no other.
        main(boot());
        // A second start reads the stored code: the request count does not change and the stored
        // key is unchanged.
        assertEquals(before + 1, count("getSecretCode"));
        assertEquals(key, Preference.GetPreference(boot, "calligraphy_newkey"));
    }

    @Test
    public void deniedPermissionShowsDialog() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BootPageActivity boot = Robolectric.buildActivity(BootPageActivity.class, launch).setup().get();
        // The first request is granted and the second denied, which brings up the permission
        // dialog.
        answer(boot, 1001, true);
        answer(boot, 1002, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本应用需要打开相应权限才能正常运行", shadowOf(dialog).getTitle().toString());
        // "设置" asks again, from the first step that is still missing.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        answer(boot, 1002, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Refusing at the second prompt finishes the launcher.
        assertTrue(boot.isFinishing());
    }
}
