/*
 * Stores and reads the rows of the itemInSelection table, where each callbackId owns an ordered
 * selection. Rows map to ItemInSelection objects, or to the smaller ItemInSelectionSubset. Writes
 * go through the insert and update adapters or through shared UPDATE statements. Each write runs
 * in a transaction that is marked successful only after its statement returns. No method here
 * issues a DELETE: removal sets removedFromSelection to 1, and decrementPositionsAfterRemove
 * shifts later positions down as a separate call. Plain reads run once on the calling thread,
 * while the LiveData reads rerun their query whenever the itemInSelection table is invalidated.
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

import it.calnenex.phototeller.plugins.data.entity.ItemInSelection;
import it.calnenex.phototeller.plugins.data.pojos.ItemInSelectionSubset;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * All fields are final and set once in the constructor. Each method takes its adapter or statement
 * from them per call and keeps nothing else between calls.
 */
public final class ItemInSelectionDao_Impl implements ItemInSelectionDao {
  /**
   * The database every method runs against. It also supplies the transaction calls and the
   * invalidation tracker behind the LiveData queries.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole ItemInSelection objects with INSERT OR REPLACE. Both insert and insertAll share
   * it.
   */
  private final EntityInsertionAdapter<ItemInSelection> __insertionAdapterOfItemInSelection;

  /**
   * Rewrites every column of the row matched by uniqueId and social. Only update uses it.
   */
  private final EntityDeletionOrUpdateAdapter<ItemInSelection> __updateAdapterOfItemInSelection;

  /**
   * A SharedSQLiteStatement compiles its SQL once and hands the same statement back on acquire
   * while it is free. Every user must release it in a finally block, as the methods below do, or
   * later calls fall back to compiling fresh statements.
   */
  private final SharedSQLiteStatement __preparedStmtOfDecrementPositionsAfterRemove;

  /**
   * Flags every row of one callbackId. It is used by removeAllItemsFromSelection.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllItemsFromSelection;

  /**
   * Flags the single row at one position. It is used by removeItemFromSelection.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveItemFromSelection;

  /**
   * Flags new gallery entries plus one positioned row. It is used by
   * removeAllEnabledItemsFromSelection.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllEnabledItemsFromSelection;

  /**
   * Builds the adapters and statements but runs no SQL. Each createQuery supplies its text only
   * when the statement is first compiled.
   */
  public ItemInSelectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfItemInSelection = new EntityInsertionAdapter<ItemInSelection>(__db) {
      @Override
      public String createQuery() {
        // The column list order fixes the bind indexes 1 to 14 used in bind below, so adding or
        // reordering a column means changing both together. Under REPLACE, a row that clashes on a
        // unique key is removed before the new one is written, so inserting an existing item
        // overwrites it instead of throwing.
        return "INSERT OR REPLACE INTO `itemInSelection`(`callbackId`,`date`,`height`,`hresPath`,`latitude`,`longitude`,`newGalleryEntry`,`orientation`,`positionInSelection`,`preselectionObjectJson`,`removedFromSelection`,`social`,`uniqueId`,`width`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ItemInSelection value) {
        // Nullable string fields go through bindNull when null, so bindString is only ever given a
        // real value.
        if (value.callbackId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.callbackId);
        }
        // Numeric fields are bound with bindLong. The int fields are widened here and read back
        // with getInt by the queries below, while date is read back with getLong.
        stmt.bindLong(2, value.date);
        stmt.bindLong(3, value.height);
        if (value.hresPath == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.hresPath);
        }
        if (value.latitude == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.latitude);
        }
        if (value.longitude == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.longitude);
        }
        stmt.bindLong(7, value.newGalleryEntry);
        stmt.bindLong(8, value.orientation);
        stmt.bindLong(9, value.positionInSelection);
        if (value.preselectionObjectJson == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.preselectionObjectJson);
        }
        stmt.bindLong(11, value.removedFromSelection);
        stmt.bindLong(12, value.social);
        if (value.uniqueId == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.uniqueId);
        }
        stmt.bindLong(14, value.width);
      }
    };
    this.__updateAdapterOfItemInSelection = new EntityDeletionOrUpdateAdapter<ItemInSelection>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint error stop this statement and throw. The transaction in
        // update then ends without being marked successful. The WHERE clause treats uniqueId and
        // social together as the row key, so the same uniqueId with a different social value is a
        // separate row that stays untouched.
        return "UPDATE OR ABORT `itemInSelection` SET `callbackId` = ?,`date` = ?,`height` = ?,`hresPath` = ?,`latitude` = ?,`longitude` = ?,`newGalleryEntry` = ?,`orientation` = ?,`positionInSelection` = ?,`preselectionObjectJson` = ?,`removedFromSelection` = ?,`social` = ?,`uniqueId` = ?,`width` = ? WHERE `uniqueId` = ? AND `social` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ItemInSelection value) {
        if (value.callbackId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.callbackId);
        }
        stmt.bindLong(2, value.date);
        stmt.bindLong(3, value.height);
        if (value.hresPath == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.hresPath);
        }
        if (value.latitude == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.latitude);
        }
        if (value.longitude == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.longitude);
        }
        stmt.bindLong(7, value.newGalleryEntry);
        stmt.bindLong(8, value.orientation);
        stmt.bindLong(9, value.positionInSelection);
        if (value.preselectionObjectJson == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.preselectionObjectJson);
        }
        stmt.bindLong(11, value.removedFromSelection);
        stmt.bindLong(12, value.social);
        if (value.uniqueId == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.uniqueId);
        }
        stmt.bindLong(14, value.width);
        // Indexes 15 and 16 feed the WHERE clause and repeat the uniqueId and social already bound
        // at 13 and 14, so the matched row keeps its key values. For example, uniqueId "a" with
        // social 0 changes only the row holding "a" and 0. A null uniqueId binds NULL, and
        // uniqueId = NULL is never true in SQL, so nothing is updated.
        if (value.uniqueId == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.uniqueId);
        }
        stmt.bindLong(16, value.social);
      }
    };
    this.__preparedStmtOfDecrementPositionsAfterRemove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Shifts every later position of one callbackId down by one. The strict > leaves the row
        // at the given position unchanged. Example: positions 0,1,2,3,4 with argument 2 become
        // 0,1,2,2,3.
        final String _query = "UPDATE itemInSelection SET positionInSelection = positionInSelection - 1 WHERE callbackId = ? AND positionInSelection > ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllItemsFromSelection = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the flag rather than deleting, so these rows still come back from getFromSelection
        // and getGalleryItemById.
        final String _query = "UPDATE itemInSelection SET removedFromSelection = 1 WHERE callbackId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveItemFromSelection = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Flags only the row at the given position and does not move any other row.
        final String _query = "UPDATE itemInSelection SET removedFromSelection = 1 WHERE callbackId = ? AND positionInSelection = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllEnabledItemsFromSelection = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Flags each row of the callbackId that is a new gallery entry or sits one past the bound
        // index. Example: with 2 bound, every row with newGalleryEntry above 0 and the row at
        // position 3 get removedFromSelection 1.
        final String _query = "UPDATE itemInSelection SET removedFromSelection = 1 WHERE callbackId = ? AND (newGalleryEntry > 0 OR positionInSelection = (? + 1))";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one item as a single transaction.
   */
  @Override
  public void insert(final ItemInSelection itemInSelection) {
    // Throws when called from inside a suspending transaction, which this blocking code must not
    // join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfItemInSelection.insert(itemInSelection);
      // Because this call comes last inside the try, an exception from insert skips it.
      // endTransaction in the finally block then rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts or replaces a whole list of items as one transaction.
   */
  @Override
  public void insertAll(final List<ItemInSelection> itemsInSelection) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so a failure on any item rolls back the items
      // already written. An empty list writes nothing and still commits.
      __insertionAdapterOfItemInSelection.insert(itemsInSelection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final ItemInSelection itemInSelection) {
    __db.assertNotSuspendingTransaction();
    // Accumulates the affected-row count from handle. It stays 0 when no stored row has the item's
    // uniqueId and social.
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfItemInSelection.handle(itemInSelection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
    return _total;
  }

  @Override
  public int decrementPositionsAfterRemove(final String callbackId, final int positionInSelection) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDecrementPositionsAfterRemove.acquire();
    int _argIndex = 1;
    // A null callbackId binds NULL. Since callbackId = NULL matches no row, the update changes
    // nothing and returns 0.
    if (callbackId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, callbackId);
    }
    _argIndex = 2;
    // The position is widened to long for binding. Only rows strictly above it move.
    _stmt.bindLong(_argIndex, positionInSelection);
    __db.beginTransaction();
    try {
      // The count is taken inside the try. The finally block still ends the transaction and
      // releases the statement before the value reaches the caller.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction so the statement is free for the next call only once
      // its work is committed or rolled back.
      __preparedStmtOfDecrementPositionsAfterRemove.release(_stmt);
    }
  }

  @Override
  public void removeAllItemsFromSelection(final String callbackId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllItemsFromSelection.acquire();
    int _argIndex = 1;
    if (callbackId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, callbackId);
    }
    __db.beginTransaction();
    try {
      // The affected-row count is dropped, so the caller gets no signal whether any row matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAllItemsFromSelection.release(_stmt);
    }
  }

  /**
   * Flags the item at one position. If decrementPositionsAfterRemove is then called with the same
   * position, the rows behind it close the gap, but the flagged row keeps its position. Two rows
   * can then share that position, told apart by removedFromSelection, which getItemByPositionLive
   * takes as its third argument.
   */
  @Override
  public void removeItemFromSelection(final String callbackId, final int positionInSelection) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveItemFromSelection.acquire();
    int _argIndex = 1;
    if (callbackId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, callbackId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, positionInSelection);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveItemFromSelection.release(_stmt);
    }
  }

  @Override
  public void removeAllEnabledItemsFromSelection(final String callbackId,
      final int imageToReplaceIndex) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllEnabledItemsFromSelection.acquire();
    int _argIndex = 1;
    if (callbackId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, callbackId);
    }
    _argIndex = 2;
    // The SQL adds 1 to this value. With imageToReplaceIndex 0, the row at position 1 is flagged,
    // not the row at 0.
    _stmt.bindLong(_argIndex, imageToReplaceIndex);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAllEnabledItemsFromSelection.release(_stmt);
    }
  }

  @Override
  public List<ItemInSelection> getFromSelection(final String callbackId) {
    // Includes flagged rows. Results come in position order, and rows that share a position have
    // no set order among themselves.
    final String _sql = "SELECT * FROM itemInSelection WHERE callbackId = ? ORDER BY positionInSelection";
    // Takes a query object from Room's shared pool, sized for one argument. The finally block must
    // release it after the cursor closes, or the pool loses that object.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (callbackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, callbackId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query synchronously on the calling thread. It is not wrapped in a transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are looked up once, by name, before the loop. A missing column throws here
      // instead of silently reading the wrong index, so SELECT * keeps working if the table's
      // column order changes.
      final int _cursorIndexOfCallbackId = CursorUtil.getColumnIndexOrThrow(_cursor, "callbackId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfHresPath = CursorUtil.getColumnIndexOrThrow(_cursor, "hresPath");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfNewGalleryEntry = CursorUtil.getColumnIndexOrThrow(_cursor, "newGalleryEntry");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
      final int _cursorIndexOfPositionInSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "positionInSelection");
      final int _cursorIndexOfPreselectionObjectJson = CursorUtil.getColumnIndexOrThrow(_cursor, "preselectionObjectJson");
      final int _cursorIndexOfRemovedFromSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "removedFromSelection");
      final int _cursorIndexOfSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "social");
      final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      // getCount sizes the list to the row count. An unknown or null callbackId yields an empty
      // list, never null.
      final List<ItemInSelection> _result = new ArrayList<ItemInSelection>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ItemInSelection _item;
        _item = new ItemInSelection();
        // Each row becomes a fresh ItemInSelection with all 14 fields copied. Nothing is cached
        // between calls.
        _item.callbackId = _cursor.getString(_cursorIndexOfCallbackId);
        _item.date = _cursor.getLong(_cursorIndexOfDate);
        _item.height = _cursor.getInt(_cursorIndexOfHeight);
        _item.hresPath = _cursor.getString(_cursorIndexOfHresPath);
        _item.latitude = _cursor.getString(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getString(_cursorIndexOfLongitude);
        _item.newGalleryEntry = _cursor.getInt(_cursorIndexOfNewGalleryEntry);
        _item.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _item.positionInSelection = _cursor.getInt(_cursorIndexOfPositionInSelection);
        _item.preselectionObjectJson = _cursor.getString(_cursorIndexOfPreselectionObjectJson);
        _item.removedFromSelection = _cursor.getInt(_cursorIndexOfRemovedFromSelection);
        _item.social = _cursor.getInt(_cursorIndexOfSocial);
        _item.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        _item.width = _cursor.getInt(_cursorIndexOfWidth);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool, because the pool may
      // hand that object to another caller right away.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ItemInSelection getGalleryItemById(final String callbackId, final String uniqueId) {
    // social < 1 keeps only rows whose social value is 0 or below. LIMIT 1 takes the first match
    // if several rows share callbackId and uniqueId, with no ORDER BY deciding which one.
    final String _sql = "SELECT * FROM itemInSelection WHERE callbackId = ? AND uniqueId = ? AND social < 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (callbackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, callbackId);
    }
    _argIndex = 2;
    if (uniqueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uniqueId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfCallbackId = CursorUtil.getColumnIndexOrThrow(_cursor, "callbackId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfHresPath = CursorUtil.getColumnIndexOrThrow(_cursor, "hresPath");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfNewGalleryEntry = CursorUtil.getColumnIndexOrThrow(_cursor, "newGalleryEntry");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
      final int _cursorIndexOfPositionInSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "positionInSelection");
      final int _cursorIndexOfPreselectionObjectJson = CursorUtil.getColumnIndexOrThrow(_cursor, "preselectionObjectJson");
      final int _cursorIndexOfRemovedFromSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "removedFromSelection");
      final int _cursorIndexOfSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "social");
      final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final ItemInSelection _result;
      // moveToFirst is false when no row matched. The method then returns null, so callers must
      // check for it.
      if(_cursor.moveToFirst()) {
        _result = new ItemInSelection();
        _result.callbackId = _cursor.getString(_cursorIndexOfCallbackId);
        _result.date = _cursor.getLong(_cursorIndexOfDate);
        _result.height = _cursor.getInt(_cursorIndexOfHeight);
        _result.hresPath = _cursor.getString(_cursorIndexOfHresPath);
        _result.latitude = _cursor.getString(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getString(_cursorIndexOfLongitude);
        _result.newGalleryEntry = _cursor.getInt(_cursorIndexOfNewGalleryEntry);
        _result.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _result.positionInSelection = _cursor.getInt(_cursorIndexOfPositionInSelection);
        _result.preselectionObjectJson = _cursor.getString(_cursorIndexOfPreselectionObjectJson);
        _result.removedFromSelection = _cursor.getInt(_cursorIndexOfRemovedFromSelection);
        _result.social = _cursor.getInt(_cursorIndexOfSocial);
        _result.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        _result.width = _cursor.getInt(_cursorIndexOfWidth);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<ItemInSelection> getGalleryItemLiveById(final String callbackId,
      final String uniqueId) {
    // Uses the same filter as getGalleryItemById, but the result is observed rather than read
    // once.
    final String _sql = "SELECT * FROM itemInSelection WHERE callbackId = ? AND uniqueId = ? AND social < 1 LIMIT 1";
    // Bound once here. The callable below reuses this same bound query on every rerun, so the
    // arguments cannot change for the life of the LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (callbackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, callbackId);
    }
    _argIndex = 2;
    if (uniqueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uniqueId);
    }
    // createLiveData reruns call on a background executor while the LiveData is active, and again
    // each time the itemInSelection table is invalidated. Invalidation is per table, so a write
    // for any callbackId triggers a rerun. The false argument keeps each run outside a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"itemInSelection"}, false, new Callable<ItemInSelection>() {
      @Override
      public ItemInSelection call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfCallbackId = CursorUtil.getColumnIndexOrThrow(_cursor, "callbackId");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfHresPath = CursorUtil.getColumnIndexOrThrow(_cursor, "hresPath");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfNewGalleryEntry = CursorUtil.getColumnIndexOrThrow(_cursor, "newGalleryEntry");
          final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
          final int _cursorIndexOfPositionInSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "positionInSelection");
          final int _cursorIndexOfPreselectionObjectJson = CursorUtil.getColumnIndexOrThrow(_cursor, "preselectionObjectJson");
          final int _cursorIndexOfRemovedFromSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "removedFromSelection");
          final int _cursorIndexOfSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "social");
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final ItemInSelection _result;
          // Emits null when no row matches. Observers see null both before the row exists and
          // whenever a later write leaves no match.
          if(_cursor.moveToFirst()) {
            _result = new ItemInSelection();
            _result.callbackId = _cursor.getString(_cursorIndexOfCallbackId);
            _result.date = _cursor.getLong(_cursorIndexOfDate);
            _result.height = _cursor.getInt(_cursorIndexOfHeight);
            _result.hresPath = _cursor.getString(_cursorIndexOfHresPath);
            _result.latitude = _cursor.getString(_cursorIndexOfLatitude);
            _result.longitude = _cursor.getString(_cursorIndexOfLongitude);
            _result.newGalleryEntry = _cursor.getInt(_cursorIndexOfNewGalleryEntry);
            _result.orientation = _cursor.getInt(_cursorIndexOfOrientation);
            _result.positionInSelection = _cursor.getInt(_cursorIndexOfPositionInSelection);
            _result.preselectionObjectJson = _cursor.getString(_cursorIndexOfPreselectionObjectJson);
            _result.removedFromSelection = _cursor.getInt(_cursorIndexOfRemovedFromSelection);
            _result.social = _cursor.getInt(_cursorIndexOfSocial);
            _result.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            _result.width = _cursor.getInt(_cursorIndexOfWidth);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Each run closes only its cursor. The query object must stay bound for later reruns, so
          // it is not released here.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object goes back to the pool only when this callable is garbage collected.
        // Until then, it stays reserved with its arguments.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<ItemInSelectionSubset>> getGallerySelectedData(final String callbackId) {
    // Reads only five columns into ItemInSelectionSubset. These names must match the
    // getColumnIndexOrThrow lookups below, or the first run throws. With no ORDER BY, list order
    // is not guaranteed; positionInSelection comes with each subset instead.
    final String _sql = "SELECT uniqueId,positionInSelection, removedFromSelection, newGalleryEntry, preselectionObjectJson FROM itemInSelection WHERE callbackId = ? AND social < 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (callbackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, callbackId);
    }
    // Emits a fresh list after each invalidation of the table. The list is empty rather than null
    // when nothing matches.
    return __db.getInvalidationTracker().createLiveData(new String[]{"itemInSelection"}, false, new Callable<List<ItemInSelectionSubset>>() {
      @Override
      public List<ItemInSelectionSubset> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfPositionInSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "positionInSelection");
          final int _cursorIndexOfRemovedFromSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "removedFromSelection");
          final int _cursorIndexOfNewGalleryEntry = CursorUtil.getColumnIndexOrThrow(_cursor, "newGalleryEntry");
          final int _cursorIndexOfPreselectionObjectJson = CursorUtil.getColumnIndexOrThrow(_cursor, "preselectionObjectJson");
          // Capacity comes from the row count, so the list does not grow while rows are added.
          final List<ItemInSelectionSubset> _result = new ArrayList<ItemInSelectionSubset>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ItemInSelectionSubset _item;
            _item = new ItemInSelectionSubset();
            _item.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            _item.positionInSelection = _cursor.getInt(_cursorIndexOfPositionInSelection);
            _item.removedFromSelection = _cursor.getInt(_cursorIndexOfRemovedFromSelection);
            _item.newGalleryEntry = _cursor.getInt(_cursorIndexOfNewGalleryEntry);
            _item.preselectionObjectJson = _cursor.getString(_cursorIndexOfPreselectionObjectJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Frees the pooled query object only once the callable itself is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<ItemInSelection> getItemByPositionLive(final String callbackId,
      final int positionInSelection, final int removedFromSelection) {
    // Matches all three values exactly. The removedFromSelection argument chooses between the
    // active row at a position and a flagged one left there after removal.
    final String _sql = "SELECT * FROM itemInSelection WHERE callbackId = ? AND positionInSelection = ? AND removedFromSelection = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (callbackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, callbackId);
    }
    _argIndex = 2;
    // Both int arguments are bound with bindLong, in the order their placeholders appear in the
    // SQL.
    _statement.bindLong(_argIndex, positionInSelection);
    _argIndex = 3;
    _statement.bindLong(_argIndex, removedFromSelection);
    return __db.getInvalidationTracker().createLiveData(new String[]{"itemInSelection"}, false, new Callable<ItemInSelection>() {
      @Override
      public ItemInSelection call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfCallbackId = CursorUtil.getColumnIndexOrThrow(_cursor, "callbackId");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfHresPath = CursorUtil.getColumnIndexOrThrow(_cursor, "hresPath");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfNewGalleryEntry = CursorUtil.getColumnIndexOrThrow(_cursor, "newGalleryEntry");
          final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
          final int _cursorIndexOfPositionInSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "positionInSelection");
          final int _cursorIndexOfPreselectionObjectJson = CursorUtil.getColumnIndexOrThrow(_cursor, "preselectionObjectJson");
          final int _cursorIndexOfRemovedFromSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "removedFromSelection");
          final int _cursorIndexOfSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "social");
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final ItemInSelection _result;
          // Emits null while no row holds that position with that flag value, for example right
          // after the item there is flagged and the argument is 0.
          if(_cursor.moveToFirst()) {
            _result = new ItemInSelection();
            _result.callbackId = _cursor.getString(_cursorIndexOfCallbackId);
            _result.date = _cursor.getLong(_cursorIndexOfDate);
            _result.height = _cursor.getInt(_cursorIndexOfHeight);
            _result.hresPath = _cursor.getString(_cursorIndexOfHresPath);
            _result.latitude = _cursor.getString(_cursorIndexOfLatitude);
            _result.longitude = _cursor.getString(_cursorIndexOfLongitude);
            _result.newGalleryEntry = _cursor.getInt(_cursorIndexOfNewGalleryEntry);
            _result.orientation = _cursor.getInt(_cursorIndexOfOrientation);
            _result.positionInSelection = _cursor.getInt(_cursorIndexOfPositionInSelection);
            _result.preselectionObjectJson = _cursor.getString(_cursorIndexOfPreselectionObjectJson);
            _result.removedFromSelection = _cursor.getInt(_cursorIndexOfRemovedFromSelection);
            _result.social = _cursor.getInt(_cursorIndexOfSocial);
            _result.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            _result.width = _cursor.getInt(_cursorIndexOfWidth);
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

  @Override
  public List<ItemInSelection> getNotRemoved(final String callbackId) {
    // Keeps only rows with removedFromSelection below 1, in position order. This filter is the
    // only difference from getFromSelection.
    final String _sql = "SELECT * FROM itemInSelection WHERE callbackId = ? AND removedFromSelection < 1 ORDER BY positionInSelection";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (callbackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, callbackId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfCallbackId = CursorUtil.getColumnIndexOrThrow(_cursor, "callbackId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfHresPath = CursorUtil.getColumnIndexOrThrow(_cursor, "hresPath");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfNewGalleryEntry = CursorUtil.getColumnIndexOrThrow(_cursor, "newGalleryEntry");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
      final int _cursorIndexOfPositionInSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "positionInSelection");
      final int _cursorIndexOfPreselectionObjectJson = CursorUtil.getColumnIndexOrThrow(_cursor, "preselectionObjectJson");
      final int _cursorIndexOfRemovedFromSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "removedFromSelection");
      final int _cursorIndexOfSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "social");
      final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      // Empty list, never null, when every row of the callbackId is flagged or none exist.
      final List<ItemInSelection> _result = new ArrayList<ItemInSelection>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ItemInSelection _item;
        _item = new ItemInSelection();
        _item.callbackId = _cursor.getString(_cursorIndexOfCallbackId);
        _item.date = _cursor.getLong(_cursorIndexOfDate);
        _item.height = _cursor.getInt(_cursorIndexOfHeight);
        _item.hresPath = _cursor.getString(_cursorIndexOfHresPath);
        _item.latitude = _cursor.getString(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getString(_cursorIndexOfLongitude);
        _item.newGalleryEntry = _cursor.getInt(_cursorIndexOfNewGalleryEntry);
        _item.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _item.positionInSelection = _cursor.getInt(_cursorIndexOfPositionInSelection);
        _item.preselectionObjectJson = _cursor.getString(_cursorIndexOfPreselectionObjectJson);
        _item.removedFromSelection = _cursor.getInt(_cursorIndexOfRemovedFromSelection);
        _item.social = _cursor.getInt(_cursorIndexOfSocial);
        _item.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        _item.width = _cursor.getInt(_cursorIndexOfWidth);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Integer> liveCount(final String callbackId) {
    // Counts rows whose removedFromSelection is exactly 0, whereas getNotRemoved accepts any value
    // below 1. COUNT(*) always yields one row, so observers get 0, not null, when nothing matches.
    final String _sql = "SELECT COUNT(*) FROM itemInSelection WHERE callbackId = ? AND removedFromSelection = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (callbackId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, callbackId);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"itemInSelection"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          // The count sits in column 0 of the single result row and is boxed into an Integer for
          // the LiveData.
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
        }
      }

      @Override
      protected void finalize() {
        // As with the other observed queries, the query object stays reserved until this callable
        // is collected.
        _statement.release();
      }
    });
  }

  @Override
  public List<ItemInSelection> testgetall() {
    // Has no WHERE clause: returns rows from every callbackId, flagged ones included, in no set
    // order.
    final String _sql = "SELECT * FROM itemInSelection";
    // Pooled with zero arguments, since nothing is bound. It is still released in the finally
    // block like the others.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfCallbackId = CursorUtil.getColumnIndexOrThrow(_cursor, "callbackId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfHresPath = CursorUtil.getColumnIndexOrThrow(_cursor, "hresPath");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfNewGalleryEntry = CursorUtil.getColumnIndexOrThrow(_cursor, "newGalleryEntry");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
      final int _cursorIndexOfPositionInSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "positionInSelection");
      final int _cursorIndexOfPreselectionObjectJson = CursorUtil.getColumnIndexOrThrow(_cursor, "preselectionObjectJson");
      final int _cursorIndexOfRemovedFromSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "removedFromSelection");
      final int _cursorIndexOfSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "social");
      final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      // One ItemInSelection per stored row. The list's size equals the table's row count at the
      // moment of the query.
      final List<ItemInSelection> _result = new ArrayList<ItemInSelection>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ItemInSelection _item;
        _item = new ItemInSelection();
        _item.callbackId = _cursor.getString(_cursorIndexOfCallbackId);
        _item.date = _cursor.getLong(_cursorIndexOfDate);
        _item.height = _cursor.getInt(_cursorIndexOfHeight);
        _item.hresPath = _cursor.getString(_cursorIndexOfHresPath);
        _item.latitude = _cursor.getString(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getString(_cursorIndexOfLongitude);
        _item.newGalleryEntry = _cursor.getInt(_cursorIndexOfNewGalleryEntry);
        _item.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _item.positionInSelection = _cursor.getInt(_cursorIndexOfPositionInSelection);
        _item.preselectionObjectJson = _cursor.getString(_cursorIndexOfPreselectionObjectJson);
        _item.removedFromSelection = _cursor.getInt(_cursorIndexOfRemovedFromSelection);
        _item.social = _cursor.getInt(_cursorIndexOfSocial);
        _item.uniqueId = _cursor.getString(_cursorIndexOfUniqueId);
        _item.width = _cursor.getInt(_cursorIndexOfWidth);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
