/* Stand-in for the maker's rx.extension helpers (not served): a seconds countdown. */
package rx.extension;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class RxCountDown {

    /**
     * After initialDelay, emits count, count-1, ... 0, one value per period, then completes.
     */
    public static Observable<Integer> countdown(long initialDelay, long period, TimeUnit unit, final int count) {
        final int start = Math.max(count, 0);
        return Observable.interval(initialDelay, period, unit)
                .take(start + 1)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long tick) {
                        return start - tick.intValue();
                    }
                });
    }
}
