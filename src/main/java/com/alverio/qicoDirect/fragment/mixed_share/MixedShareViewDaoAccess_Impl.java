/*
 * Implements the mixed-share screen's database access over one RoomDatabase. A media sync stages
 * MediaStore ids and rows, builds WorkMediaShareItem from them, then brings MediaShareItem in line
 * with it through delete and insert statements; SelectItem holds the chosen rows and
 * TempSelectItem carries that choice across a sync. GroupData counts the items per day for the
 * grid headers, and ShareRecord is the queue of files to send, filled from ShareEntity or
 * IntentShareEntity. Each write runs in its own transaction and rolls back if it throws. Plain
 * reads query at once, while each LiveData method re-runs its query whenever its named table
 * changes. The only state is the database itself, so callers order the steps by calling these
 * methods in sequence.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alverio.qicoDirect.database.DataConverter;
import com.alverio.qicoDirect.database.ShareRecord;
import com.alverio.qicoDirect.database.ShareStatus;
import com.alverio.qicoDirect.database.SourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Overrides each abstract query of MixedShareViewDaoAccess with a direct SQL call on __db;
 * syncMainTable alone runs the base class's own body, wrapped in a transaction.
 */
@SuppressWarnings("unchecked")
public final class MixedShareViewDaoAccess_Impl extends MixedShareViewDaoAccess {
  /**
   * The database every statement, cursor and transaction in this class runs on.
   */
  private final RoomDatabase __db;

  /**
   * Each insertion adapter pairs an INSERT text with a bind method that maps one entity's getters
   * to the placeholders in column order; its insert calls run inside the transactions the methods
   * below open.
   */
  private final EntityInsertionAdapter<SelectItem> __insertionAdapterOfSelectItem;

  private final EntityInsertionAdapter<MediaStorePhotoId> __insertionAdapterOfMediaStorePhotoId;

  private final EntityInsertionAdapter<MediaStoreVideoId> __insertionAdapterOfMediaStoreVideoId;

  private final EntityInsertionAdapter<MediaStoreEntity> __insertionAdapterOfMediaStoreEntity;

  private final EntityInsertionAdapter<IntentShareEntity> __insertionAdapterOfIntentShareEntity;

  private final EntityDeletionOrUpdateAdapter<GroupData> __updateAdapterOfGroupData;

  /**
   * Each shared statement keeps one compiled SQL text for reuse: a method acquires it, binds any
   * arguments, runs it and releases it in a finally block, so one that throws still frees the
   * statement for the next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteSelectItem;

  private final SharedSQLiteStatement __preparedStmtOfClearTempSelectItem;

  private final SharedSQLiteStatement __preparedStmtOfInsertSelectItemOfDay;

  private final SharedSQLiteStatement __preparedStmtOfClearMediaStorePhotoId;

  private final SharedSQLiteStatement __preparedStmtOfClearMediaStoreVideoId;

  private final SharedSQLiteStatement __preparedStmtOfRemoveDeletedPhoto;

  private final SharedSQLiteStatement __preparedStmtOfRemoveDeletedVideo;

  private final SharedSQLiteStatement __preparedStmtOfRemoveCommonPhotoIds;

  private final SharedSQLiteStatement __preparedStmtOfRemoveCommonVideoIds;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSelectItemOfDay;

  private final SharedSQLiteStatement __preparedStmtOfClearMediaStoreEntity;

  private final SharedSQLiteStatement __preparedStmtOfSyncDeletedItem;

  private final SharedSQLiteStatement __preparedStmtOfSyncAddedItem;

  private final SharedSQLiteStatement __preparedStmtOfClearIntentShareTask;

  private final SharedSQLiteStatement __preparedStmtOfClearSelectItem;

  private final SharedSQLiteStatement __preparedStmtOfStoreSelectItem;

  private final SharedSQLiteStatement __preparedStmtOfRestoreSelectItem;

  private final SharedSQLiteStatement __preparedStmtOfClearShareRecordTable;

  private final SharedSQLiteStatement __preparedStmtOfClearWorkTable;

  private final SharedSQLiteStatement __preparedStmtOfBuildWorkMediaShareItem;

  private final SharedSQLiteStatement __preparedStmtOfBuildShareTask;

  private final SharedSQLiteStatement __preparedStmtOfClearShareEntityTable;

  private final SharedSQLiteStatement __preparedStmtOfBuildShareRecordFromIntentShareEntity;

  private final SharedSQLiteStatement __preparedStmtOfBuildShareRecordFromShareEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearGroupInfo;

  private final SharedSQLiteStatement __preparedStmtOfBuildGroupInfo;

  private final SharedSQLiteStatement __preparedStmtOfUpdateShareRecordSize;

  private final SharedSQLiteStatement __preparedStmtOfUpdateShareRecord;

  /**
   * Only sets up the SQL text and the bind code; nothing runs against the database until a method
   * is called.
   */
  public MixedShareViewDaoAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSelectItem = new EntityInsertionAdapter<SelectItem>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a conflict on an existing row replace it instead of failing, so
        // selecting an item that is already selected does not throw.
        return "INSERT OR REPLACE INTO `SelectItem` (`id`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SelectItem value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__insertionAdapterOfMediaStorePhotoId = new EntityInsertionAdapter<MediaStorePhotoId>(__db) {
      @Override
      public String createQuery() {
        // The same OR REPLACE rule lets a MediaStore id listed twice in one batch pass without
        // aborting the insert.
        return "INSERT OR REPLACE INTO `MediaStorePhotoId` (`mediaId`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaStorePhotoId value) {
        stmt.bindLong(1, value.getMediaId());
      }
    };
    this.__insertionAdapterOfMediaStoreVideoId = new EntityInsertionAdapter<MediaStoreVideoId>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `MediaStoreVideoId` (`mediaId`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaStoreVideoId value) {
        stmt.bindLong(1, value.getMediaId());
      }
    };
    this.__insertionAdapterOfMediaStoreEntity = new EntityInsertionAdapter<MediaStoreEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks a new row id: an entity built
        // with its constructor keeps id 0 and gets, say, 1, 2 and 3 for three inserts. OR ABORT
        // makes a conflict throw, and the surrounding transaction then undoes the whole batch.
        return "INSERT OR ABORT INTO `MediaStoreEntity` (`id`,`mediaId`,`dateTaken`,`dateAdded`,`dateModified`,`size`,`duration`,`sourceType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaStoreEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMediaId());
        stmt.bindLong(3, value.getDateTaken());
        stmt.bindLong(4, value.getDateAdded());
        stmt.bindLong(5, value.getDateModified());
        stmt.bindLong(6, value.getSize());
        stmt.bindLong(7, value.getDuration());
        final int _tmp;
        // The enum is stored as the integer DataConverter gives for it, and read back through
        // DataConverter.toSourceType.
        _tmp = DataConverter.fromSourceType(value.getSourceType());
        stmt.bindLong(8, _tmp);
      }
    };
    this.__insertionAdapterOfIntentShareEntity = new EntityInsertionAdapter<IntentShareEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `IntentShareEntity` (`id`,`uri`,`size`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IntentShareEntity value) {
        stmt.bindLong(1, value.getId());
        final String _tmp;
        // The Uri goes in as text; if the converter returns null, the column gets SQL NULL rather
        // than a string.
        _tmp = DataConverter.fromUri(value.getUri());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.getSize());
      }
    };
    this.__updateAdapterOfGroupData = new EntityDeletionOrUpdateAdapter<GroupData>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by day, so an update for a day that has no GroupData row changes
        // nothing; the set list rewrites day as well, with the same value.
        return "UPDATE OR ABORT `GroupData` SET `day` = ?,`cnt` = ?,`cumulative` = ?,`groupIndex` = ?,`headerIndex` = ?,`padding` = ?,`cumulativePadding` = ?,`paddingHeaderIndex` = ? WHERE `day` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupData value) {
        stmt.bindLong(1, value.getDay());
        stmt.bindLong(2, value.getCnt());
        stmt.bindLong(3, value.getCumulative());
        stmt.bindLong(4, value.getGroupIndex());
        stmt.bindLong(5, value.getHeaderIndex());
        stmt.bindLong(6, value.getPadding());
        stmt.bindLong(7, value.getCumulativePadding());
        stmt.bindLong(8, value.getPaddingHeaderIndex());
        // The ninth placeholder is the WHERE key, so the day is bound twice, once as a new value
        // and once to find the row.
        stmt.bindLong(9, value.getDay());
      }
    };
    this.__preparedStmtOfDeleteSelectItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SelectItem WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTempSelectItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TempSelectItem";
        return _query;
      }
    };
    this.__preparedStmtOfInsertSelectItemOfDay = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Marks every item whose _day equals the argument, so the argument must be in the same
        // epoch-seconds form that buildWorkMediaShareItem writes into _day.
        final String _query = "INSERT OR REPLACE INTO SelectItem (id) SELECT id FROM MediaShareItem WHERE _day = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearMediaStorePhotoId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MediaStorePhotoId";
        return _query;
      }
    };
    this.__preparedStmtOfClearMediaStoreVideoId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MediaStoreVideoId";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveDeletedPhoto = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Drops work rows for photos (sourceType 1) whose mediaId is absent from the freshly
        // loaded MediaStorePhotoId list, so this needs the full id list, not the one left after
        // removeCommonPhotoIds.
        final String _query = "DELETE FROM WorkMediaShareItem WHERE sourceType = 1 AND mediaId NOT IN (SELECT mediaId FROM MediaStorePhotoId)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveDeletedVideo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WorkMediaShareItem WHERE sourceType = 2 AND mediaId NOT IN (SELECT mediaId FROM MediaStoreVideoId)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveCommonPhotoIds = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Leaves in MediaStorePhotoId only the ids no photo work row has yet: with ids {1, 2, 3}
        // and work photos {2}, the table keeps {1, 3}.
        final String _query = "DELETE FROM MediaStorePhotoId WHERE mediaId IN (SELECT mediaId FROM WorkMediaShareItem WHERE sourceType = 1)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveCommonVideoIds = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MediaStoreVideoId WHERE mediaId IN (SELECT mediaId FROM WorkMediaShareItem WHERE sourceType = 2)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSelectItemOfDay = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The reverse of the day insert: removes every selection whose item has that _day, and
        // items of other days keep theirs.
        final String _query = "DELETE FROM SelectItem WHERE id IN (SELECT id FROM MediaShareItem WHERE _day = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfClearMediaStoreEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MediaStoreEntity";
        return _query;
      }
    };
    this.__preparedStmtOfSyncDeletedItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes main rows with no work row of the same mediaId and sourceType, so both columns
        // must match; a photo and a video sharing a mediaId count as different items.
        final String _query = "DELETE FROM MediaShareItem WHERE NOT EXISTS (SELECT 1 FROM WorkMediaShareItem WHERE WorkMediaShareItem.mediaId = MediaShareItem.mediaId AND WorkMediaShareItem.sourceType = MediaShareItem.sourceType)";
        return _query;
      }
    };
    this.__preparedStmtOfSyncAddedItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Copies work rows missing from the main table, matched on mediaId and sourceType; the id
        // column is not copied, so each copy gets a new MediaShareItem id.
        final String _query = "INSERT INTO MediaShareItem (mediaId, sourceType, dateTaken, _day, size, duration) SELECT mediaId, sourceType, dateTaken, _day, size, duration FROM WorkMediaShareItem WHERE NOT EXISTS (SELECT 1 FROM MediaShareItem WHERE MediaShareItem.mediaId = WorkMediaShareItem.mediaId AND MediaShareItem.sourceType = WorkMediaShareItem.sourceType)";
        return _query;
      }
    };
    this.__preparedStmtOfClearIntentShareTask = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM IntentShareEntity";
        return _query;
      }
    };
    this.__preparedStmtOfClearSelectItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SelectItem";
        return _query;
      }
    };
    this.__preparedStmtOfStoreSelectItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Saves the selection by mediaId and sourceType instead of row id, since a row removed and
        // added again by a sync comes back under a new id.
        final String _query = "INSERT OR REPLACE INTO TempSelectItem (mediaId, sourceType) SELECT mediaId, sourceType FROM MediaShareItem INNER JOIN SelectItem USING(id)";
        return _query;
      }
    };
    this.__preparedStmtOfRestoreSelectItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Maps the saved keys back to the current row ids; keys whose item no longer exists find
        // no match in the join and are dropped.
        final String _query = "INSERT OR REPLACE INTO SelectItem (id) SELECT MediaShareItem.id FROM MediaShareItem INNER JOIN TempSelectItem USING(mediaId, sourceType)";
        return _query;
      }
    };
    this.__preparedStmtOfClearShareRecordTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ShareRecord";
        return _query;
      }
    };
    this.__preparedStmtOfClearWorkTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WorkMediaShareItem";
        return _query;
      }
    };
    this.__preparedStmtOfBuildWorkMediaShareItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // dateTaken is in milliseconds, so /1000 gives seconds; localtime moves to the device's
        // zone, start of day cuts to local midnight, utc moves back, and %s gives epoch seconds.
        // In a UTC+2 zone a photo taken at 01:30 local gets 22:00 UTC of the previous UTC day, the
        // same _day as every other item of that local day.
        final String _query = "INSERT INTO WorkMediaShareItem (mediaId, sourceType, dateTaken, _day, size, duration) SELECT mediaId, sourceType, dateTaken, CAST(strftime('%s', dateTaken / 1000, 'unixepoch', 'localtime', 'start of day', 'utc') AS INTEGER), size, duration FROM MediaStoreEntity";
        return _query;
      }
    };
    this.__preparedStmtOfBuildShareTask = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Turns each selected item into a ShareEntity row; OR REPLACE means a row that conflicts
        // with one already present overwrites it instead of failing the batch.
        final String _query = "INSERT OR REPLACE INTO ShareEntity (itemId, sourceType, size) SELECT mediaId, sourceType, size FROM MediaShareItem INNER JOIN SelectItem USING(id)";
        return _query;
      }
    };
    this.__preparedStmtOfClearShareEntityTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ShareEntity";
        return _query;
      }
    };
    this.__preparedStmtOfBuildShareRecordFromIntentShareEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Queues the files another app handed over with sourceType 3, mediaId 0 and the uri text,
        // status code 1 and nothing transferred; ORDER BY id ASC keeps the order they arrived in.
        final String _query = "INSERT INTO ShareRecord (sourceType, mediaId, uriString, shareStatus, size, transferredSize) SELECT 3, 0, uri, 1, size, 0 FROM IntentShareEntity ORDER BY id ASC";
        return _query;
      }
    };
    this.__preparedStmtOfBuildShareRecordFromShareEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Queues the selected media by mediaId with a NULL uri, status code 1 and 0 bytes sent;
        // this query sets no order, so queue order follows insertion order.
        final String _query = "INSERT INTO ShareRecord (sourceType, mediaId, uriString, shareStatus, size, transferredSize) SELECT sourceType, itemId, NULL, 1, size, 0 FROM ShareEntity";
        return _query;
      }
    };
    this.__preparedStmtOfClearGroupInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM GroupData";
        return _query;
      }
    };
    this.__preparedStmtOfBuildGroupInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // One row per distinct _day with cnt as that day's item count, e.g. 3 items on one day and
        // 5 on another give cnt 3 and 5; every other column starts at 0 until updateGroupItemList
        // writes the real values.
        final String _query = "INSERT INTO GroupData (day, cnt, cumulative, groupIndex, headerIndex, padding, cumulativePadding, paddingHeaderIndex) SELECT _day, COUNT(*), 0, 0, 0, 0, 0, 0 FROM MediaShareItem GROUP BY _day";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateShareRecordSize = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes the bytes sent so far into transferredSize; the size column, the file's total, is
        // left alone.
        final String _query = "UPDATE ShareRecord SET transferredSize = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateShareRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ShareRecord SET shareStatus = ? WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Reads one page of the main table, newest day first, then newest dateTaken, then highest id;
   * the id tie-break keeps the order fixed, so pages never overlap. With offset 40 and fetchCount
   * 20 it returns rows 41 to 60 of that order, or fewer at the end.
   */
  @Override
  public List<MediaShareItem> readMediaShareItemList(final int offset, final int fetchCount) {
    final String _sql = "SELECT * FROM MediaShareItem ORDER BY _day DESC, dateTaken DESC, id DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Arguments are bound in the order of the SQL, LIMIT before OFFSET, so the method's second
    // parameter goes into the first slot.
    _statement.bindLong(_argIndex, fetchCount);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    // Room throws here if the call is made from inside a suspending transaction, where a blocking
    // query is not allowed.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a SELECT * whose table lacks one of these columns throws
      // instead of reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
      final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceType");
      final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "_day");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final List<MediaShareItem> _result = new ArrayList<MediaShareItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaShareItem _item;
        _item = new MediaShareItem();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpMediaId;
        _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
        _item.setMediaId(_tmpMediaId);
        final SourceType _tmpSourceType;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSourceType);
        _tmpSourceType = DataConverter.toSourceType(_tmp);
        _item.setSourceType(_tmpSourceType);
        final long _tmpDateTaken;
        _tmpDateTaken = _cursor.getLong(_cursorIndexOfDateTaken);
        _item.setDateTaken(_tmpDateTaken);
        final long _tmpDay;
        _tmpDay = _cursor.getLong(_cursorIndexOfDay);
        _item.set_day(_tmpDay);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same order and paging as readMediaShareItemList, so page positions line up between the two;
   * the LEFT JOIN keeps unselected items and selectFlag is 1 only when SelectItem holds that id.
   */
  @Override
  public List<MediaShareItemEx> readMediaShareItemExList(final int offset, final int fetchCount) {
    final String _sql = "SELECT MediaShareItem.*, CASE WHEN SelectItem.id NOTNULL THEN 1 ELSE 0 END AS selectFlag FROM MediaShareItem LEFT JOIN SelectItem USING(id) ORDER BY _day DESC, dateTaken DESC, MediaShareItem.id DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fetchCount);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
      final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceType");
      final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "_day");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfSelectFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "selectFlag");
      final List<MediaShareItemEx> _result = new ArrayList<MediaShareItemEx>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaShareItemEx _item;
        _item = new MediaShareItemEx();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpMediaId;
        _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
        _item.setMediaId(_tmpMediaId);
        final SourceType _tmpSourceType;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSourceType);
        _tmpSourceType = DataConverter.toSourceType(_tmp);
        _item.setSourceType(_tmpSourceType);
        final long _tmpDateTaken;
        _tmpDateTaken = _cursor.getLong(_cursorIndexOfDateTaken);
        _item.setDateTaken(_tmpDateTaken);
        final long _tmpDay;
        _tmpDay = _cursor.getLong(_cursorIndexOfDay);
        _item.set_day(_tmpDay);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpSelectFlag;
        _tmpSelectFlag = _cursor.getInt(_cursorIndexOfSelectFlag);
        _item.setSelectFlag(_tmpSelectFlag);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * COUNT(*) always yields one row, so an empty table gives 0.
   */
  @Override
  public int readMediaShareItemCount() {
    final String _sql = "SELECT COUNT(*) FROM MediaShareItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Pages through the work rows of one source type in the same day, dateTaken, id order as the
   * main table; the type is bound as its DataConverter integer.
   */
  @Override
  public List<WorkMediaShareItem> loadWorkMediaShareItem(final SourceType sourceType, final int offset, final int fetchCount) {
    final String _sql = "SELECT * FROM WorkMediaShareItem WHERE sourceType = ? ORDER BY _day DESC, dateTaken DESC, id DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    final int _tmp;
    _tmp = DataConverter.fromSourceType(sourceType);
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, fetchCount);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
      final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceType");
      final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "_day");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final List<WorkMediaShareItem> _result = new ArrayList<WorkMediaShareItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WorkMediaShareItem _item;
        _item = new WorkMediaShareItem();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpMediaId;
        _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
        _item.setMediaId(_tmpMediaId);
        final SourceType _tmpSourceType;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSourceType);
        _tmpSourceType = DataConverter.toSourceType(_tmp_1);
        _item.setSourceType(_tmpSourceType);
        final long _tmpDateTaken;
        _tmpDateTaken = _cursor.getLong(_cursorIndexOfDateTaken);
        _item.setDateTaken(_tmpDateTaken);
        final long _tmpDay;
        _tmpDay = _cursor.getLong(_cursorIndexOfDay);
        _item.set_day(_tmpDay);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The number of work rows of the given type, 0 when there are none.
   */
  @Override
  public int loadWorkMediaShareItemCount(final SourceType sourceType) {
    final String _sql = "SELECT COUNT(*) FROM WorkMediaShareItem WHERE sourceType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = DataConverter.fromSourceType(sourceType);
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the base class's sync steps in one transaction so they commit together or not at all; the
   * transactions the called methods open join this outer one, and if any step throws,
   * setTransactionSuccessful is skipped and all of it rolls back.
   */
  @Override
  public void syncMainTable() {
    __db.beginTransaction();
    try {
      super.syncMainTable();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * A single-row write in its own transaction; endTransaction without setTransactionSuccessful, as
   * when the insert throws, undoes it.
   */
  @Override
  public void insertSelectItem(final SelectItem selectItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSelectItem.insert(selectItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns a LiveData that re-runs the lookup whenever SelectItem changes and emits null while
   * that id is not selected, so an observer can show a cell's check mark as it changes.
   */
  @Override
  public LiveData<SelectItem> loadSelectItem(final long id) {
    final String _sql = "SELECT * FROM SelectItem WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"SelectItem"}, false, new Callable<SelectItem>() {
      @Override
      public SelectItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final SelectItem _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result = new SelectItem(_tmpId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query lives as long as the LiveData and goes back to the pool only when this
      // object is finalized, not after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Every selected row id, in no set order.
   */
  @Override
  public List<SelectItem> readSelectItem() {
    final String _sql = "SELECT * FROM SelectItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<SelectItem> _result = new ArrayList<SelectItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SelectItem _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item = new SelectItem(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Unselects one item; an id that is not selected deletes nothing and does not throw.
   */
  @Override
  public void deleteSelectItem(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSelectItem.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    // Arguments are bound before the transaction opens; the statement is released in finally,
    // after endTransaction, on both outcomes.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSelectItem.release(_stmt);
    }
  }

  /**
   * Number of rows in the work table, all source types together.
   */
  @Override
  public int checkWork() {
    final String _sql = "SELECT COUNT(*) FROM WorkMediaShareItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empties the saved selection once restoreSelectItem has used it.
   */
  @Override
  public void clearTempSelectItem() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTempSelectItem.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTempSelectItem.release(_stmt);
    }
  }

  /**
   * Selects a whole day in one statement; date must be a _day value such as GroupData.day, or no
   * rows match.
   */
  @Override
  public void insertSelectItemOfDay(final long date) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfInsertSelectItemOfDay.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, date);
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfInsertSelectItemOfDay.release(_stmt);
    }
  }

  /**
   * Number of rows in the main table.
   */
  @Override
  public int checkMain() {
    final String _sql = "SELECT COUNT(*) FROM MediaShareItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Stores a batch of photo ids in one transaction, so a failure part way leaves none of that
   * batch written.
   */
  @Override
  public void insertMediaStorePhotoIdList(final List<MediaStorePhotoId> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMediaStorePhotoId.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * For COUNT(*) the cursor always has one non-null row, so the boxed result holds a number, 0 for
   * an empty table.
   */
  @Override
  public Integer readMediaStorePhotoIdCount() {
    final String _sql = "SELECT COUNT(*) FROM MediaStorePhotoId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Pages photo ids from highest to lowest; position is the OFFSET and count the LIMIT.
   */
  @Override
  public List<MediaStorePhotoId> readMediaStorePhotoIdList(final int position, final int count) {
    final String _sql = "SELECT * FROM MediaStorePhotoId ORDER BY mediaId DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, count);
    _argIndex = 2;
    _statement.bindLong(_argIndex, position);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
      final List<MediaStorePhotoId> _result = new ArrayList<MediaStorePhotoId>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaStorePhotoId _item;
        _item = new MediaStorePhotoId();
        final long _tmpMediaId;
        _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
        _item.setMediaId(_tmpMediaId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Video ids work the same way as photo ids, in one transaction per batch.
   */
  @Override
  public void insertMediaStoreVideoIdList(final List<MediaStoreVideoId> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMediaStoreVideoId.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Number of staged video ids, as a boxed count.
   */
  @Override
  public Integer readMediaStoreVideoIdCount() {
    final String _sql = "SELECT COUNT(*) FROM MediaStoreVideoId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Pages video ids from highest to lowest, count rows from position.
   */
  @Override
  public List<MediaStoreVideoId> readMediaStoreVideoIdList(final int position, final int count) {
    final String _sql = "SELECT * FROM MediaStoreVideoId ORDER BY mediaId DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, count);
    _argIndex = 2;
    _statement.bindLong(_argIndex, position);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
      final List<MediaStoreVideoId> _result = new ArrayList<MediaStoreVideoId>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaStoreVideoId _item;
        _item = new MediaStoreVideoId();
        final long _tmpMediaId;
        _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
        _item.setMediaId(_tmpMediaId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empties the staged photo ids so a new load does not mix with an old one.
   */
  @Override
  public void clearMediaStorePhotoId() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearMediaStorePhotoId.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearMediaStorePhotoId.release(_stmt);
    }
  }

  /**
   * Empties the staged video ids.
   */
  @Override
  public void clearMediaStoreVideoId() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearMediaStoreVideoId.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearMediaStoreVideoId.release(_stmt);
    }
  }

  /**
   * Must run before removeCommonPhotoIds: with MediaStore ids {1, 2, 3} and work photos {2, 4},
   * this removes 4 and the next step leaves {1, 3}; run the other way round, the id table holds
   * only {1, 3} and this would also delete 2.
   */
  @Override
  public void removeDeletedPhoto() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveDeletedPhoto.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveDeletedPhoto.release(_stmt);
    }
  }

  /**
   * Video form of the same step, keyed on sourceType 2, with the same need to run before
   * removeCommonVideoIds.
   */
  @Override
  public void removeDeletedVideo() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveDeletedVideo.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveDeletedVideo.release(_stmt);
    }
  }

  /**
   * After removeDeletedPhoto, trims the staged ids to the new photos only.
   */
  @Override
  public void removeCommonPhotoIds() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveCommonPhotoIds.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveCommonPhotoIds.release(_stmt);
    }
  }

  /**
   * Video form of the same trim.
   */
  @Override
  public void removeCommonVideoIds() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveCommonVideoIds.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveCommonVideoIds.release(_stmt);
    }
  }

  /**
   * Uses the same condition as syncDeletedItem, so it tells ahead how many main rows that call
   * will remove; 0 means nothing was deleted on the phone.
   */
  @Override
  public int checkDeleteItem() {
    final String _sql = "SELECT COUNT(*) FROM MediaShareItem WHERE NOT EXISTS (SELECT 1 FROM WorkMediaShareItem WHERE WorkMediaShareItem.mediaId = MediaShareItem.mediaId AND WorkMediaShareItem.sourceType = MediaShareItem.sourceType)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Unselects a whole day; date must be a _day value, as for insertSelectItemOfDay.
   */
  @Override
  public void deleteSelectItemOfDay(final long date) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSelectItemOfDay.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, date);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSelectItemOfDay.release(_stmt);
    }
  }

  /**
   * Uses the same condition as syncAddedItem, so it counts the rows that call will add.
   */
  @Override
  public int checkAddedItem() {
    final String _sql = "SELECT COUNT(*) FROM WorkMediaShareItem WHERE NOT EXISTS (SELECT 1 FROM MediaShareItem WHERE MediaShareItem.mediaId = WorkMediaShareItem.mediaId AND MediaShareItem.sourceType = WorkMediaShareItem.sourceType)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Writes the whole MediaStore batch in one transaction; with OR ABORT a failing row throws and
   * none of the batch stays.
   */
  @Override
  public void insertMediaStoreEntity(final List<MediaStoreEntity> data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMediaStoreEntity.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Empties the staging table so the next load starts from zero rows.
   */
  @Override
  public void clearMediaStoreEntity() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearMediaStoreEntity.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearMediaStoreEntity.release(_stmt);
    }
  }

  /**
   * Runs the deletion in its own transaction, or inside the caller's when nested as in
   * syncMainTable.
   */
  @Override
  public void syncDeletedItem() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSyncDeletedItem.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSyncDeletedItem.release(_stmt);
    }
  }

  /**
   * Adds the missing rows; executeInsert's row id result is not used.
   */
  @Override
  public void syncAddedItem() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSyncAddedItem.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSyncAddedItem.release(_stmt);
    }
  }

  /**
   * Stores the shared files in list order, so their row ids rise in that order, which
   * buildShareRecordFromIntentShareEntity keeps.
   */
  @Override
  public void insertIntentShareEntity(final List<IntentShareEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfIntentShareEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Empties the shared-file list.
   */
  @Override
  public void clearIntentShareTask() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearIntentShareTask.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearIntentShareTask.release(_stmt);
    }
  }

  /**
   * Unselects everything at once.
   */
  @Override
  public void clearSelectItem() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearSelectItem.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearSelectItem.release(_stmt);
    }
  }

  /**
   * Saves the selection before the main table changes; the OR REPLACE insert lets a key saved
   * earlier be saved again without failing.
   */
  @Override
  public void storeSelectItem() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfStoreSelectItem.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfStoreSelectItem.release(_stmt);
    }
  }

  /**
   * Reapplies the saved selection to the current ids after the main table changes.
   */
  @Override
  public void restoreSelectItem() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRestoreSelectItem.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRestoreSelectItem.release(_stmt);
    }
  }

  /**
   * Number of day groups, 0 when the main table had no items when buildGroupInfo ran.
   */
  @Override
  public int readGroupCount() {
    final String _sql = "SELECT COUNT(*) FROM GroupData";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Pages day groups newest first, count rows from position.
   */
  @Override
  public List<GroupData> readGroupItemList(final int position, final int count) {
    final String _sql = "SELECT * FROM GroupData ORDER BY day DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, count);
    _argIndex = 2;
    _statement.bindLong(_argIndex, position);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "cnt");
      final int _cursorIndexOfCumulative = CursorUtil.getColumnIndexOrThrow(_cursor, "cumulative");
      final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
      final int _cursorIndexOfHeaderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "headerIndex");
      final int _cursorIndexOfPadding = CursorUtil.getColumnIndexOrThrow(_cursor, "padding");
      final int _cursorIndexOfCumulativePadding = CursorUtil.getColumnIndexOrThrow(_cursor, "cumulativePadding");
      final int _cursorIndexOfPaddingHeaderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingHeaderIndex");
      final List<GroupData> _result = new ArrayList<GroupData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupData _item;
        _item = new GroupData();
        final long _tmpDay;
        _tmpDay = _cursor.getLong(_cursorIndexOfDay);
        _item.setDay(_tmpDay);
        final int _tmpCnt;
        _tmpCnt = _cursor.getInt(_cursorIndexOfCnt);
        _item.setCnt(_tmpCnt);
        final int _tmpCumulative;
        _tmpCumulative = _cursor.getInt(_cursorIndexOfCumulative);
        _item.setCumulative(_tmpCumulative);
        final int _tmpGroupIndex;
        _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
        _item.setGroupIndex(_tmpGroupIndex);
        final int _tmpHeaderIndex;
        _tmpHeaderIndex = _cursor.getInt(_cursorIndexOfHeaderIndex);
        _item.setHeaderIndex(_tmpHeaderIndex);
        final int _tmpPadding;
        _tmpPadding = _cursor.getInt(_cursorIndexOfPadding);
        _item.setPadding(_tmpPadding);
        final int _tmpCumulativePadding;
        _tmpCumulativePadding = _cursor.getInt(_cursorIndexOfCumulativePadding);
        _item.setCumulativePadding(_tmpCumulativePadding);
        final int _tmpPaddingHeaderIndex;
        _tmpPaddingHeaderIndex = _cursor.getInt(_cursorIndexOfPaddingHeaderIndex);
        _item.setPaddingHeaderIndex(_tmpPaddingHeaderIndex);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Writes back the computed index and padding fields in one transaction, matching rows by day, so
   * a list holding a day without a row leaves that entry unwritten and the rest still applies.
   */
  @Override
  public void updateGroupItemList(final List<GroupData> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfGroupData.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reads days from fromIndex down to toIndex, both included, newest first, so fromIndex must be
   * the larger _day; given the other way round the range is empty and the list has no rows.
   */
  @Override
  public List<GroupData> readGroupItemListRange(final long fromIndex, final long toIndex) {
    final String _sql = "SELECT * FROM GroupData WHERE day <= ? AND day >= ? ORDER BY day DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fromIndex);
    _argIndex = 2;
    _statement.bindLong(_argIndex, toIndex);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "cnt");
      final int _cursorIndexOfCumulative = CursorUtil.getColumnIndexOrThrow(_cursor, "cumulative");
      final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
      final int _cursorIndexOfHeaderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "headerIndex");
      final int _cursorIndexOfPadding = CursorUtil.getColumnIndexOrThrow(_cursor, "padding");
      final int _cursorIndexOfCumulativePadding = CursorUtil.getColumnIndexOrThrow(_cursor, "cumulativePadding");
      final int _cursorIndexOfPaddingHeaderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingHeaderIndex");
      final List<GroupData> _result = new ArrayList<GroupData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupData _item;
        _item = new GroupData();
        final long _tmpDay;
        _tmpDay = _cursor.getLong(_cursorIndexOfDay);
        _item.setDay(_tmpDay);
        final int _tmpCnt;
        _tmpCnt = _cursor.getInt(_cursorIndexOfCnt);
        _item.setCnt(_tmpCnt);
        final int _tmpCumulative;
        _tmpCumulative = _cursor.getInt(_cursorIndexOfCumulative);
        _item.setCumulative(_tmpCumulative);
        final int _tmpGroupIndex;
        _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
        _item.setGroupIndex(_tmpGroupIndex);
        final int _tmpHeaderIndex;
        _tmpHeaderIndex = _cursor.getInt(_cursorIndexOfHeaderIndex);
        _item.setHeaderIndex(_tmpHeaderIndex);
        final int _tmpPadding;
        _tmpPadding = _cursor.getInt(_cursorIndexOfPadding);
        _item.setPadding(_tmpPadding);
        final int _tmpCumulativePadding;
        _tmpCumulativePadding = _cursor.getInt(_cursorIndexOfCumulativePadding);
        _item.setCumulativePadding(_tmpCumulativePadding);
        final int _tmpPaddingHeaderIndex;
        _tmpPaddingHeaderIndex = _cursor.getInt(_cursorIndexOfPaddingHeaderIndex);
        _item.setPaddingHeaderIndex(_tmpPaddingHeaderIndex);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Emits every day that has a selection, again each time the tables behind the GroupSelectItem
   * view change, so day headers can track their checked state.
   */
  @Override
  public LiveData<List<GroupSelectItem>> loadGroupSelectItemList() {
    final String _sql = "SELECT * FROM GroupSelectItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"GroupSelectItem"}, false, new Callable<List<GroupSelectItem>>() {
      @Override
      public List<GroupSelectItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "flag");
          final List<GroupSelectItem> _result = new ArrayList<GroupSelectItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final GroupSelectItem _item;
            _item = new GroupSelectItem();
            final long _tmpDay;
            _tmpDay = _cursor.getLong(_cursorIndexOfDay);
            _item.setDay(_tmpDay);
            final int _tmpFlag;
            _tmpFlag = _cursor.getInt(_cursorIndexOfFlag);
            _item.setFlag(_tmpFlag);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Watches one day's row and emits null while no item of that day is selected.
   */
  @Override
  public LiveData<GroupSelectItem> loadGroupSelectItem(final long id) {
    final String _sql = "SELECT * FROM GroupSelectItem WHERE day = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"GroupSelectItem"}, false, new Callable<GroupSelectItem>() {
      @Override
      public GroupSelectItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "flag");
          final GroupSelectItem _result;
          if(_cursor.moveToFirst()) {
            _result = new GroupSelectItem();
            final long _tmpDay;
            _tmpDay = _cursor.getLong(_cursorIndexOfDay);
            _result.setDay(_tmpDay);
            final int _tmpFlag;
            _tmpFlag = _cursor.getInt(_cursorIndexOfFlag);
            _result.setFlag(_tmpFlag);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Same range rule as readGroupItemListRange: fromDate is the later day and toDate the earlier,
   * both included.
   */
  @Override
  public List<GroupSelectItem> readGroupSelectItemList(final long fromDate, final long toDate) {
    final String _sql = "SELECT * FROM GroupSelectItem WHERE day <= ? AND day >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fromDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, toDate);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "flag");
      final List<GroupSelectItem> _result = new ArrayList<GroupSelectItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupSelectItem _item;
        _item = new GroupSelectItem();
        final long _tmpDay;
        _tmpDay = _cursor.getLong(_cursorIndexOfDay);
        _item.setDay(_tmpDay);
        final int _tmpFlag;
        _tmpFlag = _cursor.getInt(_cursorIndexOfFlag);
        _item.setFlag(_tmpFlag);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * A one-off read of every day's selection state.
   */
  @Override
  public List<GroupSelectItem> readGroupSelectItems() {
    final String _sql = "SELECT * FROM GroupSelectItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "flag");
      final List<GroupSelectItem> _result = new ArrayList<GroupSelectItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupSelectItem _item;
        _item = new GroupSelectItem();
        final long _tmpDay;
        _tmpDay = _cursor.getLong(_cursorIndexOfDay);
        _item.setDay(_tmpDay);
        final int _tmpFlag;
        _tmpFlag = _cursor.getInt(_cursorIndexOfFlag);
        _item.setFlag(_tmpFlag);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empties the share queue before it is built again.
   */
  @Override
  public void clearShareRecordTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearShareRecordTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearShareRecordTable.release(_stmt);
    }
  }

  /**
   * Empties the work table before buildWorkMediaShareItem fills it, so old rows do not stay beside
   * the new copy.
   */
  @Override
  public void clearWorkTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearWorkTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearWorkTable.release(_stmt);
    }
  }

  /**
   * Copies every staged MediaStore row into the work table with its _day worked out, so
   * MediaStoreEntity must hold the full new load first.
   */
  @Override
  public void buildWorkMediaShareItem() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfBuildWorkMediaShareItem.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfBuildWorkMediaShareItem.release(_stmt);
    }
  }

  /**
   * Builds the share list from the items selected at the time of the call; later selection changes
   * do not touch it.
   */
  @Override
  public void buildShareTask() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfBuildShareTask.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfBuildShareTask.release(_stmt);
    }
  }

  /**
   * Empties ShareEntity so a new build holds only the current selection.
   */
  @Override
  public void clearShareEntityTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearShareEntityTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearShareEntityTable.release(_stmt);
    }
  }

  /**
   * Queues the shared files in their arrival order.
   */
  @Override
  public void buildShareRecordFromIntentShareEntity() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfBuildShareRecordFromIntentShareEntity.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfBuildShareRecordFromIntentShareEntity.release(_stmt);
    }
  }

  /**
   * Queues the selected media built by buildShareTask.
   */
  @Override
  public void buildShareRecordFromShareEntity() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfBuildShareRecordFromShareEntity.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfBuildShareRecordFromShareEntity.release(_stmt);
    }
  }

  /**
   * Removes all day groups so the next buildGroupInfo starts empty.
   */
  @Override
  public void clearGroupInfo() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearGroupInfo.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearGroupInfo.release(_stmt);
    }
  }

  /**
   * Rebuilds the per-day counts from the main table as it is now, so it belongs after the sync.
   */
  @Override
  public void buildGroupInfo() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfBuildGroupInfo.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfBuildGroupInfo.release(_stmt);
    }
  }

  /**
   * Sums the size of every queued file, the figure the transferred byte counts are compared
   * against.
   */
  @Override
  public long readShareRecordTotalBytes() {
    final String _sql = "SELECT SUM(size) FROM ShareRecord";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Updates transferredSize for one record; size is bound first because it fills the first
   * placeholder, and an unknown id updates nothing.
   */
  @Override
  public void updateShareRecordSize(final long id, final long size) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateShareRecordSize.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, size);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateShareRecordSize.release(_stmt);
    }
  }

  /**
   * Finds the group whose headerIndex is the largest not above position: with headers at 0, 5 and
   * 12, position 7 gives the group at 5 and position 12 the group at 12. A position below every
   * headerIndex returns null. This needs updateGroupItemList to have written real headerIndex
   * values, since after buildGroupInfo they are all 0.
   */
  @Override
  public GroupData locateGroupDataFromPosition(final int position) {
    final String _sql = "SELECT * FROM GroupData WHERE headerIndex <= ? ORDER BY headerIndex DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, position);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "cnt");
      final int _cursorIndexOfCumulative = CursorUtil.getColumnIndexOrThrow(_cursor, "cumulative");
      final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
      final int _cursorIndexOfHeaderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "headerIndex");
      final int _cursorIndexOfPadding = CursorUtil.getColumnIndexOrThrow(_cursor, "padding");
      final int _cursorIndexOfCumulativePadding = CursorUtil.getColumnIndexOrThrow(_cursor, "cumulativePadding");
      final int _cursorIndexOfPaddingHeaderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingHeaderIndex");
      final GroupData _result;
      if(_cursor.moveToFirst()) {
        _result = new GroupData();
        final long _tmpDay;
        _tmpDay = _cursor.getLong(_cursorIndexOfDay);
        _result.setDay(_tmpDay);
        final int _tmpCnt;
        _tmpCnt = _cursor.getInt(_cursorIndexOfCnt);
        _result.setCnt(_tmpCnt);
        final int _tmpCumulative;
        _tmpCumulative = _cursor.getInt(_cursorIndexOfCumulative);
        _result.setCumulative(_tmpCumulative);
        final int _tmpGroupIndex;
        _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
        _result.setGroupIndex(_tmpGroupIndex);
        final int _tmpHeaderIndex;
        _tmpHeaderIndex = _cursor.getInt(_cursorIndexOfHeaderIndex);
        _result.setHeaderIndex(_tmpHeaderIndex);
        final int _tmpPadding;
        _tmpPadding = _cursor.getInt(_cursorIndexOfPadding);
        _result.setPadding(_tmpPadding);
        final int _tmpCumulativePadding;
        _tmpCumulativePadding = _cursor.getInt(_cursorIndexOfCumulativePadding);
        _result.setCumulativePadding(_tmpCumulativePadding);
        final int _tmpPaddingHeaderIndex;
        _tmpPaddingHeaderIndex = _cursor.getInt(_cursorIndexOfPaddingHeaderIndex);
        _result.setPaddingHeaderIndex(_tmpPaddingHeaderIndex);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same lookup on paddingHeaderIndex: the group whose paddingHeaderIndex is the largest not above
   * paddingPosition, or null when none is small enough.
   */
  @Override
  public GroupData locateGroupDataFromPaddingPosition(final int paddingPosition) {
    final String _sql = "SELECT * FROM GroupData WHERE paddingHeaderIndex <= ? ORDER BY paddingHeaderIndex DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, paddingPosition);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfCnt = CursorUtil.getColumnIndexOrThrow(_cursor, "cnt");
      final int _cursorIndexOfCumulative = CursorUtil.getColumnIndexOrThrow(_cursor, "cumulative");
      final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "groupIndex");
      final int _cursorIndexOfHeaderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "headerIndex");
      final int _cursorIndexOfPadding = CursorUtil.getColumnIndexOrThrow(_cursor, "padding");
      final int _cursorIndexOfCumulativePadding = CursorUtil.getColumnIndexOrThrow(_cursor, "cumulativePadding");
      final int _cursorIndexOfPaddingHeaderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "paddingHeaderIndex");
      final GroupData _result;
      if(_cursor.moveToFirst()) {
        _result = new GroupData();
        final long _tmpDay;
        _tmpDay = _cursor.getLong(_cursorIndexOfDay);
        _result.setDay(_tmpDay);
        final int _tmpCnt;
        _tmpCnt = _cursor.getInt(_cursorIndexOfCnt);
        _result.setCnt(_tmpCnt);
        final int _tmpCumulative;
        _tmpCumulative = _cursor.getInt(_cursorIndexOfCumulative);
        _result.setCumulative(_tmpCumulative);
        final int _tmpGroupIndex;
        _tmpGroupIndex = _cursor.getInt(_cursorIndexOfGroupIndex);
        _result.setGroupIndex(_tmpGroupIndex);
        final int _tmpHeaderIndex;
        _tmpHeaderIndex = _cursor.getInt(_cursorIndexOfHeaderIndex);
        _result.setHeaderIndex(_tmpHeaderIndex);
        final int _tmpPadding;
        _tmpPadding = _cursor.getInt(_cursorIndexOfPadding);
        _result.setPadding(_tmpPadding);
        final int _tmpCumulativePadding;
        _tmpCumulativePadding = _cursor.getInt(_cursorIndexOfCumulativePadding);
        _result.setCumulativePadding(_tmpCumulativePadding);
        final int _tmpPaddingHeaderIndex;
        _tmpPaddingHeaderIndex = _cursor.getInt(_cursorIndexOfPaddingHeaderIndex);
        _result.setPaddingHeaderIndex(_tmpPaddingHeaderIndex);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Pages the queue in id order, which is the order the build queries inserted it; count is bound
   * before start_index because LIMIT comes first.
   */
  @Override
  public List<ShareRecord> readShareRecordList(final int start_index, final int count) {
    final String _sql = "SELECT * FROM ShareRecord ORDER BY id ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, count);
    _argIndex = 2;
    _statement.bindLong(_argIndex, start_index);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceType");
      final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
      final int _cursorIndexOfUriString = CursorUtil.getColumnIndexOrThrow(_cursor, "uriString");
      final int _cursorIndexOfShareStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "shareStatus");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfTransferredSize = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredSize");
      final List<ShareRecord> _result = new ArrayList<ShareRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ShareRecord _item;
        _item = new ShareRecord();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final SourceType _tmpSourceType;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSourceType);
        _tmpSourceType = DataConverter.toSourceType(_tmp);
        _item.setSourceType(_tmpSourceType);
        final long _tmpMediaId;
        _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
        _item.setMediaId(_tmpMediaId);
        final String _tmpUriString;
        // Media records were queued with a NULL uri, so uriString stays null for them; only shared
        // files carry one.
        if (_cursor.isNull(_cursorIndexOfUriString)) {
          _tmpUriString = null;
        } else {
          _tmpUriString = _cursor.getString(_cursorIndexOfUriString);
        }
        _item.setUriString(_tmpUriString);
        final ShareStatus _tmpShareStatus;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShareStatus);
        _tmpShareStatus = DataConverter.toShareStatus(_tmp_1);
        _item.setShareStatus(_tmpShareStatus);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final long _tmpTransferredSize;
        _tmpTransferredSize = _cursor.getLong(_cursorIndexOfTransferredSize);
        _item.setTransferredSize(_tmpTransferredSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Stores the status as its DataConverter integer; an unknown id changes nothing.
   */
  @Override
  public void updateShareRecord(final long id, final ShareStatus status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateShareRecord.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = DataConverter.fromShareStatus(status);
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateShareRecord.release(_stmt);
    }
  }

  /**
   * Emits the first row of ProgressShareRecord, or null when it has none, again each time that
   * source changes, so a progress bar can follow the transfer.
   */
  @Override
  public LiveData<ProgressShareRecord> loadShareRecordProgressData() {
    final String _sql = "SELECT * FROM ProgressShareRecord LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"ProgressShareRecord"}, false, new Callable<ProgressShareRecord>() {
      @Override
      public ProgressShareRecord call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfTransferred = CursorUtil.getColumnIndexOrThrow(_cursor, "transferred");
          final ProgressShareRecord _result;
          if(_cursor.moveToFirst()) {
            _result = new ProgressShareRecord();
            final int _tmpTotal;
            _tmpTotal = _cursor.getInt(_cursorIndexOfTotal);
            _result.setTotal(_tmpTotal);
            final int _tmpTransferred;
            _tmpTransferred = _cursor.getInt(_cursorIndexOfTransferred);
            _result.setTransferred(_tmpTransferred);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Number of queued files.
   */
  @Override
  public int readShareRecordCount() {
    final String _sql = "SELECT COUNT(*) FROM ShareRecord";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * COUNT always yields one row, so the status carries marks 0 when nothing is selected and is
   * refreshed on every SelectItem change.
   */
  @Override
  public LiveData<SelectionStatus> loadAllSelectionStatus() {
    final String _sql = "SELECT COUNT(*) AS marks FROM SelectItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"SelectItem"}, false, new Callable<SelectionStatus>() {
      @Override
      public SelectionStatus call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMarks = CursorUtil.getColumnIndexOrThrow(_cursor, "marks");
          final SelectionStatus _result;
          if(_cursor.moveToFirst()) {
            _result = new SelectionStatus();
            final int _tmpMarks;
            _tmpMarks = _cursor.getInt(_cursorIndexOfMarks);
            _result.setMarks(_tmpMarks);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
