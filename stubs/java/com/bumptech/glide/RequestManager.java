// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.Target;

public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(context, true);
    }

    public RequestBuilder<Drawable> load(Uri uri) {
        return new RequestBuilder<Drawable>(context, false).load(uri);
    }

    public RequestBuilder<Drawable> load(String string) {
        return new RequestBuilder<Drawable>(context, false).load(string);
    }

    /** Cancels the target's request; a cancelled load delivers nothing. */
    public void clear(Target<?> target) {
        Request request = target.getRequest();
        if (request != null) {
            request.clear();
        }
    }
}
