// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.request;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Setters change this object and return it. Cache settings are accepted and ignored. */
public class RequestOptions {
    private static final int UNSET = -1;
    private int placeholderId;
    private int overrideWidth = UNSET;
    private int overrideHeight = UNSET;
    private List<BitmapTransformation> transformations;

    public RequestOptions placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public RequestOptions centerCrop() {
        return transform(new CenterCrop());
    }

    public RequestOptions fitCenter() {
        return transform(new FitCenter());
    }

    public RequestOptions override(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return this;
    }

    /** Replaces any earlier centerCrop, fitCenter or transform; they run in the given order. */
    public RequestOptions transform(BitmapTransformation... transformations) {
        this.transformations = Arrays.asList(transformations);
        return this;
    }

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public RequestOptions skipMemoryCache(boolean skip) {
        return this;
    }

    /** Copies in what other has set. */
    public RequestOptions apply(RequestOptions other) {
        // A placeholder of 0 in other is not copied here, unlike Glide, which copies any
        // placeholder that other set.
        if (other.placeholderId != 0) {
            placeholderId = other.placeholderId;
        }
        if (other.isOverrideSet()) {
            override(other.overrideWidth, other.overrideHeight);
        }
        if (other.transformations != null) {
            transformations = other.transformations;
        }
        return this;
    }

    public int getPlaceholderId() {
        return placeholderId;
    }

    /**
     * Only the width is checked, so override(-1, h) counts as unset and apply does not copy it;
     * Glide records any override call as set.
     */
    public boolean isOverrideSet() {
        return overrideWidth != UNSET;
    }

    public int getOverrideWidth() {
        return overrideWidth;
    }

    public int getOverrideHeight() {
        return overrideHeight;
    }

    public List<BitmapTransformation> getTransformations() {
        return transformations != null ? transformations : Collections.<BitmapTransformation>emptyList();
    }

    /** Scales to cover outWidth x outHeight and crops the middle. */
    private static final class CenterCrop extends BitmapTransformation {
        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int width = toTransform.getWidth();
            int height = toTransform.getHeight();
            if (width == outWidth && height == outHeight) {
                return toTransform;
            }
            float scale = Math.max((float) outWidth / width, (float) outHeight / height);
            int cropWidth = Math.max(1, Math.min(width, Math.round(outWidth / scale)));
            int cropHeight = Math.max(1, Math.min(height, Math.round(outHeight / scale)));
            Matrix matrix = new Matrix();
            matrix.setScale((float) outWidth / cropWidth, (float) outHeight / cropHeight);
            return Bitmap.createBitmap(toTransform, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight, matrix, true);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(CenterCrop.class.getName().getBytes(CHARSET));
        }
    }
}
