// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.request.target.Target;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public abstract class BitmapTransformation {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    protected abstract Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);

    public abstract void updateDiskCacheKey(MessageDigest messageDigest);

    /** Runs transform, with Target.SIZE_ORIGINAL taken as the bitmap's own side. */
    public Bitmap apply(Bitmap bitmap, int outWidth, int outHeight) {
        return transform(null, bitmap,
                outWidth == Target.SIZE_ORIGINAL ? bitmap.getWidth() : outWidth,
                outHeight == Target.SIZE_ORIGINAL ? bitmap.getHeight() : outHeight);
    }
}
