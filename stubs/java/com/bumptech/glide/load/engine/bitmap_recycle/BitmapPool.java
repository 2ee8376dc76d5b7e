// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.load.engine.bitmap_recycle;

/** Bitmaps are not pooled here; transformations receive null. */
public interface BitmapPool {
}
