/*
 * Tracks a media sync as a two-stage state, Idle or Sync. It also folds four separately posted
 * numbers into one (total, progress) pair for observers: photo total, video total, photo progress
 * and video progress. The setters only post to MutableLiveData, so they can be called off the main
 * thread, and the latest value is delivered later on the main thread. One MediatorLiveData layer
 * pairs the photo and video values, and a second layer sums each pair. A switchMap on the stage
 * shows that sum only during Sync and a fixed (0, 0) otherwise.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaSyncViewModel extends AndroidViewModel {
    public enum MediaSyncStage {
        Idle,
        Sync
    }

    /**
     * Raw stage as posted; observers read the deduplicated view in mMediaSyncStage instead.
     */
    private final MutableLiveData<MediaSyncStage> mMediaSyncStageLiveData = new MutableLiveData<>();
    private final MutableLiveData<Integer> mSyncPhotoEntryCountLiveData = new MutableLiveData<>();
    private final MutableLiveData<Integer> mSyncVideoEntryCountLiveData = new MutableLiveData<>();
    /**
     * Holds (photo total, video total); each source replaces only its own side and keeps the
     * other.
     */
    private final MediatorLiveData<Pair<Integer, Integer>> mSyncEntryCountLiveData = new MediatorLiveData<>();
    private final MutableLiveData<Integer> mSyncPhotoEntryProgressLiveData = new MutableLiveData<>();
    private final MutableLiveData<Integer> mSyncVideoEntryProgressLiveData = new MutableLiveData<>();
    /**
     * Holds (photo progress, video progress), updated the same way as the totals.
     */
    private final MediatorLiveData<Pair<Integer, Integer>> mSyncEntryProgressLiveData = new MediatorLiveData<>();
    /**
     * Holds (photo total + video total, photo progress + video progress).
     */
    private final MediatorLiveData<Pair<Integer, Integer>> mSyncEntryLiveData = new MediatorLiveData<>();
    /**
     * Returned while idle; it starts at (0, 0) and is never set again.
     */
    private final MutableLiveData<Pair<Integer, Integer>> IdleSyncLiveData = new MutableLiveData<>(new Pair<>(0, 0));

    @Inject
    public MediaSyncViewModel(Application application) {
        super(application);

        // A null count is ignored, and a missing pair starts the other side at 0. If a photo total
        // of 30 arrives first, the pair becomes (30, 0); a later video total of 12 makes it (30,
        // 12).
        mSyncEntryCountLiveData.addSource(mSyncPhotoEntryCountLiveData, entryCount -> {
            if (entryCount == null) {
                return;
            } else {
                Pair<Integer, Integer> pair = mSyncEntryCountLiveData.getValue();
                if (pair != null) {
                    mSyncEntryCountLiveData.setValue(new Pair<>(entryCount, pair.second));
                } else {
                    mSyncEntryCountLiveData.setValue(new Pair<>(entryCount, 0));
                }
            }
        });
        mSyncEntryCountLiveData.addSource(mSyncVideoEntryCountLiveData, entryCount -> {
            if (entryCount == null) {
                return;
            } else {
                Pair<Integer, Integer> pair = mSyncEntryCountLiveData.getValue();
                if (pair != null) {
                    mSyncEntryCountLiveData.setValue(new Pair<>(pair.first, entryCount));
                } else {
                    mSyncEntryCountLiveData.setValue(new Pair<>(0, entryCount));
                }
            }
        });

        mSyncEntryProgressLiveData.addSource(mSyncPhotoEntryProgressLiveData, progress -> {
            if (progress == null) {
                return;
            } else {
                Pair<Integer, Integer> pair = mSyncEntryProgressLiveData.getValue();
                if (pair != null) {
                    mSyncEntryProgressLiveData.setValue(new Pair<>(progress, pair.second));
                } else {
                    mSyncEntryProgressLiveData.setValue(new Pair<>(progress, 0));
                }
            }
        });
        mSyncEntryProgressLiveData.addSource(mSyncVideoEntryProgressLiveData, progress -> {
            if (progress == null) {
                return;
            } else {
                Pair<Integer, Integer> pair = mSyncEntryProgressLiveData.getValue();
                if (pair != null) {
                    mSyncEntryProgressLiveData.setValue(new Pair<>(pair.first, progress));
                } else {
                    mSyncEntryProgressLiveData.setValue(new Pair<>(0, progress));
                }
            }
        });

        // Only the first half changes here: counts of (30, 12) over an earlier entry of (0, 15)
        // give (42, 15).
        mSyncEntryLiveData.addSource(mSyncEntryCountLiveData, pair -> {
            if (pair == null) {
                return;
            } else {
                Pair<Integer, Integer> pair1 = mSyncEntryLiveData.getValue();
                if (pair1 != null) {
                    mSyncEntryLiveData.setValue(new Pair<>(pair.first + pair.second, pair1.second));
                } else {
                    mSyncEntryLiveData.setValue(new Pair<>(pair.first + pair.second, 0));
                }
            }
        });
        // Puts the summed progress into the second half and keeps the total: progress (10, 5) over
        // a total of 42 gives (42, 15).
        mSyncEntryLiveData.addSource(mSyncEntryProgressLiveData, pair -> {
            if (pair == null) {
                return;
            } else {
                Pair<Integer, Integer> pair1 = mSyncEntryLiveData.getValue();
                if (pair1 != null) {
                    mSyncEntryLiveData.setValue(new Pair<>(pair1.first, pair.first + pair.second));
                } else {
                    mSyncEntryLiveData.setValue(new Pair<>(0, pair.first + pair.second));
                }
            }
        });

        // Posting Sync twice in a row reaches the switchMap only once, so it does not pick its
        // source again.
        mMediaSyncStage = Transformations.distinctUntilChanged(mMediaSyncStageLiveData);
        // Entering Idle also posts zeros to all four inputs, so the combined pairs are back at
        // zero when Sync shows them again. Until a stage has been posted, nothing is emitted here.
        // Because Pair compares its parts, a repeated (total, progress) is dropped.
        mSyncEntry = Transformations.distinctUntilChanged(Transformations.switchMap(mMediaSyncStage, stage -> {
            if (stage == null || stage == MediaSyncStage.Idle) {
                mSyncPhotoEntryCountLiveData.postValue(0);
                mSyncVideoEntryCountLiveData.postValue(0);
                mSyncPhotoEntryProgressLiveData.postValue(0);
                mSyncVideoEntryProgressLiveData.postValue(0);
                return IdleSyncLiveData;
            } else {
                return mSyncEntryLiveData;
            }
        }));
    }

    /**
     * Assigned in the constructor, although they are declared after it.
     */
    private final LiveData<MediaSyncStage> mMediaSyncStage;
    private final LiveData<Pair<Integer, Integer>> mSyncEntry;

    public LiveData<MediaSyncStage> getMediaSyncStageLiveData() {
        return mMediaSyncStage;
    }

    /**
     * Public; the other setters are package-private.
     */
    public void startMediaSyncStage() {
        mMediaSyncStageLiveData.postValue(MediaSyncStage.Sync);
    }

    /**
     * Zeros the inputs directly, even when nothing observes the stage, unlike the zeros posted
     * from the switchMap.
     */
    void resetMediaSyncStage() {
        mMediaSyncStageLiveData.postValue(MediaSyncStage.Idle);
        mSyncPhotoEntryCountLiveData.postValue(0);
        mSyncVideoEntryCountLiveData.postValue(0);
        mSyncPhotoEntryProgressLiveData.postValue(0);
        mSyncVideoEntryProgressLiveData.postValue(0);
    }

    /**
     * Emits (total items, items done) during Sync and (0, 0) when idle.
     */
    LiveData<Pair<Integer, Integer>> getSyncEntryLiveData() {
        return mSyncEntry;
    }

    /**
     * Because postValue is used, several calls made before the main thread runs deliver only the
     * last value.
     */
    void setSyncPhotoTotal(int total) {
        mSyncPhotoEntryCountLiveData.postValue(total);
    }

    void setSyncVideoTotal(int total) {
        mSyncVideoEntryCountLiveData.postValue(total);
    }

    void setSyncPhotoProgress(int progress) {
        mSyncPhotoEntryProgressLiveData.postValue(progress);
    }

    void setSyncVideoProgress(int progress) {
        mSyncVideoEntryProgressLiveData.postValue(progress);
    }
}
