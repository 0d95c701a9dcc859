/*
 * Single injected access point to the box and phone tables. The constructor opens the shared
 * BoxDatabase, takes its DAO and fetches two LiveData lists once; callers observe these for
 * current rows. Every write method starts a new AsyncTask that makes one DAO call off the main
 * thread and returns nothing, so callers get no result or completion signal and see the effect
 * only through the LiveData. Tasks started one after another run in submission order under
 * AsyncTask's default serial executor.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BoxRepository {

    /**
     * Shared by all write methods; each task keeps its own reference to this same DAO.
     */
    private final PscDaoAccess daoAccess;
    /**
     * Fetched once in the constructor and returned as is on each get call, so every observer
     * shares the same query.
     */
    private LiveData<List<BoxDataEntity>> boxListLiveData;
    private LiveData<List<PhoneDataEntity>> phoneDataEntityList;

    @Inject
    public BoxRepository(Application application) {
        // Uses the application context so the database singleton holds no shorter-lived context.
        daoAccess = BoxDatabase.getInstance(application.getApplicationContext()).daoAccess();
        boxListLiveData = daoAccess.fetchBoxDataEntityList();
        phoneDataEntityList = daoAccess.fetchPhoneDataEntityList();
    }

    public LiveData<List<BoxDataEntity>> getBoxListLiveData() {
        return boxListLiveData;
    }

    public void insert(BoxDataEntity entity) {
        // A fresh task per call, since an AsyncTask instance can be executed only once.
        new InsertAsyncTask(daoAccess).execute(entity);
    }

    public void update(BoxDataEntity entity) {
        new UpdateAsyncTask(daoAccess).execute(entity);
    }

    public void delete(BoxDataEntity entity) {
        new DeleteAsyncTask(daoAccess).execute(entity);
    }

    public void deleteAll() {
        new DeleteAllAsyncTask(daoAccess).execute();
    }

    /**
     * Hands the flag on unchanged to updateModelQi; which rows change is decided by that DAO
     * query.
     */
    public void updateBoxQiCapability(boolean isModelQi) {
        new UpdateQiCapabilityAsyncTask(daoAccess).execute(isModelQi);
    }

    public void updateBoxName(String boxName) {
        new UpdateBoxNameAsyncTask(daoAccess).execute(boxName);
    }


    public LiveData<List<PhoneDataEntity>> getPhoneDataEntityListLiveData() {
        return phoneDataEntityList;
    }

    /**
     * Phone rows use the same fire-and-forget pattern as box rows, with their own tasks and DAO
     * methods.
     */
    public void insert(PhoneDataEntity entity) {
        new InsertPhoneDataEntityAsyncTask(daoAccess).execute(entity);
    }

    public void update(PhoneDataEntity entity) {
        new UpdatePhoneDataEntityAsyncTask(daoAccess).execute(entity);
    }

    public void delete(PhoneDataEntity entity) {
        new DeletePhoneDataEntityAsyncTask(daoAccess).execute(entity);
    }

    public void deleteAllPhoneDataEntity() {
        new DeleteAllPhoneDataEntityAsyncTask(daoAccess).execute();
    }

    public void updatePhoneName(String updateBoxName) {
        new UpdatePhoneDataEntityNameAsyncTask(daoAccess).execute(updateBoxName);
    }


    /**
     * Like every task below, this is static and holds only the DAO, not the repository;
     * doInBackground reads element 0 of its arguments, so execute must get at least one value or
     * it throws on the background thread.
     */
    private static class UpdatePhoneDataEntityNameAsyncTask extends AsyncTask<String, Void, Void> {
        private final PscDaoAccess daoAccess;

        UpdatePhoneDataEntityNameAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final String... params) {
            daoAccess.updatePhoneName(params[0]);
            return null;
        }
    }

    /**
     * Reads no argument, so the repository calls execute with none.
     */
    private static class DeleteAllPhoneDataEntityAsyncTask extends AsyncTask<Void, Void, Void> {
        private final PscDaoAccess daoAccess;

        DeleteAllPhoneDataEntityAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            daoAccess.deleteAllPhoneDataEntity();
            return null;
        }
    }

    private static class DeletePhoneDataEntityAsyncTask extends AsyncTask<PhoneDataEntity, Void, Void> {
        private final PscDaoAccess daoAccess;

        DeletePhoneDataEntityAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final PhoneDataEntity... phoneDataEntities) {
            daoAccess.deletePhoneDataEntity(phoneDataEntities[0]);
            return null;
        }
    }

    private static class UpdatePhoneDataEntityAsyncTask extends AsyncTask<PhoneDataEntity, Void, Void> {
        private final PscDaoAccess daoAccess;

        UpdatePhoneDataEntityAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final PhoneDataEntity... phoneDataEntities) {
            daoAccess.updatePhoneDataEntity(phoneDataEntities[0]);
            return null;
        }
    }

    private static class InsertPhoneDataEntityAsyncTask extends AsyncTask<PhoneDataEntity, Void, Void> {
        private final PscDaoAccess daoAccess;

        InsertPhoneDataEntityAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final PhoneDataEntity... phoneDataEntities) {
            daoAccess.insertPhoneDataEntity(phoneDataEntities[0]);
            return null;
        }
    }


    private static class UpdateBoxNameAsyncTask extends AsyncTask<String, Void, Void> {
        private final PscDaoAccess daoAccess;

        UpdateBoxNameAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final String... params) {
            daoAccess.updateBoxName(params[0]);
            return null;
        }
    }

    /**
     * Receives the boxed flag from updateBoxQiCapability and forwards element 0 unchanged.
     */
    private static class UpdateQiCapabilityAsyncTask extends AsyncTask<Boolean, Void, Void> {
        private final PscDaoAccess daoAccess;

        UpdateQiCapabilityAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final Boolean... params) {
            daoAccess.updateModelQi(params[0]);
            return null;
        }
    }


    /**
     * Reads no argument; the whole box table work is done in a single DAO call.
     */
    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {
        private final PscDaoAccess daoAccess;

        DeleteAllAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            daoAccess.deleteAllBoxDataEntity();
            return null;
        }
    }

    private static class DeleteAsyncTask extends AsyncTask<BoxDataEntity, Void, Void> {
        private final PscDaoAccess daoAccess;

        DeleteAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final BoxDataEntity... boxDataEntities) {
            daoAccess.deleteBoxDataEntity(boxDataEntities[0]);
            return null;
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<BoxDataEntity, Void, Void> {
        private final PscDaoAccess daoAccess;

        UpdateAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final BoxDataEntity... boxDataEntities) {
            daoAccess.updateBoxDataEntity(boxDataEntities[0]);
            return null;
        }
    }

    /**
     * Insert, update and delete tasks for box rows differ only in the DAO method they call.
     */
    private static class InsertAsyncTask extends AsyncTask<BoxDataEntity, Void, Void> {
        private final PscDaoAccess daoAccess;

        InsertAsyncTask(PscDaoAccess daoAccess) {
            this.daoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(final BoxDataEntity... boxDataEntities) {
            daoAccess.insertBoxDataEntity(boxDataEntities[0]);
            return null;
        }
    }
}
