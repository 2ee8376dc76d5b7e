/*
 * Stores, reads and clears PictureSelection rows in the pictureSelection table through a
 * RoomDatabase. The constructor compiles an insert, an update and a delete statement once into
 * final fields, and each write method reuses its statement inside a transaction of its own. The
 * three reads run latest-row or all-rows SQL, look up each of the 16 columns by name and copy the
 * values into new PictureSelection objects. Writes and one-shot reads run on the calling thread.
 * getLastSelection instead returns LiveData that reruns its query whenever the table changes.
 */
package it.calnenex.phototeller.plugins.data.dao;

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

import it.calnenex.phototeller.plugins.data.entity.PictureSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PictureSelectionDao_Impl implements PictureSelectionDao {
  // The database every method runs on; it also supplies the invalidation tracker behind
  // getLastSelection.
  private final RoomDatabase __db;

  // Built once and reused for every insert. Because the statement is INSERT OR REPLACE, a row that
  // clashes with a stored row on its key overwrites that row instead of failing.
  private final EntityInsertionAdapter __insertionAdapterOfPictureSelection;

  // Built once and reused for every update; it rewrites all 16 columns of the row located by
  // callbackId.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPictureSelection;

  // One compiled DELETE shared across calls. Each use acquires it and must release it afterwards
  // so that later calls can take it again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only the SQL text and the binding code are set up here; insert, update and deleteAll bind and
  // run the statements later.
  public PictureSelectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPictureSelection = new EntityInsertionAdapter<PictureSelection>(__db) {
      @Override
      public String createQuery() {
        // Placeholder n takes the nth column in this list, so bind must follow the same order.
        // Adding or reordering a column means changing the list and every bind index together.
        return "INSERT OR REPLACE INTO `pictureSelection`(`callbackId`,`countableMarkers`,`forceEvenOdd`,`imageToReplaceIndex`,`isPoster`,`lastUpdateTime`,`lowThumbsMemoryWarningGenerated`,`maxItems`,`minItems`,`multiplier`,`orientation`,`projectType`,`showCalnenexChannel`,`showSelectAllBtn`,`stopThumbnailsCaching`,`warningOnExit`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PictureSelection value) {
        // bindString cannot take null, so each nullable String field is checked and a null is
        // written as SQL NULL through bindNull.
        if (value.callbackId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.callbackId);
        }
        stmt.bindLong(2, value.countableMarkers);
        if (value.forceEvenOdd == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.forceEvenOdd);
        }
        stmt.bindLong(4, value.imageToReplaceIndex);
        stmt.bindLong(5, value.isPoster);
        // lastUpdateTime is the only long field, and it is the column that getLast and
        // getLastSelection compare to pick the newest row.
        stmt.bindLong(6, value.lastUpdateTime);
        stmt.bindLong(7, value.lowThumbsMemoryWarningGenerated);
        stmt.bindLong(8, value.maxItems);
        stmt.bindLong(9, value.minItems);
        stmt.bindLong(10, value.multiplier);
        if (value.orientation == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.orientation);
        }
        if (value.projectType == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.projectType);
        }
        stmt.bindLong(13, value.showCalnenexChannel);
        stmt.bindLong(14, value.showSelectAllBtn);
        stmt.bindLong(15, value.stopThumbnailsCaching);
        stmt.bindLong(16, value.warningOnExit);
      }
    };
    this.__updateAdapterOfPictureSelection = new EntityDeletionOrUpdateAdapter<PictureSelection>(__db) {
      @Override
      public String createQuery() {
        // The 17th placeholder is the WHERE key. UPDATE OR ABORT makes a constraint conflict fail
        // this statement with an exception.
        return "UPDATE OR ABORT `pictureSelection` SET `callbackId` = ?,`countableMarkers` = ?,`forceEvenOdd` = ?,`imageToReplaceIndex` = ?,`isPoster` = ?,`lastUpdateTime` = ?,`lowThumbsMemoryWarningGenerated` = ?,`maxItems` = ?,`minItems` = ?,`multiplier` = ?,`orientation` = ?,`projectType` = ?,`showCalnenexChannel` = ?,`showSelectAllBtn` = ?,`stopThumbnailsCaching` = ?,`warningOnExit` = ? WHERE `callbackId` = ?";
      }

      // Binds the same 16 SET values as the insert adapter, then binds the key again for the WHERE
      // clause.
      @Override
      public void bind(SupportSQLiteStatement stmt, PictureSelection value) {
        if (value.callbackId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.callbackId);
        }
        stmt.bindLong(2, value.countableMarkers);
        if (value.forceEvenOdd == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.forceEvenOdd);
        }
        stmt.bindLong(4, value.imageToReplaceIndex);
        stmt.bindLong(5, value.isPoster);
        stmt.bindLong(6, value.lastUpdateTime);
        stmt.bindLong(7, value.lowThumbsMemoryWarningGenerated);
        stmt.bindLong(8, value.maxItems);
        stmt.bindLong(9, value.minItems);
        stmt.bindLong(10, value.multiplier);
        if (value.orientation == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.orientation);
        }
        if (value.projectType == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.projectType);
        }
        stmt.bindLong(13, value.showCalnenexChannel);
        stmt.bindLong(14, value.showSelectAllBtn);
        stmt.bindLong(15, value.stopThumbnailsCaching);
        stmt.bindLong(16, value.warningOnExit);
        // Placeholder 17 repeats callbackId, so the row is found by its current callbackId, and
        // its callbackId is rewritten to the same value. A null callbackId gives WHERE callbackId
        // = NULL, which matches no row, so nothing changes.
        if (value.callbackId == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.callbackId);
        }
      }
    };
    // The SQL takes no arguments, so the one compiled statement can run again without any
    // rebinding.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM pictureSelection";
        return _query;
      }
    };
  }

  // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the write
  // back.
  @Override
  public void insert(final PictureSelection pictureSelection) {
    // Fails fast if the caller is inside a suspending transaction, before any transaction is begun
    // here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPictureSelection.insert(pictureSelection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final PictureSelection pictureSelection) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows the UPDATE changed. For example, it returns 1 when one
      // stored row has that callbackId and 0 when none does, as after deleteAll.
      _total +=__updateAdapterOfPictureSelection.handle(pictureSelection);
      __db.setTransactionSuccessful();
      // The count is returned only after the transaction is marked successful; the finally then
      // commits it. An exception from handle skips the marking, so the change is rolled back.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released only after
    // endTransaction, so it goes back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete gives the number of removed rows, for example 3 for a table of three
      // selections and 0 for an empty one.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public PictureSelection getLast() {
    // MAX(lastUpdateTime) finds the newest time and the outer WHERE keeps the rows stamped with
    // exactly that time. With no ORDER BY, LIMIT 1 picks one of any tied rows. For example, times
    // 100, 250 and 250 give one of the two rows stamped 250. On an empty table MAX yields NULL,
    // nothing matches and the method returns null.
    final String _sql = "SELECT * FROM pictureSelection WHERE lastUpdateTime = (SELECT MAX(lastUpdateTime) FROM pictureSelection) LIMIT 1";
    // The 0 is the number of bind arguments; this query has none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The read runs in a transaction that is marked successful only after the row is mapped. The
    // outer finally ends it either way.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false);
      try {
        // Each index is looked up by name once before any row is read. getColumnIndexOrThrow
        // throws if the result lacks a column, so a mismatched schema fails here rather than with
        // a wrong value later.
        final int _cursorIndexOfCallbackId = CursorUtil.getColumnIndexOrThrow(_cursor, "callbackId");
        final int _cursorIndexOfCountableMarkers = CursorUtil.getColumnIndexOrThrow(_cursor, "countableMarkers");
        final int _cursorIndexOfForceEvenOdd = CursorUtil.getColumnIndexOrThrow(_cursor, "forceEvenOdd");
        final int _cursorIndexOfImageToReplaceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "imageToReplaceIndex");
        final int _cursorIndexOfIsPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "isPoster");
        final int _cursorIndexOfLastUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateTime");
        final int _cursorIndexOfLowThumbsMemoryWarningGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "lowThumbsMemoryWarningGenerated");
        final int _cursorIndexOfMaxItems = CursorUtil.getColumnIndexOrThrow(_cursor, "maxItems");
        final int _cursorIndexOfMinItems = CursorUtil.getColumnIndexOrThrow(_cursor, "minItems");
        final int _cursorIndexOfMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "multiplier");
        final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
        final int _cursorIndexOfProjectType = CursorUtil.getColumnIndexOrThrow(_cursor, "projectType");
        final int _cursorIndexOfShowCalnenexChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "showCalnenexChannel");
        final int _cursorIndexOfShowSelectAllBtn = CursorUtil.getColumnIndexOrThrow(_cursor, "showSelectAllBtn");
        final int _cursorIndexOfStopThumbnailsCaching = CursorUtil.getColumnIndexOrThrow(_cursor, "stopThumbnailsCaching");
        final int _cursorIndexOfWarningOnExit = CursorUtil.getColumnIndexOrThrow(_cursor, "warningOnExit");
        final PictureSelection _result;
        // moveToFirst is false when no row matched, which is how an empty table ends as a null
        // result.
        if(_cursor.moveToFirst()) {
          _result = new PictureSelection();
          // The String columns may come back as null through getString. lastUpdateTime is read
          // with getLong to keep its full range, and the other columns are read as int.
          _result.callbackId = _cursor.getString(_cursorIndexOfCallbackId);
          _result.countableMarkers = _cursor.getInt(_cursorIndexOfCountableMarkers);
          _result.forceEvenOdd = _cursor.getString(_cursorIndexOfForceEvenOdd);
          _result.imageToReplaceIndex = _cursor.getInt(_cursorIndexOfImageToReplaceIndex);
          _result.isPoster = _cursor.getInt(_cursorIndexOfIsPoster);
          _result.lastUpdateTime = _cursor.getLong(_cursorIndexOfLastUpdateTime);
          _result.lowThumbsMemoryWarningGenerated = _cursor.getInt(_cursorIndexOfLowThumbsMemoryWarningGenerated);
          _result.maxItems = _cursor.getInt(_cursorIndexOfMaxItems);
          _result.minItems = _cursor.getInt(_cursorIndexOfMinItems);
          _result.multiplier = _cursor.getInt(_cursorIndexOfMultiplier);
          _result.orientation = _cursor.getString(_cursorIndexOfOrientation);
          _result.projectType = _cursor.getString(_cursorIndexOfProjectType);
          _result.showCalnenexChannel = _cursor.getInt(_cursorIndexOfShowCalnenexChannel);
          _result.showSelectAllBtn = _cursor.getInt(_cursorIndexOfShowSelectAllBtn);
          _result.stopThumbnailsCaching = _cursor.getInt(_cursorIndexOfStopThumbnailsCaching);
          _result.warningOnExit = _cursor.getInt(_cursorIndexOfWarningOnExit);
        } else {
          _result = null;
        }
        // The transaction is marked only after mapping; if any getter throws, endTransaction ends
        // it unmarked.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The inner finally closes the cursor and returns the statement to the pool before the
        // outer finally ends the transaction.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Nothing is read when this method is called. The Callable runs when the LiveData is observed
  // and again each time a write to pictureSelection invalidates it. It uses the same selection
  // rule as getLast.
  @Override
  public LiveData<PictureSelection> getLastSelection() {
    final String _sql = "SELECT * FROM pictureSelection WHERE lastUpdateTime = (SELECT MAX(lastUpdateTime) FROM pictureSelection) LIMIT 1";
    // Acquired once and reused by every rerun of the Callable, so it is released in finalize
    // rather than after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array lists what the invalidation tracker watches, so writes to other tables do
    // not rerun the query. The false makes the Callable run without opening a transaction, unlike
    // getLast.
    return __db.getInvalidationTracker().createLiveData(new String[]{"pictureSelection"}, false, new Callable<PictureSelection>() {
      @Override
      public PictureSelection call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfCallbackId = CursorUtil.getColumnIndexOrThrow(_cursor, "callbackId");
          final int _cursorIndexOfCountableMarkers = CursorUtil.getColumnIndexOrThrow(_cursor, "countableMarkers");
          final int _cursorIndexOfForceEvenOdd = CursorUtil.getColumnIndexOrThrow(_cursor, "forceEvenOdd");
          final int _cursorIndexOfImageToReplaceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "imageToReplaceIndex");
          final int _cursorIndexOfIsPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "isPoster");
          final int _cursorIndexOfLastUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateTime");
          final int _cursorIndexOfLowThumbsMemoryWarningGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "lowThumbsMemoryWarningGenerated");
          final int _cursorIndexOfMaxItems = CursorUtil.getColumnIndexOrThrow(_cursor, "maxItems");
          final int _cursorIndexOfMinItems = CursorUtil.getColumnIndexOrThrow(_cursor, "minItems");
          final int _cursorIndexOfMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "multiplier");
          final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
          final int _cursorIndexOfProjectType = CursorUtil.getColumnIndexOrThrow(_cursor, "projectType");
          final int _cursorIndexOfShowCalnenexChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "showCalnenexChannel");
          final int _cursorIndexOfShowSelectAllBtn = CursorUtil.getColumnIndexOrThrow(_cursor, "showSelectAllBtn");
          final int _cursorIndexOfStopThumbnailsCaching = CursorUtil.getColumnIndexOrThrow(_cursor, "stopThumbnailsCaching");
          final int _cursorIndexOfWarningOnExit = CursorUtil.getColumnIndexOrThrow(_cursor, "warningOnExit");
          final PictureSelection _result;
          if(_cursor.moveToFirst()) {
            _result = new PictureSelection();
            _result.callbackId = _cursor.getString(_cursorIndexOfCallbackId);
            _result.countableMarkers = _cursor.getInt(_cursorIndexOfCountableMarkers);
            _result.forceEvenOdd = _cursor.getString(_cursorIndexOfForceEvenOdd);
            _result.imageToReplaceIndex = _cursor.getInt(_cursorIndexOfImageToReplaceIndex);
            _result.isPoster = _cursor.getInt(_cursorIndexOfIsPoster);
            _result.lastUpdateTime = _cursor.getLong(_cursorIndexOfLastUpdateTime);
            _result.lowThumbsMemoryWarningGenerated = _cursor.getInt(_cursorIndexOfLowThumbsMemoryWarningGenerated);
            _result.maxItems = _cursor.getInt(_cursorIndexOfMaxItems);
            _result.minItems = _cursor.getInt(_cursorIndexOfMinItems);
            _result.multiplier = _cursor.getInt(_cursorIndexOfMultiplier);
            _result.orientation = _cursor.getString(_cursorIndexOfOrientation);
            _result.projectType = _cursor.getString(_cursorIndexOfProjectType);
            _result.showCalnenexChannel = _cursor.getInt(_cursorIndexOfShowCalnenexChannel);
            _result.showSelectAllBtn = _cursor.getInt(_cursorIndexOfShowSelectAllBtn);
            _result.stopThumbnailsCaching = _cursor.getInt(_cursorIndexOfStopThumbnailsCaching);
            _result.warningOnExit = _cursor.getInt(_cursorIndexOfWarningOnExit);
          } else {
            _result = null;
          }
          // When the table is empty, the null result is still emitted, so observers receive null.
          return _result;
        } finally {
          // Only the cursor is closed on each run; the statement stays acquired for the next
          // rerun.
          _cursor.close();
        }
      }

      // Runs when the Callable is garbage-collected and gives the statement back to the pool; when
      // that happens depends on the collector.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reads every row with no ORDER BY, so the list follows whatever order SQLite returns. The read
  // runs without a transaction.
  @Override
  public List<PictureSelection> testgetall() {
    final String _sql = "SELECT * FROM pictureSelection";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfCallbackId = CursorUtil.getColumnIndexOrThrow(_cursor, "callbackId");
      final int _cursorIndexOfCountableMarkers = CursorUtil.getColumnIndexOrThrow(_cursor, "countableMarkers");
      final int _cursorIndexOfForceEvenOdd = CursorUtil.getColumnIndexOrThrow(_cursor, "forceEvenOdd");
      final int _cursorIndexOfImageToReplaceIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "imageToReplaceIndex");
      final int _cursorIndexOfIsPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "isPoster");
      final int _cursorIndexOfLastUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateTime");
      final int _cursorIndexOfLowThumbsMemoryWarningGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "lowThumbsMemoryWarningGenerated");
      final int _cursorIndexOfMaxItems = CursorUtil.getColumnIndexOrThrow(_cursor, "maxItems");
      final int _cursorIndexOfMinItems = CursorUtil.getColumnIndexOrThrow(_cursor, "minItems");
      final int _cursorIndexOfMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "multiplier");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
      final int _cursorIndexOfProjectType = CursorUtil.getColumnIndexOrThrow(_cursor, "projectType");
      final int _cursorIndexOfShowCalnenexChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "showCalnenexChannel");
      final int _cursorIndexOfShowSelectAllBtn = CursorUtil.getColumnIndexOrThrow(_cursor, "showSelectAllBtn");
      final int _cursorIndexOfStopThumbnailsCaching = CursorUtil.getColumnIndexOrThrow(_cursor, "stopThumbnailsCaching");
      final int _cursorIndexOfWarningOnExit = CursorUtil.getColumnIndexOrThrow(_cursor, "warningOnExit");
      // getCount sizes the list up front; an empty table gives an empty list, never null.
      final List<PictureSelection> _result = new ArrayList<PictureSelection>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext both advances to each row and ends
      // the loop after the last one.
      while(_cursor.moveToNext()) {
        final PictureSelection _item;
        // Each row gets a new object, so no two list entries share state.
        _item = new PictureSelection();
        _item.callbackId = _cursor.getString(_cursorIndexOfCallbackId);
        _item.countableMarkers = _cursor.getInt(_cursorIndexOfCountableMarkers);
        _item.forceEvenOdd = _cursor.getString(_cursorIndexOfForceEvenOdd);
        _item.imageToReplaceIndex = _cursor.getInt(_cursorIndexOfImageToReplaceIndex);
        _item.isPoster = _cursor.getInt(_cursorIndexOfIsPoster);
        _item.lastUpdateTime = _cursor.getLong(_cursorIndexOfLastUpdateTime);
        _item.lowThumbsMemoryWarningGenerated = _cursor.getInt(_cursorIndexOfLowThumbsMemoryWarningGenerated);
        _item.maxItems = _cursor.getInt(_cursorIndexOfMaxItems);
        _item.minItems = _cursor.getInt(_cursorIndexOfMinItems);
        _item.multiplier = _cursor.getInt(_cursorIndexOfMultiplier);
        _item.orientation = _cursor.getString(_cursorIndexOfOrientation);
        _item.projectType = _cursor.getString(_cursorIndexOfProjectType);
        _item.showCalnenexChannel = _cursor.getInt(_cursorIndexOfShowCalnenexChannel);
        _item.showSelectAllBtn = _cursor.getInt(_cursorIndexOfShowSelectAllBtn);
        _item.stopThumbnailsCaching = _cursor.getInt(_cursorIndexOfStopThumbnailsCaching);
        _item.warningOnExit = _cursor.getInt(_cursorIndexOfWarningOnExit);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released in the finally, even if a getter throws
      // part way through the rows.
      _cursor.close();
      _statement.release();
    }
  }
}
