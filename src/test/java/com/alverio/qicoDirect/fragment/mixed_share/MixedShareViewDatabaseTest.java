/*
 * Drives the media-share Room database through its DAO as the sync and share code would. Each test
 * first loads fake MediaStore rows with syncMedia, then reads back items, day groups, selections
 * or share records. Every DAO call goes through call or run, which submit work to one
 * single-thread executor and block until it finishes, so database steps run one at a time and in
 * the written order. LiveData queries are read with await, which pumps the main looper until Room
 * delivers a matching value. setUp takes the database from getInstance, and tearDown closes it and
 * clears the static mInstance field.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.alverio.qicoDirect.database.ShareRecord;
import com.alverio.qicoDirect.database.ShareStatus;
import com.alverio.qicoDirect.database.SourceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * mixed_share_view.db opened as the app opens it (getInstance, the Requery factory stand-in), driven
 * through the DAO in the order MediaShareItemRepository and MixedSyncMediaStoreAsyncTask call it.
 * Queries run off the main thread, as the repository's executor runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MixedShareViewDatabaseTest {
    /**
     * One day in milliseconds. Offsets of whole days put items into separate day groups.
     */
    private static final long DAY = 86_400_000L;
    /** 2024-01-01T10:00:00Z: items of one day lie seconds apart, so any time zone keeps them on one day. */
    private static final long T0 = 1_704_103_200_000L;

    /**
     * The one worker thread that runs all of a test's DAO calls. Because each call is awaited, a
     * later step always sees the writes of the steps before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MixedShareViewDatabase db;
    private MixedShareViewDaoAccess dao;

    @Before
    public void setUp() {
        db = MixedShareViewDatabase.getInstance(RuntimeEnvironment.getApplication());
        dao = db.daoAccess();
    }

    @After
    public void tearDown() throws Exception {
        executor.shutdown();
        // The database is closed before the static field is cleared, so the instance being dropped
        // is not left open.
        db.close();
        // The field is reached by reflection because it is private. Setting it to null stops the
        // next test's getInstance from finding the instance closed above.
        Field instance = MixedShareViewDatabase.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void mediaStoreSyncAddsNewMediaDropsDeletedOnesAndKeepsTheSelection() throws Exception {
        // Photos 1 to 3 fall on the T0 day, one second apart. Video 10 falls a day earlier with a
        // duration of 5000. That makes the four rows counted next.
        syncMedia(Arrays.asList(photo(1, T0), photo(2, T0 + 1000), photo(3, T0 + 2000)),
                Collections.singletonList(video(10, T0 - DAY, 5000)));
        assertEquals(4, (int) call(dao::readMediaShareItemCount));
        List<MediaShareItem> items = call(() -> dao.readMediaShareItemList(0, 10));
        long idOfPhoto1 = find(items, 1, SourceType.Photo).getId();
        long idOfPhoto2 = find(items, 2, SourceType.Photo).getId();
        MediaShareItem video = find(items, 10, SourceType.Video);
        assertEquals(5000, video.getDuration());
        // Photos 1 and 2 are selected. This lets the test later check that a selection survives a
        // sync only while its media still exists.
        run(() -> dao.insertSelectItem(new SelectItem(idOfPhoto1)));
        run(() -> dao.insertSelectItem(new SelectItem(idOfPhoto2)));

        // Photo 1 was deleted from the phone and photo 4 is new: only 4 is left to read from
        // MediaStore, and no video id at all.
        run(() -> {
            dao.clearMediaStorePhotoId();
            dao.insertMediaStorePhotoIdList(Arrays.asList(new MediaStorePhotoId(2), new MediaStorePhotoId(3), new MediaStorePhotoId(4)));
            // After the current ids are loaded, syncMediaStorePhotoIds leaves only ids the main
            // table lacks. The asserts below show this: of 2, 3 and 4, only 4 remains. Video 10 is
            // already known, so the video id count drops to 0.
            dao.syncMediaStorePhotoIds();
            dao.clearMediaStoreVideoId();
            dao.insertMediaStoreVideoIdList(Collections.singletonList(new MediaStoreVideoId(10)));
            dao.syncMediaStoreVideoIds();
        });
        assertEquals(1, (int) call(dao::readMediaStorePhotoIdCount));
        assertEquals(4, call(() -> dao.readMediaStorePhotoIdList(0, 800)).get(0).getMediaId());
        assertEquals(0, (int) call(dao::readMediaStoreVideoIdCount));
        run(() -> {
            // Only the new photo 4 is inserted as an entity. buildWorkMediaShareItem and
            // syncMainTable then merge it in, and photo 1, which is absent from the id list, is
            // removed.
            dao.insertMediaStoreEntity(Collections.singletonList(photo(4, T0 + 3000)));
            dao.buildWorkMediaShareItem();
            dao.syncMainTable();
            dao.clearMediaStoreEntity();
        });

        items = call(() -> dao.readMediaShareItemList(0, 10));
        assertEquals(4, items.size());
        // Newest first: photo 4 (T0+3000), then 3 and 2, then video 10 from the previous day.
        assertEquals(Arrays.asList(4L, 3L, 2L, 10L), mediaIds(items));
        // Photo 2 keeps its row id across the sync, so its SelectItem still matches it. The
        // selection of the deleted photo 1 is gone.
        assertEquals(idOfPhoto2, find(items, 2, SourceType.Photo).getId());
        List<SelectItem> selected = call(dao::readSelectItem);
        assertEquals(1, selected.size());
        assertEquals(idOfPhoto2, selected.get(0).getId());
    }

    @Test
    public void mediaIsPagedNewestDayFirstWithPaddedDayGroups() throws Exception {
        // Three days are loaded. Day T0 holds photos 1 and 2, the day before holds video 10, and
        // two days before holds photos 3 to 7.
        syncMedia(Arrays.asList(photo(1, T0), photo(2, T0 + 30_000),
                        photo(3, T0 - 2 * DAY), photo(4, T0 - 2 * DAY + 1000), photo(5, T0 - 2 * DAY + 2000),
                        photo(6, T0 - 2 * DAY + 3000), photo(7, T0 - 2 * DAY + 4000)),
                Collections.singletonList(video(10, T0 - DAY, 0)));

        List<MediaShareItemEx> page = call(() -> dao.readMediaShareItemExList(0, 100));
        // Within a day the later item comes first, so photo 2 (T0+30s) precedes photo 1.
        assertEquals(Arrays.asList(2L, 1L, 10L, 7L, 6L, 5L, 4L, 3L), mediaIdsEx(page));
        for (MediaShareItemEx item : page) {
            // get_day is in seconds while dateTaken is in milliseconds, so day*1000 must lie at or
            // before the item and less than a day before it.
            long offset = item.getDateTaken() - item.get_day() * 1000;
            assertTrue("day is the local day's start in seconds", offset >= 0 && offset < DAY);
        }
        assertEquals(page.get(0).get_day(), page.get(1).get_day());
        // The arguments are offset then count: (3, 2) returns positions 3 and 4 of the full page,
        // which are photos 7 and 6.
        assertEquals(page.subList(3, 5), call(() -> dao.readMediaShareItemExList(3, 2)));

        assertEquals(3, (int) call(dao::readGroupCount));
        List<GroupData> groups = call(() -> dao.readGroupItemList(0, 800));
        // cnt, padding, paddingHeaderIndex, cumulative, cumulativePadding, groupIndex, headerIndex
        assertGroup(groups.get(0), page.get(0).get_day(), 2, 2, 0, 0, 0, 1, 0);
        assertGroup(groups.get(1), page.get(2).get_day(), 1, 3, 5, 2, 2, 2, 3);
        assertGroup(groups.get(2), page.get(3).get_day(), 5, 3, 10, 3, 5, 3, 5);

        // In the padded layout, group 0 has its header at 0, items at 1–2 and padding at 3–4.
        // Group 1 has its header at 5 and runs through 9, and group 2 starts at 10. So 4, 9 and 10
        // map to groups 0, 1 and 2.
        assertEquals(groups.get(0), call(() -> dao.locateGroupDataFromPaddingPosition(4)));
        assertEquals(groups.get(1), call(() -> dao.locateGroupDataFromPaddingPosition(9)));
        assertEquals(groups.get(2), call(() -> dao.locateGroupDataFromPaddingPosition(10)));
        // Without padding, positions run header 0, items 1–2, header 3, item 4, so position 4
        // belongs to group 1.
        assertEquals(groups.get(1), call(() -> dao.locateGroupDataFromPosition(4)));
        // The newer day is passed first, and both bounding groups come back.
        assertEquals(groups.subList(1, 3), call(() -> dao.readGroupItemListRange(groups.get(1).getDay(), groups.get(2).getDay())));
    }

    @Test
    public void itemAndDaySelectionDriveGroupFlagsAndSelectionStatus() throws Exception {
        // Two photos fall on day T0 and one on the previous day. In the page, index 0 is photo 2,
        // index 1 is photo 1 and index 2 is photo 3.
        syncMedia(Arrays.asList(photo(1, T0), photo(2, T0 + 1000), photo(3, T0 - DAY)), Collections.emptyList());
        List<MediaShareItemEx> page = call(() -> dao.readMediaShareItemExList(0, 10));
        long day = page.get(0).get_day();
        long otherDay = page.get(2).get_day();
        long itemId = page.get(0).getId();

        // The LiveData queries are created before any selection, so await sees each change as Room
        // re-runs them.
        LiveData<SelectItem> selectItem = dao.loadSelectItem(itemId);
        LiveData<GroupSelectItem> group = dao.loadGroupSelectItem(day);
        LiveData<SelectionStatus> status = dao.loadAllSelectionStatus();

        run(() -> dao.insertSelectItem(new SelectItem(itemId)));
        assertEquals(itemId, await(selectItem, v -> v != null).getId());
        // Selecting a single item of the day already yields a non-null group row, with flag 0.
        assertEquals(0, await(group, v -> v != null).getFlag());
        assertEquals(1, await(status, v -> v != null && v.getMarks() == 1).getMarks());
        assertEquals(Arrays.asList(1, 0, 0), selectFlags(call(() -> dao.readMediaShareItemExList(0, 10))));

        // Selecting the whole day sets the group flag to 1 and marks both of that day's items, so
        // marks reaches 2 and the select flags become 1,1,0.
        run(() -> dao.insertSelectItemOfDay(day));
        assertEquals(1, await(group, v -> v != null && v.getFlag() == 1).getFlag());
        await(status, v -> v != null && v.getMarks() == 2);
        // Only day has a group selection row, so the range query over both days returns just that
        // one row.
        List<GroupSelectItem> inRange = call(() -> dao.readGroupSelectItemList(day, otherDay));
        assertEquals(1, inRange.size());
        assertEquals(day, inRange.get(0).getDay());
        assertEquals(Arrays.asList(1, 1, 0), selectFlags(call(() -> dao.readMediaShareItemExList(0, 10))));

        // Removing the item's selection nulls its row but leaves the group row, with its flag back
        // at 0.
        run(() -> dao.deleteSelectItem(itemId));
        assertNull(await(selectItem, v -> v == null));
        assertEquals(0, await(group, v -> v != null && v.getFlag() == 0).getFlag());

        run(() -> dao.deleteSelectItemOfDay(day));
        // deleteSelectItemOfDay removes the group row itself, so the group LiveData goes to null.
        assertNull(await(group, v -> v == null));
        run(() -> dao.insertSelectItemOfDay(otherDay));
        assertEquals(1, call(dao::readGroupSelectItems).size());
        // clearSelectItem also empties the group selection rows, as the check after the marks
        // reaching 0 shows.
        run(dao::clearSelectItem);
        assertEquals(0, await(status, v -> v != null && v.getMarks() == 0).getMarks());
        assertTrue(call(dao::readGroupSelectItems).isEmpty());
    }

    @Test
    public void selectionAndIntentSharesBecomeShareRecords() throws Exception {
        // Photo 1 is 1000 bytes and video 10 is 2000 bytes. Only the photo is selected, so the
        // video never becomes a record.
        syncMedia(Collections.singletonList(photo(1, T0)), Collections.singletonList(video(10, T0 - DAY, 0)));
        long photoItemId = call(() -> dao.readMediaShareItemList(0, 10)).get(0).getId();
        run(() -> dao.insertSelectItem(new SelectItem(photoItemId)));
        // createShareTask consumes the selection: the next line expects it empty.
        run(dao::createShareTask);
        assertTrue(call(dao::readSelectItem).isEmpty());
        Uri uri = Uri.parse("content://com.example.files/doc/7");
        // An intent share of 300 bytes, stored as a URI that has no MediaStore id.
        run(() -> dao.insertIntentShareEntity(Collections.singletonList(new IntentShareEntity(uri, 300))));

        // The order MediaShareItemRepository.buildShareRecordTable runs them in.
        int count = call(() -> {
            dao.clearShareRecordTable();
            dao.buildShareRecordFromShareEntity();
            dao.clearShareEntityTable();
            dao.buildShareRecordFromIntentShareEntity();
            dao.clearIntentShareTask();
            return dao.readShareRecordCount();
        });
        // Two records result: the selected photo and the intent file.
        assertEquals(2, count);
        List<ShareRecord> records = call(() -> dao.readShareRecordList(0, 10));
        ShareRecord photo = records.get(0);
        assertEquals(SourceType.Photo, photo.getSourceType());
        assertEquals(1, photo.getMediaId());
        assertEquals(1000, photo.getSize());
        assertEquals(ShareStatus.NotSent, photo.getShareStatus());
        ShareRecord file = records.get(1);
        assertEquals(SourceType.Others, file.getSourceType());
        assertEquals(uri.toString(), file.getUriString());
        assertEquals(300, file.getSize());
        // 1000 from the photo plus 300 from the file gives 1300.
        assertEquals(1300, (long) call(dao::readShareRecordTotalBytes));
        assertEquals(records.subList(1, 2), call(() -> dao.readShareRecordList(1, 10)));
        // A second build finds the sources cleared.
        assertEquals(0, (int) call(() -> {
            dao.clearShareRecordTable();
            dao.buildShareRecordFromShareEntity();
            dao.buildShareRecordFromIntentShareEntity();
            return dao.readShareRecordCount();
        }));
    }

    @Test
    public void shareProgressFollowsRecordStatusAndSentBytes() throws Exception {
        // Two intent shares of 10 and 20 bytes become the only two share records.
        run(() -> dao.insertIntentShareEntity(Arrays.asList(
                new IntentShareEntity(Uri.parse("content://a/1"), 10), new IntentShareEntity(Uri.parse("content://a/2"), 20))));
        run(dao::buildShareRecordFromIntentShareEntity);
        List<ShareRecord> records = call(() -> dao.readShareRecordList(0, 10));
        LiveData<ProgressShareRecord> progress = dao.loadShareRecordProgressData();
        // Progress counts all records in total and only Complete records as transferred, so it
        // starts at 2 and 0.
        assertEquals(0, await(progress, v -> v != null && v.getTotal() == 2).getTransferred());

        // The sent-byte count is stored as the record's transferred size, separately from its
        // status.
        run(() -> dao.updateShareRecordSize(records.get(0).getId(), 10));
        run(() -> dao.updateShareRecord(records.get(0).getId(), ShareStatus.Complete));
        // Marking the first record Complete moves transferred to 1 while total stays 2.
        assertEquals(2, await(progress, v -> v != null && v.getTransferred() == 1).getTotal());
        ShareRecord sent = call(() -> dao.readShareRecordList(0, 1)).get(0);
        assertEquals(ShareStatus.Complete, sent.getShareStatus());
        assertEquals(10, sent.getTransferredSize());
    }

    /** One run of MixedSyncMediaStoreAsyncTask's database steps over the given MediaStore rows. */
    private void syncMedia(List<MediaStoreEntity> photos, List<MediaStoreEntity> videos) throws Exception {
        // The photo and video id tables are rebuilt from the given rows. Each sync call keeps only
        // ids the main table lacks, and since syncMedia opens each test, every id is new; the two
        // asserts below rely on that.
        run(() -> {
            dao.clearMediaStoreEntity();
            dao.clearMediaStorePhotoId();
            List<MediaStorePhotoId> photoIds = new ArrayList<>();
            for (MediaStoreEntity entity : photos) {
                photoIds.add(new MediaStorePhotoId(entity.getMediaId()));
            }
            dao.insertMediaStorePhotoIdList(photoIds);
            dao.syncMediaStorePhotoIds();
            dao.clearMediaStoreVideoId();
            List<MediaStoreVideoId> videoIds = new ArrayList<>();
            for (MediaStoreEntity entity : videos) {
                videoIds.add(new MediaStoreVideoId(entity.getMediaId()));
            }
            dao.insertMediaStoreVideoIdList(videoIds);
            dao.syncMediaStoreVideoIds();
        });
        assertEquals(photos.size(), (int) call(dao::readMediaStorePhotoIdCount));
        assertEquals(videos.size(), (int) call(dao::readMediaStoreVideoIdCount));
        run(() -> {
            // All given rows are inserted, not just the ids left above, and then merged. The
            // entity table is cleared afterwards so the next sync starts empty.
            dao.insertMediaStoreEntity(photos);
            dao.insertMediaStoreEntity(videos);
            dao.buildWorkMediaShareItem();
            dao.syncMainTable();
            dao.clearMediaStoreEntity();
        });
    }

    private static MediaStoreEntity photo(long mediaId, long dateTaken) {
        // A photo row of 1000 bytes with no duration. The two middle fields get dateTaken
        // converted to seconds.
        return new MediaStoreEntity(mediaId, dateTaken, dateTaken / 1000, dateTaken / 1000, 1000, 0, SourceType.Photo);
    }

    private static MediaStoreEntity video(long mediaId, long dateTaken, long duration) {
        // Like photo but 2000 bytes, with the given duration and the Video type.
        return new MediaStoreEntity(mediaId, dateTaken, dateTaken / 1000, dateTaken / 1000, 2000, duration, SourceType.Video);
    }

    private static MediaShareItem find(List<MediaShareItem> items, long mediaId, SourceType type) {
        for (MediaShareItem item : items) {
            if (item.getMediaId() == mediaId && item.getSourceType() == type) {
                return item;
            }
        }
        // Throwing AssertionError makes a missing item fail the test and name the media id.
        throw new AssertionError("no item " + mediaId);
    }

    private static List<Long> mediaIds(List<MediaShareItem> items) {
        List<Long> ids = new ArrayList<>();
        for (MediaShareItem item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    private static List<Long> mediaIdsEx(List<MediaShareItemEx> items) {
        List<Long> ids = new ArrayList<>();
        for (MediaShareItemEx item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    private static List<Integer> selectFlags(List<MediaShareItemEx> items) {
        List<Integer> flags = new ArrayList<>();
        for (MediaShareItemEx item : items) {
            flags.add(item.getSelectFlag());
        }
        return flags;
    }

    /**
     * The parameter order matches the column comment in the paging test.
     */
    private static void assertGroup(GroupData group, long day, int cnt, int padding, int paddingHeaderIndex,
                                    int cumulative, int cumulativePadding, int groupIndex, int headerIndex) {
        assertEquals(day, group.getDay());
        assertEquals(cnt, group.getCnt());
        assertEquals(padding, group.getPadding());
        assertEquals(paddingHeaderIndex, group.getPaddingHeaderIndex());
        assertEquals(cumulative, group.getCumulative());
        assertEquals(cumulativePadding, group.getCumulativePadding());
        assertEquals(groupIndex, group.getGroupIndex());
        assertEquals(headerIndex, group.getHeaderIndex());
    }

    private <T> T call(Callable<T> callable) throws Exception {
        // Blocks the test thread until the executor has run the callable. A failure inside comes
        // back wrapped in ExecutionException and fails the test.
        return executor.submit(callable).get();
    }

    private void run(Runnable runnable) throws Exception {
        // Same as call for work with no result, keeping the same one-thread order.
        executor.submit(runnable).get();
    }

    /** Observes on the main thread until Room has delivered a value that passes the check. */
    private static <T> T await(LiveData<T> liveData, Predicate<T> check) throws InterruptedException {
        // The delivered flag tells a delivered null from no delivery at all. This matters because
        // some checks wait for a null value.
        AtomicBoolean delivered = new AtomicBoolean();
        AtomicReference<T> value = new AtomicReference<>();
        Observer<T> observer = v -> {
            value.set(v);
            delivered.set(true);
        };
        // observeForever needs no lifecycle owner, and the observer is always removed in finally.
        liveData.observeForever(observer);
        try {
            // Up to 500 rounds of idling the main looper, where LiveData dispatches, followed by
            // 10 ms sleeps, give Room's background query about five seconds to deliver.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (delivered.get() && check.test(value.get())) {
                    return value.get();
                }
                Thread.sleep(10);
            }
            fail("no matching value from " + liveData + ", last " + value.get());
            return null;
        } finally {
            liveData.removeObserver(observer);
        }
    }
}
