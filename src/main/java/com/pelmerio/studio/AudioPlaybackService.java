/*
 * Mirrors a player that runs in the web layer onto the system media session, a media-style
 * notification and a browsable catalog, and runs a shared audio-effects chain on other apps' audio
 * sessions. Transport commands from notification buttons, media keys and browser clients go to
 * MainActivity.dispatchCommandToWeb as command strings. Track details come back as onStartCommand
 * extras and are stored in static fields, which updateMediaSessionAndNotification reads. Audio
 * sessions found through open/close broadcasts, intents, playback-config callbacks and saved
 * preferences each get a SessionDspChain. applyDspParametersToAllSessions then computes one
 * 32-band stereo curve from the static DSP settings and pushes it to every chain.
 */
package com.pelmerio.studio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioTrack;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioPlaybackService extends MediaBrowserService {

    /**
     * Root and folder ids form a two-level browse tree. onGetRoot hands out the root id and
     * onLoadChildren matches parentId against these constants, so changing a value changes the ids
     * browser clients must send back.
     */
    private static final String MEDIA_ROOT_ID = "ozs_music_root";
    private static final String MEDIA_SONGS_FOLDER_ID = "ozs_music_songs";
    private static final String MEDIA_MODES_FOLDER_ID = "ozs_music_modes";
    private static final String MEDIA_GENRE_BALADAS_ID = "ozs_genre_baladas";
    private static final String MEDIA_GENRE_BANDA_ID = "ozs_genre_banda";
    private static final String MEDIA_GENRE_INGLES_ID = "ozs_genre_ingles";
    private static final String MEDIA_GENRE_OTROS_ID = "ozs_genre_otros";

    /**
     * Used by createNotificationChannel and by the Android 8+ notification builder. Once the
     * platform has created a channel, its importance and sound are fixed, so changing those
     * settings needs a new id.
     */
    public static final String CHANNEL_ID = "ozs_music_lockscreen_player_v9";
    /**
     * One id is shared by startForeground, notify and cancel, so each update replaces the same
     * notification instead of adding a new one.
     */
    public static final int NOTIF_ID = 1001;

    /**
     * Handled in onStartCommand. The previous, play/pause, next and dismiss actions are also
     * wrapped by makeServiceActionPi as the notification's button and delete intents.
     */
    public static final String ACTION_PLAY_PAUSE = "com.pelmerio.studio.ACTION_PLAY_PAUSE";
    public static final String ACTION_PREV = "com.pelmerio.studio.ACTION_PREV";
    public static final String ACTION_NEXT = "com.pelmerio.studio.ACTION_NEXT";
    public static final String ACTION_DISMISS_NOTIFICATION = "com.pelmerio.studio.ACTION_DISMISS_NOTIFICATION";
    public static final String ACTION_SUB_LFE = "com.pelmerio.studio.ACTION_SUB_LFE";
    public static final String ACTION_REFRESH_NOTIFICATION = "com.pelmerio.studio.ACTION_REFRESH_NOTIFICATION";
    
    // Acciones para vincular sesiones de audio externas al DSP global
    public static final String ACTION_ATTACH_EXTERNAL_SESSION = "com.pelmerio.studio.ACTION_ATTACH_EXTERNAL_SESSION";
    public static final String ACTION_DETACH_EXTERNAL_SESSION = "com.pelmerio.studio.ACTION_DETACH_EXTERNAL_SESSION";
    /**
     * Carries track, artist and externalPackage extras. onStartCommand records them and then
     * rescans the active sessions.
     */
    public static final String ACTION_SPOTIFY_METADATA = "com.pelmerio.studio.ACTION_SPOTIFY_METADATA";
    public static final String ACTION_UPDATE_GLOBAL_DSP = "com.pelmerio.studio.ACTION_UPDATE_GLOBAL_DSP";
    public static final String ACTION_CLEAR_EXTERNAL_SESSIONS = "com.pelmerio.studio.ACTION_CLEAR_EXTERNAL_SESSIONS";
    public static final String ACTION_SYNC_STATE = "com.pelmerio.studio.ACTION_SYNC_STATE";
    public static final String ACTION_FORCE_SPOTIFY_HANDSHAKE = "com.pelmerio.studio.ACTION_FORCE_SPOTIFY_HANDSHAKE";

    // 32 bandas cubriendo el espectro completo con separación estéreo izquierdo/derecho
    private static final float[] DP_CUTOFF_FREQS = new float[] {
            28f, 35f, 44f, 56f, 70f, 88f, 112f, 140f, 178f, 224f, 282f, 355f, 447f, 562f, 708f, 891f,
            1122f, 1413f, 1778f, 2239f, 2818f, 3548f, 4467f, 5623f, 7079f, 8913f, 11220f, 14125f,
            16500f, 18200f, 19400f, 20400f
    };
    /**
     * Gains are evaluated at these centre frequencies, one per band. The DP_CUTOFF_FREQS entry
     * with the same index is the upper edge given to each EqBand. Both arrays must stay
     * DP_BAND_COUNT long, because every band loop indexes them up to 31.
     */
    private static final float[] DP_CENTER_FREQS = new float[] {
            24f, 31.5f, 40f, 50f, 63f, 80f, 100f, 125f, 160f, 200f, 250f, 315f, 400f, 500f, 630f, 800f,
            1000f, 1250f, 1600f, 2000f, 2500f, 3150f, 4000f, 5000f, 6300f, 8000f, 10000f, 12500f,
            15200f, 17300f, 18800f, 19900f
    };

    /**
     * The six user EQ bells, given as centre in Hz and width in octaves. They are indexed in step
     * with globalEqDb, and the curve loop runs e from 0 to 5, so all three arrays must keep length
     * 6.
     */
    private static final float[] USER_EQ_FREQS = new float[] { 52f, 120f, 420f, 2000f, 5600f, 13000f };
    private static final float[] USER_EQ_WIDTH_OCT = new float[] { 1.18f, 1.05f, 1.15f, 1.15f, 1.10f, 1.25f };
    /**
     * Passed to the DynamicsProcessing config and to every Eq object, so it must equal the length
     * of both frequency arrays above.
     */
    private static final int DP_BAND_COUNT = 32;

    /**
     * Now-playing fields are static, so the static accessors and the service instance share them.
     * They keep their last values for the life of the process, even if the service is recreated.
     * onStartCommand overwrites the strings only with non-empty extras.
     */
    private static String currentTitle = "LUMEN MUSIC · Edición 320 kbps";
    private static String currentArtist = "Maestro Lumen · 6 Canales EQ + Subwoofer .1 LFE";
    private static String currentAlbum = "LUMEN MUSIC STUDIO";
    private static boolean currentIsPlaying = false;
    private static boolean notificationVisible = false; // Whether the player notification is shown since the last dismiss
    private static long currentPositionMs = 0;
    /**
     * Fallback of 210000 ms, which is 3 minutes 30 seconds. updateMediaSessionAndNotification also
     * uses this value whenever the stored duration is zero or negative.
     */
    private static long currentDurationMs = 210000;
    /**
     * JSON array stored by setCatalogFromWeb and parsed again on every onLoadChildren request. The
     * initial "[]" gives empty genre folders and the single fallback item in the all-songs folder.
     */
    private static String cachedCatalogJson = "[]";

    // Configuración global del DSP
    private static boolean globalDspEnabled = false;
    private static int globalLfeLevel = 0; // 0 to 100
    private static int globalSpaceLevel = 0; // 0 to 100
    /**
     * One gain in dB per USER_EQ_FREQS entry, filled from JSON by updateGlobalDspConfig and
     * restoreSavedSessionsFromPrefs. These values are not clamped here; only the summed per-band
     * curve is clamped later, to -15..14 dB.
     */
    private static int[] globalEqDb = new int[] { 0, 0, 0, 0, 0, 0 };

    /**
     * Latest positive session id that came from another package. attachDspToSession sets it and
     * ACTION_CLEAR_EXTERNAL_SESSIONS resets it to 0. Together with the title prefix, it decides
     * whether the anchor track and the audio-focus request are skipped.
     */
    private static int lastDetectedSpotifySessionId = 0;
    private static String lastDetectedPackageName = "";
    private static String lastDetectedSpotifyTrack = "";
    private static long lastHandshakePulseMs = 0L;

    /**
     * Effects opened on one audio session. When DynamicsProcessing is built, eq, bass and loud
     * stay null; without it, those three are tried instead. virt is tried in both cases. Any field
     * may stay null if the platform refuses that effect.
     */
    private static class SessionDspChain {
        public int sessionId;
        public String packageName;
        public DynamicsProcessing dp;
        public Equalizer eq;
        public BassBoost bass;
        public Virtualizer virt;
        public LoudnessEnhancer loud;
    }

    /**
     * Chains keyed by session id, with key 0 holding the output-mix chain. Only the synchronized
     * instance methods add or remove entries, and attachDspToSession keeps at most one chain per
     * id.
     */
    private static final Map<Integer, SessionDspChain> activeDspChains = new HashMap<>();


    
    /**
     * Created in initMediaSession and released only in onDestroy.
     * updateMediaSessionAndNotification returns early while it is still null.
     */
    private MediaSession mediaSession;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Silent looping track, created lazily by ensureLockScreenAnchorPlaying, paused rather than
     * released when playback stops, and released in onDestroy.
     */
    private AudioTrack lockScreenAnchorTrack;
    /**
     * Kept as a field so onDestroy can unregister the same callback object.
     */
    private AudioManager.AudioPlaybackCallback playbackScanCallback;

    // Web Album Cover dynamic loading controls
    private Bitmap defaultArtworkBitmap;
    /**
     * Set to null while a download is in progress. Every reader falls back to defaultArtworkBitmap
     * in that case.
     */
    private Bitmap currentArtworkBitmap;
    private String currentArtworkUrl = "";
    /**
     * The third constructor argument true makes this LinkedHashMap access-ordered, and
     * removeEldestEntry fires above 8 entries, so it works as an LRU cache. A ninth put drops the
     * entry that was read or written least recently. The main thread and the download threads both
     * lock on the map itself.
     */
    private final Map<String, Bitmap> artworkCache = new LinkedHashMap<String, Bitmap>(12, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 8;
        }
    };
    /**
     * Main-looper handler. It receives the playback-config callbacks and the posts from download
     * threads, so session and notification updates run on the main thread.
     */
    private final Handler serviceHandler = new Handler(Looper.getMainLooper());

    /**
     * Handles effect-control open/close broadcasts and the player metadata and state broadcasts.
     * Every branch ends by reapplying the curve to all chains and notifying the web layer, because
     * the set of chains may have changed.
     */
    private final BroadcastReceiver runtimeAudioSessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            // Defaults to 0 when the extra is absent. The open and close branches require a
            // positive id, so the output-mix chain at key 0 is never opened or released from here.
            int sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
            String packageName = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);
            if (packageName == null) packageName = "";

            // The id is persisted before attaching, so restoreSavedSessionsFromPrefs can reattach
            // it after a service restart within 15 minutes.
            if (AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
                if (sessionId > 0) {
                    saveSessionToPrefs(sessionId, packageName);
                    attachDspToSession(sessionId, packageName);
                    applyDspParametersToAllSessions();
                    notifyWebDspStatusChanged();
                }
            } else if (AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
                if (sessionId > 0) {
                    releaseDspForSession(sessionId);
                    applyDspParametersToAllSessions();
                    notifyWebDspStatusChanged();
                }
            } else if (action != null
                    && (action.startsWith("com.spotify.music.") || action.startsWith("com.android.music."))) {
                // Extraer información de pistas de Spotify o reproductores generales
                String track = intent.getStringExtra("track");
                String artist = intent.getStringExtra("artist");
                if (track != null && !track.isEmpty()) {
                    // Builds a label such as "Song — Artist". A null artist leaves just the track.
                    // An empty or missing track keeps the previous label.
                    lastDetectedSpotifyTrack = track + (artist != null ? " — " + artist : "");
                }
                // Si el reproductor informa que se pausó, liberamos todas las sesiones externas
                if (intent.hasExtra("playing") && !intent.getBooleanExtra("playing", true)) {
                    // Keys are copied first because releaseDspForSession removes entries while the
                    // loop runs. The positive-id check keeps the output-mix chain at key 0.
                    List<Integer> zombiesToRemove = new ArrayList<>(activeDspChains.keySet());
                    for (Integer sid : zombiesToRemove) {
                        if (sid != null && sid > 0) {
                            releaseDspForSession(sid);
                        }
                    }
                } else {
                    scanActiveAudioPlaybackSessions();
                }
                applyDspParametersToAllSessions();
                notifyWebDspStatusChanged();
            }
        }
    };

    /**
     * Order matters here. audioManager must be set before the scanners, which return early on
     * null. The default artwork is built before the media session so browser items and the
     * notification have an icon. Saved sessions and the output-mix chain are attached before the
     * single apply call, so every chain gets the current curve at start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createNotificationChannel();
        defaultArtworkBitmap = createLuxuryVinylArtwork();
        currentArtworkBitmap = defaultArtworkBitmap;
        initMediaSession();
        registerRuntimeAudioSessionReceiver();
        registerAudioPlaybackCallbackScanner();
        restoreSavedSessionsFromPrefs();
        // Adjuntar sesión global instantánea de masterización al iniciar el servicio
        attachDspToSession(0, "global_mix");
        scanActiveAudioPlaybackSessions();
        applyDspParametersToAllSessions();
    }

    /**
     * The static accessors read shared static state and need no service instance.
     */
    public static boolean isCurrentlyPlaying() {
        return currentIsPlaying;
    }

    public static boolean isGlobalDspActive() {
        return globalDspEnabled;
    }

    public static int getLastSpotifySessionId() {
        return lastDetectedSpotifySessionId;
    }

    // Reescanea las sesiones activas y vuelve a aplicar el DSP
    public void triggerSpotifySessionHandshakeIfNeeded(boolean force) {
        try {
            // Returns before scanning if onCreate has not yet set audioManager. Any exception from
            // the three steps is swallowed. The force flag does not change which steps run.
            if (audioManager == null) return;
            scanActiveAudioPlaybackSessions();
            applyDspParametersToAllSessions();
            notifyWebDspStatusChanged();
        } catch (Exception e) {}
    }

    /**
     * Keeps an inaudible looping track playing so this app has an active media player, and
     * requests audio focus before each start. Stopping only pauses the track, so a later start
     * reuses it without rebuilding. It is synchronized with the chain methods and
     * dismissNotificationAndReleaseIdle.
     */
    private synchronized void ensureLockScreenAnchorPlaying(boolean playing) {
        try {
            // Si Spotify está vinculado y masterizado, se pausa el ancla silenciosa y no se pide foco de audio
            boolean isSpotifyLive = globalDspEnabled && lastDetectedSpotifySessionId > 0 && currentTitle.startsWith("🟢 Spotify");
            // Either a stop request or the live external-session condition pauses the track and
            // returns, skipping the focus request. A track that is already paused or was never
            // built is left as it is.
            if (!playing || isSpotifyLive) {
                if (lockScreenAnchorTrack != null && lockScreenAnchorTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    lockScreenAnchorTrack.pause();
                }
                return;
            }

            requestNativeAudioFocus();

            if (lockScreenAnchorTrack == null) {
                // Sizes at 8000 Hz, mono, 16-bit: silentPcm holds 4000 samples, which is 0.5 s.
                // The buffer size passed below is sampleRate, so 8000 bytes, which is exactly 4000
                // 16-bit samples. The whole clip therefore fits the static buffer.
                int sampleRate = 8000;
                // Medio segundo de silencio en bucle
                short[] silentPcm = new short[sampleRate / 2];

                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                AudioFormat format = new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build();

                lockScreenAnchorTrack = new AudioTrack(
                        attributes,
                        format,
                        sampleRate,
                        AudioTrack.MODE_STATIC,
                        AudioManager.AUDIO_SESSION_ID_GENERATE
                );
                // MODE_STATIC needs the data written before play. Loop points 0 to 4000 with a
                // count of -1 repeat forever, and volume 0 keeps it silent even though the samples
                // are already zeros.
                lockScreenAnchorTrack.write(silentPcm, 0, silentPcm.length);
                lockScreenAnchorTrack.setLoopPoints(0, silentPcm.length, -1);
                lockScreenAnchorTrack.setVolume(0.0f);
            }

            if (lockScreenAnchorTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                lockScreenAnchorTrack.play();
            }
        } catch (Exception ignored) {}
    }

    /**
     * There are three early exits before any download: a URL not starting with http, the same URL
     * already showing, or a cache hit. A cache hit swaps the bitmap in but does not refresh the
     * notification; the caller's next update shows it.
     */
    private void loadArtworkFromUrlIfNeeded(final String urlStr) {
        if (urlStr == null || urlStr.isEmpty() || !urlStr.startsWith("http")) return;
        if (urlStr.equals(currentArtworkUrl) && currentArtworkBitmap != null) return;

        synchronized (artworkCache) {
            Bitmap cached = artworkCache.get(urlStr);
            if (cached != null) {
                currentArtworkUrl = urlStr;
                currentArtworkBitmap = cached;
                return;
            }
        }

        // The URL is set before the thread starts and the bitmap is cleared, so the notification
        // shows default art meanwhile. The posted callback can then tell whether a newer URL has
        // replaced this one and drop the stale result.
        currentArtworkUrl = urlStr;
        currentArtworkBitmap = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                InputStream is = null;
                try {
                    URL url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    // 5-second connect and read timeouts bound the background thread. Non-200
                    // responses, decode failures and exceptions all leave the default artwork
                    // showing.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setInstanceFollowRedirects(true);
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        is = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        if (bitmap != null) {
                            // Redimensionar a un máximo de 512 px por lado
                            int maxSize = 512;
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // Scaling keeps the aspect ratio. For 1200x800, ratio = min(512/1200,
                            // 512/800) = 0.4267, giving 512x341. Math.max(1, ...) stops an extreme
                            // ratio from rounding a side down to 0. Images with both sides at most
                            // 512 are kept as they are.
                            if (width > maxSize || height > maxSize) {
                                float ratio = Math.min((float) maxSize / width, (float) maxSize / height);
                                int newWidth = Math.max(1, Math.round(width * ratio));
                                int newHeight = Math.max(1, Math.round(height * ratio));
                                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                            }
                            final Bitmap finalBmp = bitmap;
                            synchronized (artworkCache) {
                                // Cached even if the user has already moved to another track, so
                                // returning to this URL later hits the cache without any network.
                                artworkCache.put(urlStr, finalBmp);
                            }
                            serviceHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the main thread. The result is applied only while
                                    // this URL is still the current one, so a slow download cannot
                                    // overwrite newer artwork.
                                    if (urlStr.equals(currentArtworkUrl)) {
                                        currentArtworkBitmap = finalBmp;
                                        updateMediaSessionAndNotification();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Silencioso para no romper el loop de notificación de audio
                } finally {
                    // Stream and connection are closed in finally on every path, including
                    // timeouts and non-200 responses.
                    if (is != null) {
                        try { is.close(); } catch (Exception ignored) {}
                    }
                    if (connection != null) {
                        try { connection.disconnect(); } catch (Exception ignored) {}
                    }
                }
            }
        }).start();
    }

    // Retiene el ID de la sesión en almacenamiento local para restaurarlo al reiniciar
    private void saveSessionToPrefs(int sessionId, String packageName) {
        // Only one session is remembered. Each call overwrites the id, package and timestamp, and
        // a null package is stored as an empty string.
        try {
            getSharedPreferences(SpotifySessionReceiver.PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putInt("last_session_id", sessionId)
                    .putString("last_package", packageName == null ? "" : packageName)
                    .putLong("last_timestamp", System.currentTimeMillis())
                    .apply();
        } catch (Exception ignored) {}
    }

    private void restoreSavedSessionsFromPrefs() {
        try {
            SharedPreferences prefs = getSharedPreferences(SpotifySessionReceiver.PREFS_NAME, MODE_PRIVATE);
            // Restaurar masterización global persistente desde las preferencias
            if (!globalDspEnabled && prefs.contains("global_dsp_enabled")) {
                // This block runs only while the in-memory switch is off, so settings changed
                // during this process while enabled are not overwritten. LFE and space are clamped
                // to 0..100 again because the stored ints are not checked when read.
                globalDspEnabled = prefs.getBoolean("global_dsp_enabled", false);
                globalLfeLevel = Math.max(0, Math.min(100, prefs.getInt("global_lfe", 0)));
                globalSpaceLevel = Math.max(0, Math.min(100, prefs.getInt("global_space", 0)));
                String eqJson = prefs.getString("global_eq_json", "");
                if (eqJson != null && !eqJson.isEmpty()) {
                    JSONArray arr = new JSONArray(eqJson);
                    // Reads at most six entries. A shorter array leaves the remaining gains at
                    // their current values, and optInt turns non-numeric entries into 0.
                    for (int i = 0; i < Math.min(6, arr.length()); i++) {
                        globalEqDb[i] = arr.optInt(i, 0);
                    }
                }
            }

            int lastId = prefs.getInt("last_session_id", 0);
            String pkg = prefs.getString("last_package", "");
            long ts = prefs.getLong("last_timestamp", 0);
            // Si la sesión fue grabada hace menos de 15 minutos, la restauramos preventivamente en memoria
            if (lastId > 0 && System.currentTimeMillis() - ts < 15 * 60 * 1000) {
                // The window is 15*60*1000 = 900000 ms. An id of 0, or a timestamp older than
                // that, is skipped. A malformed EQ string throws before this point, so no session
                // is reattached in that case.
                attachDspToSession(lastId, pkg);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Gaussian weight in log-frequency: 1 at the centre and exp(-0.5) ≈ 0.607 one octaveWidth
     * away. Example with freq 100, centre 52, width 1.18: log2(1.923) = 0.943 octaves, divided by
     * 1.18 gives 0.799, and exp(-0.319) ≈ 0.727. freqHz must be positive, because log of 0 is not
     * finite.
     */
    private static float bellOctaveResponse(float freqHz, float centerHz, float octaveWidth) {
        double ratio = freqHz / centerHz;
        double oct = Math.log(ratio) / Math.log(2.0);
        double normalized = oct / octaveWidth;
        return (float) Math.exp(-0.5 * normalized * normalized);
    }

    /**
     * For each of the 32 centre frequencies, sums the user EQ bells, LFE bells and space bells
     * into one shared gain. It then adds a stereo term: plus diff on the left, minus diff on the
     * right. Results go into the caller's arrays, which must hold at least 32 entries.
     */
    private void computePoweramp32BandStereoCurves(float[] left, float[] right) {
        float lfe = globalLfeLevel / 100f;
        float space = globalSpaceLevel / 100f;

        for (int i = 0; i < DP_BAND_COUNT; i++) {
            float freq = DP_CENTER_FREQS[i];
            float baseRouteDb = 0.0f;

            // Each nonzero user gain adds eqDb*1.05*bell. For example, +6 dB at the 52 Hz bell
            // gives about 6.29 dB at the 50 Hz band, since the bell there is 0.9988.
            for (int e = 0; e < 6; e++) {
                int eqDb = globalEqDb[e];
                if (eqDb == 0) continue;
                float bell = bellOctaveResponse(freq, USER_EQ_FREQS[e], USER_EQ_WIDTH_OCT[e]);
                baseRouteDb += eqDb * 1.05f * bell;
            }

            // Example with LFE at 100, at the 50 Hz band: 11.5*0.999 + 6.2*0.426 - 1.0*0.0024 ≈
            // 14.1 dB. The clamp below later caps this at 14.
            if (lfe > 0.0f) {
                baseRouteDb += lfe * 11.5f * bellOctaveResponse(freq, 52f, 1.3f);
                baseRouteDb += lfe * 6.2f * bellOctaveResponse(freq, 108f, 0.85f);
                baseRouteDb -= lfe * 1.0f * bellOctaveResponse(freq, 270f, 0.7f);
            }

            float diffDb = 0.0f;

            // At full space these bells add up to +2 dB near 95 Hz, +1.2 dB near 2600 Hz and +4.5
            // dB near 13500 Hz, shared by both channels.
            if (space > 0.0f) {
                baseRouteDb += space * 2.0f * bellOctaveResponse(freq, 95f, 0.85f);
                baseRouteDb += space * 1.2f * bellOctaveResponse(freq, 2600f, 0.8f);
                baseRouteDb += space * 4.5f * bellOctaveResponse(freq, 13500f, 1.15f);

                // Below 220 Hz there is no left/right difference. Above it, the difference swings
                // with log frequency. Example at space 100 and 440 Hz: one octave, sin(1.35π) ≈
                // -0.891, so diff ≈ -2.85 dB; left gets -2.85 and right gets +2.85 on top of the
                // base.
                if (freq >= 220f) {
                    double octaveFromCenter = Math.log(freq / 220f) / Math.log(2.0);
                    diffDb = space * 3.2f * (float) Math.sin(octaveFromCenter * Math.PI * 1.35);
                }
            }

            float leftTotal = baseRouteDb + diffDb;
            float rightTotal = baseRouteDb - diffDb;

            // Each channel is clamped on its own to -15..14 dB, so a wide stereo swing can clip
            // one side only.
            left[i] = Math.max(-15f, Math.min(14f, leftTotal));
            right[i] = Math.max(-15f, Math.min(14f, rightTotal));
        }
    }

    /**
     * Registered as exported on Android 13+, because these broadcasts come from other apps. A
     * failed registration is swallowed, leaving discovery to the playback callback and the scans.
     */
    private void registerRuntimeAudioSessionReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            filter.addAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            // Sincronización Directa Spotify Broadcast
            filter.addAction("com.spotify.music.playbackstatechanged");
            filter.addAction("com.spotify.music.metadatachanged");
            filter.addAction("com.android.music.metachanged");
            filter.addAction("com.android.music.playstatechanged");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(runtimeAudioSessionReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(runtimeAudioSessionReceiver, filter);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Android 8+ only. Every change in the set of active players runs a scan, an apply and a web
     * notification on serviceHandler's main thread.
     */
    private void registerAudioPlaybackCallbackScanner() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || audioManager == null) return;
        try {
            playbackScanCallback = new AudioManager.AudioPlaybackCallback() {
                @Override
                public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                    super.onPlaybackConfigChanged(configs);
                    scanActiveAudioPlaybackSessions();
                    applyDspParametersToAllSessions();
                    notifyWebDspStatusChanged();
                }
            };
            audioManager.registerAudioPlaybackCallback(playbackScanCallback, serviceHandler);
        } catch (Exception ignored) {}
    }

    /**
     * Reads each active player's session id by reflection on a method named getAudioSessionId. If
     * the lookup or call fails for one config, that entry is skipped and the loop continues.
     * Nothing is removed here, so chains for players that have ended stay until a close broadcast,
     * a pause broadcast or the clear action.
     */
    private void scanActiveAudioPlaybackSessions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || audioManager == null) return;
        try {
            List<AudioPlaybackConfiguration> list = audioManager.getActivePlaybackConfigurations();
            if (list == null) return;
            for (AudioPlaybackConfiguration config : list) {
                try {
                    Method m = AudioPlaybackConfiguration.class.getDeclaredMethod("getAudioSessionId");
                    m.setAccessible(true);
                    Object res = m.invoke(config);
                    if (res instanceof Integer) {
                        int sid = (Integer) res;
                        if (sid > 0) {
                            attachDspToSession(sid, "active_stream");
                        }
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Idempotent per session id. The last package and session id are recorded first, even when the
     * chain already exists. A new chain is stored even if every effect failed to open, so the id
     * still counts in the status and in the hasSpotifyChain check.
     */
    private synchronized void attachDspToSession(int sessionId, String packageName) {
        // The package is recorded unless it is empty, "global_mix" or this app's own. The id is
        // recorded only when positive and not from this app, so attaching the output-mix chain
        // never changes the last detected session id.
        if (packageName != null && !packageName.isEmpty() && !"global_mix".equals(packageName) && !packageName.equals(getPackageName())) {
            lastDetectedPackageName = packageName;
        }
        if (sessionId > 0 && (packageName == null || !packageName.equals(getPackageName()))) {
            lastDetectedSpotifySessionId = sessionId;
        }
        
        SessionDspChain existing = activeDspChains.get(sessionId);
        // An existing chain keeps its effects and only takes the new non-empty label, so repeated
        // scans do not stack effect instances on one session.
        if (existing != null) {
            if (packageName != null && !packageName.isEmpty()) {
                existing.packageName = packageName;
            }
            return;
        }

        SessionDspChain chain = new SessionDspChain();
        chain.sessionId = sessionId;
        // A missing label becomes "global_mix" for id 0 and a fixed default name for any other id.
        chain.packageName = packageName == null || packageName.isEmpty() ? (sessionId == 0 ? "global_mix" : "spotify_audio") : packageName;

        // DynamicsProcessing needs Android 9+. On older versions dp stays null and the fallback
        // effects below are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Arguments in order: variant favouring frequency resolution, 2 channels, pre-EQ
                // in use with 32 bands, multiband compressor off, post-EQ off, limiter on. The two
                // channels match the left and right pre-EQ set in apply.
                DynamicsProcessing.Config.Builder builder = new DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                        2,
                        true, DP_BAND_COUNT,
                        false, 0,
                        false, 0,
                        true
                );

                // Inicializar PreEQ con 32 bandas estables en 0.0f dB
                DynamicsProcessing.Eq globalPreEq = new DynamicsProcessing.Eq(true, true, DP_BAND_COUNT);
                for (int i = 0; i < DP_BAND_COUNT; i++) {
                    // Flat 0 dB bands; each band's cutoff is its upper edge. The real curve is set
                    // later by applyDspParametersToAllSessions.
                    DynamicsProcessing.EqBand band = new DynamicsProcessing.EqBand(true, DP_CUTOFF_FREQS[i], 0.0f);
                    globalPreEq.setBand(i, band);
                }
                builder.setPreEqAllChannelsTo(globalPreEq);

                // Inicializar Limiter transparente
                DynamicsProcessing.Limiter globalLimiter = new DynamicsProcessing.Limiter(
                        true,
                        true,
                        0,
                        2.0f,
                        50.0f,
                        15.0f,
                        -0.1f,
                        0.0f
                );
                // Limiter arguments: in use, enabled, link group 0, 2 ms attack, 50 ms release,
                // 15:1 ratio, -0.1 dB threshold, 0 dB post gain. Apply rebuilds it with 2.4 dB
                // post gain for active targets.
                builder.setLimiterAllChannelsTo(globalLimiter);

                DynamicsProcessing.Config config = builder.build();

                try {
                    // Prioridad máxima; si falla, prioridad normal
                    chain.dp = new DynamicsProcessing(Integer.MAX_VALUE, sessionId, config);
                } catch (Exception e) {
                    // Retried at priority 0 if the maximum priority is refused. If this also
                    // throws, the outer catch leaves dp null.
                    chain.dp = new DynamicsProcessing(0, sessionId, config);
                }
                // Created disabled, so the session's audio is unchanged until apply decides
                // whether this chain is a target.
                chain.dp.setEnabled(false);
            } catch (Exception e) {
                // Any failure leaves dp null, which switches this chain to the Equalizer,
                // BassBoost and LoudnessEnhancer path below.
                chain.dp = null;
            }
        }

        try {
            // The Virtualizer is tried whether or not DynamicsProcessing succeeded, and it is
            // driven by the space level.
            chain.virt = new Virtualizer(Integer.MAX_VALUE, sessionId);
            chain.virt.setEnabled(false);
        } catch (Exception e) {
            chain.virt = null;
        }

        // The fallback effects are opened only without DynamicsProcessing. Each has its own try,
        // so one refused effect does not stop the others.
        if (chain.dp == null) {
            try {
                chain.eq = new Equalizer(Integer.MAX_VALUE, sessionId);
                chain.eq.setEnabled(false);
            } catch (Exception e) { chain.eq = null; }
            try {
                chain.bass = new BassBoost(Integer.MAX_VALUE, sessionId);
                chain.bass.setEnabled(false);
            } catch (Exception e) { chain.bass = null; }
            try {
                // The LoudnessEnhancer constructor takes only the session id, with no priority
                // argument.
                chain.loud = new LoudnessEnhancer(sessionId);
                chain.loud.setEnabled(false);
            } catch (Exception e) { chain.loud = null; }
        } else {
            chain.eq = null;
            chain.bass = null;
            chain.loud = null;
        }

        activeDspChains.put(sessionId, chain);
    }

    /**
     * Removes the entry first, so it leaves the map even if a release throws. Each effect is
     * released in its own try, so one failure does not skip the rest. An unknown id does nothing.
     */
    private synchronized void releaseDspForSession(int sessionId) {
        SessionDspChain chain = activeDspChains.remove(sessionId);
        if (chain != null) {
            try { if (chain.dp != null) chain.dp.release(); } catch (Exception ignored) {}
            try { if (chain.eq != null) chain.eq.release(); } catch (Exception ignored) {}
            try { if (chain.bass != null) chain.bass.release(); } catch (Exception ignored) {}
            try { if (chain.virt != null) chain.virt.release(); } catch (Exception ignored) {}
            try { if (chain.loud != null) chain.loud.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Recomputes the curve from the static settings on every call and pushes it to each chain.
     * Non-target chains get flat bands and disabled effects rather than being released, so they
     * can be turned on again by a later call.
     */
    private synchronized void applyDspParametersToAllSessions() {
        // True as soon as any positive-id chain exists, even one whose effects all failed to open.
        boolean hasSpotifyChain = false;
        for (Integer sid : activeDspChains.keySet()) {
            if (sid != null && sid > 0) {
                hasSpotifyChain = true;
                break;
            }
        }
        float[] leftGains = new float[DP_BAND_COUNT];
        float[] rightGains = new float[DP_BAND_COUNT];
        computePoweramp32BandStereoCurves(leftGains, rightGains);

        // Starts at 0, so cuts never count. Only boosts above 9 dB lower the input gain.
        float maxBoost = 0f;
        for (int i = 0; i < DP_BAND_COUNT; i++) {
            float peak = Math.max(leftGains[i], rightGains[i]);
            if (peak > maxBoost) maxBoost = peak;
        }

        // Atenuación de entrada cuando el realce máximo supera 9 dB
        float inputGainDb = 0f;
        // Example: a peak of 14 dB gives an excess of 5 and a cut of 1.25 dB. A peak of 16 gives
        // 1.75, capped at 1.4. A peak of 9 dB or less gives no cut. The value is applied as
        // negative input gain.
        if (maxBoost > 9.0f) {
            float excess = maxBoost - 9.0f;
            inputGainDb = Math.min(1.4f, excess * 0.25f);
        }

        // Maps the 0..100 levels to 0..1000 effect strength. For example, space 55 gives 550. The
        // clamps keep the short cast in range.
        short virtValue = (short) Math.min(1000, Math.max(0, Math.round(globalSpaceLevel * 10f)));
        short bassValue = (short) Math.min(1000, Math.max(0, Math.round(globalLfeLevel * 10f)));

        for (SessionDspChain chain : activeDspChains.values()) {
            if (chain == null) continue;
            // A chain is a target when the switch is on, and either no positive-id chain exists or
            // this chain is not the output mix. With chains {0, 4123} and the switch on, 0 goes
            // flat and disabled while 4123 gets the curve. With only {0}, chain 0 gets the curve.
            boolean isEffectiveTarget = globalDspEnabled && (!hasSpotifyChain || chain.sessionId != 0);

            try {
                if (chain.virt != null) {
                    // Enabled only when there is a nonzero strength. Strength is written only
                    // where the device reports support for it.
                    boolean virtActive = isEffectiveTarget && virtValue > 0;
                    chain.virt.setEnabled(virtActive);
                    if (chain.virt.getStrengthSupported()) {
                        chain.virt.setStrength(virtActive ? virtValue : (short) 0);
                    }
                }
            } catch (Exception ignored) {}

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && chain.dp != null) {
                try {
                    // Bands are always rewritten: the curve for targets and 0 dB otherwise. A
                    // disabled chain is therefore flat when it is enabled again.
                    chain.dp.setEnabled(isEffectiveTarget);
                    DynamicsProcessing.Eq leftEq = new DynamicsProcessing.Eq(true, true, DP_BAND_COUNT);
                    DynamicsProcessing.Eq rightEq = new DynamicsProcessing.Eq(true, true, DP_BAND_COUNT);

                    for (int i = 0; i < DP_BAND_COUNT; i++) {
                        float leftDb = isEffectiveTarget ? leftGains[i] : 0.0f;
                        float rightDb = isEffectiveTarget ? rightGains[i] : 0.0f;

                        leftEq.setBand(i, new DynamicsProcessing.EqBand(true, DP_CUTOFF_FREQS[i], leftDb));
                        rightEq.setBand(i, new DynamicsProcessing.EqBand(true, DP_CUTOFF_FREQS[i], rightDb));
                    }
                    // Channel index 0 gets the left curve and 1 the right, matching the
                    // two-channel config.
                    chain.dp.setPreEqByChannelIndex(0, leftEq);
                    chain.dp.setPreEqByChannelIndex(1, rightEq);
                    chain.dp.setInputGainAllChannelsTo(isEffectiveTarget ? -inputGainDb : 0.0f);

                    // 2.4 dB of limiter post gain applies only to targets, and the -0.1 dB
                    // threshold limits peaks before it.
                    float limiterMakeup = isEffectiveTarget ? 2.4f : 0f;
                    DynamicsProcessing.Limiter limiter = new DynamicsProcessing.Limiter(
                            true,
                            true,
                            0,
                            2.0f,
                            50.0f,
                            15.0f,
                            -0.1f,
                            limiterMakeup
                    );
                    chain.dp.setLimiterAllChannelsTo(limiter);
                } catch (Exception ignored) {}
            } else {
                // Reached when below Android 9 or when DynamicsProcessing failed. The device's
                // fixed Equalizer bands are each matched to the nearest of the 32 curve points.
                if (chain.eq != null) {
                    try {
                        chain.eq.setEnabled(isEffectiveTarget);
                        // Band count and level range come from the device, in millibels. If no
                        // range is reported, ±1500 is assumed.
                        short bandCount = chain.eq.getNumberOfBands();
                        short[] bandLevelRange = chain.eq.getBandLevelRange();
                        short minLevel = bandLevelRange != null && bandLevelRange.length > 0 ? bandLevelRange[0] : -1500;
                        short maxLevel = bandLevelRange != null && bandLevelRange.length > 1 ? bandLevelRange[1] : 1500;

                        for (short band = 0; band < bandCount; band++) {
                            int center;
                            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz. If
                            // it throws, band 0 becomes 60 Hz, bands 1 to 3 become 230, 910 and
                            // 3600 Hz, and any higher band becomes 14000 Hz.
                            try { center = chain.eq.getCenterFreq(band) / 1000; }
                            catch (Exception e) {
                                center = band == 0 ? 60 : (band == 1 ? 230 : (band == 2 ? 910 : (band == 3 ? 3600 : 14000)));
                            }
                            float targetDb;
                            if (isEffectiveTarget) {
                                // Nearest-centre search. For example, 230 Hz maps to 250 (delta
                                // 20, against 30 for 200), and 910 maps to 1000 (delta 90, against
                                // 110 for 800). On a tie the lower index wins, because the test is
                                // strict.
                                int nearestIdx = 0;
                                float minFreqDelta = Float.MAX_VALUE;
                                for (int j = 0; j < DP_BAND_COUNT; j++) {
                                    float delta = Math.abs(DP_CENTER_FREQS[j] - center);
                                    if (delta < minFreqDelta) {
                                        minFreqDelta = delta;
                                        nearestIdx = j;
                                    }
                                }
                                // Averages left and right, since Equalizer applies one gain to all
                                // channels and cannot carry the stereo difference.
                                targetDb = (leftGains[nearestIdx] + rightGains[nearestIdx]) * 0.5f;
                            } else {
                                targetDb = 0.0f;
                            }
                            // dB times 100 gives millibels, clamped to the device range. For
                            // example, 14 dB gives 1400, which stays as it is within ±1500.
                            int millibels = Math.max(minLevel, Math.min(maxLevel, Math.round(targetDb * 100f)));
                            chain.eq.setBandLevel(band, (short) millibels);
                        }
                    } catch (Exception ignored) {}
                }
            }

            try {
                if (chain.bass != null) {
                    boolean bassActive = isEffectiveTarget && bassValue > 0;
                    chain.bass.setEnabled(bassActive);
                    if (chain.bass.getStrengthSupported()) {
                        chain.bass.setStrength(bassActive ? bassValue : (short) 0);
                    }
                }
            } catch (Exception ignored) {}

            try {
                if (chain.loud != null) {
                    chain.loud.setEnabled(isEffectiveTarget);
                    // 240 millibels is 2.4 dB, the same makeup gain the DynamicsProcessing path
                    // adds through its limiter.
                    chain.loud.setTargetGain(isEffectiveTarget ? 240 : 0);
                }
            } catch (Exception ignored) {}
        }
    }

    // Actualiza la configuración global del DSP desde la UI y la persiste
    public static void updateGlobalDspConfig(Context context, boolean enabled, int lfe, int space, String eqJson) {
        // Only stores the values and persists them; no effect changes here. Chains pick them up on
        // the next applyDspParametersToAllSessions call, such as the one run for
        // ACTION_UPDATE_GLOBAL_DSP.
        globalDspEnabled = enabled;
        globalLfeLevel = Math.max(0, Math.min(100, lfe));
        globalSpaceLevel = Math.max(0, Math.min(100, space));

        // Null or empty JSON leaves the gains as they are. Malformed JSON is swallowed after any
        // entries already parsed. Arrays longer than six have their extra entries ignored.
        if (eqJson != null && !eqJson.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(eqJson);
                for (int i = 0; i < Math.min(6, arr.length()); i++) {
                    globalEqDb[i] = arr.optInt(i, 0);
                }
            } catch (Exception ignored) {}
        }

        if (context != null) {
            try {
                // The JSON string is stored as given, and null is stored as six zeros.
                // restoreSavedSessionsFromPrefs later reads it back only while the in-memory
                // switch is off.
                context.getSharedPreferences(SpotifySessionReceiver.PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("global_dsp_enabled", globalDspEnabled)
                        .putInt("global_lfe", globalLfeLevel)
                        .putInt("global_space", globalSpaceLevel)
                        .putString("global_eq_json", eqJson == null ? "[0,0,0,0,0,0]" : eqJson)
                        .apply();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Snapshot for the web layer. sessionIds lists every key, including 0. engine32BitActive is
     * true when some positive-id chain holds DynamicsProcessing. Any exception returns "{}".
     */
    public static String getDspStatusJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("enabled", globalDspEnabled);
            obj.put("lfeLevel", globalLfeLevel);
            obj.put("spaceLevel", globalSpaceLevel);
            obj.put("spotifySessionId", lastDetectedSpotifySessionId);
            obj.put("lastPackage", lastDetectedPackageName);
            obj.put("spotifyTrack", lastDetectedSpotifyTrack);
            obj.put("activeSessionsCount", activeDspChains.size());
            obj.put("notifListenerConnected", OzsNotificationListenerService.isListenerConnected());

            JSONArray list = new JSONArray();
            boolean is32BitActive = false;
            for (Map.Entry<Integer, SessionDspChain> entry : activeDspChains.entrySet()) {
                list.put(entry.getKey());
                if (entry.getValue() != null && entry.getValue().dp != null && entry.getKey() > 0) {
                    is32BitActive = true;
                }
            }
            obj.put("engine32BitActive", is32BitActive);
            obj.put("sessionIds", list);
            return obj.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Sends the current last-detected session id as the command argument.
     */
    private void notifyWebDspStatusChanged() {
        MainActivity.dispatchCommandToWeb("native_dsp_status", lastDetectedSpotifySessionId);
    }

    /**
     * The request is built once and reused, so releaseLocksAndAudioFocus abandons the same object.
     * It asks for transient may-duck focus. Focus-change callbacks do nothing, so losing focus
     * never pauses anything here. Below Android 8 the older call with AUDIOFOCUS_GAIN is used.
     */
    private void requestNativeAudioFocus() {
        try {
            if (audioManager == null) return;

            // No pedir foco de audio si Spotify ya está procesado vía Global DSP
            if (globalDspEnabled && lastDetectedSpotifySessionId > 0 && currentTitle.startsWith("🟢 Spotify")) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest == null) {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(attributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(false)
                            .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                                @Override
                                public void onAudioFocusChange(int focusChange) {
                                    // Los cambios de foco se ignoran
                                }
                            })
                            .build();
                }
                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) {}
    }

    /**
     * 320x320 default art drawn as concentric circles around (160, 160) with radii 142, 124, 46
     * and 14. They are painted from outer to inner, so each one covers the middle of the previous.
     */
    private Bitmap createLuxuryVinylArtwork() {
        int size = 320;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(5, 7, 11));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(34, 211, 238));
        canvas.drawCircle(160, 160, 142, paint);
        paint.setColor(Color.rgb(9, 13, 22));
        canvas.drawCircle(160, 160, 124, paint);
        paint.setColor(Color.rgb(103, 232, 249));
        canvas.drawCircle(160, 160, 46, paint);
        paint.setColor(Color.rgb(5, 7, 11));
        canvas.drawCircle(160, 160, 14, paint);
        return bitmap;
    }

    /**
     * Builds the session, routes transport and media-button callbacks to the web layer and starts
     * it inactive. The session token is handed to the browser service so clients can control it.
     */
    private void initMediaSession() {
        mediaSession = new MediaSession(this, "OzsMusicNativeMediaSessionV9");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        
        AudioAttributes sessionAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        mediaSession.setPlaybackToLocal(sessionAttributes);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and the same activity intent as the notification's content intent, so
        // both resolve to one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setSessionActivity(pi);

        // Each handler sets currentIsPlaying before calling updateMediaSessionAndNotification,
        // because that update reads the flag to choose foreground or background and the button
        // icons.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                currentIsPlaying = true;
                ensureLockScreenAnchorPlaying(true);
                MainActivity.dispatchCommandToWeb("play", 0);
                updateMediaSessionAndNotification();
            }

            @Override
            public void onPause() {
                currentIsPlaying = false;
                ensureLockScreenAnchorPlaying(false);
                MainActivity.dispatchCommandToWeb("pause", 0);
                updateMediaSessionAndNotification();
            }

            @Override
            public void onSkipToNext() {
                currentIsPlaying = true;
                ensureLockScreenAnchorPlaying(true);
                MainActivity.dispatchCommandToWeb("next", 0);
                updateMediaSessionAndNotification();
            }

            @Override
            public void onSkipToPrevious() {
                currentIsPlaying = true;
                ensureLockScreenAnchorPlaying(true);
                MainActivity.dispatchCommandToWeb("prev", 0);
                updateMediaSessionAndNotification();
            }

            // Stop is handled as a full dismiss: the web layer is told, then the notification,
            // locks and session are torn down.
            @Override
            public void onStop() {
                MainActivity.dispatchCommandToWeb("dismiss", 0);
                dismissNotificationAndReleaseIdle();
            }

            @Override
            public void onSeekTo(long pos) {
                // The position is stored as given, with no range check against the duration.
                currentPositionMs = pos;
                MainActivity.dispatchCommandToWeb("seek", pos);
                updateMediaSessionAndNotification();
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                // Only the dismiss action is advertised in the playback state. The two toggle
                // actions just forward a command and do not change playing state.
                if ("ACTION_DISMISS_PLAYER".equals(action)) {
                    MainActivity.dispatchCommandToWeb("dismiss", 0);
                    dismissNotificationAndReleaseIdle();
                } else if ("ACTION_TOGGLE_SUB_LFE".equals(action)) {
                    MainActivity.dispatchCommandToWeb("preset_sub_lfe", 0);
                } else if ("ACTION_TOGGLE_KARAOKE".equals(action)) {
                    MainActivity.dispatchCommandToWeb("preset_karaoke", 0);
                }
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                if (mediaId == null) return;
                // "track_idx_7" plays index 7. A non-numeric suffix throws and is ignored, so the
                // state does not change.
                if (mediaId.startsWith("track_idx_")) {
                    try {
                        int index = Integer.parseInt(mediaId.substring("track_idx_".length()));
                        currentIsPlaying = true;
                        ensureLockScreenAnchorPlaying(true);
                        MainActivity.dispatchCommandToWeb("play_index", index);
                        updateMediaSessionAndNotification();
                    } catch (Exception ignored) {}
                } else if (mediaId.startsWith("preset_")) {
                    // "preset_karaoke" yields the key "karaoke" and sends "preset_karaoke" back.
                    // Playing state is left as it is.
                    String key = mediaId.substring("preset_".length());
                    MainActivity.dispatchCommandToWeb("preset_" + key, 0);
                }
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                // The query text is ignored; any search just resumes playback.
                currentIsPlaying = true;
                ensureLockScreenAnchorPlaying(true);
                MainActivity.dispatchCommandToWeb("play", 0);
                updateMediaSessionAndNotification();
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                if (mediaButtonIntent != null) {
                    KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only key-down events are mapped, and each returns true so they are not
                    // handled again. All other events and key codes go to the default handling.
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        int code = keyEvent.getKeyCode();
                        if (code == KeyEvent.KEYCODE_MEDIA_NEXT) {
                            onSkipToNext();
                            return true;
                        } else if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                            onSkipToPrevious();
                            return true;
                        } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
                            onPlay();
                            return true;
                        } else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            onPause();
                            return true;
                        } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_HEADSETHOOK) {
                            // Play/pause and the headset hook toggle based on the stored flag, not
                            // on the web player's own state.
                            if (currentIsPlaying) onPause(); else onPlay();
                            return true;
                        }
                    }
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });
        mediaSession.setActive(false); // Idle by default
        // Publishing the token lets browser clients connect to this session's controls.
        setSessionToken(mediaSession.getSessionToken());
    }

    /**
     * Each lock and focus release has its own try, so one failure does not skip the others. The
     * legacy abandon call with a null listener matches the legacy request, which also passed null.
     */
    private void releaseLocksAndAudioFocus() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {}

        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception ignored) {}

        try {
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                } else {
                    audioManager.abandonAudioFocus(null);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Leaves everything idle: flags cleared, anchor paused, locks and focus released, state set to
     * NONE, session inactive, foreground and notification removed. The service stops only when the
     * DSP switch is off, because onDestroy releases every chain.
     */
    private synchronized void dismissNotificationAndReleaseIdle() {
        currentIsPlaying = false;
        notificationVisible = false;
        ensureLockScreenAnchorPlaying(false);
        releaseLocksAndAudioFocus();

        try {
            if (mediaSession != null) {
                // STATE_NONE still advertises play actions, so a media button can start playback
                // again from idle.
                PlaybackState state = new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY)
                        .setState(PlaybackState.STATE_NONE, 0, 0.0f, SystemClock.elapsedRealtime())
                        .build();
                mediaSession.setPlaybackState(state);
                mediaSession.setActive(false);
            }
        } catch (Exception ignored) {}

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Exception ignored) {}

        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Cancelled explicitly as well, which also covers a paused notification that was
                // posted with notify and is not tied to foreground.
                nm.cancel(NOTIF_ID);
            }
        } catch (Exception ignored) {}

        // Si el Global DSP no está en uso, cerramos el servicio por completo
        if (!globalDspEnabled) {
            try { stopSelf(); } catch (Exception ignored) {}
        }
    }

    /**
     * New locks are created only when none is held. They are not reference-counted, so a single
     * release frees them however many times they were acquired.
     */
    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && (wakeLock == null || !wakeLock.isHeld())) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PelmeRio::StudioAudioWakeLock");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Exception ignored) {}

        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && (wifiLock == null || !wifiLock.isHeld())) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PelmeRio::StudioWifiLock");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Channels exist only on Android 8+. Below that the builder's priority is used instead. Null
     * sound and no vibration, together with setOnlyAlertOnce, keep repeated updates silent.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "LUMEN MUSIC · Reproductor de Pantalla de Bloqueo",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Mini-Reproductor en Pantalla de Bloqueo y DSP Global Spotify");
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private PendingIntent makeServiceActionPi(String action, int reqCode) {
        Intent intent = new Intent(this, AudioPlaybackService.class);
        intent.setAction(action);
        // Only the actions that start playback reach startForeground; the others start the service plainly.
        boolean startsPlayback = ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)
                || (ACTION_PLAY_PAUSE.equals(action) && !currentIsPlaying);
        // getForegroundService obliges the service to call startForeground soon after it starts.
        // These actions set currentIsPlaying true and so reach startForeground in the update.
        // Example: pressing play/pause while paused toggles to playing and goes foreground.
        if (startsPlayback && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // Distinct request codes keep each button's PendingIntent separate. The delete intent uses
        // 15, with the same action as the close button's 14.
        return PendingIntent.getService(this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * There are three cases. Not playing and hidden: only release locks and return. Playing: mark
     * visible, take locks and go foreground. Paused but visible: release locks, detach from
     * foreground and post the notification so it stays with a play button.
     */
    private void updateMediaSessionAndNotification() {
        if (mediaSession == null) return;

        if (!currentIsPlaying && !notificationVisible) {
            releaseLocksAndAudioFocus();
            return;
        }

        if (currentIsPlaying) {
            notificationVisible = true;
            acquireLocks();
        } else {
            releaseLocksAndAudioFocus();
        }

        try {
            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, currentArtist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, currentAlbum)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, currentDurationMs <= 0 ? 210000 : currentDurationMs);

            // Falls back to the default art while a download is in progress. The same bitmap fills
            // all three art keys.
            Bitmap art = currentArtworkBitmap != null ? currentArtworkBitmap : defaultArtworkBitmap;
            if (art != null) {
                meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
                meta.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, art);
                meta.putBitmap(MediaMetadata.METADATA_KEY_ART, art);
            }
            mediaSession.setMetadata(meta.build());

            int state = currentIsPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            float speed = currentIsPlaying ? 1.0f : 0.0f;

            // Advertises every transport action the callback handles, plus the custom dismiss
            // action. Position and speed come from the stored fields, with speed 0 while paused.
            PlaybackState pbState = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_SEEK_TO
                            | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                            | PlaybackState.ACTION_PLAY_FROM_SEARCH)
                    .setState(state, currentPositionMs, speed, SystemClock.elapsedRealtime())
                    .addCustomAction("ACTION_DISMISS_PLAYER", "Cerrar Reproductor", android.R.drawable.ic_menu_close_clear_cancel)
                    .build();
            mediaSession.setPlaybackState(pbState);
            mediaSession.setActive(true);
        } catch (Exception ignored) {}

        Notification notification = buildMediaStyleNotification();
        if (currentIsPlaying) {
            try {
                // Android 10+ declares the media playback type. If that call throws, it retries
                // once without the type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIF_ID, notification);
                }
            } catch (Exception e) {
                try { startForeground(NOTIF_ID, notification); } catch (Exception inner) {}
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // DETACH keeps the notification showing after leaving foreground. The notify
                    // call then refreshes it with the paused buttons.
                    stopForeground(STOP_FOREGROUND_DETACH);
                } else {
                    stopForeground(false);
                }
            } catch (Exception ignored) {}
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIF_ID, notification);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Builds the notification from the current fields on every call. The large icon and buttons
     * reflect the state at build time.
     */
    private Notification buildMediaStyleNotification() {
        Intent contentIntent = new Intent(this, MainActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        // The middle button shows pause while playing and play while paused. makeServiceActionPi
        // picks the foreground variant to match.
        int playBtnIcon = currentIsPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String playBtnLabel = currentIsPlaying ? "Pausa" : "Reproducir";

        Notification.Action actionPrev = new Notification.Action.Builder(
                android.R.drawable.ic_media_previous, "Anterior", makeServiceActionPi(ACTION_PREV, 10)).build();

        Notification.Action actionPlayPause = new Notification.Action.Builder(
                playBtnIcon, playBtnLabel, makeServiceActionPi(ACTION_PLAY_PAUSE, 11)).build();

        Notification.Action actionNext = new Notification.Action.Builder(
                android.R.drawable.ic_media_next, "Siguiente", makeServiceActionPi(ACTION_NEXT, 12)).build();

        Notification.Action actionCloseNotif = new Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel, "Cerrar", makeServiceActionPi(ACTION_DISMISS_NOTIFICATION, 14)).build();

        // Compact indices 0, 1 and 2 refer to the addAction order below: previous, play/pause and
        // next. Close appears only in the expanded view, so reordering the actions changes the
        // compact view.
        Notification.MediaStyle mediaStyle = new Notification.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);

        Bitmap largeArt = currentArtworkBitmap != null ? currentArtworkBitmap : defaultArtworkBitmap;

        // Swiping the notification away sends the same dismiss action as the close button. It is
        // ongoing only while playing, so a paused notification can be swiped.
        builder.setStyle(mediaStyle)
                .setContentTitle(currentTitle)
                .setContentText(currentArtist)
                .setSubText(currentAlbum)
                .setSmallIcon(R.drawable.ic_stat_music)
                .setLargeIcon(largeArt)
                .setContentIntent(openPi)
                .setDeleteIntent(makeServiceActionPi(ACTION_DISMISS_NOTIFICATION, 15))
                .setOngoing(currentIsPlaying)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(actionPrev)
                .addAction(actionPlayPause)
                .addAction(actionNext)
                .addAction(actionCloseNotif);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setCategory(Notification.CATEGORY_TRANSPORT);
            builder.setColor(Color.rgb(7, 10, 16));
        }

        return builder.build();
    }

    /**
     * Null or empty input is ignored, keeping the previous catalog.
     */
    public static void setCatalogFromWeb(String jsonStr) {
        if (jsonStr != null && !jsonStr.isEmpty()) {
            cachedCatalogJson = jsonStr;
        }
    }

    /**
     * Dispatches on the action. No action, or an unknown one, is read as a now-playing update from
     * extras. Returns START_STICKY while playing so the platform recreates the service after a
     * kill. Both dismiss paths return START_NOT_STICKY early.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_DISMISS_NOTIFICATION.equals(action)) {
                MainActivity.dispatchCommandToWeb("dismiss", 0);
                dismissNotificationAndReleaseIdle();
                return START_NOT_STICKY;
            } else if (ACTION_PREV.equals(action)) {
                currentIsPlaying = true;
                ensureLockScreenAnchorPlaying(true);
                MainActivity.dispatchCommandToWeb("prev", 0);
                updateMediaSessionAndNotification();
            } else if (ACTION_PLAY_PAUSE.equals(action)) {
                // Flips only the local flag and sends "toggle". The web layer is expected to
                // follow the same flip.
                currentIsPlaying = !currentIsPlaying;
                ensureLockScreenAnchorPlaying(currentIsPlaying);
                MainActivity.dispatchCommandToWeb("toggle", 0);
                updateMediaSessionAndNotification();
            } else if (ACTION_NEXT.equals(action)) {
                currentIsPlaying = true;
                ensureLockScreenAnchorPlaying(true);
                MainActivity.dispatchCommandToWeb("next", 0);
                updateMediaSessionAndNotification();
            } else if (ACTION_SUB_LFE.equals(action)) {
                MainActivity.dispatchCommandToWeb("preset_sub_lfe", 0);
            } else if (ACTION_REFRESH_NOTIFICATION.equals(action)) {
                // Ignored while paused, so a refresh never brings a dismissed player back.
                if (currentIsPlaying) {
                    ensureLockScreenAnchorPlaying(true);
                    updateMediaSessionAndNotification();
                }
            } else if (ACTION_ATTACH_EXTERNAL_SESSION.equals(action)) {
                // Same steps as the open broadcast, except the id is not saved to preferences.
                int sid = intent.getIntExtra("sessionId", 0);
                String pkg = intent.getStringExtra("packageName");
                if (sid > 0) {
                    attachDspToSession(sid, pkg);
                    applyDspParametersToAllSessions();
                    notifyWebDspStatusChanged();
                }
            } else if (ACTION_DETACH_EXTERNAL_SESSION.equals(action)) {
                int sid = intent.getIntExtra("sessionId", 0);
                if (sid > 0) {
                    releaseDspForSession(sid);
                    applyDspParametersToAllSessions();
                    notifyWebDspStatusChanged();
                }
            } else if (ACTION_SPOTIFY_METADATA.equals(action)) {
                String extPkg = intent.getStringExtra("externalPackage");
                // This app's own package is ignored, so the last detected package keeps pointing
                // at the external player.
                if (extPkg != null && !extPkg.isEmpty() && !extPkg.equals(getPackageName())) {
                    lastDetectedPackageName = extPkg;
                }
                String track = intent.getStringExtra("track");
                String artist = intent.getStringExtra("artist");
                if (track != null && !track.isEmpty()) {
                    lastDetectedSpotifyTrack = track + (artist != null ? " — " + artist : "");
                }
                scanActiveAudioPlaybackSessions();
                applyDspParametersToAllSessions();
                notifyWebDspStatusChanged();
            } else if (ACTION_UPDATE_GLOBAL_DSP.equals(action)) {
                // Restores stored settings only while the switch is off, makes sure the output-mix
                // chain exists, then scans and applies; the handshake call repeats the scan and
                // apply. Afterwards the service stops if nothing is playing, shown or enabled.
                restoreSavedSessionsFromPrefs();
                attachDspToSession(0, "global_mix");
                scanActiveAudioPlaybackSessions();
                applyDspParametersToAllSessions();
                triggerSpotifySessionHandshakeIfNeeded(false);
                notifyWebDspStatusChanged();
                
                // Sin reproducción, notificación ni DSP activos, el servicio se detiene
                if (!currentIsPlaying && !notificationVisible && !globalDspEnabled) {
                    try { stopSelf(); } catch (Exception ignored) {}
                }
            } else if (ACTION_CLEAR_EXTERNAL_SESSIONS.equals(action)) {
                // Releases every positive-id chain and resets the detected id. Reattaching id 0
                // keeps the output-mix chain, or creates it if missing, so apply then targets it
                // alone.
                List<Integer> toRemove = new ArrayList<>(activeDspChains.keySet());
                for (Integer sid : toRemove) {
                    if (sid != null && sid > 0) {
                        releaseDspForSession(sid);
                    }
                }
                lastDetectedSpotifySessionId = 0;
                attachDspToSession(0, "global_mix");
                applyDspParametersToAllSessions();
                notifyWebDspStatusChanged();
            } else if (ACTION_FORCE_SPOTIFY_HANDSHAKE.equals(action)) {
                // Same steps as the DSP update path, but without the idle stop check at the end.
                restoreSavedSessionsFromPrefs();
                attachDspToSession(0, "global_mix");
                scanActiveAudioPlaybackSessions();
                triggerSpotifySessionHandshakeIfNeeded(true);
                applyDspParametersToAllSessions();
                notifyWebDspStatusChanged();
            } else {
                // Default branch: updates now-playing data from the extras sent by the web layer.
                String title = intent.getStringExtra("title");
                String artist = intent.getStringExtra("artist");
                String album = intent.getStringExtra("album");
                String coverUrl = intent.getStringExtra("coverUrl");

                // An album value of "Detenido" is taken as a stop signal and dismisses everything,
                // before any other field is read.
                if ("Detenido".equals(album)) {
                    dismissNotificationAndReleaseIdle();
                    return START_NOT_STICKY;
                }

                if (title != null && !title.isEmpty()) currentTitle = title;
                if (artist != null && !artist.isEmpty()) currentArtist = artist;
                if (album != null && !album.isEmpty()) currentAlbum = album;
                if (coverUrl != null && !coverUrl.isEmpty()) loadArtworkFromUrlIfNeeded(coverUrl);

                // hasExtra checks keep the current values when an extra is missing. A duration of
                // zero or less is ignored.
                if (intent.hasExtra("isPlaying")) {
                    currentIsPlaying = intent.getBooleanExtra("isPlaying", currentIsPlaying);
                }
                if (intent.hasExtra("positionMs")) {
                    currentPositionMs = intent.getLongExtra("positionMs", currentPositionMs);
                }
                if (intent.hasExtra("durationMs")) {
                    long newDur = intent.getLongExtra("durationMs", currentDurationMs);
                    if (newDur > 0) currentDurationMs = newDur;
                }

                // The anchor is set before the update, so focus is requested before the session
                // becomes active.
                ensureLockScreenAnchorPlaying(currentIsPlaying);
                updateMediaSessionAndNotification();
            }
        }

        return currentIsPlaying ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // While playing, the service keeps running after the task is removed. Only an idle player
        // is dismissed and stopped.
        if (!currentIsPlaying) {
            dismissNotificationAndReleaseIdle();
            try { stopSelf(); } catch (Exception ignored) {}
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    /**
     * The media id uses the catalog index i, even in filtered folders, so onPlayFromMediaId
     * receives the position in the full catalog. Entries without a genre count as "Baladas - Pop
     * Moderno", and matching ignores case. A null filter takes everything. Malformed JSON adds
     * nothing.
     */
    private void appendFilteredGenreSongs(List<MediaBrowser.MediaItem> list, String genreFilter) {
        try {
            JSONArray catalog = new JSONArray(cachedCatalogJson);
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject obj = catalog.optJSONObject(i);
                if (obj != null) {
                    String title = obj.optString("title", "Canción " + (i + 1));
                    String genre = obj.optString("genre", "Baladas - Pop Moderno");
                    if (genreFilter == null || genreFilter.equalsIgnoreCase(genre)) {
                        MediaDescription desc = new MediaDescription.Builder()
                                .setMediaId("track_idx_" + i)
                                .setTitle(title)
                                .setSubtitle("Maestro Lumen · " + genre)
                                .setIconBitmap(defaultArtworkBitmap)
                                .build();
                        list.add(new MediaBrowser.MediaItem(desc, MediaBrowser.MediaItem.FLAG_PLAYABLE));
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Each branch calls sendResult exactly once. Preset items carry ids starting with preset_,
     * which onPlayFromMediaId forwards as preset commands.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        List<MediaBrowser.MediaItem> list = new ArrayList<>();
        if (MEDIA_ROOT_ID.equals(parentId)) {
            list.add(buildBrowsableFolderItem(MEDIA_SONGS_FOLDER_ID, "🎵 Todas las Canciones · LUMEN MUSIC", "Catálogo Oficial Completo 320 kbps"));
            list.add(buildBrowsableFolderItem(MEDIA_GENRE_BALADAS_ID, "💖 Baladas - Pop Moderno (★ Principal)", "Románticas, acústicas y pop contemporáneo"));
            list.add(buildBrowsableFolderItem(MEDIA_GENRE_BANDA_ID, "🎺 Banda (★ Principal)", "Regional mexicano y viento sinaloense"));
            list.add(buildBrowsableFolderItem(MEDIA_GENRE_INGLES_ID, "🌎 Canciones en Inglés (★ Principal)", "Pop, rock y baladas en inglés"));
            list.add(buildBrowsableFolderItem(MEDIA_GENRE_OTROS_ID, "🎶 Otros Géneros", "Bossa nova, rítmicas y fusiones especiales"));
            list.add(buildBrowsableFolderItem(MEDIA_MODES_FOLDER_ID, "🎛️ Modos de Sonido RAM 1500 (.1 LFE & Stems)", "Subwoofer .1 LFE, Concierto 360°, Karaoke y Original"));
            result.sendResult(list);
        } else if (MEDIA_MODES_FOLDER_ID.equals(parentId)) {
            list.add(buildPlayablePresetItem("preset_sub_lfe", "🔊 Sub-Bajo Profundo RAM 1500 (.1 LFE)", "Activa Subwoofer 45Hz Pultec + Espacial 3D"));
            list.add(buildPlayablePresetItem("preset_pure_hifi", "💎 Sonido Master Original (0 dB)", "Mezcla pura de estudio 320 kbps"));
            list.add(buildPlayablePresetItem("preset_karaoke", "🎤 Modo Karaoke IA (0% Voz)", "Silencia la voz central en tiempo real"));
            list.add(buildPlayablePresetItem("preset_concert", "🏟️ Concierto en Vivo 360°", "Inmersión 3D máxima + Sub-Bajo de estadio"));
            result.sendResult(list);
        } else if (MEDIA_SONGS_FOLDER_ID.equals(parentId)) {
            appendFilteredGenreSongs(list, null);
            // When the catalog is empty, a single playable item with id track_idx_0 stands in, so
            // the folder is never empty.
            if (list.isEmpty()) {
                list.add(buildPlayablePresetItem("track_idx_0", "▶ Reproducir Catálogo LUMEN MUSIC", "Maestro Lumen · Edición Oficial 320 kbps"));
            }
            result.sendResult(list);
        } else if (MEDIA_GENRE_BALADAS_ID.equals(parentId)) {
            appendFilteredGenreSongs(list, "Baladas - Pop Moderno");
            result.sendResult(list);
        } else if (MEDIA_GENRE_BANDA_ID.equals(parentId)) {
            appendFilteredGenreSongs(list, "Banda");
            result.sendResult(list);
        } else if (MEDIA_GENRE_INGLES_ID.equals(parentId)) {
            appendFilteredGenreSongs(list, "Canciones en Inglés");
            result.sendResult(list);
        } else if (MEDIA_GENRE_OTROS_ID.equals(parentId)) {
            appendFilteredGenreSongs(list, "Otros Géneros");
            result.sendResult(list);
        } else {
            // An unknown parent id gets an empty list rather than no result.
            result.sendResult(list);
        }
    }

    /**
     * Folder items are browsable only, while preset and track items are playable. Both use the
     * default art as their icon.
     */
    private MediaBrowser.MediaItem buildBrowsableFolderItem(String id, String title, String subtitle) {
        MediaDescription desc = new MediaDescription.Builder()
                .setMediaId(id)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIconBitmap(defaultArtworkBitmap)
                .build();
        return new MediaBrowser.MediaItem(desc, MediaBrowser.MediaItem.FLAG_BROWSABLE);
    }

    private MediaBrowser.MediaItem buildPlayablePresetItem(String id, String title, String subtitle) {
        MediaDescription desc = new MediaDescription.Builder()
                .setMediaId(id)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIconBitmap(defaultArtworkBitmap)
                .build();
        return new MediaBrowser.MediaItem(desc, MediaBrowser.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Event sources are unregistered first, then the anchor track, every chain, the session and
     * the locks are released. Chain keys are copied because releaseDspForSession removes entries
     * during the loop.
     */
    @Override
    public void onDestroy() {
        try { unregisterReceiver(runtimeAudioSessionReceiver); } catch (Exception ignored) {}
        try { if (playbackScanCallback != null) audioManager.unregisterAudioPlaybackCallback(playbackScanCallback); } catch (Exception ignored) {}
        try {
            if (lockScreenAnchorTrack != null) {
                lockScreenAnchorTrack.stop();
                lockScreenAnchorTrack.release();
                lockScreenAnchorTrack = null;
            }
        } catch (Exception ignored) {}
        List<Integer> allChainIds = new ArrayList<>(activeDspChains.keySet());
        for (Integer id : allChainIds) {
            releaseDspForSession(id);
        }
        try {
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
            }
        } catch (Exception ignored) {}
        // Locks are released directly here rather than through releaseLocksAndAudioFocus, so audio
        // focus is not abandoned in this path.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
