/*
 * Asks PackageManager for the package's info and reports true when it is found; a missing package,
 * or any runtime exception from the lookup, gives false.
 */
package com.brareto.calligraphy.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether an app is installed.
 */
public class IsInstallingSoftware {

    public static boolean installingSoftware(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
