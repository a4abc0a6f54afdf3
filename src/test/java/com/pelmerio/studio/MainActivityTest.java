package com.pelmerio.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void clearStaticState() throws Exception {
        AppHarness.resetStatics();
    }

    @Test
    public void launcherIntentOpensTheStudioInABlackFullScreenWebViewWithTheBridge() throws Exception {
        MainActivity activity = AppHarness.launch();
        StudioKeepAliveWebView webView = AppHarness.webView(activity);
        ShadowWebView web = shadowOf(webView);

        assertEquals(34, activity.getApplicationInfo().targetSdkVersion);
        assertTrue(web.getLastLoadedUrl().matches("https://app-host\\.example/\\?native_apk=1&v=17&ts=\\d+"));
        assertTrue(web.getJavascriptInterface("OzsNativeAndroid") instanceof MainActivity.OzsNativeBridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" PelmeRioNativeAndroid/9.4"));
        assertEquals(0xFF000000, web.getBackgroundColor());
        assertEquals(-1, webView.getLayoutParams().width);
        assertEquals(-1, webView.getLayoutParams().height);

        ShadowActivity shadow = shadowOf(activity);
        Intent battery = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.pelmerio.studio", battery.getDataString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.getLastRequestedPermission().requestedPermissions[0]);
    }
}
