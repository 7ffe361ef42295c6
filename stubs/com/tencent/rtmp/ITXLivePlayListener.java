/* Stand-in for the Tencent live/vod SDK (not served): playback over android.media.MediaPlayer (no RTMP); pushing is not available and reports a disconnect. */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    /** event: 2004 playing, 2005 progress (EVT_PLAY_PROGRESS / EVT_PLAY_DURATION in s), 2006 ended, 2007 loading, -2301 failed. */
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
