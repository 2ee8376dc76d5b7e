/*
 * Drives the album picture grid the way the app reaches it. Pictures are written to disk by
 * Pictures, browseGallery is sent through WebLayer with a JSON argument list, and one cell of the
 * album list that opens is tapped. The resulting RecyclerView is then read back as a list of
 * strings. Loading is asynchronous, so every wait idles the main looper and sleeps 10 ms, for at
 * most 2000 rounds. The tests cover tap selection with position badges, the maxItems cap, section
 * headers, single-image replacement, select-all with its confirmation, and a fragment whose view
 * is recreated.
 */
package it.calnenex.phototeller.plugins.browsegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import it.calnenex.phototeller.Pictures;
import it.calnenex.phototeller.R;
import it.calnenex.phototeller.WebLayer;
import it.calnenex.phototeller.plugins.browsegallery.adapter.SectionedGridRecyclerViewAdapter;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The album's picture grid (BucketBrowserActivity), reached as the app reaches it: browseGallery, then a tap on an album. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class BucketGridTest {
    /**
     * The rule gives each test a fresh folder, removed afterwards, for the pictures it makes.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by openAlbum. grid is looked up again whenever the fragment's view is rebuilt, because
     * the old RecyclerView no longer shows the grid.
     */
    private BucketBrowserActivity bucket;
    private RecyclerView grid;

    /** browseGallery through the bridge, the album list it opens, a tap on the album: the album's grid. */
    private void openAlbum(String args, String album) throws Exception {
        WebLayer web = new WebLayer();
        web.send("ImageUtils", "browseGallery", new JSONArray(args));
        // The album list starts asynchronously, so the loop idles and retries until
        // openStartedScreen yields it.
        ActivityController<Activity> gallery = null;
        for (int i = 0; i < 2000 && gallery == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            gallery = web.openStartedScreen(web.activity);
            if (gallery == null) Thread.sleep(10);
        }
        assertNotNull("album list opened", gallery);
        // The first GridView found depth-first in the album list's window.
        GridView albums = find(gallery.get().getWindow().getDecorView(), GridView.class);
        View cell = null;
        // Album cells fill in over time, so each round rescans every child. If several cells
        // contain the name, the last one scanned wins.
        for (int i = 0; i < 2000 && cell == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < albums.getChildCount(); c++) {
                if (WebLayer.texts(albums.getChildAt(c)).toString().contains(album)) cell = albums.getChildAt(c);
            }
            if (cell == null) Thread.sleep(10);
        }
        assertNotNull("album " + album + " in " + WebLayer.texts(albums), cell);
        // performItemClick needs the adapter position and item id of the cell, not its child
        // index.
        int position = albums.getPositionForView(cell);
        albums.performItemClick(cell, position, albums.getItemIdAtPosition(position));
        // The grid screen is started by the album list activity, not by the bridge's activity, so
        // it is looked up from gallery.get().
        ActivityController<BucketBrowserActivity> screen = web.openStartedScreen(gallery.get());
        assertNotNull("album grid opened", screen);
        bucket = screen.get();
        grid = find(bucket.getWindow().getDecorView(), RecyclerView.class);
    }

    /** What the grid shows, in order: a header's text; a picture as its badge number, ✓ (checked, no number), · or x (disabled). */
    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        // The null check is repeated on each round. Positions whose holder is not laid out are
        // skipped, so the list covers only bound rows, which the tall screen qualifier makes
        // numerous enough.
        for (int p = 0; grid.getAdapter() != null && p < grid.getAdapter().getItemCount(); p++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(p);
            if (holder instanceof SectionedGridRecyclerViewAdapter.SectionViewHolder) {
                shown.add(((SectionedGridRecyclerViewAdapter.SectionViewHolder) holder).title.getText().toString());
            } else if (holder != null) {
                View cell = holder.itemView;
                TextView count = cell.findViewById(R.id.imageCount);
                // The checks run in a fixed order. A disabled picture reads x even if it has a
                // badge, and a visible count wins over the checked icon.
                shown.add(!cell.findViewById(R.id.picture_image).isEnabled() ? "x"
                        : count.getVisibility() == View.VISIBLE ? count.getText().toString()
                        : cell.findViewById(R.id.ImageCheckedIcon).getVisibility() == View.VISIBLE ? "✓" : "·");
            }
        }
        return shown;
    }

    /** Waits (up to 20 s) until the grid begins with these and the screen counts this many selected. */
    private void expect(int selected, String... first) throws Exception {
        List<String> want = Arrays.asList(first);
        // Only a prefix of the grid is compared, together with the selected count. For example,
        // expect(1, "Oggi ✓", "1") passes on [Oggi ✓, 1, Ieri, ·, …] while the count is 1.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> shown = shown();
            if (shown.size() >= want.size() && shown.subList(0, want.size()).equals(want) && bucket.getSelectedItemsCount() == selected) return;
            Thread.sleep(10);
        }
        // Reached only on timeout. Comparing the two strings makes the failure show what was
        // wanted against what was shown.
        assertEquals(want + " selected " + selected, shown() + " selected " + bucket.getSelectedItemsCount());
    }

    private void tap(int picture) {
        // picture counts pictures only, and the conversion adds the headers before it. In the
        // Camera album, headers sit at 0, 2 and 4, so picture 1 maps to adapter position 3.
        int position = ((SectionedGridRecyclerViewAdapter) grid.getAdapter()).positionToSectionedPosition(picture);
        // The click goes to the picture view inside the cell, the same view shown() reads as
        // enabled or not. The holder must be bound, or this throws.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.picture_image).performClick();
    }

    private void tapHeader(int position) {
        // Unlike tap, this takes an adapter position, so headers count. In the Molte album,
        // position 2 is the header of the second section.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The select-all popup's button, after opening the popup; returns its label. */
    private String selectAll() {
        // The label is read before the click, because the same button reads Seleziona tutte or
        // Deseleziona tutte depending on the selection when the popup opens.
        bucket.findViewById(R.id.showSelectAllPopup).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView button = popup.getContentView().findViewById(R.id.select_all_btn);
        String label = button.getText().toString();
        button.performClick();
        // Runs the main-thread work queued by the click before the caller checks the grid.
        shadowOf(Looper.getMainLooper()).idle();
        return label;
    }

    /**
     * A photobook of 1 to 2 pages with an empty preselection list. The first test shows this caps
     * the selection at two pictures.
     */
    private static final String PHOTOBOOK_1_TO_2 = "[{\"projectType\":\"photobook\",\"minPages\":1,\"maxPages\":2},[],-1,false,\"portrait-primary\",true,true,false,0]";

    @Test
    public void picturesUnderDateSectionsAreSelectedByTapWithPositionBadgesUpToMaxItems() throws Exception {
        Pictures.make(tmp.newFolder("pictures"));
        openAlbum(PHOTOBOOK_1_TO_2, "Camera");
        // Camera has one picture in each of three date sections, newest first.
        expect(0, "Oggi", "·", "Ieri", "·", "maggio 17, 2020", "·");
        tap(0);
        expect(1, "Oggi ✓", "1", "Ieri", "·", "maggio 17, 2020", "·");
        tap(1);
        expect(2, "Oggi ✓", "1", "Ieri ✓", "2", "maggio 17, 2020", "·");
        tap(2); // a third picture is over maxItems 2: ignored
        tap(0); // deselecting closes the gap
        // Removing the first picture moves Ieri's badge from 2 down to 1.
        expect(1, "Oggi", "·", "Ieri ✓", "1", "maggio 17, 2020", "·");
        tap(0); // selected again: at the end
        expect(2, "Oggi ✓", "2", "Ieri ✓", "1", "maggio 17, 2020", "·");
    }

    @Test
    public void aRecreatedViewShowsTheGridAndTheOldOneIsLeftAlone() throws Exception {
        Pictures.make(tmp.newFolder("pictures"));
        openAlbum(PHOTOBOOK_1_TO_2, "Camera");
        expect(0, "Oggi", "·", "Ieri", "·", "maggio 17, 2020", "·");
        TextView oldHeader = bucket.findViewById(R.id.grid_header);
        String before = oldHeader.getText().toString();
        FragmentManager fragments = bucket.getSupportFragmentManager();
        Fragment fragment = fragments.findFragmentByTag(bucket.getClassTag());
        // Detaching and then attaching the fragment destroys and rebuilds its view, which is why
        // grid is found again below.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        grid = find(bucket.getWindow().getDecorView(), RecyclerView.class);
        expect(0, "Oggi", "·", "Ieri", "·", "maggio 17, 2020", "·");
        tap(0);
        expect(1, "Oggi ✓", "1", "Ieri", "·", "maggio 17, 2020", "·");
        TextView header = bucket.findViewById(R.id.grid_header);
        // The header text changes only after the selection work runs, so the loop polls until it
        // differs from the text before the tap.
        for (int i = 0; i < 2000 && header.getText().toString().equals(before); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotEquals(before, header.getText().toString());
        // The header from the destroyed view keeps its old text.
        assertEquals(before, oldHeader.getText().toString());
    }

    @Test
    public void selectingAllAgainNumbersOnFromTheHighestPositionStillTaken() throws Exception {
        Pictures.make(tmp.newFolder("pictures"));
        // Preselected: today (id 2) at position 1, then beach (id 4, album Viaggi) at 2.
        openAlbum("[{\"projectType\":\"photobook\",\"minPages\":1,\"maxPages\":10},[{\"uniqueId\":\"2\"},{\"uniqueId\":\"4\"}],-1,"
                + "false,\"portrait-primary\",true,true,false,0]", "Camera");
        // The count of 2 includes the Viaggi picture, which this album does not show. Only today's
        // picture carries badge 1 here.
        expect(2, "Oggi ✓", "1", "Ieri", "·", "maggio 17, 2020", "·");
        assertEquals("Seleziona tutte", selectAll());
        // Select-all appends the two unselected Camera pictures after the highest position taken,
        // 2, so they get 3 and 4.
        expect(4, "Oggi ✓", "1", "Ieri ✓", "3", "maggio 17, 2020 ✓", "4");
        assertEquals("Deseleziona tutte", selectAll());
        // Deselect-all clears only this album's pictures. The Viaggi picture stays, so the count
        // is 1.
        expect(1, "Oggi", "·", "Ieri", "·", "maggio 17, 2020", "·");
        selectAll(); // beach keeps position 2: the album's pictures come after it
        expect(4, "Oggi ✓", "3", "Ieri ✓", "4", "maggio 17, 2020 ✓", "5");
    }

    @Test
    public void replacingOneImagePicksOnlyOneAndKeepsTheOthersDisabled() throws Exception {
        Pictures.make(tmp.newFolder("pictures"));
        // The store numbers the files in name order: Camera/old.jpg 1, today.jpg 2, yesterday.jpg 3.
        // Preselected today (position 1, the one replaced) and yesterday; no countable markers.
        openAlbum("[{\"projectType\":\"photobook\",\"minPages\":1,\"maxPages\":3},[{\"uniqueId\":\"2\"},{\"uniqueId\":\"3\"}],0,"
                + "false,\"portrait-primary\",false,true,false,0]", "Camera");
        // In replace mode there are no badges, so a selected picture reads ✓. Yesterday's
        // preselected picture is disabled and cannot be tapped.
        expect(2, "Oggi ✓", "✓", "Ieri ✓", "x", "maggio 17, 2020", "·");
        tap(2);
        // Tapping another picture moves the single pick there and leaves the count at 2.
        expect(2, "Oggi", "·", "Ieri ✓", "x", "maggio 17, 2020 ✓", "✓");
        tap(0);
        expect(2, "Oggi ✓", "✓", "Ieri ✓", "x", "maggio 17, 2020", "·");
    }

    @Test
    public void sectionHeaderAndSelectAllPopupSelectAndDeselectAskingFirstAbove400() throws Exception {
        File root = tmp.newFolder("pictures");
        Pictures.make(root);
        // Album "Molte": one picture of today and 400 of 2020-05-17 (copies of one small JPEG, dated by the file).
        Pictures.jpeg(new File(root, "Molte/now.jpg"), 320, 320, Color.RED, new Date(), 0, null);
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
        // The 400 copies share one modification time, which puts them all in the same date
        // section.
        for (int i = 0; i < 400; i++) {
            File file = new File(root, "Molte/old" + i + ".jpg");
            Files.write(file.toPath(), jpeg.toByteArray());
            file.setLastModified(1589709600000L);
        }
        openAlbum("[{\"projectType\":\"photobook\",\"minPages\":1,\"maxPages\":500},[],-1,false,\"portrait-primary\",true,true,false,0]", "Molte");
        // Today's section is a header plus one picture, so the second header sits at position 2.
        expect(0, "Oggi", "·", "maggio 17, 2020", "·", "·");
        tapHeader(2);
        // A header tap selects its whole section, numbered in grid order from 1.
        expect(400, "Oggi", "·", "maggio 17, 2020 ✓", "1", "2");
        tap(0);
        // The later tap on today's picture goes to the end, as 401.
        expect(401, "Oggi ✓", "401", "maggio 17, 2020 ✓", "1", "2");
        tapHeader(2); // deselecting the section renumbers the rest
        // The only remaining picture is renumbered to 1.
        expect(1, "Oggi ✓", "1", "maggio 17, 2020", "·", "·");

        assertEquals("Seleziona tutte", selectAll());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        // Selecting 1 + 400 pictures asks for confirmation first, and the message gives the total.
        assertTrue(shadowOf(question).getMessage().toString().startsWith("Stai per selezionare 401 foto, confermi?"));
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's negative button selected nothing, so this tap deselects today's picture and
        // the count reaches 0.
        tap(0);
        expect(0, "Oggi", "·", "maggio 17, 2020", "·", "·");
        selectAll();
        // After the positive button, all 401 pictures are numbered in grid order, with today's
        // picture first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expect(401, "Oggi ✓", "1", "maggio 17, 2020 ✓", "2", "3");
        AlertDialog confirmed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseleziona tutte", selectAll());
        // The latest dialog is still the confirmed one, so deselect-all showed no new dialog.
        assertSame("deselecting does not ask", confirmed, ShadowAlertDialog.getLatestAlertDialog());
        expect(0, "Oggi", "·", "maggio 17, 2020", "·", "·");
    }

    /**
     * Searches depth-first in pre-order, the root included, and returns the first view of the
     * type, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
