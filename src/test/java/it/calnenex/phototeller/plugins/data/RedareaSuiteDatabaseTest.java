/*
 * Checks the app's Room database RedareaSuiteDatabase through its DAOs. The tests cover how items
 * are keyed and deleted with their selection, how a project image with an existing id replaces its
 * row, and how hand-built version 1 and 2 files migrate. storeVersion writes an old schema with
 * raw SQLiteDatabase and sets its user version; getInstance then opens that file. Every DAO call
 * goes through off on a worker thread. The migration test calls freshProcess and deletes the file
 * before each getInstance, so each version is opened from its own file.
 */
package it.calnenex.phototeller.plugins.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import it.calnenex.phototeller.WebLayer;
import it.calnenex.phototeller.plugins.data.entity.ItemInSelection;
import it.calnenex.phototeller.plugins.data.entity.PictureSelection;
import it.calnenex.phototeller.plugins.data.entity.ProjectImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's Room database: opened at version 4 through the committed *_Impl classes, and stored versions 1 and 2 migrated. */
@RunWith(RobolectricTestRunner.class)
public class RedareaSuiteDatabaseTest {
    /**
     * Robolectric's application. Its database path is where storeVersion writes and where
     * getInstance opens the database.
     */
    private final Application app = RuntimeEnvironment.getApplication();


    @Before
    public void freshDatabase() throws Exception {
        WebLayer.freshProcess();
    }

    /** Room refuses the main thread: the app's DAO calls run on its worker threads. */
    private static <T> T off(Callable<T> work) throws Exception {
        // Each call gets a new single-thread executor. get() rethrows a failure wrapped in
        // ExecutionException, and shutdown runs in finally so the thread ends even when the work
        // fails.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(work).get();
        } finally {
            thread.shutdown();
        }
    }

    /**
     * Sets only the key, position and selection fields the tests need; the other fields keep their
     * defaults.
     */
    private static ItemInSelection item(String callbackId, String uniqueId, int social, int position) {
        ItemInSelection item = new ItemInSelection();
        item.callbackId = callbackId;
        item.uniqueId = uniqueId;
        item.social = social;
        item.positionInSelection = position;
        return item;
    }

    @Test
    public void itemsAreKeyedByPictureAndSourceAndGoWithTheirSelection() throws Exception {
        RedareaSuiteDatabase db = RedareaSuiteDatabase.getInstance(app);
        off(() -> {
            PictureSelection selection = new PictureSelection();
            selection.callbackId = "cb";
            // The selection is inserted first, because items point to it by callbackId and its
            // deletion removes them.
            db.pictureSelectionDao().insert(selection);
            // the key is (uniqueId, social): the same picture from a social source is another row
            db.itemInSelectionDao().insertAll(Arrays.asList(item("cb", "7", 0, 1), item("cb", "7", 1, 2)));
            return null;
        });
        assertEquals(2, off(() -> db.itemInSelectionDao().getFromSelection("cb")).size());
        // a new selection replaces the old: deleting the selection takes its items with it
        off(() -> db.pictureSelectionDao().deleteAll());
        assertEquals(0, off(() -> db.itemInSelectionDao().getFromSelection("cb")).size());
    }

    @Test
    public void aProjectImageWithAStoredIdReplacesThatRow() throws Exception {
        RedareaSuiteDatabase db = RedareaSuiteDatabase.getInstance(app);
        ProjectImage first = new ProjectImage(), again = new ProjectImage();
        // Chained assignment gives both objects id 5 and project 12, so the second insert hits the
        // row stored by the first.
        first.id = again.id = 5;
        first.projectId = again.projectId = 12;
        first.workspaceListType = again.workspaceListType = ProjectImage.WorkspaceListType.PROJECT_IMAGE;
        first.jsonStructure = "{\"uniqueId\":\"1\"}";
        again.jsonStructure = "{\"uniqueId\":\"2\"}";
        off(() -> {
            db.projectImageDao().insertAll(Arrays.asList(first));
            db.projectImageDao().insertAll(Arrays.asList(again));
            return null;
        });
        List<ProjectImage> stored = off(() -> db.projectImageDao().getByProjectId(12));
        assertEquals(1, stored.size());
        // The one stored row holds the second object's JSON.
        assertEquals("{\"uniqueId\":\"2\"}", stored.get(0).jsonStructure);
    }

    // The stored schemas before 3, as the migrations imply: 2 lacks projectImages and pictureSelection.multiplier,
    // 1 has an older itemInSelection (keyed by uniqueId alone), which the 1->2 migration replaces.
    private static final String SELECTION_V2 = "CREATE TABLE `pictureSelection` (`callbackId` TEXT NOT NULL, `countableMarkers` INTEGER NOT NULL, "
            + "`forceEvenOdd` TEXT, `imageToReplaceIndex` INTEGER NOT NULL, `isPoster` INTEGER NOT NULL, `lastUpdateTime` INTEGER NOT NULL, "
            + "`lowThumbsMemoryWarningGenerated` INTEGER NOT NULL, `maxItems` INTEGER NOT NULL, `minItems` INTEGER NOT NULL, `orientation` TEXT, "
            + "`projectType` TEXT, `showCalnenexChannel` INTEGER NOT NULL, `showSelectAllBtn` INTEGER NOT NULL, "
            + "`stopThumbnailsCaching` INTEGER NOT NULL, `warningOnExit` INTEGER NOT NULL, PRIMARY KEY(`callbackId`))";
    /**
     * In version 1, uniqueId alone is the key, and a deleted selection cascades to its items.
     */
    private static final String ITEMS_V1 = "CREATE TABLE `itemInSelection` (`callbackId` TEXT, `date` INTEGER NOT NULL, `height` INTEGER NOT NULL, "
            + "`hresPath` TEXT, `latitude` TEXT, `longitude` TEXT, `newGalleryEntry` INTEGER NOT NULL, `orientation` INTEGER NOT NULL, "
            + "`positionInSelection` INTEGER NOT NULL, `preselectionObjectJson` TEXT, `removedFromSelection` INTEGER NOT NULL, "
            + "`uniqueId` TEXT NOT NULL, `width` INTEGER NOT NULL, PRIMARY KEY(`uniqueId`), FOREIGN KEY(`callbackId`) "
            + "REFERENCES `pictureSelection`(`callbackId`) ON UPDATE CASCADE ON DELETE CASCADE )";

    /** A database file as version `version` of the app left it, with one selection and one item in it. */
    private void storeVersion(int version) {
        // The parent directory may not exist yet in a fresh sandbox, and openOrCreateDatabase
        // needs it.
        File file = app.getDatabasePath(RedareaSuiteDatabase.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(SELECTION_V2);
        if (version == 1) {
            db.execSQL(ITEMS_V1);
        } else {
            // Version 2 is derived from ITEMS_V1 by text replacement: a social column goes before
            // uniqueId, and the key widens to (uniqueId, social). If the replaced fragments stop
            // matching ITEMS_V1, the version 2 table comes out the same as version 1.
            db.execSQL(ITEMS_V1.replace("`uniqueId` TEXT NOT NULL,", "`social` INTEGER NOT NULL, `uniqueId` TEXT NOT NULL,")
                    .replace("PRIMARY KEY(`uniqueId`)", "PRIMARY KEY(`uniqueId`, `social`)"));
            db.execSQL("CREATE INDEX `index_itemInSelection_callbackId` ON `itemInSelection` (`callbackId`)");
        }
        // Room's bookkeeping table with its single row, holding a per-version hash text.
        db.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[]{"hash-of-version-" + version});
        // The selection's callbackId is v1 or v2, and its maxItems of 9 is checked after
        // migration. There is no multiplier column yet.
        db.execSQL("INSERT INTO pictureSelection (callbackId, countableMarkers, imageToReplaceIndex, isPoster, lastUpdateTime, "
                + "lowThumbsMemoryWarningGenerated, maxItems, minItems, projectType, showCalnenexChannel, showSelectAllBtn, "
                + "stopThumbnailsCaching, warningOnExit) VALUES (?, 1, -1, 0, 1000, 0, 9, 2, 'photobook', 0, 1, 0, 0)", new Object[]{"v" + version});
        // The column list and values are built per version: version 2 adds social = 0. For version
        // 1 the statement ends "uniqueId, width) VALUES (?, 0, 480, 1, 0, 1, 0, '42', 640)".
        db.execSQL("INSERT INTO itemInSelection (callbackId, date, height, newGalleryEntry, orientation, positionInSelection, "
                + "removedFromSelection, uniqueId, width" + (version == 1 ? "" : ", social") + ") VALUES (?, 0, 480, 1, 0, 1, 0, '42', 640"
                + (version == 1 ? ")" : ", 0)"), new Object[]{"v" + version});
        // This user version decides which migrations Room runs when it opens the file.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void storedVersions1And2MigrateTo4KeepingTheSelection() throws Exception {
        for (int version = 1; version <= 2; version++) {
            final String callbackId = "v" + version;
            WebLayer.freshProcess();
            app.deleteDatabase(RedareaSuiteDatabase.DATABASE_NAME);
            storeVersion(version);
            RedareaSuiteDatabase db = RedareaSuiteDatabase.getInstance(app);
            // opening migrates and validates the schema against version 4 (a mismatch throws here)
            PictureSelection kept = off(() -> db.pictureSelectionDao().getLast());
            assertEquals(callbackId, kept.callbackId);
            assertEquals(9, kept.maxItems);
            // The multiplier column is added by migration, and the old row reads 0 from it.
            assertEquals(0, kept.multiplier);
            // items survive from 2 on; 1->2 recreates the table without them
            List<ItemInSelection> items = off(() -> db.itemInSelectionDao().getFromSelection(callbackId));
            // Version 1 keeps 0 items and version 2 keeps its 1 item.
            assertEquals("items kept from version " + version, version == 1 ? 0 : 1, items.size());
            // the table added by 3->4 is there and usable
            ProjectImage image = new ProjectImage();
            image.projectId = 1;
            image.workspaceListType = ProjectImage.WorkspaceListType.PROJECT_IMAGE;
            off(() -> { db.projectImageDao().insertAll(Arrays.asList(image)); return null; });
            assertEquals(1, off(() -> db.projectImageDao().getByProjectId(1)).size());
        }
    }
}
