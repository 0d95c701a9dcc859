/*
 * Callable that runs _lambda$loadMediaStoreVideo$0$MixedSyncMediaStoreAsyncTask on the captured
 * MixedSyncMediaStoreAsyncTask, passing the four long values fixed at construction, and returns
 * that method's result. Any exception the method throws propagates out of call(). This lets the
 * loadMediaStoreVideo work be submitted wherever a Callable is accepted.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import java.util.concurrent.Callable;

public final /* synthetic */ class _$$Lambda$MixedSyncMediaStoreAsyncTask$IzbOcFCVQUjbRhy6YmUuTX9klJ8 implements Callable {
    public final /* synthetic */ MixedSyncMediaStoreAsyncTask f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ long f$4;

    public /* synthetic */ _$$Lambda$MixedSyncMediaStoreAsyncTask$IzbOcFCVQUjbRhy6YmUuTX9klJ8(MixedSyncMediaStoreAsyncTask mixedSyncMediaStoreAsyncTask, long firstValue, long secondValue, long thirdValue, long fourthValue) {
        this.f$0 = mixedSyncMediaStoreAsyncTask;
        this.f$1 = firstValue;
        this.f$2 = secondValue;
        this.f$3 = thirdValue;
        this.f$4 = fourthValue;
    }

    @Override
    public final Object call() throws Exception {
        // The values are passed in constructor order, first through fourth, so the constructor's
        // argument order must match the target method's parameters.
        return f$0._lambda$loadMediaStoreVideo$0$MixedSyncMediaStoreAsyncTask(f$1, f$2, f$3, f$4);
    }
}
