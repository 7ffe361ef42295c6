/* Stand-in for GSYVideoPlayer (not served): players over android.media.MediaPlayer; the choice of core is kept but all cores play with MediaPlayer. */
package com.shuyu.gsyvideoplayer.player;

import android.content.Context;
import android.media.MediaPlayer;

/** A player core. */
public interface IPlayerManager {
    /** Makes a player for url (prepared asynchronously by the caller). */
    MediaPlayer initVideoPlayer(Context context, String url) throws java.io.IOException;

    MediaPlayer getMediaPlayer();

    void release();
}
