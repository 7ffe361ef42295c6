/* Stand-in for the Tencent live/vod SDK (not served): playback over android.media.MediaPlayer (no RTMP); pushing is not available and reports a disconnect. */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePushListener {
    /** event: negative values are errors (-1307 disconnected); EVT_DESCRIPTION holds the text. */
    void onPushEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
