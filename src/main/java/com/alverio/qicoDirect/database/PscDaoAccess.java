/*
 * Declares data access for two stored entity kinds, phone data and box data. Each kind has insert,
 * update, delete, lookup by id, a list query and delete-all, plus name and flag updates that take
 * no id.
 */
package com.alverio.qicoDirect.database;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface PscDaoAccess {

    Long insertPhoneDataEntity(PhoneDataEntity phoneDataEntity);

    void updatePhoneDataEntity(PhoneDataEntity phoneDataEntity);

    void deletePhoneDataEntity(PhoneDataEntity phoneDataEntity);

    /**
     * Lookups return LiveData, so callers get results through observers rather than as a direct
     * value.
     */
    LiveData<PhoneDataEntity> getPhoneDataEntity(int id);

    void updatePhoneName(String phoneName);

    LiveData<List<PhoneDataEntity>> fetchPhoneDataEntityList();

    void deleteAllPhoneDataEntity();

    Long insertBoxDataEntity(BoxDataEntity boxDataEntity);

    void updateBoxDataEntity(BoxDataEntity boxDataEntity);

    void deleteBoxDataEntity(BoxDataEntity boxDataEntity);

    LiveData<BoxDataEntity> getBoxDataEntity(int id);

    void updateBoxName(String boxName);

    void updateModelQi(boolean modelQi);

    LiveData<List<BoxDataEntity>> fetchBoxDataEntityList();

    void deleteAllBoxDataEntity();
}
