/* Stand-in for GSYVideoPlayer (not served): players over android.media.MediaPlayer; the choice of core is kept but all cores play with MediaPlayer. */
package com.shuyu.gsyvideoplayer.player;

/** The ijk core; plays with MediaPlayer here. */
public class IjkPlayerManager extends SystemPlayerManager {
}
