/*
 * Drives MediaShareItemRepository and MediaDataModel directly, without the screen. setUp replays a
 * media sync over eight MediaStore rows: seven photos over two days and one video. Each test then
 * reads grid pages, toggles selection, builds share records or imports a shared file. Pages load
 * on a single worker thread, and tearDown closes the MixedShareViewDatabase singleton and clears
 * its static field, so each test syncs into a fresh database.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.alverio.qicoDirect.BackupFileService;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Share screen's data path through MediaShareItemRepository on mixed_share_view.db as the app
 * opens it: the media sync's steps, the paged grid built by MediaDataModel, the selection, the
 * share task and a share from another app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaShareItemRepositoryTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;
    /** 2024-01-01T10:00:00Z: items of one day lie seconds apart, so any time zone keeps them on one day. */
    private static final long T0 = 1_704_103_200_000L;

    /** Paging loads pages off the main thread; so does this test. */
    private final ExecutorService pagingExecutor = Executors.newSingleThreadExecutor();
    private Application application;
    private MediaShareItemRepository repository;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        repository = new MediaShareItemRepository(application);
        // Photos of three days, newest first: 2 on the first, a video on the second, 5 on the third.
        syncMedia(Arrays.asList(photo(1, T0), photo(2, T0 + 30_000),
                photo(3, T0 - 2 * DAY), photo(4, T0 - 2 * DAY + 1000), photo(5, T0 - 2 * DAY + 2000),
                photo(6, T0 - 2 * DAY + 3000), photo(7, T0 - 2 * DAY + 4000)), video(10, T0 - DAY));
    }

    @After
    public void tearDown() throws Exception {
        pagingExecutor.shutdown();
        // The singleton is read and cleared by reflection, so the next test's repository opens the
        // database again.
        Field instance = MixedShareViewDatabase.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        ((MixedShareViewDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    @Test
    public void gridPagesHaveDayHeadersItemsAndPlaceholdersOfFourColumns() throws Exception {
        MediaDataModel model = new MediaDataModel(repository);
        // Offset 0 with length 512 exceeds the 16 cells, so one page holds the whole grid.
        RangeData all = load(model, 0, 512);

        // 8 items, 3 headers and the placeholders that fill the first two days to 4 columns.
        assertEquals(16, all.getTotalCount());
        List<MediaItem> cells = all.getMediaShareItemList();
        assertEquals(Arrays.asList(
                SourceType.Others, SourceType.Photo, SourceType.Photo, SourceType.PlaceHolder, SourceType.PlaceHolder,
                SourceType.Others, SourceType.Video, SourceType.PlaceHolder, SourceType.PlaceHolder, SourceType.PlaceHolder,
                SourceType.Others, SourceType.Photo, SourceType.Photo, SourceType.Photo, SourceType.Photo, SourceType.Photo),
                types(cells));
        // Within a day the order is newest first: 2 before 1, then 7 down to 3.
        assertEquals(Arrays.asList(2L, 1L, 10L, 7L, 6L, 5L, 4L, 3L), mediaIds(cells));
        // Every cell records its own grid position, and items also record their header's position.
        // The last header sits at 10, and the last photo at 15 points back to it and shares its
        // _day.
        MediaShareItemEx lastHeader = cells.get(10).getMediaShareItem();
        assertEquals(10, lastHeader.getPosition());
        assertEquals(lastHeader.get_day(), cells.get(15).getMediaShareItem().get_day());
        assertEquals(10, cells.get(15).getMediaShareItem().getHeaderPosition());
        assertEquals(15, cells.get(15).getMediaShareItem().getPosition());

        // A page that starts inside a day reads the same cells.
        assertEquals(cells.subList(6, 14), load(model, 6, 8).getMediaShareItemList());
    }

    @Test
    public void selectingItemsAndDaysMarksTheGridAndCancelClearsIt() throws Exception {
        MediaDataModel model = new MediaDataModel(repository);
        List<MediaItem> cells = load(model, 0, 16).getMediaShareItemList();
        // Cells 0 and 10 are the first and last day headers, whose _day values key the group
        // calls.
        long firstDay = cells.get(0).getMediaShareItem().get_day();
        long lastDay = cells.get(10).getMediaShareItem().get_day();

        // Cell 6 is the video.
        repository.setItemChecked(cells.get(6).getMediaShareItem().getId(), true);
        repository.setGroupChecked(lastDay, true);
        List<GroupSelectItem> groups = repository.readGroupSelectItemList(firstDay, lastDay);
        // 2 here: the video's day and the last day hold selections, while the first day holds
        // none.
        assertEquals(2, groups.size());
        cells = load(model, 0, 16).getMediaShareItemList();
        // A 1 marks a selected cell: the video's header and video (5, 6), and the last day's
        // header and photos (10 to 15).
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1), selectFlags(cells));

        // Unchecking a single photo drops its day's group flag to 0.
        repository.setItemChecked(cells.get(15).getMediaShareItem().getId(), false);
        assertEquals(0, repository.readGroupSelectItemList(lastDay, lastDay).get(0).getFlag());
        repository.cancelShareTask();
        // After cancelShareTask, no group row remains anywhere in the range.
        assertTrue(repository.readGroupSelectItemList(firstDay, lastDay).isEmpty());
    }

    @Test
    public void shareTaskRecordsTheSelectionAndStartsTheService() throws Exception {
        List<MediaItem> cells = load(new MediaDataModel(repository), 0, 16).getMediaShareItemList();
        // Cell 1 is the first day's newest photo, media id 2.
        repository.setItemChecked(cells.get(1).getMediaShareItem().getId(), true);
        repository.buildShareTask(application);

        // Returns the number of records written: the one selected photo.
        assertEquals(1, repository.buildShareRecordTable());
        ShareRecord record = repository.readShareRecordList(0, 10).get(0);
        assertEquals(SourceType.Photo, record.getSourceType());
        assertEquals(2, record.getMediaId());
        assertEquals(ShareStatus.NotSent, record.getShareStatus());
        // The service start is read from Robolectric's started-service queue.
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(BackupFileService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.alverio.psc.action_share_db", intent.getAction());
    }

    @Test
    public void filesSharedFromAnotherAppBecomeRecordsWithTheirSizes() throws Exception {
        File file = new File(application.getFilesDir(), "shared.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1234]);
        }
        // A file URI; the record keeps its string form and the file's 1234-byte size.
        Uri uri = Uri.fromFile(file);
        repository.insertIntentShareEntity(Collections.singletonList(uri));

        assertEquals(1, repository.buildShareRecordTable());
        ShareRecord record = repository.readShareRecordList(0, 10).get(0);
        assertEquals(SourceType.Others, record.getSourceType());
        assertEquals(uri.toString(), record.getUriString());
        assertEquals(1234, record.getSize());
        assertEquals(1234, repository.readShareTotalBytes());
        // The entities are used up by the build.
        assertEquals(0, repository.buildShareRecordTable());
    }

    /** The repository calls of one MixedSyncMediaStoreAsyncTask run over the given MediaStore rows. */
    private void syncMedia(List<MediaStoreEntity> photos, MediaStoreEntity video) throws Exception {
        // Follows the sync's order. The id tables are cleared, filled and loaded before the entity
        // rows are inserted; then the work table is built and merged into the main table, and the
        // entities are cleared.
        repository.clearMediaStoreEntity();
        repository.clearMediaStorePhotoId();
        List<MediaStorePhotoId> photoIds = new ArrayList<>();
        for (MediaStoreEntity entity : photos) {
            photoIds.add(new MediaStorePhotoId(entity.getMediaId()));
        }
        repository.insertMediaStorePhotoIdList(photoIds);
        repository.loadMediaStorePhotoIds();
        repository.clearMediaStoreVideoId();
        repository.insertMediaStoreVideoIdList(Collections.singletonList(new MediaStoreVideoId(video.getMediaId())));
        repository.loadMediaStoreVideoIds();
        // A limit of 800 exceeds the seven photos, so every id comes back.
        assertEquals(photos.size(), repository.readMediaStorePhotoIdList(0, 800).size());
        assertEquals(1, repository.readMediaStoreVideoIdCount());
        repository.insertMediaStoreEntityList(photos);
        repository.insertMediaStoreEntityList(Collections.singletonList(video));
        repository.buildWorkMediaShareItem();
        repository.syncMainTable();
        repository.clearMediaStoreEntity();
    }

    private RangeData load(MediaDataModel model, int position, int length) throws Exception {
        // get() blocks until the worker returns the page and rethrows its failure wrapped in
        // ExecutionException.
        return pagingExecutor.submit(() -> model.loadData(position, length)).get();
    }

    private static MediaStoreEntity photo(long mediaId, long dateTaken) {
        // dateTaken is given in milliseconds and divided by 1000 for the next two arguments. Photo
        // and video differ only in the last three arguments.
        return new MediaStoreEntity(mediaId, dateTaken, dateTaken / 1000, dateTaken / 1000, 1000, 0, SourceType.Photo);
    }

    private static MediaStoreEntity video(long mediaId, long dateTaken) {
        return new MediaStoreEntity(mediaId, dateTaken, dateTaken / 1000, dateTaken / 1000, 2000, 3000, SourceType.Video);
    }

    private static List<SourceType> types(List<MediaItem> cells) {
        List<SourceType> types = new ArrayList<>();
        for (MediaItem cell : cells) {
            types.add(cell.getMediaShareItem().getSourceType());
        }
        return types;
    }

    private static List<Long> mediaIds(List<MediaItem> cells) {
        List<Long> ids = new ArrayList<>();
        for (MediaItem cell : cells) {
            SourceType type = cell.getMediaShareItem().getSourceType();
            // Headers (Others) and placeholders are skipped, so only photo and video ids are
            // listed.
            if (type == SourceType.Photo || type == SourceType.Video) {
                ids.add(cell.getMediaShareItem().getMediaId());
            }
        }
        return ids;
    }

    private static List<Integer> selectFlags(List<MediaItem> cells) {
        List<Integer> flags = new ArrayList<>();
        for (MediaItem cell : cells) {
            flags.add(cell.getMediaShareItem().getSelectFlag());
        }
        return flags;
    }
}
