/*
 * Exercises the ImageUtils plugin through the WebLayer harness under Robolectric, using a picture
 * store built in a temporary folder and looking up each picture by its store id. The tests cover
 * the crash-report tag, checks that high-resolution files still exist and are in a usable format,
 * cached gallery thumbnails with and without filters, downsized upload copies, temporary copies,
 * refusals when memory is short, gallery state that survives recreation of the activity, and crash
 * reports fed by another plugin's messages. Synchronous calls go through call; asynchronous ones
 * use send plus answer or await, so a test can act while a job is still pending.
 */
package it.calnenex.phototeller.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import io.sentry.Sentry;
import io.sentry.event.Breadcrumb;
import io.sentry.event.Event;
import io.sentry.event.helper.ShouldSendEventCallback;

import it.calnenex.phototeller.Pictures;
import it.calnenex.phototeller.WebLayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The ImageUtils jobs 8 and 10-15, called as the web layer calls them, on the device's pictures. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    /**
     * The exact message the plugin answers when it refuses a job for lack of memory; both memory
     * checks compare against it.
     */
    private static final String LOW_MEMORY = "Memoria insufficiente ad elaborare le immagini";
    /** Crash events the app captures, kept here instead of sent. */
    private static final List<Event> EVENTS = new ArrayList<>();
    /**
     * Sees every event the crash client is about to send and stores it in EVENTS. It returns
     * false, so nothing leaves the process. The lock guards the shared static list.
     */
    private static final ShouldSendEventCallback RECORD = event -> {
        synchronized (EVENTS) { EVENTS.add(event); }
        return false;
    };

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the picture store before the WebLayer exists. Files that must be listed in the store
     * are written before the WebLayer is created, as checkHresPersistenceRefusesPngAndCmyk does by
     * hand.
     */
    private WebLayer start() throws Exception {
        Pictures.make(tmp.newFolder("pictures"));
        return new WebLayer();
    }

    /**
     * Puts the values in order into a JSON array, so tests can mix strings, numbers, booleans and
     * JSON objects as plugin arguments.
     */
    private static JSONArray args(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value);
        return array;
    }

    /** The picture store's id of a file. */
    private static long id(WebLayer web, File file) {
        // Matches the store's _data column against the absolute path. The assertion fails the test
        // outright if the file was never listed.
        try (Cursor c = web.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{file.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    private File picture(String name) {
        // Resolves a name under the folder held in the host.pictures system property, where the
        // prepared pictures live.
        return new File(System.getProperty("host.pictures"), name);
    }

    private static int[] size(String path) {
        // Only the bounds are decoded, so no pixel memory is used. For a file that cannot be
        // decoded, both values come back as -1.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.replace("file://", ""), bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    @Test
    public void setCrashreportTagTagsTheCrashReporter() throws Exception {
        WebLayer web = start();
        assertTrue(web.call("ImageUtils", "setCrashreportTag", args("projectType", "photobook")).ok);
        assertEquals("photobook", Sentry.getStoredClient().getTags().get("projectType"));
    }

    @Test
    public void checkHresPersistenceTellsFoundAndJpeg() throws Exception {
        WebLayer web = start();
        File beach = picture("Viaggi/beach.jpg");
        File hills = picture("Viaggi/hills.jpg");
        // The file is removed after the store has listed it, so its id still resolves but its path
        // is gone.
        assertTrue(hills.delete()); // gone from the disk after the store listed it
        // Three items: a present picture, an id the store lacks with a made-up path, and the
        // listed but deleted picture. The second argument, true, asks for suitableFormat.
        JSONArray items = new JSONArray().put(new JSONObject().put("uniqueId", id(web, beach)).put("hresPath", beach.getPath()))
                .put(new JSONObject().put("uniqueId", 999).put("hresPath", "/gone.jpg"))
                .put(new JSONObject().put("uniqueId", id(web, hills)).put("hresPath", hills.getPath()));
        // The answer keeps the request order, so index 2 is the deleted file and index 1 is the
        // unknown id.
        JSONArray answer = (JSONArray) web.call("ImageUtils", "checkHresPersistence", args(items, true)).value;
        assertEquals(3, answer.length());
        assertFalse(answer.getJSONObject(2).getBoolean("found"));
        assertTrue(answer.getJSONObject(0).getBoolean("found"));
        assertTrue(answer.getJSONObject(0).getBoolean("suitableFormat"));
        assertFalse(answer.getJSONObject(1).getBoolean("found"));
        // An item that is not found is also reported as not suitable, instead of the key being
        // left out.
        assertFalse(answer.getJSONObject(1).getBoolean("suitableFormat"));
    }

    /** A PNG and a JPEG carrying a CMYK ICC profile are found but not suitable; unasked, no suitableFormat. */
    @Test
    public void checkHresPersistenceRefusesPngAndCmyk() throws Exception {
        // Done by hand instead of through start, because the PNG and the CMYK copy must exist
        // before the WebLayer is created for the store to list them.
        Pictures.make(tmp.newFolder("pictures"));
        File png = picture("Scans/drawing.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File cmyk = cmykTagged(picture("Camera/old.jpg"), picture("Scans/print.jpg"));
        WebLayer web = new WebLayer();
        JSONArray items = new JSONArray().put(new JSONObject().put("uniqueId", id(web, png)).put("hresPath", png.getPath()))
                .put(new JSONObject().put("uniqueId", id(web, cmyk)).put("hresPath", cmyk.getPath()));
        JSONArray answer = (JSONArray) web.call("ImageUtils", "checkHresPersistence", args(items, true)).value;
        for (int i = 0; i < 2; i++) {
            assertTrue(answer.getJSONObject(i).getBoolean("found"));
            assertFalse(answer.getJSONObject(i).getBoolean("suitableFormat"));
        }
        // With false, only found is reported and the format check is skipped entirely.
        answer = (JSONArray) web.call("ImageUtils", "checkHresPersistence", args(items, false)).value;
        assertTrue(answer.getJSONObject(0).getBoolean("found"));
        assertFalse(answer.getJSONObject(0).has("suitableFormat"));
    }

    /** A copy of a JPEG with an APP2 ICC profile whose header names the CMYK colour space. */
    private static File cmykTagged(File from, File to) throws IOException {
        // The copy keeps the source's first two bytes, the start-of-image marker, then inserts one
        // APP2 segment before the rest of the file.
        byte[] jpeg = Files.readAllBytes(from.toPath());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(to))) {
            out.write(jpeg, 0, 2);
            out.writeShort(0xFFE2);
            // The segment length counts its own 2 bytes, the 14 bytes of identifier plus chunk
            // numbers written next, and the 132-byte profile. 132 is also the profile's own size
            // field, and it matches the bytes written after it: 4 + 4 + 4 + 12 + 12 + 4 + 92.
            out.writeShort(2 + 14 + 132);
            out.writeBytes("ICC_PROFILE\0");
            // Chunk 1 of 1, so the whole profile sits in this single segment.
            out.write(new byte[]{1, 1});
            out.writeInt(132);
            out.writeBytes("none");
            out.writeInt(0x02100000);
            // The device-class, colour-space and connection-space fields, each four bytes; the
            // second one is the one under test.
            out.writeBytes("prtrCMYKLab ");
            out.write(new byte[12]);
            out.writeBytes("acsp");
            out.write(new byte[88 + 4]);
            out.write(jpeg, 2, jpeg.length - 2);
        }
        return to;
    }

    @Test
    public void getGalleryThumbnailWritesAndReusesThumbnail() throws Exception {
        WebLayer web = start();
        long id = id(web, picture("Viaggi/beach.jpg"));
        String cache = "file://" + web.activity.getCacheDir() + "/";
        // Arguments in order: id, an empty field, the cache directory as a file URL, size 200, no
        // filter, no social source, no url, and false.
        JSONArray request = args(String.valueOf(id), "", cache, 200, "", "", "", false);
        WebLayer.Answer answer = web.call("ImageUtils", "getGalleryThumbnail", request);
        assertEquals(cache + id + "_200.jpg", answer.value);
        // The thumbnail is bounded by the requested 200; a 640x480 picture, for example, scales by
        // 200/640 to 200x150.
        assertArrayEquals(new int[]{200, 150}, size((String) answer.value));
        File thumb = new File(web.activity.getCacheDir(), id + "_200.jpg");
        // Stamping an old modification time shows whether the second call rewrites the file.
        assertTrue(thumb.setLastModified(1000));
        assertEquals(cache + id + "_200.jpg", web.call("ImageUtils", "getGalleryThumbnail", request).value);
        // The time is unchanged, so an existing thumbnail with the same id and size is answered as
        // is, without writing it again.
        assertEquals(1000, thumb.lastModified());
    }

    /**
     * A LUT filter first writes the unfiltered copy; GPUImage then finds no OpenGL ES 2.0 (Robolectric
     * has no GPU) and the request fails. Another filter starts from that copy; an unlisted one gets it.
     */
    @Test
    public void getGalleryThumbnailWithFilterKeepsUnfilteredCopy() throws Exception {
        WebLayer web = start();
        long id = id(web, picture("Camera/old.jpg"));
        File cacheDir = web.activity.getCacheDir();
        String cache = cacheDir + "/";
        // The cache is given here as a plain path, not a file URL, and a filter name is passed.
        WebLayer.Answer answer = web.call("ImageUtils", "getGalleryThumbnail", args(String.valueOf(id), "", cache, 200, "K1", "", "", false));
        assertFalse(answer.ok);
        assertTrue(answer.value.toString().contains("OpenGL ES 2.0"));
        File unfiltered = new File(cacheDir, id + "_200.jpg");
        assertArrayEquals(new int[]{200, 150}, size(unfiltered.getPath()));
        // The filtered name would carry the lower-cased filter as a suffix; nothing was written
        // under it, because the GPU step failed.
        assertFalse(new File(cacheDir, id + "_200_k1.jpg").exists());
        answer = web.call("ImageUtils", "getGalleryThumbnail", args(String.valueOf(id), "", cache, 200, "MELLOW", "", "", false));
        // MELLOW is answered with an error that names the unfiltered copy's path.
        assertTrue(answer.value.toString().startsWith("Error saving unfiltered thumbnail for image " + unfiltered.getPath() + ":"));
        answer = web.call("ImageUtils", "getGalleryThumbnail", args(String.valueOf(id), "", cache, 200, "SUNSET", "", "", false));
        // SUNSET, an unlisted filter, is answered with the unfiltered copy's path as a file URL.
        assertEquals("file://" + unfiltered.getPath(), answer.value);
    }

    /** A social item without filter answers its url; with one it is downloaded, and stopping cancels it. */
    @Test
    public void getGalleryThumbnailSocialAndStop() throws Exception {
        WebLayer web = start();
        String cache = web.activity.getCacheDir() + "/";
        // A social item without a filter is not fetched at all: its remote url is the answer.
        WebLayer.Answer answer = web.call("ImageUtils", "getGalleryThumbnail", args("s1", "", cache, 200, "", "instagram", "https://cdn.example/s1.jpg", false));
        assertEquals("https://cdn.example/s1.jpg", answer.value);
        // A server that accepts connections but never replies keeps the download pending, so the
        // stop call lands while the job is still waiting.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/s2.jpg";
            String callbackId = web.send("ImageUtils", "getGalleryThumbnail", args("s2", "", cache, 200, "K1", "instagram", url, false));
            assertNull(web.answer(callbackId));
            // Stopping the thumbnail thread answers the pending call with the error "cancelled".
            web.send("ImageUtils", "stopGetThumbnailThread", new JSONArray());
            answer = web.await(callbackId);
            assertFalse(answer.ok);
            assertEquals("cancelled", answer.value);
        }
        // No file for either social item stays in the cache: the unfiltered one was never written
        // and the cancelled download left nothing behind.
        assertEquals(0, web.activity.getCacheDir().list((dir, name) -> name.startsWith("s")).length);
    }

    @Test
    public void generateImageForUploadWritesSizedJpegWithOrientation() throws Exception {
        WebLayer web = start();
        // A 640x480 JPEG whose EXIF orientation is then set to a 90-degree rotation.
        File turned = Pictures.jpeg(tmp.newFile("today.jpg"), 640, 480, Color.RED, new Date(), 0, null);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        String today = "file://" + turned;
        JSONObject answer = web.call("ImageUtils", "generateImageForUpload", args(today, 320, 240)).json();
        String out = new File(web.activity.getFilesDir(), "Documents/upload_today.jpg").getPath();
        // The output goes to Documents under the files directory, named upload_ followed by the
        // source file name.
        assertEquals(out, answer.getString("outputPath"));
        assertEquals(320, answer.getInt("width"));
        assertEquals(240, answer.getInt("height"));
        // The pixels stay 320x240 instead of being swapped, and the orientation tag is copied into
        // the output, so the rotation is left to viewers.
        assertArrayEquals(new int[]{320, 240}, size(out));
        assertEquals(90, new ExifInterface(out).getRotationDegrees());
        // Deleted so that the next assertion proves the second call writes the file again.
        assertTrue(new File(out).delete());
        // forceGlideResize: fitted inside 320x320; this path answers the bare path
        assertEquals(out, web.call("ImageUtils", "generateImageForUpload", args(today, 320, 320, true)).value);
        // 640x480 fitted inside 320x320 scales by one half, to 320x240.
        assertArrayEquals(new int[]{320, 240}, size(out));
        assertEquals(90, new ExifInterface(out).getRotationDegrees());
    }

    /** Under 20 MB free (the least of system RAM and heap room) it refuses; above, a bitmap over half of it is refused. */
    @Test
    public void generateImageForUploadRefusedWhenMemoryShort() throws Exception {
        WebLayer web = start();
        File big = Pictures.jpeg(tmp.newFile("big.jpg"), 2000, 1500, Color.GRAY, new Date(), 0, null);
        String small = picture("Camera/old.jpg").getPath();
        // At 19 MB the refusal happens before decoding, even for a small picture.
        setAvailableMemory(web.activity, 19);
        assertEquals(LOW_MEMORY, web.call("ImageUtils", "generateImageForUpload", args(small, 64, 48)).value);
        setAvailableMemory(web.activity, 21);
        // At 21 MB the first check passes. A 2000x1500 bitmap at four bytes a pixel is 12,000,000
        // bytes, over half of 21 MB (11,010,048 bytes), so it is refused, while 640x480 needs
        // about 1.2 million bytes and is accepted.
        assertEquals(LOW_MEMORY, web.call("ImageUtils", "generateImageForUpload", args(big.getPath(), 64, 48)).value);
        assertTrue(web.call("ImageUtils", "generateImageForUpload", args(small, 64, 48)).ok);
    }

    private static void setAvailableMemory(Activity activity, long megabytes) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = megabytes * 1024 * 1024;
        // Total memory is set large so that only the available figure drives the checks.
        memory.totalMem = 4096L * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    @Test
    public void getTemporaryImagePathCopiesPicture() throws Exception {
        WebLayer web = start();
        File old = picture("Camera/old.jpg");
        JSONObject answer = web.call("ImageUtils", "getTemporaryImagePath", args(String.valueOf(id(web, old)), old.getPath())).json();
        File copy = new File(answer.getString("hresPath"));
        // The copy goes into the cache directory with the same bytes, and the answer also reports
        // the picture's size.
        assertEquals(web.activity.getCacheDir(), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(old.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(640, answer.getInt("width"));
        assertEquals(480, answer.getInt("height"));
    }

    @Test
    public void getTemporaryImagePathErrors() throws Exception {
        Pictures.make(tmp.newFolder("pictures"));
        File broken = picture("Scans/broken.jpg");
        broken.getParentFile().mkdirs();
        Files.write(broken.toPath(), "not a picture".getBytes());
        WebLayer web = new WebLayer();
        // An id missing from the store is reported with that id, before the path is looked at.
        assertEquals("Image id 999 not found", web.call("ImageUtils", "getTemporaryImagePath", args("999", "/x.jpg")).value);
        long id = id(web, broken);
        WebLayer.Answer answer = web.call("ImageUtils", "getTemporaryImagePath", args(String.valueOf(id), broken.getPath()));
        assertFalse(answer.ok);
        // A listed file that cannot be decoded fails at the size step, and the error names the id,
        // not the path.
        assertEquals("Could not get size of image with id " + id, answer.value);

        // another call comes in before the copy fails: the error still answers its own caller
        CountDownLatch hold = new CountDownLatch(1);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The single worker is blocked until the latch opens, so any job queued on this pool
        // waits.
        pool.execute(() -> { try { hold.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } });
        // Replaces the pool that the bridge hands to plugins, so the next asynchronous job is
        // held.
        ReflectionHelpers.setField(web.activity.getBridge().cordovaInterface, "threadPool", pool);
        String copy = web.send("ImageUtils", "getTemporaryImagePath", args("998", "/y.jpg"));
        // A second call is answered while the first is still queued; its answer must not take the
        // held call's callback.
        assertTrue(web.call("ImageUtils", "setCrashreportTag", args("k", "v")).ok);
        hold.countDown();
        // Once released, the held job fails and its error reaches its own callback id.
        assertEquals("Image id 998 not found", String.valueOf(web.await(copy).value));
    }

    /**
     * Keys are unquoted; org.json reads this lenient form. It holds one project image, two
     * additions and one removal.
     */
    private static final String WORKSPACE = "{projectImages: [{uniqueId: '1'}], tempSelectionAdd: [{uniqueId: '2'}, {uniqueId: '3'}],"
            + " tempSelectionRemove: [{uniqueId: '4'}]}";

    @Test
    public void galleryStateSavedAndRead() throws Exception {
        WebLayer web = start();
        // With nothing saved, the state is a JSON object whose msg is emptyState, not an error.
        JSONObject empty = web.call("ImageUtils", "getGalleryState", new JSONArray()).json();
        assertEquals("emptyState", empty.getString("msg"));
        // Arguments in order: project id, the workspace, the id of the image to replace, and
        // navigation parameters as a string.
        assertTrue(web.call("ImageUtils", "saveGalleryState", args(12, new JSONObject(WORKSPACE), 3, "{\"page\":2}")).ok);
        JSONObject state = web.call("ImageUtils", "getGalleryState", new JSONArray()).json();
        assertState(state);
        // A workspace missing the temporary selection arrays is rejected with a fixed message.
        WebLayer.Answer malformed = web.call("ImageUtils", "saveGalleryState", args(12, new JSONObject("{projectImages: []}"), 3, "{}"));
        assertFalse(malformed.ok);
        assertEquals("Malformed saveGalleryState Input", malformed.value);
    }

    private static void assertState(JSONObject state) throws Exception {
        assertEquals(12, state.getInt("projectId"));
        assertEquals(3, state.getInt("imageToReplaceId"));
        assertEquals("{\"page\":2}", state.getString("navigationParams"));
        assertEquals("1", state.getJSONArray("projectImages").getJSONObject(0).getString("uniqueId"));
        // Each project image is read back with the project id added to it.
        assertEquals(12, state.getJSONArray("projectImages").getJSONObject(0).getInt("projectId"));
        // tempSelectionAdd and tempSelectionRemove come back renamed as tmpImagesToAdd and
        // tmpImagesToRemove.
        assertEquals(2, state.getJSONArray("tmpImagesToAdd").length());
        assertEquals("4", state.getJSONArray("tmpImagesToRemove").getJSONObject(0).getString("uniqueId"));
    }

    /** The system recreates MainActivity while the gallery screen is open; its result brings the state back. */
    @Test
    public void galleryStateSurvivesRecreation() throws Exception {
        WebLayer web = start();
        assertTrue(web.call("ImageUtils", "saveGalleryState", args(12, new JSONObject(WORKSPACE), 3, "{\"page\":2}")).ok);
        // browseGallery starts the gallery screen asynchronously, so the loop below waits for the
        // request.
        web.send("ImageUtils", "browseGallery", new JSONArray("[{projectType: 'photobook', maxPages: 5}, [], -1, false, '', false, false, false, 1]"));
        ShadowActivity.IntentForResult gallery = null;
        // Polls for up to about five seconds, 500 rounds of 10 ms, draining the main looper each
        // time so that the posted start can run.
        for (int i = 0; i < 500 && gallery == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            gallery = shadowOf(web.activity).peekNextStartedActivityForResult();
        }
        assertNotNull(gallery);
        // The activity is rebuilt, and the result is then sent to the new instance's bridge with
        // the old request code.
        web.controller.recreate();
        web.controller.get().getBridge().onActivityResult(gallery.requestCode, Activity.RESULT_CANCELED, null);
        assertState(web.call("ImageUtils", "getGalleryState", new JSONArray()).json());
    }

    /** Another plugin's "FileTransferBackground" message: errors and exceptions become events, the rest breadcrumbs. */
    @Test
    public void fileTransferBackgroundMessagesReachCrashReports() throws Exception {
        WebLayer web = start();
        PluginManager plugins = ReflectionHelpers.getField(web.activity, "pluginManager");
        // Fetching the plugin creates it, so it is there to receive the messages posted below.
        plugins.getPlugin("ImageUtils");
        // Added before any message is posted, so events are stored instead of sent.
        Sentry.getStoredClient().addShouldSendEventCallback(RECORD);
        EVENTS.clear();
        post(plugins, "onProgress", "percent", "40");
        // A progress message adds a breadcrumb with the message name after the prefix and the data
        // as its fields, not an event.
        Breadcrumb crumb = Sentry.getContext().getBreadcrumbs().get(Sentry.getContext().getBreadcrumbs().size() - 1);
        assertEquals("FileTransferBackground.onProgress", crumb.getMessage());
        assertEquals("40", crumb.getData().get("percent"));
        post(plugins, "onError", "file", "a.jpg");
        post(plugins, "SocketTimeoutException", "file", "b.jpg");
        // An onError whose data is an empty object adds no event, so only the two messages above
        // are counted.
        plugins.postMessage("FileTransferBackground", new JSONObject().put("message", "onError").put("data", new JSONObject()));
        assertEquals(2, EVENTS.size());
        assertEquals("FileTransferBackground.onError", EVENTS.get(0).getMessage());
        assertEquals(Event.Level.ERROR, EVENTS.get(0).getLevel());
        assertEquals("a.jpg", EVENTS.get(0).getExtra().get("file"));
        assertEquals("FileTransferBackground.SocketTimeoutException", EVENTS.get(1).getMessage());
    }

    private static void post(PluginManager plugins, String message, String key, String value) throws Exception {
        // A Map put into a JSONObject becomes a nested JSON object, which the plugin reads as the
        // event's data.
        HashMap<String, String> data = new HashMap<>();
        data.put(key, value);
        plugins.postMessage("FileTransferBackground", new JSONObject().put("message", message).put("data", data));
    }
}
