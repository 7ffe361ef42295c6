/*
 * Shared integer codes: three playback states used by both activities, three play types and three
 * modes.
 */
package com.quaviro.videocomponent;

public class WxVideoConstant {
    public final static int STATE_BEFORE_PLAY = 0x02f6;
    public final static int STATE_PLAYING = 0x02f7;
    public final static int STATE_FINISH_PLAY = 0x02f8;
    public final static int PLAY_TYPE_FLV = 2;
    public final static int PLAY_TYPE_HLS = 3;
    public final static int PLAY_TYPE_MP4 = 4;
    public final static int MODE_PUSH = 0x0139;
    public final static int MODE_PLAYER = 0x13a;
    public final static int MODE_VIDEO = 0x13b;
}
