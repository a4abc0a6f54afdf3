/*
 * Watches other apps' media sessions and notifications, and tells AudioPlaybackService through a
 * metadata intent when an external player seems active. After the system connects the listener, it
 * registers sessionsListener and checks the sessions that are already active. Later session
 * changes arrive through the same inspectControllers path. Posted notifications take a lighter
 * path that matches only on package name and sends no track details. Both paths end in
 * notifyAudioServiceExternalActive, which sends nothing unless global DSP is on, either in the
 * service or in the preferences file shared with SpotifySessionReceiver.
 */
package com.pelmerio.studio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.List;

public class OzsNotificationListenerService extends NotificationListenerService {
    /**
     * Static and volatile, so other components can read the connection state from any thread
     * without an instance; set on connect and cleared on disconnect.
     */
    private static volatile boolean listenerConnected = false;

    private MediaSessionManager mediaSessionManager;
    private ComponentName componentName;

    private final MediaSessionManager.OnActiveSessionsChangedListener sessionsListener =
            new MediaSessionManager.OnActiveSessionsChangedListener() {
                @Override
                public void onActiveSessionsChanged(List<MediaController> controllers) {
                    inspectControllers(controllers);
                }
            };

    public static boolean isListenerConnected() {
        return listenerConnected;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        listenerConnected = true;

        // Any failure here, such as missing session access, is swallowed; the listener then stays
        // marked connected but sees no media sessions.
        try {
            // getActiveSessions and the change callback require an enabled notification listener
            // component, so this service's own component is passed to both.
            componentName = new ComponentName(this, OzsNotificationListenerService.class);
            mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);

            if (mediaSessionManager != null) {
                mediaSessionManager.addOnActiveSessionsChangedListener(sessionsListener, componentName);
                // Registering reports only later changes, so the sessions already running are
                // checked once here.
                inspectControllers(mediaSessionManager.getActiveSessions(componentName));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onListenerDisconnected() {
        listenerConnected = false;

        try {
            if (mediaSessionManager != null) {
                // mediaSessionManager is still null if connecting never reached getSystemService,
                // so nothing is unregistered then.
                mediaSessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            }
        } catch (Exception ignored) {
        }

        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Notifications from other media apps are reported to the audio service
        // as an active external player.
        if (sbn == null) return;

        String packageName = sbn.getPackageName();
        // Own notifications are skipped so the app never reports itself as an external player.
        if (packageName == null || packageName.equals(getPackageName())) return;

        // Substring match, so any package name containing music qualifies; playing is always sent
        // as true because a notification carries no playback state.
        if (packageName.contains("spotify") || packageName.contains("youtube") || packageName.contains("music")) {
            notifyAudioServiceExternalActive(packageName, null, null, true);
        }
    }

    private void inspectControllers(List<MediaController> controllers) {
        if (controllers == null) return;

        try {
            for (MediaController controller : controllers) {
                if (controller == null) continue;

                String packageName = controller.getPackageName();
                if (packageName == null || packageName.equals(getPackageName())) continue;

                PlaybackState playbackState = controller.getPlaybackState();
                // Only STATE_PLAYING counts; paused, buffering or missing state all give false.
                boolean playing = playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING;

                MediaMetadata metadata = controller.getMetadata();
                String track = null;
                String artist = null;

                if (metadata != null) {
                    track = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                    artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                }

                // Packages containing spotify or youtube are reported even while paused, with
                // playing false; other packages are reported only while playing.
                if (playing || packageName.contains("spotify") || packageName.contains("youtube")) {
                    notifyAudioServiceExternalActive(packageName, track, artist, playing);
                    // The first playing controller ends the scan. Example: for [paused spotify,
                    // playing X, paused youtube], two intents go out, spotify with false and then
                    // X with true, and youtube is never reached.
                    if (playing) return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void notifyAudioServiceExternalActive(String packageName, String track, String artist, boolean playing) {
        try {
            SharedPreferences prefs = getSharedPreferences(SpotifySessionReceiver.PREFS_NAME, MODE_PRIVATE);
            // Either flag enables forwarding; the preference keeps it on even when the service's
            // in-memory flag is false.
            boolean dspEnabled = AudioPlaybackService.isGlobalDspActive()
                    || prefs.getBoolean("global_dsp_enabled", false);
            if (!dspEnabled) return;

            Intent serviceIntent = new Intent(this, AudioPlaybackService.class);
            serviceIntent.setAction(AudioPlaybackService.ACTION_SPOTIFY_METADATA);
            serviceIntent.putExtra("externalPackage", packageName);
            if (track != null) serviceIntent.putExtra("track", track);
            if (artist != null) serviceIntent.putExtra("artist", artist);
            serviceIntent.putExtra("playing", playing);
            // If startService throws, for example under background start limits, the exception is
            // dropped and the update is lost.
            startService(serviceIntent);
        } catch (Exception ignored) {
        }
    }
}
