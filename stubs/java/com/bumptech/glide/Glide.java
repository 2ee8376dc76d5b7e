// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
