/*
 * Tests of the activity that hosts the studio page in a WebView: its launch settings, where links
 * and downloads go, the back key, the JavaScript bridge's queries and launches, permission results
 * and audio-effect panel intents. Most tests start from launched(), which clears the intents sent
 * during launch, so each assertion pairs one action with the next activity or service intent it
 * produced. Static state is reset before every test, and scripts sent to the page are read with
 * AppHarness.lastScript after the main looper has been idled.
 */
package com.pelmerio.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Resets the statics the activity and service share, such as the last instance and attached
     * sessions, so tests don't depend on their order.
     */
    @Before
    public void clearStaticState() throws Exception {
        AppHarness.resetStatics();
    }

    @Test
    public void launcherIntentOpensTheStudioInABlackFullScreenWebViewWithTheBridge() throws Exception {
        // The launcher intent is resolved through the package manager, so this also checks that
        // the manifest routes the launcher to MainActivity.
        MainActivity activity = AppHarness.launch();
        StudioKeepAliveWebView webView = AppHarness.webView(activity);
        ShadowWebView web = shadowOf(webView);

        assertEquals(34, activity.getApplicationInfo().targetSdkVersion);
        // The version in the page URL matches the bridge's native version of 17 below, and the ts
        // value has to be all digits.
        assertTrue(web.getLastLoadedUrl().matches("https://app-host\\.example/\\?native_apk=1&v=17&ts=\\d+"));
        assertTrue(web.getJavascriptInterface("OzsNativeAndroid") instanceof MainActivity.OzsNativeBridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" PelmeRioNativeAndroid/9.4"));
        assertEquals(0xFF000000, web.getBackgroundColor());
        // −1 is MATCH_PARENT, so the WebView fills the screen in both directions.
        assertEquals(-1, webView.getLayoutParams().width);
        assertEquals(-1, webView.getLayoutParams().height);

        ShadowActivity shadow = shadowOf(activity);
        // The first activity started at launch asks to ignore battery optimizations for this
        // package, and the notification permission is requested as well.
        Intent battery = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.pelmerio.studio", battery.getDataString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The activity after its start, with the intents its start sent already taken. */
    private static MainActivity launched() throws Exception {
        MainActivity activity = AppHarness.launch();
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clearStartedServices();
        return activity;
    }

    private static Intent viewed(Activity activity, boolean overridden, String url) {
        WebViewClient client = shadowOf(AppHarness.webView(activity)).getWebViewClient();
        // Fails with the URL as its message when the client's override decision differs from the
        // expected one, then returns the activity the check started, or null when none was
        // started.
        assertEquals(url, overridden, client.shouldOverrideUrlLoading(AppHarness.webView(activity), url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void messagingApkAndOtherSitesLinksOpenOutsideWhileTheStudioPagesStayInside() throws Exception {
        MainActivity activity = launched();
        // Messaging schemes, an APK link and a foreign host each leave the WebView as an
        // ACTION_VIEW of the exact URL.
        for (String url : new String[] {"mailto:a@b.example", "sms:+15550100", "tel:5550100",
                "https://wa.me/15550100", "https://files.example/OZS.apk", "https://other-site.example/page"}) {
            Intent sent = viewed(activity, true, url);
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(url, sent.getDataString());
        }
        // A page on the studio host is not overridden and starts nothing.
        assertNull(viewed(activity, false, "https://app-host.example/next"));
    }

    @Test
    public void intentLinksGoOutAndFallBackToTheirBrowserUrlWhenNothingHandlesThem() throws Exception {
        MainActivity activity = launched();
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fscanner.example%2Fget;end";
        // The intent: URL is parsed, so the data gets the link's own scheme, the browsable
        // category is added and no component is set, even though a package is named.
        Intent sent = viewed(activity, true, link);
        assertEquals("zxing://scan/", sent.getDataString());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(sent.getComponent());

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(browser, web);
        // With activity checks on, starting an intent that nothing resolves throws, so the scanner
        // link fails and the decoded fallback URL opens in the registered browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("https://scanner.example/get", viewed(activity, true, link).getDataString());
    }

    @Test
    public void backKeyGoesBackInTheWebViewHistoryOnlyWhenItCan() throws Exception {
        MainActivity activity = launched();
        ShadowWebView web = shadowOf(AppHarness.webView(activity));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no history the WebView's goBack is never called; the key's return value isn't
        // checked here.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void downloadsQueueHttpsApksAndHandOtherUrlsToTheViewer() throws Exception {
        MainActivity activity = launched();
        ShadowWebView web = shadowOf(AppHarness.webView(activity));
        // An https URL ending in .apk goes to the DownloadManager under a fixed file name in
        // Downloads, with a toast and no activity started.
        web.getDownloadListener().onDownloadStart("https://files.example/setup.apk", "ua", null,
                "application/octet-stream", 1024);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://files.example/setup.apk", request.getUri().toString());
        assertEquals("OZS-MUSIC-v9.4.apk", request.getTitle().toString());
        assertTrue(request.getDestination().toString().endsWith("/Download/OZS-MUSIC-v9.4.apk"));
        assertEquals("Descargando OZS-MUSIC-v9.4.apk en Descargas...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A non-https URL is not queued; the count stays at 1 and it is handed to a viewer
        // instead.
        web.getDownloadListener().onDownloadStart("content://files/setup.apk", "ua", null, null, 0);
        assertEquals(1, downloads.getRequestCount());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://files/setup.apk", viewer.getDataString());
    }

    @Test
    public void bridgeReportsTheAppListenerAccessAndNotificationPermission() throws Exception {
        MainActivity activity = launched();
        MainActivity.OzsNativeBridge bridge = AppHarness.bridge(activity);
        assertTrue(bridge.isNativeApp());
        assertEquals(17, bridge.getNativeVersion());

        assertFalse(bridge.isNotificationListenerEnabled());
        String key = "enabled_notification_listeners";
        // The setting is a colon-separated list of components, and only an entry for this app's
        // listener service makes the check true.
        Settings.Secure.putString(activity.getContentResolver(), key, "com.other.app/com.other.app.Listener");
        assertFalse(bridge.isNotificationListenerEnabled());
        Settings.Secure.putString(activity.getContentResolver(), key,
                "com.other.app/com.other.app.Listener:com.pelmerio.studio/com.pelmerio.studio.OzsNotificationListenerService");
        assertTrue(bridge.isNotificationListenerEnabled());

        // The answer follows the POST_NOTIFICATIONS grant state, checked both ways.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(bridge.areNotificationsEnabled());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge.areNotificationsEnabled());
    }

    @Test
    public void bridgeOpensTheSettingsScreensAndTheEqualizerPanelForTheLastSession() throws Exception {
        MainActivity activity = launched();
        MainActivity.OzsNativeBridge bridge = AppHarness.bridge(activity);
        bridge.openNotificationListenerSettings();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.openNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.pelmerio.studio", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        Intent attach = new Intent(activity, AudioPlaybackService.class)
                .setAction(AudioPlaybackService.ACTION_ATTACH_EXTERNAL_SESSION)
                .putExtra("sessionId", 73).putExtra("packageName", "com.spotify.music");
        // Attaches session 73 first, so the equalizer panel has a last session to target.
        AppHarness.runService(attach);
        assertTrue(bridge.openSystemEqualizerPanel());
        // The panel is wrapped in a chooser and started for a result; the inner intent carries the
        // session and this app's package.
        ShadowActivity.IntentForResult panel = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, panel.intent.getAction());
        Intent inner = panel.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, inner.getAction());
        assertEquals(73, inner.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
        assertEquals("com.pelmerio.studio", inner.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void grantedNotificationPermissionRefreshesThePlayerAndTellsThePage() throws Exception {
        MainActivity activity = launched();
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        // Request code 101 with a denial starts no service and sends the page no script.
        activity.onRequestPermissionsResult(101, permission, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(AppHarness.lastScript(activity));

        activity.onRequestPermissionsResult(101, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        // A grant queues a notification refresh and asks the page, if its sync function exists, to
        // push its state again.
        assertEquals(AudioPlaybackService.ACTION_REFRESH_NOTIFICATION, shadowOf(activity).getNextStartedService().getAction());
        assertEquals("if (typeof syncNativeAndroidLockScreenAndCar === 'function') { syncNativeAndroidLockScreenAndCar(true); }",
                AppHarness.lastScript(activity));
    }

    @Test
    public void audioEffectPanelIntentsAttachTheirSessionAndAnswerOk() throws Exception {
        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 31)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "com.example.player");
        // An external player opening its audio-effect panel starts this activity, which answers
        // RESULT_OK and queues an attach for the player's session.
        ActivityController<MainActivity> controller = AppHarness.start(panel);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        AppHarness.runService(shadowOf(controller.get()).getNextStartedService());
        // The player's session joins the global mix's session 0, and its package becomes the last
        // package.
        assertTrue(AudioPlaybackService.getDspStatusJson().contains("\"sessionIds\":[0,31]"));
        assertEquals("com.example.player", new JSONObject(AudioPlaybackService.getDspStatusJson()).getString("lastPackage"));

        // Session 0 in a new panel intent queues nothing.
        controller.newIntent(new Intent(panel).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
        assertNull(shadowOf(controller.get()).getNextStartedService());
        controller.newIntent(new Intent(panel).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 32));
        Intent attach = shadowOf(controller.get()).getNextStartedService();
        assertEquals(AudioPlaybackService.ACTION_ATTACH_EXTERNAL_SESSION, attach.getAction());
        assertEquals(32, attach.getIntExtra("sessionId", 0));
    }

    @Test
    public void externalChannelsOpenSmsWhatsAppAndEmail() throws Exception {
        MainActivity activity = launched();
        MainActivity.OzsNativeBridge bridge = AppHarness.bridge(activity);
        // An unknown channel name returns false.
        assertFalse(bridge.openExternalChannel("fax", "555", "", "hola"));

        // The channel name is trimmed and matched regardless of case; for SMS the number keeps its
        // leading + and drops spaces and punctuation.
        assertTrue(bridge.openExternalChannel(" SMS ", "+1 (555) 010-0200", "", "hola"));
        Intent sms = nextActivity(activity);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550100200", sms.getDataString());
        assertEquals("hola", sms.getStringExtra("sms_body"));

        // The phone number is cut down to its digits and the message is URL-encoded, with a space
        // becoming %20.
        assertTrue(bridge.openExternalChannel("wa", "(555) 010-0200", "", "hola amigo"));
        assertEquals(Uri.parse("whatsapp://send?phone=15550100200&text=hola%20amigo"), nextActivity(activity).getData());

        // The address is trimmed; subject and body travel as extras on the mailto intent.
        assertTrue(bridge.openExternalChannel("email", " fan@studio.example ", "Tema", "Texto"));
        Intent mail = nextActivity(activity);
        assertEquals("mailto:fan@studio.example", mail.getDataString());
        assertEquals("Tema", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Texto", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Intent nextActivity(Activity activity) {
        // Idles first, so a launch that the bridge posts to the main thread has already run.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
