/* Stand-in for the maker's retrofit2.BGRxJavaCallAdapterFactory (not served): an RxJava2 call adapter factory.
 * The work is handed on to retrofit's own adapter-rxjava2 (RxJava2CallAdapterFactory, synchronous calls that
 * run on the subscribing thread; non-2xx replies arrive as retrofit2.HttpException). */
package retrofit2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import io.reactivex.Scheduler;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public final class BGRxJavaCallAdapterFactory extends CallAdapter.Factory {
    private final CallAdapter.Factory delegate;

    public BGRxJavaCallAdapterFactory() {
        this.delegate = RxJava2CallAdapterFactory.create();
    }

    public BGRxJavaCallAdapterFactory(Scheduler scheduler) {
        this.delegate = RxJava2CallAdapterFactory.createWithScheduler(scheduler);
    }

    public static BGRxJavaCallAdapterFactory create() {
        return new BGRxJavaCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        return delegate.get(returnType, annotations, retrofit);
    }
}
