/*
 * Implements ProjectImageDao on a RoomDatabase. It batch-inserts ProjectImage rows, clears the
 * projectImages table, and loads the rows of one project. Both SQL statements are prepared once in
 * the constructor and reused on every call. Inserts and deletes each run in their own transaction.
 * Reads map columns to fields by name. workspaceListType is converted both ways through
 * WorkspaceListTypeConverter as an integer code.
 */
package it.calnenex.phototeller.plugins.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import it.calnenex.phototeller.plugins.data.converter.WorkspaceListTypeConverter;
import it.calnenex.phototeller.plugins.data.entity.ProjectImage;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProjectImageDao_Impl implements ProjectImageDao {
  private final RoomDatabase __db;

  // Holds the compiled insert SQL and binds one ProjectImage per row, so a whole list goes through
  // a single prepared statement.
  private final EntityInsertionAdapter __insertionAdapterOfProjectImage;

  // Reused across deleteAll calls, so each acquire must be matched by a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProjectImageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProjectImage = new EntityInsertionAdapter<ProjectImage>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid. Any other id is
        // inserted as given, and OR REPLACE makes a duplicate id replace the stored row.
        return "INSERT OR REPLACE INTO `projectImages`(`id`,`projectId`,`jsonStructure`,`workspaceListType`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProjectImage value) {
        // Parameters are bound in the order of the column list: id, projectId, jsonStructure, then
        // workspaceListType.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.projectId);
        // A null jsonStructure is bound explicitly as SQL NULL and is never passed to bindString.
        if (value.jsonStructure == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.jsonStructure);
        }
        final Integer _tmp;
        // The enum is stored as the integer code the converter returns, and a null code becomes
        // SQL NULL.
        _tmp = WorkspaceListTypeConverter.toWorkspaceListTypeCode(value.workspaceListType);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM projectImages";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<ProjectImage> projectImages) {
    // Room's guard against this blocking call being made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The whole list is one transaction: if any insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls every row back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfProjectImage.insert(projectImages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction and given back in finally, even when the
    // delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of deleted rows: 5 stored rows give 5, and an empty table gives 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ProjectImage> getByProjectId(final int projectId) {
    final String _sql = "SELECT * FROM projectImages WHERE projectId = ? ORDER BY id";
    // One argument slot for projectId; the pooled query object is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are resolved once by name before the loop, and a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
      final int _cursorIndexOfJsonStructure = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonStructure");
      final int _cursorIndexOfWorkspaceListType = CursorUtil.getColumnIndexOrThrow(_cursor, "workspaceListType");
      // The list is presized to the row count, so a project with no images returns an empty list,
      // not null.
      final List<ProjectImage> _result = new ArrayList<ProjectImage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProjectImage _item;
        _item = new ProjectImage();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.projectId = _cursor.getInt(_cursorIndexOfProjectId);
        if (_cursor.isNull(_cursorIndexOfJsonStructure)) {
          _item.jsonStructure = null;
        } else {
          _item.jsonStructure = _cursor.getString(_cursorIndexOfJsonStructure);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfWorkspaceListType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfWorkspaceListType);
        }
        // A NULL column is passed to the converter as a null code.
        _item.workspaceListType = WorkspaceListTypeConverter.toWorkspaceListType(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement happen even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
