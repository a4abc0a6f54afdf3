package com.pelmerio.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app's parts the way Android does, and clears the state they keep in static fields. */
final class AppHarness {
    private AppHarness() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's intent for this app, resolved through the package manager. */
    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Creates, starts and resumes the activity that the intent resolves to. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return (ActivityController<MainActivity>) (Object) Robolectric.buildActivity(type, intent).setup();
    }

    static MainActivity launch() throws Exception {
        return start(launcherIntent()).get();
    }

    static StudioKeepAliveWebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (StudioKeepAliveWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static MainActivity.OzsNativeBridge bridge(Activity activity) {
        return (MainActivity.OzsNativeBridge) shadowOf(webView(activity)).getJavascriptInterface("OzsNativeAndroid");
    }

    /** The last script that reached the page, once the main thread has run what was posted to it. */
    static String lastScript(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** Creates the service and runs the intent through it, as Android does with a started service. */
    static ServiceController<AudioPlaybackService> runService(Intent intent) {
        return Robolectric.buildService(AudioPlaybackService.class, intent).create().startCommand(0, 1);
    }

    static void resetStatics() throws Exception {
        set(MainActivity.class, "instance", null);
        set(OzsNotificationListenerService.class, "listenerConnected", false);
        ((Map<?, ?>) field(null, AudioPlaybackService.class, "activeDspChains")).clear();
        set(AudioPlaybackService.class, "currentIsPlaying", false);
        set(AudioPlaybackService.class, "notificationVisible", false);
        set(AudioPlaybackService.class, "globalDspEnabled", false);
        set(AudioPlaybackService.class, "globalLfeLevel", 0);
        set(AudioPlaybackService.class, "globalSpaceLevel", 0);
        set(AudioPlaybackService.class, "globalEqDb", new int[6]);
        set(AudioPlaybackService.class, "lastDetectedSpotifySessionId", 0);
        set(AudioPlaybackService.class, "lastDetectedPackageName", "");
        set(AudioPlaybackService.class, "lastDetectedSpotifyTrack", "");
        set(AudioPlaybackService.class, "cachedCatalogJson", "[]");
    }

    /** A private field's value; target is null for a static field. */
    static Object field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
