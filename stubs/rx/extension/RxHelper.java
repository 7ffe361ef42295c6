/* Stand-in for the maker's rx.extension helpers (not served): waits for the first item of an
 * Observable on the calling thread. */
package rx.extension;

import io.reactivex.Observable;

public class RxHelper {

    /**
     * Blocks until the source emits its first item and returns it; null when it completes without
     * one. An error of the source is thrown as it was raised (checked ones are not left wrapped in
     * a RuntimeException).
     */
    public static <T> T getNextFirstResult(Observable<T> observable) throws Exception {
        try {
            return observable.blockingFirst();
        } catch (java.util.NoSuchElementException e) {
            return null;
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();
            if (e.getClass() == RuntimeException.class && cause instanceof Exception)
                throw (Exception) cause;
            if (e.getClass() == RuntimeException.class && cause instanceof Error)
                throw (Error) cause;
            throw e;
        }
    }
}
