package com.quaviro.sled.rx;

import io.reactivex.functions.Consumer;

/**
 * Consumer that does nothing with each item it receives.
 */
public class EmptyNextAction<T> implements Consumer<T> {
    @Override
    public void accept(T t) throws Exception {

    }
}
