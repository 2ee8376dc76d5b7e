// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.load;

public enum DataSource {
    LOCAL,
    REMOTE
}
