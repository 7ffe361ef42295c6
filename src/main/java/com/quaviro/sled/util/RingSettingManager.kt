/*
 * Keeps a notification ringtone choice per logged-in account in shared preferences, and caches the
 * matching Ringtone and its display title. Saving writes or deletes the stored URI and then
 * reloads the cache. Reloading falls back to the system default notification tone and the
 * system-default title. Playback reloads first whenever that default title is showing.
 */
package com.quaviro.sled.util

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.text.TextUtils

import com.quaviro.sled.BaseApplication
import com.quaviro.sled.common.R
import com.quaviro.sled.module.ModuleApiManager

object RingSettingManager {
    var title: String = UITools.getString(R.string.system_default)
    var ringtone:Ringtone? = null        //铃声

    init {
        reloadSingtone()
    }

    fun saveRingSetting(uri: Uri?) {
        if(uri == null)
            // The key is the current loginId, so each account has its own choice; a null uri
            // deletes it, so isUseDefaultSetting becomes true.
            SharedPreferencesManager.deleteObject(BaseApplication.Instance, "RingSettingManager", ModuleApiManager.getAuthApi().loginInfo.loginId)
        else
            SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance, "RingSettingManager", ModuleApiManager.getAuthApi().loginInfo.loginId, uri.toString())
        // Reloading here makes ringtone and title reflect the new choice right away.
        reloadSingtone()
    }

    fun getRingSetting():Uri? {
        val uriStr = SharedPreferencesManager.readCompositeObject(BaseApplication.Instance, "RingSettingManager", ModuleApiManager.getAuthApi().loginInfo.loginId) as String?
        if(TextUtils.isEmpty(uriStr)){
            return null
        }else
            return Uri.parse(uriStr)
    }

    fun isUseDefaultSetting():Boolean = getRingSetting() == null

    fun reloadSingtone(){
        val setting = RingSettingManager.getRingSetting()
        if(setting == null)
            ringtone = null
        else
            ringtone = RingtoneManager.getRingtone(BaseApplication.Instance, setting)

        // This covers both cases: no stored setting, and a stored URI that getRingtone could not
        // resolve.
        if(ringtone == null){
            ringtone = RingtoneManager.getRingtone(BaseApplication.Instance, RingtoneManager.getActualDefaultRingtoneUri(BaseApplication.Instance, RingtoneManager.TYPE_NOTIFICATION))
            title = UITools.getString(R.string.system_default)
        }else{
            title = ringtone?.getTitle(BaseApplication.Instance)?:UITools.getString(R.string.system_default)
        }
    }

    fun playRing(context: Context){
        try{
            // While on the fallback, reloading before each play picks up the current system
            // default notification URI.
            if(UITools.getString(R.string.system_default).equals(title))
                reloadSingtone()
            ringtone?.play()
        }catch (npe:Exception){
            npe.printStackTrace()
        }
    }

    fun stopRing(){
        ringtone?.stop()
    }
}
