/*
 * Runs FetchFileRepository through one PC file download. The file list is inserted, and its count
 * and byte total are read right away. The progress LiveData is then awaited while one file's size
 * and status are updated, and finally the table is cleared. The @After step closes
 * BackupDatabase's static INSTANCE, so the next test starts on a new database.
 */
package com.alverio.qicoDirect.database;

import static com.alverio.qicoDirect.database.LiveDataAwait.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FetchFileRepositoryTest {
    @After
    public void closeDatabase() throws Exception {
        LiveDataAwait.closeSingleton(BackupDatabase.class, "INSTANCE");
    }

    @Test
    public void storesThePcFileListAndTracksTheDownload() throws Exception {
        FetchFileRepository repository = new FetchFileRepository(RuntimeEnvironment.getApplication());

        // SocketTaskWrapperGetPcFile: the PC's file list, then one file fetched.
        repository.insertFetchFileEntityList(Arrays.asList(
                new FetchFileEntity("u1", "a.txt", 10, 1000L, 2),
                new FetchFileEntity("u2", "b.txt", 30, 2000L, 2)));
        // The byte total is the sum of the sizes: 10 + 30 = 40.
        assertEquals(2, repository.readFetchFileEntityCount());
        assertEquals(40, repository.readFetchFileTotalBytes());

        // The arguments are an offset and a limit. (0, 10) returns both rows in insertion order,
        // and (1, 10) below skips the first, so its head is "u2".
        List<FetchFileEntity> files = repository.readFetchFileEntityList(0, 10);
        FetchFileEntity first = files.get(0);
        assertEquals("u1", first.getUuid());
        assertEquals("a.txt", first.getName());
        assertEquals(10, first.getSize());
        assertEquals(1000L, first.getDate());
        assertEquals(2, first.getFileType());
        // Nothing set this status, so a new entity starts as NotReceived; the constructor's last
        // argument is the file type, 2 here.
        assertEquals(FetchStatus.NotReceived, first.getFetchStatus());
        assertEquals("u2", repository.readFetchFileEntityList(1, 10).get(0).getUuid());

        // Progress counts files: the total is the 2 rows, and transferred is 0 before any update.
        ProgressDownload progress = await(repository.loadFetchFileEntityProgressData(), p -> p.getTotal() == 2);
        assertEquals(0, progress.getTransferred());

        // Both updates go to the same row. The await then waits for transferred to reach 1 of 2,
        // and the reread row shows Complete with a transferred size of 10.
        repository.updateFetchFileSize(first, 10);
        repository.updateFetchFileStatus(first, FetchStatus.Complete);
        progress = await(repository.loadFetchFileEntityProgressData(), p -> p.getTransferred() == 1);
        assertEquals(2, progress.getTotal());
        FetchFileEntity stored = repository.readFetchFileEntityList(0, 1).get(0);
        assertEquals(FetchStatus.Complete, stored.getFetchStatus());
        assertEquals(10, stored.getTransferredSize());

        repository.clearFetchFileEntityList();
        // Clearing the table drops the count from 2 to 0.
        assertEquals(0, repository.readFetchFileEntityCount());
    }
}
