package it.calnenex.phototeller;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The device's pictures for a run: real JPEG files with EXIF, in album folders, served by the picture-store stand-in. */
public final class Pictures {
    private static final long DAY = 24L * 3600 * 1000;

    private Pictures() {}

    /**
     * Two albums under root: "Camera" (today with GPS and orientation 90, yesterday, and 2020-05-17)
     * and "Viaggi" (two of 2019-08-01). Sets "host.pictures" so the picture store serves them.
     */
    public static File make(File root) throws IOException {
        long now = System.currentTimeMillis();
        jpeg(new File(root, "Camera/today.jpg"), 640, 480, Color.RED, new Date(now), 90, new double[]{45.5, 9.25});
        jpeg(new File(root, "Camera/yesterday.jpg"), 480, 640, Color.GREEN, new Date(now - DAY), 0, null);
        jpeg(new File(root, "Camera/old.jpg"), 640, 480, Color.BLUE, date("2020:05:17 10:00:00"), 0, null);
        jpeg(new File(root, "Viaggi/beach.jpg"), 800, 600, Color.YELLOW, date("2019:08:01 09:00:00"), 0, null);
        jpeg(new File(root, "Viaggi/hills.jpg"), 800, 600, Color.CYAN, date("2019:08:01 18:00:00"), 0, null);
        System.setProperty("host.pictures", root.getAbsolutePath());
        return root;
    }

    /** A JPEG of width x height in one colour, with EXIF date, orientation (degrees) and GPS (or none). */
    public static File jpeg(File file, int width, int height, int color, Date taken, int degrees, double[] latLong) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).format(taken));
        // The encoder writes Orientation 0 (undefined), which rotate() leaves alone: start from normal.
        if (degrees != 0) { exif.resetOrientation(); exif.rotate(degrees); }
        if (latLong != null) exif.setLatLong(latLong[0], latLong[1]);
        exif.saveAttributes();
        file.setLastModified(taken.getTime());
        return file;
    }

    private static Date date(String exifDate) {
        try {
            return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).parse(exifDate);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
