package com.pelmerio.studio;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: MainActivity started from the launcher's intent, then the URL
 * that its WebView loaded. Run it by name (see README); the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHarness.launch();
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + ", loaded " + shadowOf(AppHarness.webView(activity)).getLastLoadedUrl());
    }
}
