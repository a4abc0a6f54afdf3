/*
 * Robolectric tests check that the notification listener turns active media sessions and posted
 * notifications into ACTION_SPOTIFY_METADATA service starts, and does so only while global DSP is
 * on. Each test resets shared statics and registers shadow media controllers with
 * MediaSessionManager. It then builds and connects a listener and drains the started-service
 * intents in order from the application shadow, where a null means nothing more was reported. The
 * DSP status JSON is also checked for the notifListenerConnected flag on connect and disconnect.
 */
package com.pelmerio.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OzsNotificationListenerServiceTest {

    @Before
    public void clearStaticState() throws Exception {
        AppHarness.resetStatics();
    }

    /**
     * Wraps a real session token in a controller and sets its package and playback state at
     * position 0 and speed 1 on the shadow; a null title adds no metadata at all. Adding the
     * controller to the shadow MediaSessionManager is what makes the listener's scan see it.
     */
    private static void activeSession(String packageName, int state, String title) {
        Application app = (Application) AppHarness.app();
        MediaController controller = new MediaController(app, new MediaSession(app, packageName).getSessionToken());
        shadowOf(controller).setPackageName(packageName);
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
        if (title != null) {
            shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "Lumen").build());
        }
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
    }

    /**
     * Only the package name matters to the assertions; the id, uid and empty Notification are
     * filler that the constructor requires.
     */
    private static StatusBarNotification posted(String packageName) {
        return new StatusBarNotification(packageName, packageName, 1, null, 10001, 0, new Notification(),
                Process.myUserHandle(), null, 0L);
    }

    /**
     * Calling onListenerConnected directly triggers the session scan, so reports can already be
     * queued when this returns.
     */
    private static OzsNotificationListenerService connected() {
        OzsNotificationListenerService listener =
                Robolectric.buildService(OzsNotificationListenerService.class).create().get();
        listener.onListenerConnected();
        return listener;
    }

    /**
     * Pops the next intent passed to startService, so each call consumes one report and null means
     * the queue is empty.
     */
    private static Intent nextReport() {
        return shadowOf((Application) AppHarness.app()).getNextStartedService();
    }

    @Test
    public void connectedListenerReportsPlayingSessionsAndMusicNotificationsWhileDspIsOn() throws Exception {
        AudioPlaybackService.updateGlobalDspConfig(AppHarness.app(), true, 0, 0, null);
        // With DSP on, this playing session is what the connect-time scan reports, with its track,
        // its artist and playing set to true.
        activeSession("com.example.player", PlaybackState.STATE_PLAYING, "Cielo");
        OzsNotificationListenerService listener = connected();
        Intent report = nextReport();
        assertEquals(AudioPlaybackService.ACTION_SPOTIFY_METADATA, report.getAction());
        assertEquals("com.example.player", report.getStringExtra("externalPackage"));
        assertEquals("Cielo", report.getStringExtra("track"));
        assertEquals("Lumen", report.getStringExtra("artist"));
        assertTrue(report.getBooleanExtra("playing", false));
        assertTrue(new JSONObject(AudioPlaybackService.getDspStatusJson()).getBoolean("notifListenerConnected"));

        // This report carries no track extra, while the notifications from this app's own package
        // and from com.example.news produce no report at all.
        listener.onNotificationPosted(posted("com.example.music"));
        report = nextReport();
        assertEquals("com.example.music", report.getStringExtra("externalPackage"));
        assertFalse(report.hasExtra("track"));
        assertTrue(report.getBooleanExtra("playing", false));
        listener.onNotificationPosted(posted("com.pelmerio.studio"));
        listener.onNotificationPosted(posted("com.example.news"));
        assertNull(nextReport());

        listener.onListenerDisconnected();
        assertFalse(new JSONObject(AudioPlaybackService.getDspStatusJson()).getBoolean("notifListenerConnected"));
    }

    @Test
    public void sessionScanReportsPausedSpotifyAndStopsAtTheFirstPlayingPlayer() {
        AudioPlaybackService.updateGlobalDspConfig(AppHarness.app(), true, 0, 0, null);
        activeSession("com.spotify.music", PlaybackState.STATE_PAUSED, null);
        activeSession("com.example.radio", PlaybackState.STATE_PAUSED, "Radio");
        activeSession("com.pelmerio.studio", PlaybackState.STATE_PLAYING, "Propia");
        activeSession("com.example.player", PlaybackState.STATE_PLAYING, "Cielo");
        activeSession("com.google.android.youtube", PlaybackState.STATE_PAUSED, null);
        // Expected scan result: paused Spotify is reported with playing false, paused radio and
        // this app's own playing session are skipped, and com.example.player is reported. The scan
        // then stops, so paused YouTube never appears.
        connected();
        Intent spotify = nextReport();
        assertEquals("com.spotify.music", spotify.getStringExtra("externalPackage"));
        assertFalse(spotify.getBooleanExtra("playing", true));
        assertEquals("com.example.player", nextReport().getStringExtra("externalPackage"));
        assertNull(nextReport());
    }

    @Test
    public void nothingIsReportedWhileDspIsOff() {
        // DSP is never enabled after the reset, so neither the connect scan nor the Spotify
        // notification may start the service.
        activeSession("com.example.player", PlaybackState.STATE_PLAYING, "Cielo");
        connected().onNotificationPosted(posted("com.spotify.music"));
        assertNull(nextReport());
    }
}
