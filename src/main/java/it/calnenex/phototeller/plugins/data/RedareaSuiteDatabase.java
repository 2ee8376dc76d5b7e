/*
 * Opens the app's single Room database, which holds the picture selection, item-in-selection and
 * project image tables at schema version 4. getInstance builds it once, and its migrations carry a
 * stored database from version 1 up through 2 and 3 to 4. Each migration must leave tables that
 * match the schema the open helper checks. Otherwise opening the database fails.
 */
package it.calnenex.phototeller.plugins.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import it.calnenex.phototeller.plugins.data.dao.ItemInSelectionDao;
import it.calnenex.phototeller.plugins.data.dao.PictureSelectionDao;
import it.calnenex.phototeller.plugins.data.dao.ProjectImageDao;
import it.calnenex.phototeller.plugins.data.entity.ItemInSelection;
import it.calnenex.phototeller.plugins.data.entity.PictureSelection;
import it.calnenex.phototeller.plugins.data.entity.ProjectImage;

/**
 * Changing an entity's fields requires raising version and adding a matching Migration to the
 * builder.
 */
@Database(entities = {PictureSelection.class, ItemInSelection.class, ProjectImage.class}, version = 4, exportSchema = false)
public abstract class RedareaSuiteDatabase extends RoomDatabase {

  // The file name of the database in the app's storage. Renaming it opens a new, empty database.
  public static final String DATABASE_NAME = "redarea-suite-db";

  public abstract PictureSelectionDao pictureSelectionDao();
  public abstract ItemInSelectionDao itemInSelectionDao();
  public abstract ProjectImageDao projectImageDao();

  // Holds the one shared instance, which is created lazily and guarded by the synchronized
  // getInstance.
  private static RedareaSuiteDatabase sInstance;

  public static synchronized RedareaSuiteDatabase getInstance(Context context) {
    if (sInstance == null) {
      // Uses the application context, so the singleton does not keep the caller's context alive.
      // The migrations chain 1→2→3→4, so a database at any of those versions is brought up to 4.
      sInstance = Room.databaseBuilder(context.getApplicationContext(),
          RedareaSuiteDatabase.class, DATABASE_NAME)
          .addMigrations(MIGRATION_1_2)
          .addMigrations(MIGRATION_2_3)
          .addMigrations(MIGRATION_3_4).build();
    }
    return sInstance;
  }

  static final Migration MIGRATION_1_2 = new Migration(1, 2) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // Drops and recreates itemInSelection, so every stored item is lost on this step. Only the
      // new table definition survives.
      database.execSQL("DROP TABLE itemInSelection");
      // Items reference pictureSelection by callbackId. When a selection is deleted or its key
      // changes, its items are deleted or updated with it.
      database.execSQL("CREATE TABLE IF NOT EXISTS `itemInSelection` (`callbackId` TEXT, " +
          "`date` INTEGER NOT NULL, `height` INTEGER NOT NULL, `hresPath` TEXT, `latitude` TEXT, " +
          "`longitude` TEXT, `newGalleryEntry` INTEGER NOT NULL, `orientation` INTEGER NOT NULL, " +
          "`positionInSelection` INTEGER NOT NULL, `preselectionObjectJson` TEXT, " +
          "`removedFromSelection` INTEGER NOT NULL, `social` INTEGER NOT NULL, " +
          "`uniqueId` TEXT NOT NULL, `width` INTEGER NOT NULL, " +
          "PRIMARY KEY(`uniqueId`, `social`), " +
          "FOREIGN KEY(`callbackId`) REFERENCES `pictureSelection`(`callbackId`) " +
          "ON UPDATE CASCADE ON DELETE CASCADE )");
      database.execSQL("CREATE  INDEX `index_itemInSelection_callbackId` ON `itemInSelection` (`callbackId`)");
    }
  };

  static final Migration MIGRATION_2_3 = new Migration(2, 3) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // Existing selections get multiplier 0, and NOT NULL holds for the rows already present.
      database.execSQL("ALTER TABLE pictureSelection ADD COLUMN multiplier INTEGER NOT NULL DEFAULT 0");
    }
  };

  static final Migration MIGRATION_3_4 = new Migration(3, 4) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // Adds the new project image table with an auto-increment id and a non-unique index on
      // projectId. The table and index must match what the open helper validates.
      database.execSQL("CREATE TABLE IF NOT EXISTS `projectImages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
          "`projectId` INTEGER NOT NULL, `jsonStructure` TEXT, `workspaceListType` INTEGER)");
      database.execSQL("CREATE  INDEX `index_projectImages_projectId` ON `projectImages` (`projectId`)");
    }
  };
}
