/*
 * Reaches the chat_rtc RePlugin plugin. It fetches the plugin's ChatRtcApi binder and falls back
 * to a no-op stub that reports idle when the binder is unavailable. It builds intents that open
 * the plugin's NormalFragmentActivity with a chosen fragment class in the "classString" extra. It
 * answers call-state questions: checkIsTalking shows a toast and returns true during a video or
 * voice talk, while isTalking and isBusy swallow errors and return false.
 */
package com.quaviro.sled.plugin;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.plugin.aidl.ChatRtcApi;
import com.quaviro.sled.util.R;
import com.quaviro.sled.util.UITools;
import com.qihoo360.replugin.RePlugin;

public class ChatRtcPlugin {

    private static final String TAG = "ChatRtcPlugin";
    /**
     * State codes compared against getCallState. 1 and 2 are outgoing or incoming calls, 3 and 4
     * are calls in progress.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_VIDEO_CALLING = 1;
    public static int STATE_VOICE_CALLING = 2;
    public static int STATE_VIDEO_TALKING = 3;
    public static int STATE_VOICE_TALKING = 4;

    /**
     * Fallback so callers can use the result without null checks. Every method does nothing,
     * getCallState returns 0 (STATE_IDLE) and asBinder returns null.
     */
    protected static  ChatRtcApi emptyChatRtcApi = new ChatRtcApi() {
        @Override
        public void receiveVideoCallInvite(String msgId, String invatie) throws RemoteException {

        }

        @Override
        public void receiveVideoCallRepAgree(String msgId, String toId, String res) throws RemoteException {

        }

        @Override
        public void receiveVideoCallRepReject(String msgId, String toId, boolean noInterest) throws RemoteException {

        }

        @Override
        public void forceMuteSomeOne(String roomId, String memberId, boolean mute) throws RemoteException {

        }

        @Override
        public void forceJustLookSomeOne(String roomId, String memberId, boolean mute) throws RemoteException {

        }

        @Override
        public void outRoom(String memberId, String objId) throws RemoteException {

        }

        @Override
        public void setCameraOpen(String memberId, String objId, boolean memberCa) throws RemoteException {

        }

        @Override
        public void setSpeakOpen(String memberId, String objId, boolean memberCa) throws RemoteException {

        }

        @Override
        public void endSession(String memberId, String objId) throws RemoteException {

        }

        @Override
        public void receiveVoiceCallInvite(String msgId, String invatie) throws RemoteException {

        }

        @Override
        public void receiveVoiceCallRepAgree(String msgId, String toId, String res) throws RemoteException {

        }

        @Override
        public void receiveVoiceCallRepReject(String msgId, String toId, boolean noInterest) throws RemoteException {

        }

        @Override
        public int getCallState() throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Defaults to waiting once for the plugin binder.
     */
    public static ChatRtcApi getChatRtcApi() throws InterruptedException{
        return getChatRtcApi(true);
    }

    public static ChatRtcApi getChatRtcApi(boolean delayWhenNotCreated) throws InterruptedException{
        // Looks up the binder the plugin exposes under "ChatRtcApi".
        IBinder b = RePlugin.fetchBinder("chat_rtc", "ChatRtcApi");
        if(b == null && delayWhenNotCreated){
            // Blocks the calling thread for one second and then retries once. An interrupt during
            // the sleep propagates to the caller.
            Thread.sleep(1000);
            b = RePlugin.fetchBinder("chat_rtc", "ChatRtcApi");
        }

        // A null binder gives a null interface here, which is then replaced with the stub.
        ChatRtcApi chatRtcApi = ChatRtcApi.Stub.asInterface(b);
        if(chatRtcApi == null){
            chatRtcApi = emptyChatRtcApi;
        }
        return chatRtcApi;
    }

    public static Intent createPrivateVideoCallIntent(){
        // The plugin activity hosts whichever fragment class "classString" names. The methods
        // below differ only in that class name.
        Intent intent = RePlugin.createIntent("chat_rtc", "com.quaviro.sled.plugin.NormalFragmentActivity");
        intent.putExtra("classString", "com.quaviro.sled.call.video.VideoCallPrivateFragment");
        return intent;
    }

    public static Intent createGroupVideoCallIntent(){
        Intent intent = RePlugin.createIntent("chat_rtc", "com.quaviro.sled.plugin.NormalFragmentActivity");
        intent.putExtra("classString", "com.quaviro.sled.call.video.VideoCallGroupFragment");
        return intent;
    }


    public static Intent createVideoCallReceiveIntent(){
        Intent intent = RePlugin.createIntent("chat_rtc", "com.quaviro.sled.plugin.NormalFragmentActivity");
        intent.putExtra("classString", "com.quaviro.sled.call.video.VideoCallReceiveFragment");
        return intent;
    }


    public static Intent createPrivateVoiceCallIntent(){
        Intent intent = RePlugin.createIntent("chat_rtc", "com.quaviro.sled.plugin.NormalFragmentActivity");
        intent.putExtra("classString", "com.quaviro.sled.call.voice.VoiceCallPrivateFragment");
        return intent;
    }

    public static Intent createGroupVoiceCallIntent(){
        Intent intent = RePlugin.createIntent("chat_rtc", "com.quaviro.sled.plugin.NormalFragmentActivity");
        intent.putExtra("classString", "com.quaviro.sled.call.voice.VoiceCallGroupFragment");
        return intent;
    }


    public static Intent createVoiceCallReceiveIntent(){
        Intent intent = RePlugin.createIntent("chat_rtc", "com.quaviro.sled.plugin.NormalFragmentActivity");
        intent.putExtra("classString", "com.quaviro.sled.call.voice.VoiceCallReceiveFragment");
        return intent;
    }

    public static boolean checkIsTalking() throws InterruptedException, RemoteException {
        // Does not wait, so a plugin that is not loaded yields the stub, state 0 and false. A
        // RemoteException from a real binder propagates.
        ChatRtcApi api = getChatRtcApi(false);
        int state = api.getCallState();
        // Only in-progress states, 3 and 4, count here. Ringing states 1 and 2 return false with
        // no toast.
        if(state == STATE_VIDEO_TALKING){
            BaseApplication.Instance.postToast(UITools.getString(R.string.you_are_in_videoconference_please_quit_the_current_meeting_and_try_again),
                    Toast.LENGTH_SHORT);
            return true;
        }
        else if(state == STATE_VOICE_TALKING){
            BaseApplication.Instance.postToast(UITools.getString(R.string.you_are_in_voiceconference_please_quit_the_current_meeting_and_try_again),
                    Toast.LENGTH_SHORT);
            return true;
        }
        return false;
    }
    
    /**
     * Same test as checkIsTalking, but silent. Any error is treated as not talking.
     */
    public static boolean isTalking(){
        try {
            ChatRtcApi api = getChatRtcApi(false);
            int state = api.getCallState();
            if(state == STATE_VIDEO_TALKING || state == STATE_VOICE_TALKING){
               return true;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    public static boolean isBusy(){
        try {
            // Waits up to one second for the binder. Any non-zero state counts as busy, including
            // ringing, for example state 1 gives true.
            ChatRtcApi api = getChatRtcApi();
            int state = api.getCallState();
            if(state != STATE_IDLE){
                return true;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }
}
