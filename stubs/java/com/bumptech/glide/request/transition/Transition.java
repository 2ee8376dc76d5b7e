// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.request.transition;

/** No animations here; targets receive null. */
public interface Transition<R> {
}
