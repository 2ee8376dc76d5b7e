/*
 * Supplies the concrete database behind the abstract RedareaSuiteDatabase for Room.
 * createOpenHelper wraps a delegate that creates the three tables on a fresh install and turns on
 * foreign keys at each open. After migrations run, it checks every table against the expected
 * columns, keys and indices. createInvalidationTracker names the tables whose changes observers
 * track. clearAllTables empties them in one transaction, then checkpoints the write-ahead log and
 * compacts the file. The three DAO getters each create their DAO once and share it.
 */
package it.calnenex.phototeller.plugins.data;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import it.calnenex.phototeller.plugins.data.dao.ItemInSelectionDao;
import it.calnenex.phototeller.plugins.data.dao.ItemInSelectionDao_Impl;
import it.calnenex.phototeller.plugins.data.dao.PictureSelectionDao;
import it.calnenex.phototeller.plugins.data.dao.PictureSelectionDao_Impl;
import it.calnenex.phototeller.plugins.data.dao.ProjectImageDao;
import it.calnenex.phototeller.plugins.data.dao.ProjectImageDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The three DAO fields are volatile, so the unlocked null check in each getter sees a fully built
 * DAO.
 */
public final class RedareaSuiteDatabase_Impl extends RedareaSuiteDatabase {
  private volatile PictureSelectionDao _pictureSelectionDao;

  private volatile ItemInSelectionDao _itemInSelectionDao;

  private volatile ProjectImageDao _projectImageDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version, 4, must equal the @Database version. The two strings passed after it
    // are the identity hashes that Room compares with the hash stored in the database at open. A
    // mismatch stops the open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only for a brand-new file. Statements use IF NOT EXISTS and must match
        // validateMigration exactly, including NOT NULL flags and key order.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pictureSelection` (`callbackId` TEXT NOT NULL, `countableMarkers` INTEGER NOT NULL, `forceEvenOdd` TEXT, `imageToReplaceIndex` INTEGER NOT NULL, `isPoster` INTEGER NOT NULL, `lastUpdateTime` INTEGER NOT NULL, `lowThumbsMemoryWarningGenerated` INTEGER NOT NULL, `maxItems` INTEGER NOT NULL, `minItems` INTEGER NOT NULL, `multiplier` INTEGER NOT NULL, `orientation` TEXT, `projectType` TEXT, `showCalnenexChannel` INTEGER NOT NULL, `showSelectAllBtn` INTEGER NOT NULL, `stopThumbnailsCaching` INTEGER NOT NULL, `warningOnExit` INTEGER NOT NULL, PRIMARY KEY(`callbackId`))");
        // The composite primary key is (uniqueId, social). Rows cascade on update and delete of
        // the parent selection.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `itemInSelection` (`callbackId` TEXT, `date` INTEGER NOT NULL, `height` INTEGER NOT NULL, `hresPath` TEXT, `latitude` TEXT, `longitude` TEXT, `newGalleryEntry` INTEGER NOT NULL, `orientation` INTEGER NOT NULL, `positionInSelection` INTEGER NOT NULL, `preselectionObjectJson` TEXT, `removedFromSelection` INTEGER NOT NULL, `social` INTEGER NOT NULL, `uniqueId` TEXT NOT NULL, `width` INTEGER NOT NULL, PRIMARY KEY(`uniqueId`, `social`), FOREIGN KEY(`callbackId`) REFERENCES `pictureSelection`(`callbackId`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_itemInSelection_callbackId` ON `itemInSelection` (`callbackId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `projectImages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` INTEGER NOT NULL, `jsonStructure` TEXT, `workspaceListType` INTEGER)");
        _db.execSQL("CREATE  INDEX `index_projectImages_projectId` ON `projectImages` (`projectId`)");
        // Room's bookkeeping table. The inserted row records the schema identity that the open
        // helper reads back on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4a1e143334e470ebff7c9b57ad8c67ba')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the three entity tables but not the index rows or room_master_table. SQLite drops
        // a table's indices with the table.
        _db.execSQL("DROP TABLE IF EXISTS `pictureSelection`");
        _db.execSQL("DROP TABLE IF EXISTS `itemInSelection`");
        _db.execSQL("DROP TABLE IF EXISTS `projectImages`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks given to the database builder, if any. Each is told after
        // the tables are created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the invalidation tracker is set up, since the tracker
        // works on this connection.
        mDatabase = _db;
        // SQLite turns foreign keys off by default on each connection. Without this, the CASCADE
        // rules on itemInSelection would not fire.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before any migration step runs, so the steps do
        // not trip over them.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column takes its name, SQL type, not-null flag and primary key position, where 0
        // means not part of the key. callbackId at position 1 is therefore the sole key of
        // pictureSelection.
        final HashMap<String, TableInfo.Column> _columnsPictureSelection = new HashMap<String, TableInfo.Column>(16);
        _columnsPictureSelection.put("callbackId", new TableInfo.Column("callbackId", "TEXT", true, 1));
        _columnsPictureSelection.put("countableMarkers", new TableInfo.Column("countableMarkers", "INTEGER", true, 0));
        _columnsPictureSelection.put("forceEvenOdd", new TableInfo.Column("forceEvenOdd", "TEXT", false, 0));
        _columnsPictureSelection.put("imageToReplaceIndex", new TableInfo.Column("imageToReplaceIndex", "INTEGER", true, 0));
        _columnsPictureSelection.put("isPoster", new TableInfo.Column("isPoster", "INTEGER", true, 0));
        _columnsPictureSelection.put("lastUpdateTime", new TableInfo.Column("lastUpdateTime", "INTEGER", true, 0));
        _columnsPictureSelection.put("lowThumbsMemoryWarningGenerated", new TableInfo.Column("lowThumbsMemoryWarningGenerated", "INTEGER", true, 0));
        _columnsPictureSelection.put("maxItems", new TableInfo.Column("maxItems", "INTEGER", true, 0));
        _columnsPictureSelection.put("minItems", new TableInfo.Column("minItems", "INTEGER", true, 0));
        _columnsPictureSelection.put("multiplier", new TableInfo.Column("multiplier", "INTEGER", true, 0));
        _columnsPictureSelection.put("orientation", new TableInfo.Column("orientation", "TEXT", false, 0));
        _columnsPictureSelection.put("projectType", new TableInfo.Column("projectType", "TEXT", false, 0));
        _columnsPictureSelection.put("showCalnenexChannel", new TableInfo.Column("showCalnenexChannel", "INTEGER", true, 0));
        _columnsPictureSelection.put("showSelectAllBtn", new TableInfo.Column("showSelectAllBtn", "INTEGER", true, 0));
        _columnsPictureSelection.put("stopThumbnailsCaching", new TableInfo.Column("stopThumbnailsCaching", "INTEGER", true, 0));
        _columnsPictureSelection.put("warningOnExit", new TableInfo.Column("warningOnExit", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPictureSelection = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPictureSelection = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPictureSelection = new TableInfo("pictureSelection", _columnsPictureSelection, _foreignKeysPictureSelection, _indicesPictureSelection);
        final TableInfo _existingPictureSelection = TableInfo.read(_db, "pictureSelection");
        if (! _infoPictureSelection.equals(_existingPictureSelection)) {
          throw new IllegalStateException("Migration didn't properly handle pictureSelection(it.calnenex.phototeller.plugins.data.entity.PictureSelection).\n"
                  + " Expected:\n" + _infoPictureSelection + "\n"
                  + " Found:\n" + _existingPictureSelection);
        }
        final HashMap<String, TableInfo.Column> _columnsItemInSelection = new HashMap<String, TableInfo.Column>(14);
        _columnsItemInSelection.put("callbackId", new TableInfo.Column("callbackId", "TEXT", false, 0));
        _columnsItemInSelection.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsItemInSelection.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
        _columnsItemInSelection.put("hresPath", new TableInfo.Column("hresPath", "TEXT", false, 0));
        _columnsItemInSelection.put("latitude", new TableInfo.Column("latitude", "TEXT", false, 0));
        _columnsItemInSelection.put("longitude", new TableInfo.Column("longitude", "TEXT", false, 0));
        _columnsItemInSelection.put("newGalleryEntry", new TableInfo.Column("newGalleryEntry", "INTEGER", true, 0));
        _columnsItemInSelection.put("orientation", new TableInfo.Column("orientation", "INTEGER", true, 0));
        _columnsItemInSelection.put("positionInSelection", new TableInfo.Column("positionInSelection", "INTEGER", true, 0));
        _columnsItemInSelection.put("preselectionObjectJson", new TableInfo.Column("preselectionObjectJson", "TEXT", false, 0));
        _columnsItemInSelection.put("removedFromSelection", new TableInfo.Column("removedFromSelection", "INTEGER", true, 0));
        // social is position 2 and uniqueId is position 1. This matches PRIMARY KEY(`uniqueId`,
        // `social`) in that order.
        _columnsItemInSelection.put("social", new TableInfo.Column("social", "INTEGER", true, 2));
        _columnsItemInSelection.put("uniqueId", new TableInfo.Column("uniqueId", "TEXT", true, 1));
        _columnsItemInSelection.put("width", new TableInfo.Column("width", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysItemInSelection = new HashSet<TableInfo.ForeignKey>(1);
        // Both the update and delete actions are CASCADE, from itemInSelection.callbackId to
        // pictureSelection.callbackId.
        _foreignKeysItemInSelection.add(new TableInfo.ForeignKey("pictureSelection", "CASCADE", "CASCADE", Arrays.asList("callbackId"), Arrays.asList("callbackId")));
        final HashSet<TableInfo.Index> _indicesItemInSelection = new HashSet<TableInfo.Index>(1);
        // The false flag marks the index as non-unique, so many items may share one callbackId.
        _indicesItemInSelection.add(new TableInfo.Index("index_itemInSelection_callbackId", false, Arrays.asList("callbackId")));
        final TableInfo _infoItemInSelection = new TableInfo("itemInSelection", _columnsItemInSelection, _foreignKeysItemInSelection, _indicesItemInSelection);
        final TableInfo _existingItemInSelection = TableInfo.read(_db, "itemInSelection");
        if (! _infoItemInSelection.equals(_existingItemInSelection)) {
          throw new IllegalStateException("Migration didn't properly handle itemInSelection(it.calnenex.phototeller.plugins.data.entity.ItemInSelection).\n"
                  + " Expected:\n" + _infoItemInSelection + "\n"
                  + " Found:\n" + _existingItemInSelection);
        }
        final HashMap<String, TableInfo.Column> _columnsProjectImages = new HashMap<String, TableInfo.Column>(4);
        _columnsProjectImages.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsProjectImages.put("projectId", new TableInfo.Column("projectId", "INTEGER", true, 0));
        _columnsProjectImages.put("jsonStructure", new TableInfo.Column("jsonStructure", "TEXT", false, 0));
        // Nullable INTEGER, since the create statement gives workspaceListType no NOT NULL.
        _columnsProjectImages.put("workspaceListType", new TableInfo.Column("workspaceListType", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProjectImages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProjectImages = new HashSet<TableInfo.Index>(1);
        _indicesProjectImages.add(new TableInfo.Index("index_projectImages_projectId", false, Arrays.asList("projectId")));
        final TableInfo _infoProjectImages = new TableInfo("projectImages", _columnsProjectImages, _foreignKeysProjectImages, _indicesProjectImages);
        final TableInfo _existingProjectImages = TableInfo.read(_db, "projectImages");
        if (! _infoProjectImages.equals(_existingProjectImages)) {
          throw new IllegalStateException("Migration didn't properly handle projectImages(it.calnenex.phototeller.plugins.data.entity.ProjectImage).\n"
                  + " Expected:\n" + _infoProjectImages + "\n"
                  + " Found:\n" + _existingProjectImages);
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "4a1e143334e470ebff7c9b57ad8c67ba", "a7280d2edec5bc0d5d6e0ab8867300fc");
    // Passes the database name from the configuration, so the helper opens the file named by
    // DATABASE_NAME.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text shadow tables or views exist, so both maps are empty. Only the three named
    // tables are watched for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pictureSelection","itemInSelection","projectImages");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferring the checks to commit lets tables be emptied in any order without failing
        // midway.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `pictureSelection`");
      _db.execSQL("DELETE FROM `itemInSelection`");
      _db.execSQL("DELETE FROM `projectImages`");
      super.setTransactionSuccessful();
    } finally {
      // In a finally block, so the transaction always ends. It rolls back if
      // setTransactionSuccessful was not reached, and foreign keys are switched back on either
      // way.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Writes the log back into the main file. The returned cursor is closed right away.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped when a caller's outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation. The fast path returns the cached DAO without locking, and the
   * synchronized block creates it at most once. The other two getters follow the same pattern.
   */
  @Override
  public ItemInSelectionDao itemInSelectionDao() {
    if (_itemInSelectionDao != null) {
      return _itemInSelectionDao;
    } else {
      synchronized(this) {
        if(_itemInSelectionDao == null) {
          _itemInSelectionDao = new ItemInSelectionDao_Impl(this);
        }
        return _itemInSelectionDao;
      }
    }
  }

  @Override
  public ProjectImageDao projectImageDao() {
    if (_projectImageDao != null) {
      return _projectImageDao;
    } else {
      synchronized(this) {
        if(_projectImageDao == null) {
          _projectImageDao = new ProjectImageDao_Impl(this);
        }
        return _projectImageDao;
      }
    }
  }

  @Override
  public PictureSelectionDao pictureSelectionDao() {
    if (_pictureSelectionDao != null) {
      return _pictureSelectionDao;
    } else {
      synchronized(this) {
        if(_pictureSelectionDao == null) {
          _pictureSelectionDao = new PictureSelectionDao_Impl(this);
        }
        return _pictureSelectionDao;
      }
    }
  }
}
