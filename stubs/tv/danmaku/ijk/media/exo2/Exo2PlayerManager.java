/* Stand-in for the GSYVideoPlayer exo2 core (not served): plays with android.media.MediaPlayer. */
package tv.danmaku.ijk.media.exo2;

import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;

public class Exo2PlayerManager extends SystemPlayerManager {
}
