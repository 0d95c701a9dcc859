/*
 * Holds the state behind a media share screen. It keeps a paged list of media items built from an
 * injected data source factory, the repository's selection status, and two derived streams for the
 * media sync stage and the stage a sync dialog should show. Item and group selection, selection
 * lookups, and building or cancelling the share task are passed straight to the repository. The
 * paged list is exposed through a mediator that mirrors the paging LiveData, so calling
 * invalidate() on the current data source makes a fresh list arrive through the same getter. The
 * dialog stream depends on both setMediaSyncFlag and setMediaSyncStage.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class ShareViewModel extends AndroidViewModel {

    private final MediaShareItemRepository mMediaShareItemRepository;
    private final LiveData<PagedList<MediaItem>> mLivePagedList;
    private final MediatorLiveData<PagedList<MediaItem>> mListLiveData = new MediatorLiveData<>();
    /**
     * Raw stage input written by setMediaSyncStage; readers get the de-duplicated mMediaSyncStage
     * instead, so setting the same stage twice emits nothing the second time.
     */
    private final MutableLiveData<MediaSyncViewModel.MediaSyncStage> mMediaSyncStageLiveData = new MutableLiveData<>();
    private final LiveData<MediaSyncViewModel.MediaSyncStage> mMediaSyncStage;

    private final LiveData<SelectionStatus> mSelectionStatusLiveData;
    private final LiveData<MediaSyncViewModel.MediaSyncStage> mShowMediaSyncDialog;
    private final MutableLiveData<Boolean> mMediaSyncFlagLiveData = new MutableLiveData<>();

    @Inject
    public ShareViewModel(Application application, MediaShareItemRepository mediaShareItemRepository, MediaDataModel model, MediaShareDataSourceFactory factory) {
        super(application);

        mMediaShareItemRepository = mediaShareItemRepository;
        mSelectionStatusLiveData = mMediaShareItemRepository.loadAllSelectionStatus();

        mMediaSyncStage = Transformations.distinctUntilChanged(mMediaSyncStageLiveData);
        // The flag is de-duplicated before the switch, so repeating a flag does not rebuild the
        // inner source. True follows a fresh LiveData holding Idle; false follows the
        // de-duplicated stage. Example: flag false and stage S emits S; setting true emits Idle,
        // and later stage changes are ignored; setting false again follows the stage and emits its
        // current value, unless that value equals Idle, which the outer distinctUntilChanged
        // drops. A null flag maps to no inner source.
        mShowMediaSyncDialog = Transformations.distinctUntilChanged(Transformations.switchMap(Transformations.distinctUntilChanged(mMediaSyncFlagLiveData), (flag) -> {
            if (flag == null) {
                return null;
            } else if (flag) {
                return new MutableLiveData<>(MediaSyncViewModel.MediaSyncStage.Idle);
            } else {
                return mMediaSyncStage;
            }
        }));

        // Pages hold 128 items, with 128 prefetched ahead and a first load of 4 * 128 = 512. There
        // are no placeholders and no cap on the items kept in memory.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(128)
                .setMaxSize(Integer.MAX_VALUE)
                .setPrefetchDistance(128)
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(4 * 128)
                .build();
        mLivePagedList = new LivePagedListBuilder<>(factory, config).build();

        // Each new PagedList (one per data source, so one after every invalidation) gets an
        // invalidation logging callback before it is forwarded. This source only runs while
        // mListLiveData has an active observer.
        mListLiveData.addSource(mLivePagedList, list -> {
            if (list != null) {
                list.getDataSource().addInvalidatedCallback(new DataSource.InvalidatedCallback() {
                    @Override
                    public void onInvalidated() {
                        Timber.d("onInvalidated");
                    }
                });
            }
            mListLiveData.setValue(list);
        });
    }

    LiveData<PagedList<MediaItem>> getLivePagedList() {
        return mListLiveData;
    }

    void invalidate() {
        Timber.d("invalidate");
        // Reads the paging LiveData directly, which has no value until the list has been observed.
        // In that case nothing is invalidated and only a log line is written. Invalidating makes
        // the builder ask the factory for a new data source and emit a new list through
        // mListLiveData.
        PagedList<MediaItem> value = mLivePagedList.getValue();
        if (value != null) {
            DataSource<?, ?> dataSource = value.getDataSource();
            dataSource.invalidate();
        } else {
            Timber.d("invalidate null");
        }
    }

    LiveData<SelectionStatus> getAllSelectedFlagLiveData() {
        return mSelectionStatusLiveData;
    }

    boolean hasAnySelectedItem() {
        // Reads only the latest cached status, so this returns false before the repository
        // LiveData has delivered a value.
        SelectionStatus selectionStatus = mSelectionStatusLiveData.getValue();
        if (selectionStatus == null) {
            return false;
        }

        return selectionStatus.getMarks() > 0;
    }

    LiveData<SelectItem> loadSelectItem(long mediaId) {
        return mMediaShareItemRepository.loadSelectItem(mediaId);
    }

    void setItemChecked(long mediaId, boolean checked) {
        mMediaShareItemRepository.setItemChecked(mediaId, checked);
    }

    LiveData<List<GroupSelectItem>> loadGroupSelectItemList() {
        return mMediaShareItemRepository.loadGroupSelectItemList();
    }

    LiveData<GroupSelectItem> loadGroupSelectItem(long date) {
        return mMediaShareItemRepository.loadGroupSelectItem(date);
    }

    void setGroupChecked(long date, boolean checked) {
        mMediaShareItemRepository.setGroupChecked(date, checked);
    }

    LiveData<Boolean> buildShareTask(Application application) {
        return mMediaShareItemRepository.buildShareTask(application);
    }

    void cancelShareTask() {
        mMediaShareItemRepository.cancelShareTask();
    }

    LiveData<MediaSyncViewModel.MediaSyncStage> getMediaSyncStageLiveData() {
        return mMediaSyncStage;
    }

    public void setMediaSyncStage(MediaSyncViewModel.MediaSyncStage mediaSyncStage) {
        mMediaSyncStageLiveData.setValue(mediaSyncStage);
    }

    LiveData<MediaSyncViewModel.MediaSyncStage> getShowMediaSyncDialogLiveData() {
        return mShowMediaSyncDialog;
    }

    void setMediaSyncFlag(boolean flag) {
        mMediaSyncFlagLiveData.setValue(flag);
    }
}
