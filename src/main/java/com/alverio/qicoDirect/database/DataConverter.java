/*
 * Room type converters that let entities store the status types and source type as INTEGER
 * columns, Uri values as TEXT and booleans as 0 or 1; each pair maps a value to its stored form
 * and back.
 */
package com.alverio.qicoDirect.database;

import android.net.Uri;

import androidx.room.TypeConverter;

public class DataConverter {

    @TypeConverter
    public static SourceType toSourceType(int sourceType) {
        return SourceType.getSourceType(sourceType);
    }

    @TypeConverter
    public static int fromSourceType(SourceType sourceType) {
        // A null SourceType throws here; the same holds for the other from-methods and for
        // fromUri.
        return sourceType.value();
    }

    @TypeConverter
    public static ShareStatus toShareStatus(int shareStatus) {
        return ShareStatus.getShareStatus(shareStatus);
    }

    @TypeConverter
    public static int fromShareStatus(ShareStatus shareStatus) {
        return shareStatus.value();
    }

    @TypeConverter
    public static FetchStatus toFetchStatus(int fetchStatus) {
        return FetchStatus.getFetchStatus(fetchStatus);
    }

    @TypeConverter
    public static int fromFetchStatus(FetchStatus fetchStatus) {
        return fetchStatus.value();
    }

    @TypeConverter
    public static BackupStatus toBackupStatus(int backupStatus) {
        return BackupStatus.getBackupStatus(backupStatus);
    }

    @TypeConverter
    public static int fromBackupStatus(BackupStatus backupStatus) {
        return backupStatus.value();
    }

    @TypeConverter
    public static Uri toUri(String uriString) {
        // Uri.parse throws on a null string, so a NULL column cannot be read back through this
        // converter.
        return Uri.parse(uriString);
    }

    @TypeConverter
    public static String fromUri(Uri uri) {
        return uri.toString();
    }

    @TypeConverter
    public static int fromModelQi(boolean modelQi) {
        if (modelQi) {
            return 1;
        } else {
            return 0;
        }
    }

    @TypeConverter
    public static boolean toModelQi(int modelQi) {
        // Any non-zero value reads as true, for example 2 or -1, while fromModelQi only ever
        // writes 1 or 0.
        if (modelQi != 0) {
            return true;
        } else {
            return false;
        }
    }


}
