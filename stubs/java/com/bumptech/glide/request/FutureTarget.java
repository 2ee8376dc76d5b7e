// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.request;

import com.bumptech.glide.request.target.Target;

public interface FutureTarget<R> extends Target<R> {
    boolean isDone();
}
