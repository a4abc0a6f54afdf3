/*
 * Tests of the playback service, driven from the page's bridge, the session's binder stub,
 * notification buttons, a MediaBrowser and started-service intents under Robolectric. Each test
 * resets the static state the service and activity share, launches the activity so the service can
 * post scripts to its WebView, and then feeds intents into one service instance through its
 * ServiceController. Assertions read the service's private MediaSession, playback state and
 * DynamicsProcessing chains by reflection, and read the scripts the page received after idling the
 * main looper. The tests cover the lock-screen notification, system media commands, car browsing
 * of the catalog and the global DSP curves per audio session.
 */
package com.pelmerio.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.audiofx.DynamicsProcessing;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackServiceTest {

    /**
     * The service keeps sessions, DSP levels and the catalog in static fields, so these are reset
     * before each test; otherwise a session attached in one test would still show up in the next
     * test's status JSON.
     */
    @Before
    public void clearStaticState() throws Exception {
        AppHarness.resetStatics();
    }

    private static MediaSession session(AudioPlaybackService service) throws Exception {
        // Reads the service's private MediaSession by reflection, because the tests need its
        // internal state and its binder stub.
        return (MediaSession) AppHarness.field(service, AudioPlaybackService.class, "mediaSession");
    }

    private static PlaybackState state(AudioPlaybackService service) throws Exception {
        // The session's last playback state, taken from MediaSession's own private field, so an
        // assertion sees what the service actually set and not what a controller reports back.
        return (PlaybackState) AppHarness.field(session(service), MediaSession.class, "mPlaybackState");
    }

    /** Calls the session's binder stub as the system does when a controller or button sends a command. */
    private static void fromSystem(AudioPlaybackService service, String method, Object... args) throws Exception {
        // The session's binder callback stub, the object the system calls into, so commands go
        // through the same path as a real controller or media button.
        Object stub = AppHarness.field(session(service), MediaSession.class, "mCbStub");
        // The stub's methods take three caller-identity values before their own arguments, so the
        // array is three longer than args: onSeekTo with one argument becomes a four-value call.
        Object[] all = new Object[args.length + 3];
        all[0] = "com.android.systemui";
        all[1] = 1;
        all[2] = 1000;
        System.arraycopy(args, 0, all, 3, args.length);
        // Every public method with the matching name and total argument count is invoked. Methods
        // with the same name but a different count are skipped, so an argument count that matches
        // nothing calls nothing and fails silently.
        for (java.lang.reflect.Method m : stub.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == all.length) {
                m.invoke(stub, all);
            }
        }
        // The stub hands each command to the session's callback on the main thread, so the looper
        // is idled before any assertion reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification shownNotification() {
        NotificationManager nm = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null once the service has cancelled the notification, which the tests use to check
        // dismissal.
        return shadowOf(nm).getNotification(AudioPlaybackService.NOTIF_ID);
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of a known size, so the test can recognise the cover the service
        // loaded by its bitmap width alone.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void pagePlaybackDrivesTheLockScreenPlayerWithItsCover() throws Exception {
        byte[] cover = png(40, 30);
        // Port 0 lets the system pick a free local port; the real port is read back when the cover
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, cover.length);
            exchange.getResponseBody().write(cover);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = AppHarness.launch();
            MainActivity.OzsNativeBridge bridge = AppHarness.bridge(activity);
            String coverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
            // The bridge queues a sync intent for the service rather than touching the session
            // itself, so the service only changes state once that intent is run on the next line.
            bridge.updatePlaybackStateWithArt("Cielo", "Lumen", "Noches", true, 42000L, 180000L, coverUrl);

            Intent sync = shadowOf(activity).getNextStartedService();
            // Creates the service and delivers the bridge's intent as its first start command;
            // later updates go to this same instance through withIntent with rising start ids.
            ServiceController<AudioPlaybackService> controller = AppHarness.runService(sync);
            AudioPlaybackService service = controller.get();
            assertEquals(AudioPlaybackService.NOTIF_ID, shadowOf(service).getLastForegroundNotificationId());
            Notification playing = shadowOf(service).getLastForegroundNotification();
            assertEquals("Cielo", playing.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Lumen", playing.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("Noches", playing.extras.getString(Notification.EXTRA_SUB_TEXT));
            assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals(PlaybackState.STATE_PLAYING, state(service).getState());
            assertEquals(42000L, state(service).getPosition());
            // Only the buttons whose path calls startForeground may start the service as a foreground one.
            for (Notification.Action action : playing.actions) {
                // Each button is expected to start the service as a foreground service exactly
                // when its title is neither "Pausa" nor "Cerrar"; the title is the failure
                // message, so a mismatch names the button.
                assertEquals(action.title.toString(), !action.title.toString().matches("Pausa|Cerrar"),
                        shadowOf(action.actionIntent).isForegroundService());
            }
            assertFalse(shadowOf(playing.deleteIntent).isForegroundService());

            // The cover is fetched off the main thread and the notification is rebuilt when it
            // arrives. The loop polls up to 100 times at 50 ms, about five seconds, until the
            // large icon is 40 pixels wide like the PNG served above.
            int coverWidth = 0;
            for (int i = 0; i < 100 && coverWidth != 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                Notification latest = shadowOf(service).getLastForegroundNotification();
                coverWidth = ((BitmapDrawable) latest.getLargeIcon().loadDrawable(service)).getBitmap().getWidth();
            }
            assertEquals(40, coverWidth);

            bridge.updatePlaybackState("Cielo", "Lumen", "Noches", false, 50000L, 180000L);
            // Each bridge update queues one more service intent, which is delivered to the running
            // service with the next start id.
            controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
            assertEquals(PlaybackState.STATE_PAUSED, state(service).getState());
            // Paused, the notification is no longer ongoing, so the user can swipe it away; its
            // second button, the one that resumes, still starts the service in the foreground.
            assertEquals(0, shownNotification().flags & Notification.FLAG_ONGOING_EVENT);
            assertTrue(shadowOf(shownNotification().actions[1].actionIntent).isForegroundService());

            // A paused update with zero position and zero duration makes the service remove the
            // notification and set the session to STATE_NONE.
            bridge.updatePlaybackState("Cielo", "Lumen", "Detenido", false, 0L, 0L);
            controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 3);
            assertNull(shownNotification());
            assertEquals(PlaybackState.STATE_NONE, state(service).getState());

            bridge.updatePlaybackState("Cielo", "Lumen", "Noches", true, 0L, 180000L);
            controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 4);
            assertNotNull(shownNotification());
            // The dismiss call also goes through a queued service intent, so the notification
            // stays until that intent is delivered on the next line.
            bridge.dismissNotificationNow();
            controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 5);
            assertNull(shownNotification());
        } finally {
            // Stopped in finally so the listening socket is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void notificationButtonsAndSystemControlsReachThePage() throws Exception {
        MainActivity activity = AppHarness.launch();
        // This service is created without a start intent; each notification button is then sent as
        // a start command carrying only that button's action.
        ServiceController<AudioPlaybackService> controller =
                Robolectric.buildService(AudioPlaybackService.class).create();
        AudioPlaybackService service = controller.get();
        String[][] buttons = {
                {AudioPlaybackService.ACTION_PREV, "prevTrack();"},
                {AudioPlaybackService.ACTION_PLAY_PAUSE, "togglePlayPause('direct_tap');"},
                {AudioPlaybackService.ACTION_NEXT, "nextTrack();"},
        };
        for (String[] button : buttons) {
            controller.withIntent(new Intent(service, AudioPlaybackService.class).setAction(button[0])).startCommand(0, 1);
            // Each button must produce its page function call, e.g. ACTION_NEXT reaches the page
            // as nextTrack();.
            assertTrue(button[0], AppHarness.lastScript(activity).contains(button[1]));
        }

        // A system play command reaches the page as a toggle tagged with its source, not as the
        // direct-tap toggle that the notification button sends.
        fromSystem(service, "onPlay");
        assertTrue(AppHarness.lastScript(activity).contains("togglePlayPause('avrcp_play');"));
        fromSystem(service, "onPause");
        // Pause stops the page's playback and also sets the session to paused without waiting for
        // a page update.
        assertTrue(AppHarness.lastScript(activity).contains("stopAllPlaybackImmediately();"));
        assertEquals(PlaybackState.STATE_PAUSED, state(service).getState());
        fromSystem(service, "onSeekTo", 12500L);
        // The seek position in milliseconds is set on the page in seconds: 12500 ms becomes 12.5,
        // and the session's position follows.
        assertTrue(AppHarness.lastScript(activity).contains("media.currentTime = 12.5;"));
        assertEquals(12500L, state(service).getPosition());
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // The key event rides in the intent's extras; the int and null fill the stub method's
        // remaining parameters so the argument count matches.
        fromSystem(service, "onMediaButton", button, 1, null);
        assertTrue(AppHarness.lastScript(activity).contains("nextTrack();"));
        fromSystem(service, "onCustomAction", "ACTION_DISMISS_PLAYER", null);
        assertTrue(AppHarness.lastScript(activity).contains("dismissMediaSessionCompletely();"));
        // The dismiss custom action both tells the page and cancels the notification.
        assertNull(shownNotification());
    }

    /** Connects a MediaBrowser, as Android Auto does, and loads each folder. */
    private static Map<String, List<MediaBrowser.MediaItem>> browse(AudioPlaybackService service, String... folders) {
        Context app = AppHarness.app();
        ComponentName component = new ComponentName(app, AudioPlaybackService.class);
        // Binds the service's browser binder to its component name, so the MediaBrowser connection
        // below reaches this service instance without a real bind.
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        MediaBrowser browser = new MediaBrowser(app, component, new MediaBrowser.ConnectionCallback(), null);
        browser.connect();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, List<MediaBrowser.MediaItem>> loaded = new HashMap<>();
        // The root folder's key is set in advance, so the map holds an entry for "" even if the
        // root's children never load.
        loaded.put("", new ArrayList<>());
        for (String folder : folders) {
            // An empty folder name stands for the root, whose id is known only after the browser
            // connects.
            String id = folder.isEmpty() ? browser.getRoot() : folder;
            browser.subscribe(id, new MediaBrowser.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                    // Children are stored under the requested folder name and not the returned
                    // parentId, so the root's items end up under "".
                    loaded.put(folder, children);
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
        return loaded;
    }

    private static String ids(List<MediaBrowser.MediaItem> items) {
        StringBuilder out = new StringBuilder();
        // Browsable folders end with "/" and playable items don't, so one string shows both the
        // order and the kind, e.g. "ozs_genre_banda/ track_idx_0".
        for (MediaBrowser.MediaItem item : items) out.append(item.getMediaId()).append(item.isPlayable() ? " " : "/ ");
        return out.toString().trim();
    }

    @Test
    public void otherPlayersStartingRescanTheSessionsOnlyWhileTheServiceLives() throws Exception {
        MainActivity activity = AppHarness.launch();
        ServiceController<AudioPlaybackService> controller = Robolectric.buildService(AudioPlaybackService.class).create();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        List<AudioAttributes> music = Arrays.asList(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
        // Another app starting media playback makes the live service rescan and tell the page the
        // session it found, here 0.
        shadowOf(audio).setActivePlaybackConfigurationsFor(music, true);
        assertTrue(AppHarness.lastScript(activity).contains("onNativeSpotifyDspSessionChanged(0);"));

        // After the service is destroyed, the same playback change must reach no page at all, so a
        // fresh activity sees no script.
        controller.destroy();
        activity = AppHarness.launch();
        shadowOf(audio).setActivePlaybackConfigurationsFor(music, true);
        assertNull(AppHarness.lastScript(activity));
    }

    @Test
    public void carBrowsingListsTheCatalogByGenreAndPlaysWhatIsPicked() throws Exception {
        MainActivity activity = AppHarness.launch();
        // Four tracks: two tagged Banda, one without a genre and one tagged in English, which
        // fixes the expected folder contents below.
        AppHarness.bridge(activity).setTrackCatalogJson("[{\"title\":\"Uno\",\"genre\":\"Banda\"},"
                + "{\"title\":\"Dos\"},{\"title\":\"Tres\",\"genre\":\"Canciones en Inglés\"},"
                + "{\"title\":\"Cuatro\",\"genre\":\"Banda\"}]");
        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class).create().get();
        Map<String, List<MediaBrowser.MediaItem>> folders = browse(service, "", "ozs_music_songs",
                "ozs_genre_baladas", "ozs_genre_banda", "ozs_genre_ingles", "ozs_genre_otros", "ozs_music_modes");
        assertEquals("ozs_music_songs/ ozs_genre_baladas/ ozs_genre_banda/ ozs_genre_ingles/ ozs_genre_otros/ ozs_music_modes/",
                ids(folders.get("")));
        // Track ids are catalog positions, so "Cuatro" at index 3 is track_idx_3.
        assertEquals("track_idx_0 track_idx_1 track_idx_2 track_idx_3", ids(folders.get("ozs_music_songs")));
        // The track without a genre is listed under baladas, and no track lands in otros.
        assertEquals("track_idx_1", ids(folders.get("ozs_genre_baladas")));
        assertEquals("track_idx_0 track_idx_3", ids(folders.get("ozs_genre_banda")));
        assertEquals("track_idx_2", ids(folders.get("ozs_genre_ingles")));
        assertEquals("", ids(folders.get("ozs_genre_otros")));
        assertEquals("preset_sub_lfe preset_pure_hifi preset_karaoke preset_concert", ids(folders.get("ozs_music_modes")));
        assertEquals("Uno", folders.get("ozs_music_songs").get(0).getDescription().getTitle().toString());

        // Picking a track loads it by index with autoplay and sets the session to playing without
        // waiting for the page.
        fromSystem(service, "onPlayFromMediaId", "track_idx_3", null);
        assertTrue(AppHarness.lastScript(activity).contains("loadTrackIntoStage(3, true);"));
        assertEquals(PlaybackState.STATE_PLAYING, state(service).getState());
        // Preset ids map to the page's EQ presets by the name after the prefix, here concert.
        fromSystem(service, "onPlayFromMediaId", "preset_concert", null);
        assertTrue(AppHarness.lastScript(activity).contains("applyEqPreset('concert', null);"));
    }

    @Test
    public void anEmptyCatalogOffersOnePlaceholderToPlay() throws Exception {
        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class).create().get();
        // The harness resets the catalog to an empty JSON array, yet the songs folder still offers
        // one playable item.
        assertEquals("track_idx_0", ids(browse(service, "ozs_music_songs").get("ozs_music_songs")));
    }

    /** The DynamicsProcessing that the service keeps for the session (Robolectric's effect list misses SDK 35's). */
    private static DynamicsProcessing dp(int sessionId) throws Exception {
        // Chains are kept per audio session id in a static map; the effect itself sits in the
        // chain's private dp field.
        Object chain = ((Map<?, ?>) AppHarness.field(null, AudioPlaybackService.class, "activeDspChains")).get(sessionId);
        return (DynamicsProcessing) AppHarness.field(chain, chain.getClass(), "dp");
    }

    private static float[] preEq(DynamicsProcessing dp, int channel) {
        float[] gains = new float[32];
        // Reads all 32 pre-EQ band gains of one channel; the tests compare curves as whole arrays
        // built this way.
        for (int i = 0; i < 32; i++) gains[i] = dp.getPreEqByChannelIndex(channel).getBand(i).getGain();
        return gains;
    }

    private static void assertFlat(DynamicsProcessing dp) {
        // Flat means the effect is disabled and every pre-EQ band on both channels is at 0 dB.
        assertFalse(dp.getEnabled());
        for (int channel = 0; channel < 2; channel++) {
            for (float gain : preEq(dp, channel)) assertEquals(0f, gain, 0f);
        }
    }

    private static Intent attach(int sessionId) {
        // An external player's session as the system would report it; the package name decides
        // which app's session the service treats it as.
        return new Intent(AppHarness.app(), AudioPlaybackService.class)
                .setAction(AudioPlaybackService.ACTION_ATTACH_EXTERNAL_SESSION)
                .putExtra("sessionId", sessionId).putExtra("packageName", "com.spotify.music");
    }

    @Test
    public void globalDspShapesTheMixUntilAnExternalSessionTakesItAndFlattensWhenOff() throws Exception {
        MainActivity activity = AppHarness.launch();
        MainActivity.OzsNativeBridge bridge = AppHarness.bridge(activity);
        // Enabling stores the level and EQ values in shared preferences and queues a global DSP
        // update for the service.
        bridge.setGlobalDspForSpotify(true, 60, 40, "[4,0,0,0,0,-3]");
        SharedPreferences prefs = activity.getSharedPreferences(SpotifySessionReceiver.PREFS_NAME, Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("global_dsp_enabled", false));
        assertEquals(60, prefs.getInt("global_lfe", 0));
        assertEquals(40, prefs.getInt("global_space", 0));
        assertEquals("[4,0,0,0,0,-3]", prefs.getString("global_eq_json", ""));

        Intent update = shadowOf(activity).getNextStartedService();
        assertEquals(AudioPlaybackService.ACTION_UPDATE_GLOBAL_DSP, update.getAction());
        ServiceController<AudioPlaybackService> controller = AppHarness.runService(update);
        JSONObject status = new JSONObject(bridge.getActiveDspStatusJson());
        assertTrue(status.getBoolean("enabled"));
        assertEquals(60, status.getInt("lfeLevel"));
        assertEquals(40, status.getInt("spaceLevel"));
        // With no external session attached, only session 0, the global output mix, carries the
        // chain.
        assertEquals("[0]", status.getJSONArray("sessionIds").toString());
        DynamicsProcessing mix = dp(0);
        assertTrue(mix.getEnabled());
        float[] left = preEq(mix, 0);
        float[] right = preEq(mix, 1);
        // The +4 dB lowest EQ value plus an LFE level of 60 lifts band 3 above 6 dB, while the −3
        // dB top value leaves band 31 negative.
        assertTrue(left[3] > 6f);
        assertTrue(left[31] < 0f);

        // Attaching session 0 again keeps a single entry, so a duplicate id adds no second chain.
        controller.withIntent(attach(0)).startCommand(0, 2);
        assertEquals("[0]", new JSONObject(bridge.getActiveDspStatusJson()).getJSONArray("sessionIds").toString());
        // Attaching another session tells the page, moves the curve onto that session unchanged
        // per channel and flattens the mix, so the sound isn't shaped twice.
        controller.withIntent(attach(55)).startCommand(0, 3);
        assertTrue(AppHarness.lastScript(activity).contains("onNativeSpotifyDspSessionChanged(55);"));
        assertFlat(dp(0));
        assertTrue(dp(55).getEnabled());
        assertEquals(Arrays.toString(left), Arrays.toString(preEq(dp(55), 0)));
        assertEquals(Arrays.toString(right), Arrays.toString(preEq(dp(55), 1)));
        // Detaching hands the same curve back to the global mix.
        controller.withIntent(new Intent(attach(55)).setAction(AudioPlaybackService.ACTION_DETACH_EXTERNAL_SESSION)).startCommand(0, 4);
        assertEquals(Arrays.toString(left), Arrays.toString(preEq(dp(0), 0)));
        assertTrue(dp(0).getEnabled());
        // Reattached, so that turning DSP off below must flatten both chains.
        controller.withIntent(attach(55)).startCommand(0, 5);

        // Turning off needs no EQ string; both chains go flat but remain in the map, since dp()
        // still finds them.
        bridge.setGlobalDspForSpotify(false, 60, 40, null);
        controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 4);
        assertFalse(new JSONObject(bridge.getActiveDspStatusJson()).getBoolean("enabled"));
        assertFlat(dp(0));
        assertFlat(dp(55));
    }

    @Test
    public void curvesStayWithinTheirLimitsAndSplitTheChannelsOnlyAbove220HzWithSpace() throws Exception {
        // The config is stored before the service exists, so creating the service applies it
        // straight away.
        AudioPlaybackService.updateGlobalDspConfig(AppHarness.app(), true, 100, 0, "[15,15,15,15,15,15]");
        ServiceController<AudioPlaybackService> controller = Robolectric.buildService(AudioPlaybackService.class).create();
        float[] left = preEq(dp(0), 0);
        float[] right = preEq(dp(0), 1);
        float max = -99f;
        for (int i = 0; i < 32; i++) {
            assertEquals(left[i], right[i], 0f);
            max = Math.max(max, left[i]);
        }
        // Every band at +15 dB with full LFE still peaks at 14 dB, and with space at 0 the
        // channels stay identical.
        assertEquals(14f, max, 0f);

        // The opposite extreme: every band at −15 dB with full space. The lowest gain is held at
        // −15 dB, and the space setting makes the channels differ only in the bands above 220 Hz.
        AudioPlaybackService.updateGlobalDspConfig(AppHarness.app(), true, 0, 100, "[-15,-15,-15,-15,-15,-15]");
        // The intent carries only the action; the controller delivers it to its own service
        // instance anyway.
        controller.withIntent(new Intent(AudioPlaybackService.ACTION_UPDATE_GLOBAL_DSP)).startCommand(0, 2);
        left = preEq(dp(0), 0);
        right = preEq(dp(0), 1);
        float min = 99f;
        boolean split = false;
        for (int i = 0; i < 32; i++) {
            min = Math.min(min, Math.min(left[i], right[i]));
            if (i < 10) assertEquals(left[i], right[i], 0f); // centres below 220 Hz
            else split |= left[i] != right[i];
        }
        assertEquals(-15f, min, 0f);
        assertTrue(split);
    }

    @Test
    public void forcingTheHookAndOpeningPlayersRefreshTheExternalSessions() throws Exception {
        MainActivity activity = AppHarness.launch();
        // Drops the activities started at launch, so the next started activity below is the one
        // opened by the bridge.
        shadowOf(activity).clearNextStartedActivities();
        MainActivity.OzsNativeBridge bridge = AppHarness.bridge(activity);
        ServiceController<AudioPlaybackService> controller = AppHarness.runService(attach(55));
        // The bridge returns the current status JSON and queues a handshake intent for the
        // service.
        assertEquals(AudioPlaybackService.getDspStatusJson(), bridge.forceHookSpotifyNow());
        assertEquals(AudioPlaybackService.ACTION_FORCE_SPOTIFY_HANDSHAKE, shadowOf(activity).getNextStartedService().getAction());

        // For a package with no launcher activity the bridge opens its store details page instead,
        // and the intent it queues leaves only session 0 in the status.
        bridge.openExternalMusicApp("com.google.android.youtube");
        controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        JSONObject status = new JSONObject(AudioPlaybackService.getDspStatusJson());
        assertEquals("[0]", status.getJSONArray("sessionIds").toString());
        assertEquals(0, status.getInt("spotifySessionId"));
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.youtube",
                shadowOf(activity).getNextStartedActivity().getDataString());

        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, launcher);
        // Once the package has a launcher activity, the bridge queues a DSP update and starts that
        // activity.
        bridge.openExternalMusicApp("com.example.player");
        assertEquals(AudioPlaybackService.ACTION_UPDATE_GLOBAL_DSP, shadowOf(activity).getNextStartedService().getAction());
        assertEquals(player, shadowOf(activity).getNextStartedActivity().getComponent());
        // A handshake is queued with a delay, so it appears only after about 1.2 s of main-looper
        // time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(AudioPlaybackService.ACTION_FORCE_SPOTIFY_HANDSHAKE, shadowOf(activity).getNextStartedService().getAction());
    }
}
