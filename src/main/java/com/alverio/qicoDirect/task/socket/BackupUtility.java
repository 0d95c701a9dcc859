/*
 * Builds an identifier by joining the uuid, session start, source type ordinal, source id and
 * unique id with underscores.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.database.SourceType;

public class BackupUtility {
    public static String getIdString(long sessionStart, long srcId, long uniqueId, String uuid, SourceType sourceType) {
        return uuid + "_" + sessionStart + "_" + sourceType.ordinal() + "_" + srcId + "_" + uniqueId;
    }
}
