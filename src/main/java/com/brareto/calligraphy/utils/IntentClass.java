package com.brareto.calligraphy.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Page bookkeeping only: the callers start and finish the activities themselves. Keeps the names of
 * the screens opened and not yet closed, most recent last.
 */
public class IntentClass {

    private static final List<String> OPEN = new ArrayList<>();

    /** Called just before the caller starts target. */
    public static synchronized void mainintent(Context context, Class<?> target) {
        OPEN.add(target.getName());
        Log.d("IntentClass", "open " + target.getSimpleName() + " " + OPEN);
    }

    /** Called just before the caller finishes cls. */
    public static synchronized void closeintent(Context context, Class<?> cls) {
        OPEN.remove(cls.getName());
        Log.d("IntentClass", "close " + cls.getSimpleName() + " " + OPEN);
    }
}
