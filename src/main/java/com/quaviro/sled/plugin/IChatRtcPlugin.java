/*
 * Contract for a chat RTC plugin: an SDK setup step plus intent factories for private, group and
 * incoming video and voice calls.
 */
package com.quaviro.sled.plugin;

import android.content.Intent;

public interface IChatRtcPlugin {

    void initSdk();

    Intent createPrivateVideoCallIntent();

    Intent createGroupVideoCallIntent();

    Intent createVideoCallReceiveIntent();

    Intent createPrivateVoiceCallIntent();

    Intent createGroupVoiceCallIntent();

    Intent createVoiceCallReceiveIntent();
}
