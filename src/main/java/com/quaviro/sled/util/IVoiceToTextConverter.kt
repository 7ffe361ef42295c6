/*
 * Defines the contract for converting an AMR file, given by path, into text, with results, errors
 * and completion reported through ConvertToTextListener. The implementation is created the same
 * way as ISpeechAssistant, except that the plugin factory supplies the converter's class name.
 */
package com.quaviro.sled.util

import com.qihoo360.replugin.RePlugin

abstract class IVoiceToTextConverter {
    var listener: ConvertToTextListener? = null

    abstract fun convertAmrToText(inputFile: String)
    abstract fun cancelConvert()

    interface ConvertToTextListener{
        fun onResult(result: String, isLast: Boolean)
        fun onError(errorMsg: String)
        fun onFinish(result: String)
    }

    companion object{
        // Instantiates the implementation class named by the speech_recognition plugin
        val creator = object : Method.FuncE<IVoiceToTextConverter>{
            override fun invoke(): IVoiceToTextConverter {
                val factory = RePlugin.fetchBinder("speech_recognition", "SpeechRecognitionFactory")
                val speechRecognitionFactory = SpeechRecognitionFactory.Stub.asInterface(factory)
                val classLoader = RePlugin.fetchClassLoader("speech_recognition")
                val clazz = classLoader.loadClass(speechRecognitionFactory.getVoiceToTextConverterClassName())
                // The loaded class must have a no-argument constructor and extend
                // IVoiceToTextConverter, or this throws.
                return clazz.newInstance() as IVoiceToTextConverter;
            }
        }
    }
}
