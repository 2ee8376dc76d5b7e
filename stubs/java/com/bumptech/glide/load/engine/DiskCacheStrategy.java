// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.load.engine;

/** There is no cache here; the strategy is accepted and ignored. */
public final class DiskCacheStrategy {
    public static final DiskCacheStrategy NONE = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
