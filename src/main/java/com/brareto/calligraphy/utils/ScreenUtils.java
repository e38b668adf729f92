/*
 * Starts from the system display metrics in the static block, and initScreen overwrites them with
 * the activity's display metrics. dp2px and getScreenWidth read whichever values were stored last.
 */
package com.brareto.calligraphy.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size and density, set by initScreen (BaseActivity.onCreate); system values before that.
 */
public class ScreenUtils {

    private static int screenWidth;
    private static float density;

    static {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        density = dm.density;
    }

    public static void initScreen(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A zero reading keeps the previous value, so later width and dp2px calculations are not
        // set to zero.
        if (dm.widthPixels > 0) {
            screenWidth = dm.widthPixels;
        }
        if (dm.density > 0) {
            density = dm.density;
        }
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int dp2px(int dp) {
        // Rounds half up: 10 dp at density 2.625 is 26.25, giving 26.
        return (int) (dp * density + 0.5f);
    }
}
