/*
 * A listener that receives each PlaybackEvent the playback code dispatches.
 */
package com.belrobex.dixim.android.util;

import java.util.EventListener;

public interface PlaybackListener extends EventListener
{
    void onPlaybackEvent(PlaybackEvent event);
}
