// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.request;

public interface Request {
    /** Cancels the load; nothing is delivered afterwards. */
    void clear();
}
