/*
 * Writes one FileExistQuery uuid entry into the caller's JSON writer for each stored item of a
 * given source type, and returns how many entries it wrote. It first reads the count, then fetches
 * rows in pages of at most CHUNK_SIZE, by offset, so that the whole list is never loaded at once.
 * The caller owns the writer and must have opened the enclosing JSON structure before calling.
 */
package com.alverio.qicoDirect.task.socket;

import android.util.JsonWriter;

import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.SimpleUuidEntity;
import com.alverio.qicoDirect.database.SourceType;
import com.alverio.qicoDirect.socket.SocketJson;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

class ScanHeaderFileBuilder {
    private static final int CHUNK_SIZE = 800;

    private final BackupRepository mBackupRepository;

    ScanHeaderFileBuilder(final BackupRepository backupRepository) {
        mBackupRepository = backupRepository;
    }

    /**
     * Photo maps to 0 and Video to 1; any other type gets Integer.MAX_VALUE.
     */
    public static int getApiFileCode(final SourceType sourceType) {
        switch (sourceType) {
            case Photo:
                return 0;
            case Video:
                return 1;
        }

        return Integer.MAX_VALUE;
    }

    public int createHeaderFile(final SourceType sourceType, final JsonWriter requestHeaderWriter) throws IOException, ExecutionException, InterruptedException {
        final int totalCount = mBackupRepository.readSimpleUuidListCountOfType(sourceType);

        int remainingCount = totalCount;
        int writeCount = 0;
        // With a total of 1700, the pages start at offsets 0, 800 and 1600 and ask for 800, 800
        // and 100 rows.
        for (int i = 0; i < totalCount; i += CHUNK_SIZE) {
            final int chunkSize = Math.min(remainingCount, CHUNK_SIZE);

            final List<SimpleUuidEntity> simpleUuidEntityList = mBackupRepository.readSimpleUuidListOfType(sourceType, i, chunkSize);

            for (final SimpleUuidEntity simpleUuidEntity : simpleUuidEntityList) {
                SocketJson.FileExistQuery.RequestHeader.Info.Uuid.write(requestHeaderWriter, simpleUuidEntity.getUuid().toString(), simpleUuidEntity.getName(), simpleUuidEntity.getSize(), simpleUuidEntity.getDateTaken(), getApiFileCode(sourceType));
            }

            // Reduced by the rows actually returned, so a short page makes the later requests
            // larger, though never above CHUNK_SIZE.
            remainingCount -= simpleUuidEntityList.size();

            writeCount += simpleUuidEntityList.size();
        }

        // This can differ from totalCount if the repository returns fewer rows than were counted.
        return writeCount;
    }
}
