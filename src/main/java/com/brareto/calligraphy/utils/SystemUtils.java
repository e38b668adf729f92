package com.brareto.calligraphy.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Terminal id and app version sent with every request.
 */
public class SystemUtils {

    /**
     * A stable device id: ANDROID_ID, or else a random id generated once and kept in the preferences.
     * (Reading the IMEI needs a privileged permission on current Android, so it is not used.)
     */
    public static String getIMEI(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null && id.length() > 0 && !"9774d56d682e549c".equals(id)) {
                return id;
            }
        } catch (RuntimeException e) {
            // fall through to the generated id
        }
        String id = Preference.GetPreference(context, "device_id");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString().replace("-", "");
            Preference.SetPreference(context, "device_id", id);
        }
        return id;
    }

    /** versionName of this app, "" if unknown. */
    public static String getVerName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
