/*
 * Defines the speech-recognition contract that callers drive through start, stop, cancel,
 * action-up and destroy calls, with callbacks declared in RecognizerListener and a lexicon update
 * that reports success as a Boolean. The concrete class is not compiled here: the companion
 * creator asks the speech_recognition plugin which class to use and instantiates it.
 */
package com.quaviro.sled.util

import com.qihoo360.replugin.RePlugin

abstract class ISpeechAssistant {
    var listener: RecognizerListener? = null

    interface RecognizerListener{
        fun onVolumeChanged(volume: Int, bytes: ByteArray?)
        fun onBeginOfSpeech()
        fun onEndOfSpeech()
        fun onResult(recognizerResult: String, participle: List<String>, isLast: Boolean)
        fun onError(errorMsg: String)
    }

    abstract fun startListening(listener: RecognizerListener)
    abstract fun onActionUp()
    abstract fun destroy()
    abstract fun cancel()
    abstract fun stop()
    abstract fun updateLexicon(lexiconName: String, lexiconContents: List<String>): Boolean 

    companion object{
        // Instantiates the implementation class named by the speech_recognition plugin
        val creator = object : Method.FuncE<ISpeechAssistant>{
            override fun invoke(): ISpeechAssistant {
                // The plugin's binder answers the class-name query, and its own class loader
                // resolves that name against plugin code.
                val factory = RePlugin.fetchBinder("speech_recognition", "SpeechRecognitionFactory")
                val speechRecognitionFactory = SpeechRecognitionFactory.Stub.asInterface(factory)
                val classLoader = RePlugin.fetchClassLoader("speech_recognition")
                val clazz = classLoader.loadClass(speechRecognitionFactory.getSpeechAssistantClassName())
                // This needs a public no-argument constructor, and the cast throws if the loaded
                // class does not extend ISpeechAssistant.
                return clazz.newInstance() as ISpeechAssistant;
            }
        }
    }
}
