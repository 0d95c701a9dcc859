/*
 * Callable whose result is set from outside. call throws the stored exception if one was set;
 * otherwise it returns the stored value, which may be null.
 */
package com.alverio.qicoDirect.task;

import java.util.concurrent.Callable;

public class ObjectCallable<V> implements Callable<V> {

    private V value;
    private Exception throwable = null;

    @Override
    public V call() throws Exception {
        if (throwable != null) {
            throw throwable;
        }
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    public void setThrowable(Exception e) {
        throwable = e;
    }
}
