/* Stand-in for GSYVideoPlayer (not served): players over android.media.MediaPlayer; the choice of core is kept but all cores play with MediaPlayer. */
package com.shuyu.gsyvideoplayer.player;

/** Which core new players use (ijk by default). */
public class PlayerFactory {
    private static Class<? extends IPlayerManager> playManager;

    public static void setPlayManager(Class<? extends IPlayerManager> manager) {
        playManager = manager;
    }

    public static IPlayerManager getPlayManager() {
        Class<? extends IPlayerManager> cls = playManager == null ? IjkPlayerManager.class : playManager;
        try {
            return cls.newInstance();
        } catch (Exception e) {
            return new SystemPlayerManager();
        }
    }
}
