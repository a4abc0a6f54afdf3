/*
 * Turns audio-effect control broadcasts and music-player metadata broadcasts into commands for
 * AudioPlaybackService. Opening a session always stores its ID, package and time in preferences,
 * then asks the service to attach to it; closing a session asks the service to detach. Metadata
 * broadcasts are forwarded as track, artist, album and playing state. A command is sent only when
 * global DSP is active in the service or stored as enabled in preferences, and a failed service
 * start is ignored.
 */
package com.pelmerio.studio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;

public class SpotifySessionReceiver extends BroadcastReceiver {
    /**
     * Also read by OzsNotificationListenerService for the same global_dsp_enabled flag.
     */
    public static final String PREFS_NAME = "ozs_poweramp_dsp_sessions";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        String action = intent.getAction();
        if (action == null) return;

        // Defaults to 0 when the extra is absent; the session branches below treat 0 or a negative
        // value as invalid.
        int sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
        String packageName = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);
        // An empty string keeps both the stored package and the intent extra non-null.
        if (packageName == null) packageName = "";

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean globalDspEnabled = AudioPlaybackService.isGlobalDspActive()
                || prefs.getBoolean("global_dsp_enabled", false);

        // Audio-effect-control broadcasts carry the external player's audio session ID.
        if (AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
            // Only positive session IDs reach this point; the record is written even when DSP is
            // off.
            if (sessionId <= 0) return;
            prefs.edit()
                    .putInt("last_session_id", sessionId)
                    .putString("last_package", packageName)
                    .putLong("last_timestamp", System.currentTimeMillis())
                    .apply();

            if (globalDspEnabled) {
                Intent serviceIntent = new Intent(context, AudioPlaybackService.class);
                serviceIntent.setAction(AudioPlaybackService.ACTION_ATTACH_EXTERNAL_SESSION);
                serviceIntent.putExtra("sessionId", sessionId);
                serviceIntent.putExtra("packageName", packageName);
                startServiceQuietly(context, serviceIntent);
            }
            return;
        }

        if (AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
            // Closing a session leaves the stored last_session_id, last_package and last_timestamp
            // unchanged.
            if (sessionId <= 0) return;
            if (globalDspEnabled) {
                Intent serviceIntent = new Intent(context, AudioPlaybackService.class);
                serviceIntent.setAction(AudioPlaybackService.ACTION_DETACH_EXTERNAL_SESSION);
                serviceIntent.putExtra("sessionId", sessionId);
                serviceIntent.putExtra("packageName", packageName);
                startServiceQuietly(context, serviceIntent);
            }
            return;
        }

        // Media metadata broadcasts are forwarded as track information only.
        if (action.startsWith("com.spotify.music.") || action.startsWith("com.android.music.")) {
            if (!globalDspEnabled) return;

            String track = intent.getStringExtra("track");
            String artist = intent.getStringExtra("artist");
            String album = intent.getStringExtra("album");
            // A missing playing extra is treated as true.
            boolean isPlaying = intent.getBooleanExtra("playing", true);

            Intent serviceIntent = new Intent(context, AudioPlaybackService.class);
            serviceIntent.setAction(AudioPlaybackService.ACTION_SPOTIFY_METADATA);
            if (track != null) serviceIntent.putExtra("track", track);
            if (artist != null) serviceIntent.putExtra("artist", artist);
            if (album != null) serviceIntent.putExtra("album", album);
            serviceIntent.putExtra("playing", isPlaying);
            startServiceQuietly(context, serviceIntent);
        }
    }

    /**
     * Any exception from startService is dropped so onReceive always returns normally; the command
     * is then lost.
     */
    private void startServiceQuietly(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }
}
