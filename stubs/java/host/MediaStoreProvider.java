// Stand-in for the device's picture store (the system MediaStore provider, authority "media"), for
// runs where no device is the host. It serves MediaStore.Images.Media.EXTERNAL_CONTENT_URI from the
// JPEG files under the folder named by the system property "host.pictures"; each sub-folder is an
// album. Not part of the app: the run registers it as the host's part.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Builds an in-memory images table once in onCreate by walking the host.pictures folder in sorted
 * order, one row per file with its bounds, size and EXIF date, rotation and location; query
 * narrows rows to the id in the fourth path segment, and openFile opens that row's _data path
 * read-only.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                + " mime_type TEXT, width INTEGER, height INTEGER, _size INTEGER, datetaken INTEGER, date_modified INTEGER,"
                + " orientation INTEGER, latitude REAL, longitude REAL)");
        String dir = System.getProperty("host.pictures");
        if (dir != null) addFolder(new File(dir));
        return true;
    }

    private void addFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) addFolder(file);
            else addPicture(file);
        }
    }

    private void addPicture(File file) {
        ContentValues row = new ContentValues();
        String folder = file.getParentFile().getAbsolutePath();
        row.put("_data", file.getAbsolutePath());
        row.put("bucket_id", folder.toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", file.getParentFile().getName());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        row.put("mime_type", bounds.outMimeType);
        row.put("width", bounds.outWidth);
        row.put("height", bounds.outHeight);
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        long taken = file.lastModified();
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date != null) taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).parse(date).getTime();
            row.put("orientation", exif.getRotationDegrees());
            double[] latLong = exif.getLatLong();
            if (latLong != null) {
                row.put("latitude", latLong[0]);
                row.put("longitude", latLong[1]);
            }
        } catch (IOException | ParseException e) {
            // not an image with readable EXIF: the row keeps the file's own figures
        }
        row.put("datetaken", taken);
        db.insert("images", null, row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
        if (id != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id});
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Pictures only: another table (e.g. the Files uri ExifInterface asks for a file's original format) has none.
        if (!"images".equals(uri.getPathSegments().get(1))) throw new FileNotFoundException(uri.toString());
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets image/jpeg here, whereas the system provider answers with the row's own
        // MIME type.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The system provider accepts inserts, deletes and updates from permitted callers; this
        // one refuses all three.
        throw new UnsupportedOperationException("read-only picture store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only picture store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only picture store");
    }
}
