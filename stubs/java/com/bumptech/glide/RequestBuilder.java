// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads a content:// or file:// Uri, a file path, or an http(s) url, decodes it with BitmapFactory on a
 * background thread, runs the options' transformations and hands the Bitmap (asBitmap) or a BitmapDrawable
 * to the listener and then the target. into() delivers on the main looper; submit() delivers on the worker.
 */
public class RequestBuilder<T> {
    /**
     * Every load reads and decodes its source afresh on these threads; unlike Glide, there is no
     * memory or disk cache, so repeated loads of one model repeat the work.
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "glide-load");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** The running request of each ImageView, so a recycled view drops its older load. Main thread only. */
    private static final Map<View, Request> VIEW_REQUESTS = new WeakHashMap<>();

    private final Context context;
    private final boolean asBitmap;
    private final RequestOptions options = new RequestOptions();
    private Object model;
    private RequestListener<T> listener;

    RequestBuilder(Context context, boolean asBitmap) {
        this.context = context;
        this.asBitmap = asBitmap;
    }

    public RequestBuilder<T> load(Uri uri) {
        model = uri;
        return this;
    }

    public RequestBuilder<T> load(String string) {
        model = string;
        return this;
    }

    public RequestBuilder<T> apply(RequestOptions requestOptions) {
        options.apply(requestOptions);
        return this;
    }

    public RequestBuilder<T> placeholder(int resourceId) {
        options.placeholder(resourceId);
        return this;
    }

    public RequestBuilder<T> fitCenter() {
        options.fitCenter();
        return this;
    }

    public RequestBuilder<T> listener(RequestListener<T> requestListener) {
        listener = requestListener;
        return this;
    }

    public Target<T> into(ImageView view) {
        // Unlike Glide, the ImageView's scale type adds no transformation here, so only the
        // options set on this builder apply. This stub also does not check that it runs on the
        // main thread, as Glide does, though VIEW_REQUESTS assumes that thread.
        return into(new ImageViewTarget<T>(view));
    }

    /** Sizes come from override() when set, else from target.getSize. */
    public <Y extends Target<T>> Y into(Y target) {
        Request previous = target.getRequest();
        if (previous != null) {
            previous.clear();
        }
        Job job = new Job(target);
        target.setRequest(job);
        target.onLoadStarted(options.getPlaceholderId() != 0 ? context.getDrawable(options.getPlaceholderId()) : null);
        if (options.isOverrideSet()) {
            job.onSizeReady(options.getOverrideWidth(), options.getOverrideHeight());
        } else {
            target.getSize(job);
        }
        return target;
    }

    /** Loads at width x height (or Target.SIZE_ORIGINAL); the listener runs on the loading thread. */
    public FutureTarget<T> submit(int width, int height) {
        FutureJob job = new FutureJob();
        job.onSizeReady(width, height);
        return job;
    }

    private boolean isRemote() {
        String s = String.valueOf(model);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    private byte[] read() throws IOException {
        Uri uri = model instanceof Uri ? (Uri) model
                : model instanceof String && ((String) model).contains("://") ? Uri.parse((String) model) : null;
        InputStream in;
        if (uri == null) {
            if (model == null) {
                throw new FileNotFoundException("Received null model");
            }
            in = new FileInputStream((String) model);
        } else if ("file".equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else if (isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("Request failed with status code " + status + " for " + uri);
            }
            in = connection.getInputStream();
        } else {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException("No stream for " + uri);
            }
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** With a known size, decodes with the largest power-of-two inSampleSize that keeps both sides at least that size. */
    @SuppressWarnings("unchecked")
    private T decode(int width, int height) throws GlideException {
        try {
            byte[] data = read();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("Unable to decode image " + model);
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            // Only power-of-two sampling happens here. Glide's default downsampler also scales
            // toward the requested size, so when no transformation runs, a bitmap here can stay up
            // to nearly twice the requested size on each side.
            while (width > 0 && height > 0 && bounds.outWidth / (decode.inSampleSize * 2) >= width
                    && bounds.outHeight / (decode.inSampleSize * 2) >= height) {
                decode.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
            if (bitmap == null) {
                throw new IOException("Unable to decode image " + model);
            }
            for (BitmapTransformation transformation : options.getTransformations()) {
                bitmap = transformation.apply(bitmap, width, height);
            }
            return asBitmap ? (T) bitmap : (T) new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception | OutOfMemoryError e) {
            throw new GlideException("Failed to load resource", e);
        }
    }

    /** Target methods that do nothing. */
    private static class NoOpTarget<R> implements Target<R> {
        @Override public void onStart() {}
        @Override public void onStop() {}
        @Override public void onDestroy() {}
        @Override public void onLoadStarted(Drawable placeholder) {}
        @Override public void onLoadFailed(Drawable errorDrawable) {}
        @Override public void onResourceReady(R resource, Transition<? super R> transition) {}
        @Override public void onLoadCleared(Drawable placeholder) {}
        @Override public void getSize(SizeReadyCallback cb) {}
        @Override public void removeCallback(SizeReadyCallback cb) {}
        @Override public void setRequest(Request request) {}
        @Override public Request getRequest() { return null; }
    }

    /** Shows the placeholder, then the result; a failure leaves the placeholder. */
    private static final class ImageViewTarget<R> extends NoOpTarget<R> {
        private final ImageView view;

        ImageViewTarget(ImageView view) {
            this.view = view;
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            view.setImageDrawable(placeholder);
        }

        @Override
        public void onResourceReady(R resource, Transition<? super R> transition) {
            if (resource instanceof Bitmap) {
                view.setImageBitmap((Bitmap) resource);
            } else {
                view.setImageDrawable((Drawable) resource);
            }
        }

        /** The view's laid-out size, else fixed layout params, else waits for the next pre-draw (SIZE_ORIGINAL if still unsized). */
        @Override
        public void getSize(final SizeReadyCallback cb) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                cb.onSizeReady(view.getWidth(), view.getHeight());
            } else if (params != null && params.width > 0 && params.height > 0) {
                cb.onSizeReady(params.width, params.height);
            } else {
                view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        boolean sized = view.getWidth() > 0 && view.getHeight() > 0;
                        cb.onSizeReady(sized ? view.getWidth() : SIZE_ORIGINAL, sized ? view.getHeight() : SIZE_ORIGINAL);
                        return true;
                    }
                });
            }
        }

        @Override
        public void setRequest(Request request) {
            VIEW_REQUESTS.put(view, request);
        }

        @Override
        public Request getRequest() {
            return VIEW_REQUESTS.get(view);
        }
    }

    /** One load: decodes on EXECUTOR once the size is known, then tells the listener and the target on the main looper. */
    private class Job extends NoOpTarget<T> implements Request, SizeReadyCallback, Runnable {
        protected Target<T> target;
        protected volatile boolean cancelled;
        private int width;
        private int height;

        Job(Target<T> target) {
            this.target = target;
        }

        @Override
        public void onSizeReady(int width, int height) {
            this.width = width;
            this.height = height;
            EXECUTOR.execute(this);
        }

        @Override
        public void clear() {
            // Only raises the flag. Glide's clear also calls the target's onLoadCleared, but here
            // an ImageView keeps whatever it shows after its load is cleared.
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            T resource = null;
            GlideException error = null;
            try {
                resource = decode(width, height);
            } catch (GlideException e) {
                error = e;
            }
            finish(resource, error);
        }

        protected void finish(final T resource, final GlideException error) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(resource, error);
                }
            });
        }

        protected void deliver(T resource, GlideException error) {
            if (cancelled) {
                return;
            }
            if (error == null) {
                // Only LOCAL or REMOTE is reported here, where Glide may also report a memory or
                // disk cache as the source.
                DataSource source = isRemote() ? DataSource.REMOTE : DataSource.LOCAL;
                if (listener == null || !listener.onResourceReady(resource, model, target, source, true)) {
                    target.onResourceReady(resource, null);
                }
            } else if (listener == null || !listener.onLoadFailed(error, model, target, true)) {
                target.onLoadFailed(null);
            }
        }
    }

    /** submit()'s job: is its own target, done once the listener has run or the load is cleared. */
    private final class FutureJob extends Job implements FutureTarget<T> {
        private volatile boolean done;

        FutureJob() {
            super(null);
            target = this;
        }

        @Override
        protected void finish(T resource, GlideException error) {
            try {
                deliver(resource, error);
            } finally {
                done = true;
            }
        }

        @Override
        public Request getRequest() {
            return this;
        }

        @Override
        public void clear() {
            cancelled = true;
            done = true;
        }

        @Override
        public boolean isDone() {
            return done;
        }
    }
}
