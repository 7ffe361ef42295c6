/* Stand-in for the maker's rx.extension helpers (not served): a typewriter source. Text handed
 * to putText is emitted one character at a time, with a short pause, until onCompleted or onError
 * is called; the subscriber then gets onComplete/onError after the pending text. */
package rx.extension;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class PrintWordSubscribe implements ObservableOnSubscribe<String> {
    private static final Object END = new Object();
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private long wordInterval = 50;

    public void setWordInterval(long millis) {
        this.wordInterval = millis;
    }

    public void putText(String text) {
        if (text != null && text.length() > 0)
            queue.offer(text);
    }

    public void onCompleted() {
        queue.offer(END);
    }

    public void onError(Throwable e) {
        queue.offer(e == null ? new RuntimeException("error") : e);
    }

    @Override
    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
        while (!emitter.isDisposed()) {
            Object item = queue.poll(1, TimeUnit.SECONDS);
            if (item == null)
                continue;
            if (item == END) {
                emitter.onComplete();
                return;
            }
            if (item instanceof Throwable) {
                emitter.tryOnError((Throwable) item);
                return;
            }
            String text = (String) item;
            for (int i = 0; i < text.length() && !emitter.isDisposed(); ) {
                int end = text.offsetByCodePoints(i, 1);
                emitter.onNext(text.substring(i, end));
                i = end;
                if (wordInterval > 0)
                    Thread.sleep(wordInterval);
            }
        }
    }
}
