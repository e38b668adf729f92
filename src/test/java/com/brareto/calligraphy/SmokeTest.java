package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.brareto.calligraphy.utils.Preference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SmokeTest extends ServerTestBase {
    @Test
    public void preferenceMissingKeyIsEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("", Preference.GetPreference(app, "nothing"));
    }
}
