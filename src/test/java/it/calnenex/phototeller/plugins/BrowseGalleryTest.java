/*
 * Runs ImageUtils.browseGallery end to end under Robolectric. WebLayer sends the call, the plugin
 * starts the album list screen, and that screen starts a BrowserActivity for the album that is
 * tapped. The tests open each started screen, tap and pick in it, and pass results back one level
 * at a time with returnResult before reading the answer that WebLayer recorded. Album covers, Room
 * queries and LiveData deliveries finish later than the main-thread calls that start them, so the
 * helpers keep idling the main looper, either until a condition holds (until) or for a fixed
 * number of rounds (settle). Pictures.make writes the JPEGs that the picture store serves into a
 * new temporary folder for each test.
 */
package it.calnenex.phototeller.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.calnenex.phototeller.Pictures;
import it.calnenex.phototeller.R;
import it.calnenex.phototeller.WebLayer;
import it.calnenex.phototeller.plugins.browsegallery.BrowserActivity;
import it.calnenex.phototeller.plugins.browsegallery.GalleryBrowserActivity;
import it.calnenex.phototeller.plugins.data.RedareaSuiteDatabase;
import it.calnenex.phototeller.plugins.data.entity.ItemInSelection;
import it.calnenex.phototeller.plugins.data.entity.PictureSelection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** ImageUtils browseGallery (job 9): the web layer's call, the gallery screens, the answer. */
@RunWith(RobolectricTestRunner.class)
public class BrowseGalleryTest {
    /**
     * A new folder for each test, deleted after it, so one test's pictures never show in another's
     * albums.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A photobook of 2 to 10 pages, so with one preselected item the screen asks for 1 more.
     */
    private static final String PHOTOBOOK = "{\"projectType\":\"photobook\",\"minPages\":2,\"maxPages\":10}";

    /** browseGallery's arguments: project, preselected items, then the rest as the web layer sends them. */
    private static JSONArray args(String project, String preselected, boolean calnenex, boolean warningOnExit) throws Exception {
        // Project and preselected items go in as raw JSON, so "null" gives a JSON null; for
        // example args(PHOTOBOOK, "[]", false, true) builds
        // [{...},[],-1,false,"portrait-primary",true,true,true,0].
        return new JSONArray("[" + project + "," + preselected + ",-1," + calnenex + ",\"portrait-primary\",true,true," + warningOnExit + ",0]");
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void picksFromTwoScreensComeBackEnrichedInSelectionOrder() throws Exception {
        // Camera gets 3 pictures and Viaggi 2, which gives the album titles "Camera (3)" and
        // "Viaggi (2)".
        File root = Pictures.make(tmp.newFolder("pictures"));
        WebLayer web = new WebLayer();
        // A social item sent as preselected; it must come back unchanged and first in the answer.
        String preselected = "{\"uniqueId\":\"fb-7\",\"social\":true,\"thumbUrl\":\"https://example.org/7.jpg\"}";
        String id = web.send("ImageUtils", "browseGallery", args(PHOTOBOOK, "[" + preselected + "]", true, false));

        Activity gallery = opened(web, web.activity);
        GridView grid = gallery.findViewById(R.id.gridView);
        // Album cells appear only after the albums have loaded; the texts below are in view order,
        // and "Calnenex" is shown because the calnenex flag is true.
        until(() -> albumCell(grid, "Viaggi (2)") != null);
        assertEquals(Arrays.asList("Indietro", "Calnenex", "Facebook", "Google", "Seleziona ancora 1 foto",
                "Hai selezionato 1 foto su un minimo di 2", "Camera (3)", "Viaggi (2)", "Ne mancano 1", "Avanti"), texts(gallery));
        until(() -> cover(grid, "Camera (3)") != null && cover(grid, "Viaggi (2)") != null);
        // A pixel is sampled from each cover: today.jpg is the newest in Camera (red), and
        // hills.jpg is the newest in Viaggi (cyan, little red, full blue) because it was taken
        // later on the same day as beach.jpg.
        int camera = cover(grid, "Camera (3)").getPixel(8, 8), viaggi = cover(grid, "Viaggi (2)").getPixel(8, 8);
        assertTrue("newest Camera picture (red) as cover", Color.red(camera) > 200 && Color.green(camera) < 60);
        assertTrue("newest Viaggi picture (cyan) as cover", Color.red(viaggi) < 60 && Color.blue(viaggi) > 200);

        BrowserActivity bucket = openAlbum(web, gallery, "Camera (3)");
        for (Activity screen : new Activity[]{gallery, bucket}) topBarWhollyShown(screen);
        // Positions include the headers, one per day, with today's first: header 0, today.jpg 1,
        // header 2, yesterday.jpg 3. The counts are 2 and then 3 because the preselected item
        // already counts as one.
        pick(bucket, 3, 2);  // Ieri: yesterday.jpg
        // Picking yesterday before today fixes the answer's order as selection order, not grid
        // order.
        pick(bucket, 1, 3);  // Oggi: today.jpg
        bucket.findViewById(R.id.confirmBtn).performClick();
        // The album screen's result makes the gallery finish, and only then is the gallery's
        // result passed to MainActivity.
        WebLayer.returnResult(gallery, bucket);
        assertTrue(gallery.isFinishing());
        WebLayer.returnResult(web.activity, gallery);

        WebLayer.Answer answer = web.await(id);
        assertTrue(String.valueOf(answer), answer.ok);
        JSONArray items = answer.json().getJSONArray("selectionItems");
        // A plain confirm answers with an empty gotoSocial.
        assertEquals("", answer.json().getString("gotoSocial"));
        assertEquals(3, items.length());
        assertEquals(new JSONObject(preselected).toString(), items.getJSONObject(0).toString());
        // Width and height are the stored pixel sizes, not rotated, and a picture without GPS has
        // an empty latitude.
        expect(items.getJSONObject(1), new File(root, "Camera/yesterday.jpg"), 480, 640, 0, "");
        // today.jpg was rotated 90 degrees, which ExifInterface stores as orientation 6.
        expect(items.getJSONObject(2), new File(root, "Camera/today.jpg"), 640, 480, 6, "45.5");
        assertEquals("9.25", items.getJSONObject(2).getString("longitude"));
    }

    @Test
    public void socialChannelButtonAnswersItsChannelWithTheSelectionWithinMaxItems() throws Exception {
        File root = Pictures.make(tmp.newFolder("pictures"));
        WebLayer web = new WebLayer();
        // maxPages 1 without minPages, no preselected items (JSON null), and the calnenex flag
        // false.
        String id = web.send("ImageUtils", "browseGallery", args("{\"projectType\":\"photobook\",\"maxPages\":1}", "null", false, false));
        Activity gallery = opened(web, web.activity);
        BrowserActivity bucket = openAlbum(web, gallery, "Viaggi (2)");
        // With the calnenex flag false, the album screen has no Calnenex button.
        assertFalse(texts(bucket).contains("Calnenex"));
        // Viaggi has one header at 0, then hills.jpg (newer) at 1 and beach.jpg at 2.
        pick(bucket, 2, 1);  // beach.jpg
        // tap, not pick, because the count must not change; settle gives a late change time to
        // show before the count is checked.
        tap(bucket, 1);      // hills.jpg: over maxItems, ignored
        settle();
        assertEquals(1, bucket.getSelectedItemsCount());
        bucket.findViewById(R.id.facebookBtn).performClick();
        ((BrowserActivity) gallery).setSelectedItemsCount(-1); // the album list's count was lost meanwhile
        // The result is passed by hand rather than with returnResult, so that the count reset
        // above happens before the gallery receives it.
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        shadowOf(gallery).receiveResult(started.intent, shadowOf(bucket).getResultCode(), shadowOf(bucket).getResultIntent());
        assertFalse("the answer waits for the count", gallery.isFinishing());
        // The gallery finishes only once its count is back.
        until(gallery::isFinishing);
        WebLayer.returnResult(web.activity, gallery);

        WebLayer.Answer answer = web.await(id);
        assertTrue(String.valueOf(answer), answer.ok);
        // A social button answers with its channel's name and keeps the selection already made.
        assertEquals("facebook", answer.json().getString("gotoSocial"));
        assertEquals(1, answer.json().getJSONArray("selectionItems").length());
        expect(answer.json().getJSONArray("selectionItems").getJSONObject(0), new File(root, "Viaggi/beach.jpg"), 800, 600, 0, "");
    }

    /**
     * The header, subheader, continue text and continue state of the gallery screen for a selection
     * prepared in Room. Columns: projectType, min, max, multiplier, forceEvenOdd, isPoster,
     * imageToReplaceIndex, items, position of a social item (0: none), orientation; then header,
     * subheader, button, enabled.
     */
    @Test
    public void headerSubheaderAndContinueFollowTheSelectionRules() throws Exception {
        // Worked cases: with "P", 5 of min 4 asks for 1 more, and with "D", 4 does; 11 items over
        // max 10 disables Continua; multiplier 4 with 10 items asks for 2 more to reach 12, while
        // 8 is accepted.
        String[][] rows = {
            {"photobook", "4", "10", "0", "", "0", "-1", "0", "0", "portrait", "Seleziona almeno 4 foto", "Scegli le foto per il tuo fotolibro", "Ne mancano 4", "false"},
            {"photobook", "4", "10", "0", "P", "0", "-1", "3", "0", "portrait", "Seleziona ancora 1 foto", "Hai selezionato 3 foto su un minimo di 4", "Ne mancano 1", "false"},
            {"photobook", "4", "10", "0", "P", "0", "-1", "4", "0", "portrait", "Hai selezionato 4 foto", "Puoi continuare o aggiungere altre foto", "Continua", "true"},
            {"photobook", "4", "10", "0", "P", "0", "-1", "5", "0", "portrait", "Hai selezionato 5 foto: aggiungine 1", "Puoi continuare o aggiungere altre foto", "Aggiungi 1 foto", "true"},
            {"photobook", "4", "10", "0", "D", "0", "-1", "4", "0", "portrait", "Hai selezionato 4 foto: aggiungine 1", "Puoi continuare o aggiungere altre foto", "Aggiungi 1 foto", "true"},
            {"photobook", "4", "10", "0", "D", "0", "-1", "5", "0", "portrait", "Hai selezionato 5 foto", "Puoi continuare o aggiungere altre foto", "Continua", "true"},
            {"photobook", "4", "10", "0", "", "0", "-1", "11", "0", "portrait", "Hai selezionato 11 foto", "Puoi continuare o aggiungere altre foto", "Continua", "false"},
            {"photobook", "0", "0", "4", "", "0", "-1", "10", "0", "portrait", "Aggiungi 2 foto per arrivare a 12", "Foto selezionate: 10 su 12", "Continua", "false"},
            {"photobook", "0", "0", "4", "", "0", "-1", "8", "0", "portrait", "Hai selezionato 8 foto", "Foto selezionate: 8 su 8", "Continua", "true"},
            {"calnenex_photoPrint", "1", "0", "0", "", "0", "-1", "3", "0", "portrait", "Hai selezionato 3 foto da stampare", "Scegli le foto da stampare", "Continua", "true"},
            {"mediaclip_gifting", "3", "3", "0", "", "0", "-1", "1", "0", "portrait", "Seleziona 3 foto", "Ne mancano ancora 2", "Continua", "false"},
            {"mediaclip_gifting", "3", "3", "0", "", "0", "-1", "3", "0", "portrait", "Hai selezionato 3 foto su 3", "Puoi continuare", "Continua", "true"},
            {"mediaclip_gifting", "1", "1", "0", "", "1", "-1", "1", "0", "portrait", "Scegli la foto per il tuo poster", "Hai selezionato 1 foto", "Continua", "true"},
            {"photobook", "2", "10", "0", "", "0", "1", "3", "0", "portrait", "Scegli la nuova foto", "Scegli la nuova foto", "Continua", "true"},
            {"photobook", "2", "10", "0", "", "0", "1", "3", "2", "portrait", "Scegli la nuova foto", "Scegli la nuova foto", "Continua", "false"},
            {"photobook", "2", "10", "0", "", "0", "5", "3", "0", "portrait", "Scegli la nuova foto", "Scegli la nuova foto", "Continua", "false"},
            {"photobook", "4", "10", "0", "", "0", "-1", "3", "0", "landscape-primary", "Hai selezionato 3 foto su un minimo di 4", "Hai selezionato 3 foto su un minimo di 4", "Ne mancano 1", "false"},
        };
        // These cases skip the web layer: each one writes a selection straight into Room and then
        // starts the gallery screen on its own.
        RedareaSuiteDatabase db = RedareaSuiteDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (int r = 0; r < rows.length; r++) {
            String[] row = rows[r];
            PictureSelection selection = new PictureSelection();
            // A distinct callbackId per row keeps one row's items apart from another's.
            selection.callbackId = "rules" + r;
            selection.projectType = row[0];
            selection.minItems = Integer.parseInt(row[1]);
            selection.maxItems = Integer.parseInt(row[2]);
            selection.multiplier = Integer.parseInt(row[3]);
            selection.forceEvenOdd = row[4];
            selection.isPoster = Integer.parseInt(row[5]);
            selection.imageToReplaceIndex = Integer.parseInt(row[6]);
            selection.orientation = row[9];
            List<ItemInSelection> items = new ArrayList<>();
            for (int i = 1; i <= Integer.parseInt(row[7]); i++) {
                ItemInSelection item = new ItemInSelection();
                item.callbackId = selection.callbackId;
                item.uniqueId = selection.callbackId + "-" + i;
                item.positionInSelection = i;
                // Item positions start at 1, so a 0 in the social column marks no item as social.
                item.social = i == Integer.parseInt(row[8]) ? 1 : 0;
                items.add(item);
            }
            // The old selection is deleted, and the row's selection and items are written, on a
            // separate thread that is joined before the screen is built, so the screen reads only
            // this row.
            inBackground(() -> {
                db.pictureSelectionDao().deleteAll();
                db.pictureSelectionDao().insert(selection);
                db.itemInSelectionDao().insertAll(items);
            });
            // The screen is started without an intent and takes its selection from Room.
            ActivityController<GalleryBrowserActivity> controller = Robolectric.buildActivity(GalleryBrowserActivity.class).setup();
            GalleryBrowserActivity gallery = controller.get();
            // Waiting for this row's header confirms its data has arrived; settle then lets the
            // other views catch up before they are read.
            until(() -> text(gallery, R.id.grid_header).equals(row[10]));
            settle();
            String seen = Arrays.asList(text(gallery, R.id.grid_header), text(gallery, R.id.portraitSelectionText),
                    text(gallery, R.id.btnContinueText), gallery.findViewById(R.id.confirmBtn).isEnabled()).toString();
            assertEquals("row " + r, Arrays.asList(row[10], row[11], row[12], Boolean.valueOf(row[13])).toString(), seen);
            // Row 2 (4 of min 4, button enabled) also checks that confirming finishes the screen
            // with RESULT_OK.
            if (r == 2) {
                gallery.findViewById(R.id.confirmBtn).performClick();
                assertTrue(gallery.isFinishing());
                assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
            }
            // Each screen is destroyed before the next row, so only one screen is live while the
            // next row's data is written.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void backAndConfirmedExitAnswerCancelled() throws Exception {
        Pictures.make(tmp.newFolder("pictures"));
        WebLayer web = new WebLayer();
        // warningOnExit is true, so leaving the gallery must ask first.
        String id = web.send("ImageUtils", "browseGallery", args(PHOTOBOOK, "[]", false, true));
        Activity gallery = opened(web, web.activity);
        BrowserActivity bucket = openAlbum(web, gallery, "Camera (3)");
        // The album screen closes on back without any dialog, and its result leaves the gallery
        // open.
        bucket.findViewById(R.id.backBtn).performClick();  // the album screen closes without asking
        assertTrue(bucket.isFinishing());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        WebLayer.returnResult(gallery, bucket);
        assertFalse(gallery.isFinishing());

        gallery.findViewById(R.id.backBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancellazione Progetto", shadowOf(dialog).getTitle().toString());
        // Pressing the negative button keeps the gallery open and sends no answer.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(gallery.isFinishing());
        assertEquals(null, web.answer(id));

        // The system back press shows the same dialog; its positive button finishes the gallery,
        // and the answer is the error "cancelled".
        gallery.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(gallery.isFinishing());
        WebLayer.returnResult(web.activity, gallery);
        WebLayer.Answer answer = web.await(id);
        assertFalse(answer.ok);
        assertEquals("cancelled", answer.value);
    }

    @Test
    public void refusedPermissionAndInvalidProjectAnswerErrors() throws Exception {
        Pictures.make(tmp.newFolder("pictures"));
        WebLayer web = new WebLayer();
        // call waits for the answer: a project without projectType and a null project are each
        // rejected at once with their own message.
        WebLayer.Answer answer = web.call("ImageUtils", "browseGallery", args("{\"minPages\":2}", "[]", false, false));
        assertEquals("error Invalid project: does not hava projectType field", answer.toString());
        answer = web.call("ImageUtils", "browseGallery", args("null", "[]", false, false));
        assertEquals("error Invalid parameter for project", answer.toString());

        // With the storage permission denied, the plugin asks for it; the test answers the request
        // as refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String id = web.send("ImageUtils", "browseGallery", args(PHOTOBOOK, "[]", false, false));
        ShadowActivity.PermissionsRequest request = shadowOf(web.activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("error picturePermissionDenied", String.valueOf(web.await(id)));
        assertNotNull(shadowOf(web.activity).getNextStartedActivityForResult());  // the system's permission screen
        assertEquals("no gallery screen", null, shadowOf(web.activity).getNextStartedActivityForResult());
    }

    // ---- helpers

    /** The screen `from` started for a result, opened as the system would, once it has its selection. */
    private static <T extends Activity> T opened(WebLayer web, Activity from) throws InterruptedException {
        // Waits until from has started a screen, opens it, then waits until its header has text,
        // which happens once its selection is loaded.
        until(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ActivityController<T> screen = web.openStartedScreen(from);
        T activity = screen.get();
        until(() -> text(activity, R.id.grid_header).length() > 0);
        return activity;
    }

    /** Taps the album titled title in the gallery's grid and opens the album screen it starts. */
    private static BrowserActivity openAlbum(WebLayer web, Activity gallery, String title) throws InterruptedException {
        GridView grid = gallery.findViewById(R.id.gridView);
        until(() -> albumCell(grid, title) != null);
        View album = albumCell(grid, title);
        // The adapter position is passed both as position and as id.
        grid.performItemClick(album, grid.getPositionForView(album), grid.getPositionForView(album));
        return opened(web, gallery);
    }

    private static View albumCell(GridView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Cells without a grid_text view are skipped; null means no cell with that title is
            // laid out yet.
            TextView name = grid.getChildAt(i).findViewById(R.id.grid_text);
            if (name != null && name.getText().toString().equals(title)) return grid.getChildAt(i);
        }
        return null;
    }

    private static Bitmap cover(GridView grid, String title) {
        ImageView image = albumCell(grid, title).findViewById(R.id.grid_image);
        // Drawables that are not bitmaps count as not loaded.
        Bitmap shown = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
        // the grey empty_photo placeholder shows until the cover has loaded
        return shown == null || shown.getPixel(8, 8) == 0xFFE0E0E0 ? null : shown;
    }

    /** Taps the picture at position (headers count) of the album grid. */
    private static void tap(BrowserActivity bucket, int position) throws InterruptedException {
        RecyclerView grid = bucket.findViewById(R.id.grid_recyclerview);
        // The grid binds holders lazily, so the test waits until the holder at that position
        // exists, then taps its picture_image view, not the whole cell.
        until(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.picture_image).performClick();
    }

    private static void pick(BrowserActivity bucket, int position, int countAfter) throws InterruptedException {
        tap(bucket, position);
        // The selected count changes only after the tap has been handled, so the test waits for
        // the expected value.
        until(() -> bucket.getSelectedItemsCount() == countAfter);
    }

    private static void expect(JSONObject item, File file, int width, int height, int orientation, String latitude) throws Exception {
        // hresPath is the file's absolute path; uniqueId is a positive number; a missing latitude
        // is an empty string.
        assertEquals(file.getAbsolutePath(), item.getString("hresPath"));
        assertEquals(width, item.getInt("width"));
        assertEquals(height, item.getInt("height"));
        assertEquals(orientation, item.getInt("orientation"));
        assertEquals(latitude, item.getString("latitude"));
        assertTrue(item.getLong("date") > 0);
        assertTrue("a media store id", item.getLong("uniqueId") > 0);
    }

    /** The header and every shown top-bar button lie whole inside the window, each with a width. */
    private static void topBarWhollyShown(Activity screen) throws InterruptedException {
        settle();
        // Views that are missing or not shown on a screen are skipped.
        for (int id : new int[]{R.id.grid_header, R.id.backBtn, R.id.showSelectAllPopup, R.id.calnenexBtn, R.id.facebookBtn, R.id.googleplusBtn}) {
            View view = screen.findViewById(id);
            Rect seen = new Rect();
            if (view != null && view.isShown()) {
                // A visible rectangle narrower than the view means part of it lies outside the
                // window.
                assertTrue(screen.getResources().getResourceEntryName(id) + " wholly shown",
                        view.getWidth() > 0 && view.getGlobalVisibleRect(seen) && seen.width() == view.getWidth());
            }
        }
    }

    private static List<String> texts(Activity activity) {
        return WebLayer.texts(activity.getWindow().getDecorView());
    }

    private static String text(Activity activity, int id) {
        // Assumes the view with this id is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void inBackground(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    /** Idles the main looper until condition holds, for up to 10 s. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus 10 ms of sleep, about 10 s; the condition is checked
        // once more after the loop so the assert reports the final state.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in 10 s", condition.getAsBoolean());
    }

    /** Lets pending Room queries and their LiveData deliveries finish. */
    private static void settle() throws InterruptedException {
        // A fixed 30 rounds, about 300 ms, with no condition to end them early.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
