/* Stand-in for the "speech_recognition" plug-in (not a speech recognizer, no engine inside): install()
 * installs it into the RePlugin stand-in and publishes its factory binder, which names the converter
 * below. The converter "hears" the words that a test's audio file carries after its first line (the
 * AMR header) and reports them word by word, as the real engine reports its partial results. */
package standin.plugin;

import android.content.Context;

import com.qihoo360.replugin.RePlugin;
import com.quaviro.sled.util.IVoiceToTextConverter;
import com.quaviro.sled.util.SpeechRecognitionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SpeechRecognitionPlugin extends SpeechRecognitionFactory.Stub {
    public static final String NAME = "speech_recognition";

    public static void install(Context context) throws Exception {
        File apk = new File(context.getFilesDir(), NAME + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[16]);
        }
        RePlugin.install(apk.getPath());
        RePlugin.publishBinder(NAME, "SpeechRecognitionFactory", new SpeechRecognitionPlugin());
    }

    @Override
    public String getSpeechAssistantClassName() {
        return null;
    }

    @Override
    public String getVoiceToTextConverterClassName() {
        return Converter.class.getName();
    }

    public static class Converter extends IVoiceToTextConverter {
        private volatile boolean cancelled;

        @Override
        public void convertAmrToText(String inputFile) {
            cancelled = false;
            ConvertToTextListener listener = getListener();
            try {
                String audio = new String(Files.readAllBytes(new File(inputFile).toPath()), StandardCharsets.UTF_8);
                String text = audio.substring(audio.indexOf('\n') + 1).trim();
                if (text.isEmpty()) {
                    listener.onError("no speech");
                    return;
                }
                String[] words = text.split(" ");
                for (int i = 0; i < words.length && !cancelled; i++)
                    listener.onResult(i == 0 ? words[i] : " " + words[i], i == words.length - 1);
                if (!cancelled)
                    listener.onFinish(text);
            } catch (Exception e) {
                listener.onError(String.valueOf(e.getMessage()));
            }
        }

        @Override
        public void cancelConvert() {
            cancelled = true;
        }
    }
}
