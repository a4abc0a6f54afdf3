/*
 * Hosts a full-screen WebView that loads the studio web app and connects it to
 * AudioPlaybackService in both directions. Pages call into native code through the OzsNativeBridge
 * object, which passes playback state, the track catalog and DSP settings to the service as
 * intents or static calls. Native code drives the page through the static dispatchCommandToWeb,
 * which posts JavaScript to the UI thread of whichever activity last set the static instance. A
 * custom WebViewClient hands intent, messaging, mail, phone, APK and off-host http(s) URLs to
 * other apps. Start-up also asks for notification permission and battery-optimisation exemption,
 * and forwards any incoming audio-effect session to the service.
 */
package com.pelmerio.studio;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * onCreate appends "&ts=..." to this string, so it must already hold a query part. Its host is
     * also the only host, with its subdomains, that may load inside the WebView.
     */
    private static final String APP_URL = "https://app-host.example/?native_apk=1&v=17";
    /**
     * Set in onCreate and onResume, and cleared in onDestroy only while it still points at this
     * activity. A newer activity that has already replaced it is therefore never wiped by an older
     * one being destroyed.
     */
    private static MainActivity instance;

    /**
     * Maps a command name to one JavaScript snippet, and each snippet first checks with typeof
     * that its function exists, so a page without it does nothing. An unknown cmd leaves js empty
     * and nothing is evaluated. The null checks run at post time, and the runnable uses the
     * captured act rather than re-reading instance. The arg value is used only by seek, play_index
     * and native_dsp_status.
     */
    public static void dispatchCommandToWeb(final String cmd, final long arg) {
        final MainActivity act = instance;
        if (act == null || act.webView == null) return;
        act.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String js = "";
                    if ("play".equals(cmd)) {
                        js = "if (typeof togglePlayPause === 'function') { togglePlayPause('avrcp_play'); }";
                    } else if ("pause".equals(cmd)) {
                        js = "if (typeof stopAllPlaybackImmediately === 'function') { stopAllPlaybackImmediately(); }";
                    } else if ("toggle".equals(cmd)) {
                        js = "if (typeof togglePlayPause === 'function') { togglePlayPause('direct_tap'); }";
                    } else if ("next".equals(cmd)) {
                        js = "if (typeof nextTrack === 'function') { nextTrack(); }";
                    } else if ("prev".equals(cmd)) {
                        js = "if (typeof prevTrack === 'function') { prevTrack(); }";
                    } else if ("seek".equals(cmd)) {
                        // arg is taken as milliseconds and turned into seconds for the media
                        // element. For example, 90500 gives 90.5, which yields "media.currentTime
                        // = 90.5".
                        double sec = arg / 1000.0;
                        js = "if (typeof media !== 'undefined') { media.currentTime = " + sec + "; if (typeof syncStemTimeWithMedia === 'function') syncStemTimeWithMedia(true); }";
                    } else if ("play_index".equals(cmd)) {
                        // The long arg is concatenated as an integer index, so 3 becomes
                        // loadTrackIntoStage(3, true).
                        js = "if (typeof loadTrackIntoStage === 'function') { loadTrackIntoStage(" + arg + ", true); }";
                    } else if ("preset_sub_lfe".equals(cmd)) {
                        js = "if (typeof applyEqPreset === 'function') { applyEqPreset('sub_lfe_pro', null); }";
                    } else if ("preset_pure_hifi".equals(cmd)) {
                        js = "if (typeof applyEqPreset === 'function') { applyEqPreset('pure_hifi', null); }";
                    } else if ("preset_karaoke".equals(cmd)) {
                        js = "if (typeof applyEqPreset === 'function') { applyEqPreset('karaoke', null); }";
                    } else if ("preset_concert".equals(cmd)) {
                        js = "if (typeof applyEqPreset === 'function') { applyEqPreset('concert', null); }";
                    } else if ("dismiss".equals(cmd)) {
                        js = "if (typeof dismissMediaSessionCompletely === 'function') { dismissMediaSessionCompletely(); }";
                    } else if ("native_dsp_status".equals(cmd)) {
                        js = "if (typeof onNativeSpotifyDspSessionChanged === 'function') { onNativeSpotifyDspSessionChanged(" + arg + "); }";
                    }
                    // Evaluation happens here on the main looper, because WebView methods must be
                    // called on the UI thread. Any exception, including from an unknown state of
                    // the page, is swallowed.
                    if (!js.isEmpty()) {
                        act.webView.evaluateJavascript(js, null);
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Created in onCreate, so it is null before then. Every use outside onCreate checks for null
     * first.
     */
    private StudioKeepAliveWebView webView;
    /**
     * Bound to the main looper so that work posted from static callers or from bridge methods,
     * which WebView runs on its own background thread, reaches the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the audio session id, which defaults to 0 when the extra is absent, and forwards only
     * positive ids to the service as an attach request. When no package name extra is present, a
     * fixed package id is sent in its place. setResult(RESULT_OK) gives the launching app a
     * success result. Failures are swallowed, so a bad intent never stops the activity.
     */
    private void handleIncomingAudioEffectIntent(Intent intent) {
        if (intent == null) return;
        try {
            int sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
            String callingPkg = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);
            if (sessionId > 0) {
                setResult(RESULT_OK);
                Intent svc = new Intent(this, AudioPlaybackService.class);
                svc.setAction(AudioPlaybackService.ACTION_ATTACH_EXTERNAL_SESSION);
                svc.putExtra("sessionId", sessionId);
                svc.putExtra("packageName", callingPkg != null ? callingPkg : "com.spotify.music");
                startService(svc);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so that later getIntent calls return it instead of the one that
        // created the activity.
        setIntent(intent);
        handleIncomingAudioEffectIntent(intent);
    }

    /**
     * Request code passed with the effect-panel chooser in openSystemEqualizerPanel.
     */
    private static final int REQ_AUDIO_EFFECT_PANEL = 202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that dispatchCommandToWeb can find this activity, although it returns early
        // until webView is assigned further down.
        instance = this;

        Window win = getWindow();
        if (win != null) {
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(0xFF000000);
            win.setNavigationBarColor(0xFF000000);
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        requestNotificationPermissionIfNeeded();
        // An activity first launched by an audio-effect intent has its session forwarded here.
        // Later intents arrive through onNewIntent.
        handleIncomingAudioEffectIntent(getIntent());

        requestBatteryExemptionIfNeeded();

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(0xFF000000);

        // The WebView is built in code and placed in a FrameLayout, with black backgrounds
        // matching the system bars set above.
        webView = new StudioKeepAliveWebView(this);
        webView.setBackgroundColor(0xFF000000);

        // Limpiar caché en el arranque.
        try { webView.clearCache(true); } catch (Exception ignored) {}
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets the page start audio without a tap, which the native commands rely on when they
        // call playback functions through JavaScript.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Together with clearCache above and the ts parameter on the URL, every load fetches the
        // app fresh.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // The suffix lets the page detect that it runs inside this native shell.
        settings.setUserAgentString(settings.getUserAgentString() + " PelmeRioNativeAndroid/9.4");

        // Exposed to page scripts as window.OzsNativeAndroid. Every annotated method below is
        // callable from any page loaded in this WebView.
        webView.addJavascriptInterface(new OzsNativeBridge(), "OzsNativeAndroid");
        webView.setWebChromeClient(new WebChromeClient());

        // Any http(s) download is queued with DownloadManager under a fixed APK file name and MIME
        // type, whatever the real file is, and then returns early. A missing DownloadManager, a
        // non-http URL or an enqueue failure falls through to opening the URL in another app.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                try {
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    if (dm != null && url != null && url.startsWith("http")) {
                        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                        req.setMimeType("application/vnd.android.package-archive");
                        req.setTitle("OZS-MUSIC-v9.4.apk");
                        req.setDescription("Descargando instalador oficial OZ'S MUSIC v9.4");
                        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "OZS-MUSIC-v9.4.apk");
                        dm.enqueue(req);
                        Toast.makeText(MainActivity.this, "Descargando OZS-MUSIC-v9.4.apk en Descargas...", Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception ignored) {}
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignored) {}
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Returns true when the WebView must not load the URL itself. The checks run in this
            // order: intent scheme, messaging and phone schemes, APK links, off-host http(s), and
            // anything else returns false and loads normally.
            private boolean handleExternalSchemeUri(String urlText) {
                if (urlText == null || urlText.isEmpty()) return false;
                // The lowercased copy is used only for prefix and host checks. The original text
                // is what gets parsed, so case-sensitive parts of the URL are kept.
                String low = urlText.toLowerCase();
                if (low.startsWith("intent:") || low.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(urlText, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // Component and selector are cleared, and the browsable category is
                            // added, so the parsed intent resolves only through its action, data
                            // and categories rather than naming a target component.
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (Exception e2) {
                                // browser_fallback_url comes from the intent URL's own extras. It
                                // is opened only when no app handled the intent.
                                String fallback = intent.getStringExtra("browser_fallback_url");
                                if (fallback != null && !fallback.isEmpty()) {
                                    Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
                                    fb.addCategory(Intent.CATEGORY_BROWSABLE);
                                    fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(fb);
                                }
                            }
                            // Returns true even when neither the intent nor a fallback could
                            // start, so the raw intent URL never reaches the WebView.
                            return true;
                        }
                    } catch (Exception e) {
                        // A URL that fails to parse is also consumed rather than loaded.
                        return true;
                    }
                }
                // Messaging, mail, phone and known messaging web-link prefixes always leave the
                // WebView. This holds even when no app can take them, in which case the link
                // simply does nothing.
                if (low.startsWith("sms:") || low.startsWith("smsto:")
                        || low.startsWith("mms:") || low.startsWith("mmsto:")
                        || low.startsWith("mailto:") || low.startsWith("tel:")
                        || low.startsWith("whatsapp:")
                        || low.startsWith("https://wa.me/") || low.startsWith("https://api.whatsapp.com/")) {
                    try {
                        Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
                        externalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(externalIntent);
                    } catch (Exception ignored) {}
                    return true;
                }
                // Matches ".apk" anywhere in the URL, including the query string. If no app
                // starts, the exception falls through to the host check below instead of
                // returning.
                if (low.contains(".apk")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        return true;
                    } catch (Exception ignored) {}
                }
                // Pages of other sites open in the browser, so that only the studio's pages reach the bridge.
                String host = Uri.parse(low).getHost();
                // Subdomains are accepted, so "cdn.app-host.example" stays inside the WebView
                // while "other.example" goes to the browser. Non-http schemes such as about: or
                // data: skip this block and return false.
                String appHost = Uri.parse(APP_URL).getHost();
                if ((low.startsWith("http://") || low.startsWith("https://")) && host != null
                        && !host.equals(appHost) && !host.endsWith("." + appHost)) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Exception ignored) {}
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The WebResourceRequest variant is used on newer API levels. A null request or
                // URL returns false and lets the WebView load it.
                if (request == null || request.getUrl() == null) return false;
                return handleExternalSchemeUri(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlText) {
                return handleExternalSchemeUri(urlText);
            }
        });

        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        setContentView(container);
        // The current time in milliseconds makes each start-up URL unique, which supports the
        // no-cache settings above.
        webView.loadUrl(APP_URL + "&ts=" + System.currentTimeMillis());
    }

    /**
     * Overload for callers without cover art. It forwards a null coverUrl.
     */
    private void syncPlaybackStateToService(String title, String artist, String album,
                                            boolean isPlaying, long positionMs, long durMs) {
        syncPlaybackStateToService(title, artist, album, isPlaying, positionMs, durMs, null);
    }

    /**
     * Builds one ACTION_SYNC_STATE intent. Null strings, an empty cover URL, a negative position
     * and a non-positive duration are all left out, so a caller can pass -1 to send only the play
     * flag.
     */
    private void syncPlaybackStateToService(String title, String artist, String album,
                                            boolean isPlaying, long positionMs, long durMs,
                                            String coverUrl) {
        try {
            Intent i = new Intent(this, AudioPlaybackService.class);
            i.setAction(AudioPlaybackService.ACTION_SYNC_STATE);
            if (title != null) i.putExtra("title", title);
            if (artist != null) i.putExtra("artist", artist);
            if (album != null) i.putExtra("album", album);
            if (coverUrl != null && !coverUrl.isEmpty()) i.putExtra("coverUrl", coverUrl);
            i.putExtra("isPlaying", isPlaying);
            if (positionMs >= 0) i.putExtra("positionMs", positionMs);
            if (durMs > 0) i.putExtra("durationMs", durMs);
            // Uses a foreground start only while playing on API 26 and above, since such a start
            // obliges the service to call startForeground shortly after. Paused updates use a
            // plain startService, and any refusal from the system is swallowed.
            if (isPlaying && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Opens the system prompt only when the package is not already exempt from battery
     * optimisation. This runs on every onCreate, so it reappears until the user accepts.
     */
    private void requestBatteryExemptionIfNeeded() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runtime notification permission exists only on API 33 and above. Request code 101 is matched
     * in onRequestPermissionsResult.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only when the first result for request 101 is granted. It then has the service
        // redraw its notification and asks the page to resync the lock-screen and car state.
        if (requestCode == 101 && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                Intent i = new Intent(this, AudioPlaybackService.class);
                i.setAction(AudioPlaybackService.ACTION_REFRESH_NOTIFICATION);
                startService(i);
            } catch (Exception ignored) {}
            if (webView != null) {
                webView.evaluateJavascript("if (typeof syncNativeAndroidLockScreenAndCar === 'function') { syncNativeAndroidLockScreenAndCar(true); }", null);
            }
        }
    }

    /**
     * Timers are resumed rather than paused, so page scripts keep running while the activity is
     * hidden. resumeTimers affects every WebView in the process.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) webView.resumeTimers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same as onPause: background JavaScript keeps its timers through onStop.
        if (webView != null) webView.resumeTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers this activity in case another instance cleared or replaced the static
        // reference.
        instance = this;
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        // Checked again on each resume, so a user who denied the permission is asked again.
        requestNotificationPermissionIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only when it still refers to this activity. This stops posts to a
        // destroyed activity's WebView.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. Only when there is none does the activity handle
        // Back itself.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inner, non-static class, so each method can use this activity's context, services and
     * handler. WebView invokes these methods on a background thread, which is why UI work is
     * posted through mainHandler.
     */
    public class OzsNativeBridge {
        @JavascriptInterface
        public boolean isNativeApp() {
            return true;
        }

        @JavascriptInterface
        public int getNativeVersion() {
            // Matches the v=17 parameter in APP_URL, so the page can compare both values.
            return 17;
        }

        @JavascriptInterface
        public boolean isNotificationListenerEnabled() {
            try {
                // The secure setting is a colon-separated list of listener components. A plain
                // substring test for the package name treats any listener from this package as
                // enabled, and null or errors give false.
                String flat = Settings.Secure.getString(
                        getContentResolver(), "enabled_notification_listeners");
                if (flat == null) return false;
                return flat.contains(getPackageName());
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void openNotificationListenerSettings() {
            try {
                // If the listener settings screen cannot open, it falls back to the app's
                // notification settings.
                Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                openNotificationSettings();
            }
        }

        @JavascriptInterface
        public boolean openSystemEqualizerPanel() {
            try {
                // A positive session id from the service is passed through, and anything else
                // becomes 0. The request goes through a chooser started for a result with
                // REQ_AUDIO_EFFECT_PANEL.
                int sessionId = AudioPlaybackService.getLastSpotifySessionId();
                Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                        sessionId > 0 ? sessionId : 0);
                i.putExtra(AudioEffect.EXTRA_CONTENT_TYPE,
                        AudioEffect.CONTENT_TYPE_MUSIC);
                startActivityForResult(Intent.createChooser(i, "Ecualizador del Sistema / Dolby"),
                        REQ_AUDIO_EFFECT_PANEL);
                // A return of true means only that a screen was launched. If the chooser throws,
                // the general sound settings open instead, and false comes back only when both
                // launches fail.
                return true;
            } catch (Exception e) {
                try {
                    Intent settings = new Intent(Settings.ACTION_SOUND_SETTINGS);
                    settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settings);
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            }
        }

        @JavascriptInterface
        public void dismissNotificationNow() {
            try {
                Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                svc.setAction(AudioPlaybackService.ACTION_DISMISS_NOTIFICATION);
                startService(svc);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public int getActiveSpotifySessionId() {
            // Read directly from the service's static state without sending an intent.
            return AudioPlaybackService.getLastSpotifySessionId();
        }

        @JavascriptInterface
        public String getActiveDspStatusJson() {
            return AudioPlaybackService.getDspStatusJson();
        }

        @JavascriptInterface
        public String forceHookSpotifyNow() {
            try {
                Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                svc.setAction(AudioPlaybackService.ACTION_FORCE_SPOTIFY_HANDSHAKE);
                startService(svc);
            } catch (Exception ignored) {}
            return AudioPlaybackService.getDspStatusJson();
        }

        @JavascriptInterface
        public boolean areNotificationsEnabled() {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null && !nm.areNotificationsEnabled()) return false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED;
                }
                return true;
            } catch (Exception e) {
                return true;
            }
        }

        @JavascriptInterface
        public void openNotificationSettings() {
            try {
                Intent i = new Intent();
                // API 26 and above opens the app's notification page, while older versions open
                // the app details page. If that launch fails, the details page is tried again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                } else {
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.parse("package:" + getPackageName()));
                }
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                try {
                    Intent fb = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    fb.setData(Uri.parse("package:" + getPackageName()));
                    fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fb);
                } catch (Exception ignored) {}
            }
        }

        @JavascriptInterface
        public void updateNowPlaying(String title, String artist) {
            // Sends title and artist with a fixed album and a paused state. The -1 values keep
            // position and duration out of the intent.
            syncPlaybackStateToService(title, artist, "OZ'S MUSIC STUDIO", false, -1L, -1L, null);
        }

        @JavascriptInterface
        public void updatePlaybackState(String title, String artist, String album,
                                        boolean isPlaying, long positionMs, long durationMs) {
            syncPlaybackStateToService(title, artist, album, isPlaying, positionMs, durationMs, null);
        }

        @JavascriptInterface
        public void updatePlaybackStateWithArt(String title, String artist, String album,
                                               boolean isPlaying, long positionMs, long durationMs,
                                               String coverUrl) {
            syncPlaybackStateToService(title, artist, album, isPlaying, positionMs, durationMs, coverUrl);
        }

        @JavascriptInterface
        public void setTrackCatalogJson(String json) {
            // Passes the raw JSON string straight to the service's static setter without checking
            // it here.
            AudioPlaybackService.setCatalogFromWeb(json);
        }

        @JavascriptInterface
        public void setGlobalDspForSpotify(boolean enabled, int volumePercent, int bass, String preset) {
            // Stores the new settings through the static call first. Only then does it send the
            // apply action, so the service reads the updated values.
            AudioPlaybackService.updateGlobalDspConfig(MainActivity.this, enabled, volumePercent, bass, preset);
            try {
                Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                svc.setAction(AudioPlaybackService.ACTION_UPDATE_GLOBAL_DSP);
                startService(svc);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void openExternalMusicApp(String packageName) {
            try {
                Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                // One package id clears the external sessions, and every other id asks the service
                // to re-apply the global DSP.
                if ("com.google.android.youtube".equals(packageName)) {
                    svc.setAction(AudioPlaybackService.ACTION_CLEAR_EXTERNAL_SESSIONS);
                } else {
                    svc.setAction(AudioPlaybackService.ACTION_UPDATE_GLOBAL_DSP);
                }
                startService(svc);
            } catch (Exception ignored) {}
            try {
                // Launches the installed app. If no launch intent exists, it opens that package's
                // store page instead.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                } else {
                    String market = "https://play.google.com/store/apps/details?id=" + packageName;
                    Intent mi = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
                    startActivity(mi);
                }
            } catch (Exception ignored) {}
            // For every package except the one compared above, a handshake is requested 1200 ms
            // later, after the other app has had time to start.
            if (!"com.google.android.youtube".equals(packageName)) {
                try {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent again = new Intent(MainActivity.this, AudioPlaybackService.class);
                                again.setAction(AudioPlaybackService.ACTION_FORCE_SPOTIFY_HANDSHAKE);
                                startService(again);
                            } catch (Exception ignored2) {}
                        }
                    }, 1200L);
                } catch (Exception ignored) {}
            }
        }

        @JavascriptInterface
        public void keepCpuAwake() {
            // Sends a sync carrying only isPlaying=false, since the nulls and -1 values are all
            // left out. Because it is not playing, this goes through a plain startService.
            syncPlaybackStateToService(null, null, null, false, -1L, -1L);
        }

        @JavascriptInterface
        public boolean openExternalChannel(String channel, String target, String subject, String body) {
            final String ch = channel != null ? channel.trim().toLowerCase() : "";
            final String tgt = target != null ? target.trim() : "";
            final String subj = subject != null ? subject : "";
            final String txt = body != null ? body : "";
            if (!"sms".equals(ch) && !"wa".equals(ch) && !"email".equals(ch)) return false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if ("sms".equals(ch)) {
                            // Keeps only digits and plus signs. For example, "+1 (555) 010-0000"
                            // becomes "+15550100000", and an empty result opens a bare smsto: with
                            // no address.
                            String digits = tgt.replaceAll("[^0-9+]", "");
                            Uri uri = digits.isEmpty() ? Uri.parse("smsto:") : Uri.parse("smsto:" + digits);
                            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                            if (!digits.isEmpty()) i.putExtra("address", digits);
                            i.putExtra("sms_body", txt);
                            i.putExtra(Intent.EXTRA_TEXT, txt);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            return;
                        }
                        if ("wa".equals(ch)) {
                            String digits = tgt.replaceAll("[^0-9]", "");
                            // Keeps digits only and adds a leading 1 to exactly ten of them. For
                            // example, "555-010-0000" becomes "15550100000", while other lengths
                            // pass unchanged.
                            if (digits.length() == 10) digits = "1" + digits;
                            String query = "";
                            if (!digits.isEmpty()) query += "phone=" + digits + "&";
                            // The text parameter is always present and URL-encoded, while phone=
                            // is added only when digits remain.
                            query += "text=" + Uri.encode(txt);
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?" + query));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } catch (Exception e) {
                                // Used when no app handles the messaging scheme. The same query is
                                // sent as a browsable web link.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?" + query));
                                i.addCategory(Intent.CATEGORY_BROWSABLE);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                            return;
                        }
                        if ("email".equals(ch)) {
                            // Removes every character outside letters, digits and . _ + @ - before
                            // building the mailto URI. An empty result still opens the composer
                            // with no recipient.
                            String addr = tgt.replaceAll("[^a-zA-Z0-9._+@-]", "");
                            Intent i = new Intent(Intent.ACTION_SENDTO);
                            i.setData(Uri.parse("mailto:" + addr));
                            if (!addr.isEmpty()) i.putExtra(Intent.EXTRA_EMAIL, new String[]{addr});
                            i.putExtra(Intent.EXTRA_SUBJECT, subj);
                            i.putExtra(Intent.EXTRA_TEXT, txt);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    } catch (Exception ignored) {}
                }
            });
            return true;
        }
    }
}
