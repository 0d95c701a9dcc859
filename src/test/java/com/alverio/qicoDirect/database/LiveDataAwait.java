package com.alverio.qicoDirect.database;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.room.RoomDatabase;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * Test helpers: waits for a Room LiveData value (queries run on Room's executor and post to the
 * main looper), and closes a database singleton so the next test opens a fresh file.
 */
final class LiveDataAwait {
    private LiveDataAwait() {}

    static <T> T await(LiveData<T> liveData, Predicate<T> until) throws InterruptedException {
        AtomicReference<T> latest = new AtomicReference<>();
        Observer<T> observer = latest::set;
        liveData.observeForever(observer);
        try {
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                T value = latest.get();
                if (value != null && until.test(value)) {
                    return value;
                }
                Thread.sleep(10);
            }
            throw new AssertionError("LiveData never matched, last value " + latest.get());
        } finally {
            liveData.removeObserver(observer);
        }
    }

    static void closeSingleton(Class<? extends RoomDatabase> databaseClass, String fieldName) throws Exception {
        Field field = databaseClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        RoomDatabase database = (RoomDatabase) field.get(null);
        if (database != null) {
            database.close();
        }
        field.set(null, null);
    }
}
