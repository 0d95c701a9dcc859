/*
 * View model that exposes box and phone lists from BoxRepository as LiveData, plus a Boolean flag
 * held locally. Both list LiveData objects are fetched once in the constructor, so every observer
 * shares them. Writes go straight to the repository. updatePhoneName forwards only when the phone
 * list already holds at least one entry.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class BoxDataViewModel extends AndroidViewModel {
    private final BoxRepository mBoxRepository;
    private final LiveData<List<BoxDataEntity>> cachedData;
    private final LiveData<List<PhoneDataEntity>> cachedPhoneDataList;

    private final MutableLiveData<Boolean> newIntentFlagLiveData;

    @Inject
    public BoxDataViewModel(Application application, BoxRepository repository) {
        super(application);
        mBoxRepository = repository;
        // Fetched once here, so every getter call returns these same LiveData objects rather than
        // new queries.
        cachedData = mBoxRepository.getBoxListLiveData();
        cachedPhoneDataList = mBoxRepository.getPhoneDataEntityListLiveData();

        // Starts as false. clearNewIntentFlag later sets it to null, not false.
        newIntentFlagLiveData = new MutableLiveData<>(false);
    }

    public LiveData<List<BoxDataEntity>> getBoxDataList() {
        return cachedData;
    }

    public LiveData<List<PhoneDataEntity>> getPhoneDataEntityList() {
        return cachedPhoneDataList;
    }

    public void insertPhoneDataEntity(PhoneDataEntity dataEntity) {
        mBoxRepository.insert(dataEntity);
    }

    public void updatePhoneName(String username) {
        Timber.d("updatePhoneName, %s", username);
        // getValue is null until the LiveData has received data. A null or empty list means the
        // rename is dropped without any notice.
        List<PhoneDataEntity> cachedPhoneDataEntityList = cachedPhoneDataList.getValue();
        if (cachedPhoneDataEntityList != null && !cachedPhoneDataEntityList.isEmpty()) {
            mBoxRepository.updatePhoneName(username);
        }
    }

    public LiveData<Boolean> getNewIntentFlagLiveData() {
        return newIntentFlagLiveData;
    }

    public void setNewIntentFlag(boolean flag) {
        // setValue must be called on the main thread, or LiveData throws.
        newIntentFlagLiveData.setValue(flag);
    }

    public void clearNewIntentFlag() {
        // Sets null rather than false, so observers see a third state and must handle a null
        // Boolean.
        newIntentFlagLiveData.setValue(null);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Timber.d("onCleared");
    }
}
