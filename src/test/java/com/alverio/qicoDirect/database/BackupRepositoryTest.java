/*
 * Drives BackupRepository through the backup data flow on the application context and checks what
 * each stage leaves behind. The helper scan runs the local half: it stages the MediaStore ids and
 * stores one uuid row for each of four media items. Each test then feeds a server answer and
 * checks the counts, pages, totals, LiveData progress and rows returned to the sender. A fresh
 * repository is built before every test, and the BackupDatabase singleton is closed after each
 * one.
 */
package com.alverio.qicoDirect.database;

import static com.alverio.qicoDirect.database.LiveDataAwait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Runs the repository calls of one backup in the order the socket tasks make them: clear, stage
 * the MediaStore ids, store the uuid rows, write the scan header, store the server's list, then
 * send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupRepositoryTest {
    /**
     * Name-based UUIDs built from fixed bytes, so every scan produces the same identifiers and a
     * rescan can be matched against the first.
     */
    private static final UUID PHOTO_A = UUID.nameUUIDFromBytes("a".getBytes());
    private static final UUID PHOTO_B = UUID.nameUUIDFromBytes("b".getBytes());
    private static final UUID PHOTO_C = UUID.nameUUIDFromBytes("c".getBytes());
    private static final UUID VIDEO_D = UUID.nameUUIDFromBytes("d".getBytes());

    private BackupRepository repository;

    @Before
    public void setUp() {
        repository = new BackupRepository(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() throws Exception {
        // Closes the BackupDatabase instance held in its static field INSTANCE once each test
        // finishes.
        LiveDataAwait.closeSingleton(BackupDatabase.class, "INSTANCE");
    }

    private void scan() throws Exception {
        // Clears the previous server answer first; otherwise the rescan test would insert
        // PHOTO_A's server record a second time on top of the first.
        repository.clearServerUuidRecordList();

        // BackupMediaStoreTask: stage the ids, then read them back in pages.
        repository.clearBackupPhotoIdList();
        repository.insertBackupPhotoIdList(Arrays.asList(new BackupPhotoId(10), new BackupPhotoId(11), new BackupPhotoId(12)));
        assertTrue(repository.buildBackupPhotoIdList());
        assertEquals(3, repository.readBackupPhotoIdCount());
        // The first argument is an offset and the second a limit: offset 1 skips id 10 and returns
        // 11 and 12 in ascending order, within a limit of 800.
        List<BackupPhotoId> ids = repository.readBackupPhotoIdList(1, 800);
        assertEquals(Arrays.asList(11L, 12L), Arrays.asList(ids.get(0).getMediaId(), ids.get(1).getMediaId()));
        // The staging table is emptied once it has been read, which is why the first test finds a
        // count of 0 after scan.
        repository.clearBackupPhotoIdList();

        // Constructor order is media id, date taken, size, source type, uuid and name, as the
        // getters checked later confirm.
        repository.insertUuidEntityList(Arrays.asList(
                new SimpleUuidEntity(10, 1000L, 100, SourceType.Photo, PHOTO_A, "a.jpg"),
                new SimpleUuidEntity(11, 2000L, 200, SourceType.Photo, PHOTO_B, "b.jpg"),
                new SimpleUuidEntity(12, 3000L, 300, SourceType.Photo, PHOTO_C, "c.jpg"),
                new SimpleUuidEntity(20, 4000L, 400, SourceType.Video, VIDEO_D, "d.mp4")));
    }

    @Test
    public void scanStoresTheMediaAndTheServerListDecidesWhatIsSent() throws Exception {
        scan();
        assertEquals(0, repository.readBackupPhotoIdCount());

        // ScanHeaderFileBuilder: every photo row of the type, newest first, paged by position.
        assertEquals(3, repository.readSimpleUuidListCountOfType(SourceType.Photo));
        assertEquals(1, repository.readSimpleUuidListCountOfType(SourceType.Video));
        // Photos are ordered newest first by date taken: offset 0 with limit 2 gives C (3000) then
        // B (2000), and offset 2 leaves only A.
        List<SimpleUuidEntity> page1 = repository.readSimpleUuidListOfType(SourceType.Photo, 0, 2);
        List<SimpleUuidEntity> page2 = repository.readSimpleUuidListOfType(SourceType.Photo, 2, 2);
        assertEquals(Arrays.asList(PHOTO_C, PHOTO_B), Arrays.asList(page1.get(0).getUuid(), page1.get(1).getUuid()));
        assertEquals(1, page2.size());
        assertEquals(PHOTO_A, page2.get(0).getUuid());
        assertEquals("a.jpg", page2.get(0).getName());
        assertEquals(100, page2.get(0).getSize());
        assertEquals(1000L, page2.get(0).getDateTaken());

        // ScanResponseCallback: the server lists what it still needs, with the bytes it holds.
        repository.insertServerUuidEntityList(Arrays.asList(new ServerUuidRecord(PHOTO_B, 50), new ServerUuidRecord(VIDEO_D, 0)));
        // Only uuids named by the server become pending, and each takes the server's byte count; A
        // and C are not named, so they are not pending.
        repository.updateUuidEntityFromServerUuidEntity();

        assertEquals(2, repository.readUuidListCountOfNotSent());
        assertEquals(1, repository.readPhotoPending());
        assertEquals(1, repository.readVideoPending());
        BackupInfo info = repository.readBackupInfo();
        assertEquals(1, info.getPhotoPending());
        assertEquals(0, info.getPhotoCompleted());
        assertEquals(1, info.getVideoTotal());
        // Total bytes count pending rows only: 200 is B alone, not A + B + C = 600.
        assertEquals(200, info.getPhotoTotalBytes());
        assertEquals(400, info.getVideoTotalBytes());

        // SocketTaskWrapperBackup reads the files to send with where to resume.
        List<UuidEntity> photos = repository.readPhotoUuidList(0, 800);
        assertEquals(1, photos.size());
        UuidEntity photo = photos.get(0);
        assertEquals(PHOTO_B, photo.getUuid());
        assertEquals(11, photo.getMediaId());
        // The server's 50 bytes come back as the offset at which sending should resume.
        assertEquals(50, photo.getServerSize());
        assertEquals(SourceType.Photo, photo.getSourceType());
        assertEquals(BackupStatus.NotSent, photo.getBackupStatus());
        List<UuidEntity> videos = repository.readVideoUuidList(0, 800);
        assertEquals(VIDEO_D, videos.get(0).getUuid());
    }

    @Test
    public void sentFilesShowInTheProgressViewsAndCounts() throws Exception {
        scan();
        repository.insertServerUuidEntityList(Arrays.asList(new ServerUuidRecord(PHOTO_A, 0), new ServerUuidRecord(PHOTO_B, 0), new ServerUuidRecord(VIDEO_D, 0)));
        repository.updateUuidEntityFromServerUuidEntity();

        // Blocks until the LiveData emits a value that satisfies the predicate and returns that
        // value; the total is 2 because the server named A and B.
        ProgressBackupPhoto photoProgress = await(repository.loadPhotoBackupRecordProgressData(), p -> p.getTotalPhoto() == 2);
        assertEquals(0, photoProgress.getTransferredPhoto());
        ProgressBackupVideo videoProgress = await(repository.loadVideoBackupRecordProgressData(), p -> p.getTotalVideo() == 1);
        assertEquals(0, videoProgress.getTransferredVideo());

        UuidEntity first = repository.readPhotoUuidList(0, 800).get(0);
        // The size is written before the status, so the completed row also carries the 60 bytes
        // now on the server.
        repository.updateBackupSize(first, 60);
        repository.updateBackupStatus(first, BackupStatus.Complete);

        photoProgress = await(repository.loadPhotoBackupRecordProgressData(), p -> p.getTransferredPhoto() == 1);
        assertEquals(2, photoProgress.getTotalPhoto());
        BackupInfo info = repository.readBackupInfo();
        assertEquals(1, info.getPhotoCompleted());
        // Pending counts only the rows that are not yet complete, so one completion moves a photo
        // from pending to completed while the total stays at 2.
        assertEquals(1, info.getPhotoPending());
        assertEquals(1, repository.readPhotoPending());

        // The completed row stays in the list, so the sender's positions do not shift.
        List<UuidEntity> photos = repository.readPhotoUuidList(0, 800);
        assertEquals(2, photos.size());
        assertEquals(BackupStatus.Complete, photos.get(0).getBackupStatus());
        assertEquals(60, photos.get(0).getServerSize());
    }

    @Test
    public void aNewScanStartsFromEmptyTables() throws Exception {
        scan();
        repository.insertServerUuidEntityList(Collections.singletonList(new ServerUuidRecord(PHOTO_A, 0)));
        repository.updateUuidEntityFromServerUuidEntity();

        // The same media and the same server answer again: no doubled rows, no refused insert.
        scan();
        repository.insertServerUuidEntityList(Collections.singletonList(new ServerUuidRecord(PHOTO_A, 10)));
        repository.updateUuidEntityFromServerUuidEntity();

        // Still 3 photo rows after the rescan, so the uuid rows are not doubled.
        assertEquals(3, repository.readSimpleUuidListCountOfType(SourceType.Photo));
        assertEquals(1, repository.readUuidListCountOfNotSent());
        // The second answer's 10 bytes replace the first answer's 0, so the pending row reflects
        // the latest server list.
        assertEquals(10, repository.readPhotoUuidList(0, 800).get(0).getServerSize());
    }
}
