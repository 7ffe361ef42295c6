/* Stand-in for GSYVideoPlayer (not served): players over android.media.MediaPlayer; the choice of core is kept but all cores play with MediaPlayer. */
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;

import java.util.ArrayList;
import java.util.List;

/** Keeps the players made through it so they can all be released at once. */
public class GSYVideoManager {
    private static final List<IPlayerManager> PLAYERS = new ArrayList<IPlayerManager>();

    /** A new player of the chosen core, tracked until releaseAllVideos. */
    public static synchronized IPlayerManager newPlayer() {
        IPlayerManager p = PlayerFactory.getPlayManager();
        PLAYERS.add(p);
        return p;
    }

    public static synchronized void releaseAllVideos() {
        for (IPlayerManager p : PLAYERS) {
            p.release();
        }
        PLAYERS.clear();
    }
}
