/*
 * FutureTask over an ObjectCallable whose value or exception is pushed in beforehand. Running the
 * task completes it, so get returns that value or throws ExecutionException wrapping the
 * exception.
 */
package com.alverio.qicoDirect.task;

import java.util.concurrent.FutureTask;

public class ObjectRunnableFuture<V> extends FutureTask<V> {
    private final ObjectCallable<V> objectCallable;

    public ObjectRunnableFuture(ObjectCallable<V> objectCallable) {
        super(objectCallable);
        this.objectCallable = objectCallable;
    }

    public void setValue(V value) {
        objectCallable.setValue(value);
    }

    public void setThrowable(Exception throwable) {
        objectCallable.setThrowable(throwable);
    }
}
