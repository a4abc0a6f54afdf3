/*
 * WebView that rewrites window visibility and focus changes while AudioPlaybackService reports
 * playback, so a hidden or unfocused window reaches WebView as visible and focused.
 */
package com.pelmerio.studio;

import android.content.Context;
import android.webkit.WebView;

public class StudioKeepAliveWebView extends WebView {

    public StudioKeepAliveWebView(Context context) {
        super(context);
    }

    // While audio is playing, the view always reports itself visible and focused.
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (AudioPlaybackService.isCurrentlyPlaying()) {
            super.onWindowVisibilityChanged(WebView.VISIBLE);
        } else {
            super.onWindowVisibilityChanged(visibility);
        }
    }

    /**
     * When playback stops, the real state passes through only on the next change event; the last
     * overridden event is not sent again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (AudioPlaybackService.isCurrentlyPlaying()) {
            super.onWindowFocusChanged(true);
        } else {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
