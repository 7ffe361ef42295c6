package com.quaviro.sled.rx;

import io.reactivex.functions.Consumer;

/**
 * Consumer that does nothing with each value it receives.
 */
public class EmptyThrowableAction<T> implements Consumer<T> {

    @Override
    public void accept(T throwable) throws Exception {

    }
}
