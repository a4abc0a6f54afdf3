/*
 * Tests for the receiver that turns player broadcasts into AudioPlaybackService commands.
 * Audio-effect open and close broadcasts are stored in shared prefs and forwarded as attach or
 * detach intents only while DSP is on, and metadata broadcasts become ACTION_SPOTIFY_METADATA.
 * Each forwarded intent is fed to a ServiceController, and the service's sessionIds and
 * spotifyTrack are then read back from the DSP status JSON.
 */
package com.pelmerio.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SpotifySessionReceiverTest {
    private static final String OPEN = AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION;
    private static final String CLOSE = AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION;

    @Before
    public void clearStaticState() throws Exception {
        AppHarness.resetStatics();
    }

    /**
     * Every session broadcast claims to come from com.spotify.music, which the receiver records as
     * last_package.
     */
    private static Intent session(String action, int sessionId) {
        return new Intent(action).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "com.spotify.music");
    }

    /** Sends the broadcast as a player does and returns the service intent it led to, if any. */
    private static Intent broadcast(Intent intent) {
        Application app = (Application) AppHarness.app();
        app.sendBroadcast(intent);
        // Broadcasts are queued on the main looper under Robolectric, so without idling no
        // receiver would have run before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private static SharedPreferences prefs() {
        return AppHarness.app().getSharedPreferences(SpotifySessionReceiver.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the array as compact text such as "[0,42]"; session 0 is present in every state
     * asserted here.
     */
    private static String sessionIds() throws Exception {
        return new JSONObject(AudioPlaybackService.getDspStatusJson()).getJSONArray("sessionIds").toString();
    }

    @Test
    public void playerBroadcastsAttachDetachAndDescribeExternalSessionsWhileDspIsOn() throws Exception {
        MainActivity activity = AppHarness.launch();
        AudioPlaybackService.updateGlobalDspConfig(activity, true, 50, 0, null);
        // Captured first so last_timestamp can be shown to be written at or after the broadcast.
        long before = System.currentTimeMillis();
        Intent attach = broadcast(session(OPEN, 42));
        assertEquals(42, prefs().getInt("last_session_id", 0));
        assertEquals("com.spotify.music", prefs().getString("last_package", null));
        assertTrue(prefs().getLong("last_timestamp", 0) >= before);
        assertEquals(AudioPlaybackService.ACTION_ATTACH_EXTERNAL_SESSION, attach.getAction());
        // Running the attach intent adds 42 beside the existing 0 and pushes
        // onNativeSpotifyDspSessionChanged(42) into the activity's script.
        ServiceController<AudioPlaybackService> service =
                AppHarness.runService(attach);
        assertEquals("[0,42]", sessionIds());
        assertTrue(AppHarness.lastScript(activity).contains("onNativeSpotifyDspSessionChanged(42);"));

        Intent detach = broadcast(session(CLOSE, 42));
        assertEquals(AudioPlaybackService.ACTION_DETACH_EXTERNAL_SESSION, detach.getAction());
        assertEquals(42, detach.getIntExtra("sessionId", 0));
        // The same running service receives later commands with rising start ids 2 and 3.
        service.withIntent(detach).startCommand(0, 2);
        assertEquals("[0]", sessionIds());

        Intent metadata = broadcast(new Intent("com.spotify.music.metadatachanged")
                .putExtra("track", "Cielo").putExtra("artist", "Lumen"));
        assertEquals(AudioPlaybackService.ACTION_SPOTIFY_METADATA, metadata.getAction());
        service.withIntent(metadata).startCommand(0, 3);
        // The service joins track and artist with an em dash when building spotifyTrack.
        assertEquals("Cielo — Lumen", new JSONObject(AudioPlaybackService.getDspStatusJson()).getString("spotifyTrack"));

        // The running service's own receiver drops external sessions when a player reports a pause.
        broadcast(session(OPEN, 44));
        assertEquals("[0,44]", sessionIds());
        // A pause report from a player makes the service drop session 44, leaving only 0.
        broadcast(new Intent("com.android.music.playstatechanged").putExtra("playing", false));
        assertEquals("[0]", sessionIds());
    }

    @Test
    public void withDspOffOnlyTheOpenedSessionIsRecordedAndInvalidSessionsAreIgnored() throws Exception {
        // With DSP off, OPEN still records session 43 in prefs but starts nothing, and CLOSE and
        // metachanged start nothing either.
        AudioPlaybackService.updateGlobalDspConfig(AppHarness.app(), false, 0, 0, null);
        assertNull(broadcast(session(OPEN, 43)));
        assertEquals(43, prefs().getInt("last_session_id", 0));
        assertNull(broadcast(session(CLOSE, 43)));
        assertNull(broadcast(new Intent("com.android.music.metachanged").putExtra("track", "Cielo")));

        // Writing the pref directly leaves isGlobalDspActive false, yet the OPEN for 45 below is
        // forwarded, so the receiver's check follows this pref.
        prefs().edit().putBoolean("global_dsp_enabled", true).commit();
        assertFalse(AudioPlaybackService.isGlobalDspActive());
        // Session ids 0 and -1 are ignored: no intent is sent and last_session_id stays at 43.
        assertNull(broadcast(session(OPEN, 0)));
        assertEquals(43, prefs().getInt("last_session_id", 0));
        assertNull(broadcast(session(CLOSE, -1)));
        assertEquals(AudioPlaybackService.ACTION_ATTACH_EXTERNAL_SESSION, broadcast(session(OPEN, 45)).getAction());
    }
}
