// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.request.target;

public interface SizeReadyCallback {
    void onSizeReady(int width, int height);
}
