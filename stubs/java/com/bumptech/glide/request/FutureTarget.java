// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.request;

import com.bumptech.glide.request.target.Target;

import java.util.concurrent.Future;

public interface FutureTarget<R> extends Future<R>, Target<R> {
}
