/*
 * Loads a drawable by name from another installed package's resources on a two-thread background
 * pool, then hands it to a listener on the main thread. Each request records, under the
 * ImageView's hash code, the URI it last asked for. The worker and the display step both compare
 * their URI against that entry, so a view that was given a newer resource drops the older result.
 * Loads of the same URI run one at a time through a shared per-URI lock.
 */
package com.peldatia.locker.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import roboguice.util.Ln;

public class DrawableImageLoader {
    public static final String RESOURCE_URI_FORMAT = "drawable://%s:%s";
    public static final String URI_PREFIX = "drawable://";

    private static DrawableImageLoader instance;

    /**
     * Creates the single instance on first use, checking again under the class lock so two threads
     * racing on the first call build only one.
     */
    public static DrawableImageLoader getInstance() {
        if (instance == null) {
            synchronized (DrawableImageLoader.class) {
                if (instance == null) {
                    instance = new DrawableImageLoader();
                }
                return instance;
            }
        }
        return instance;
    }

    private DrawableImageLoader() {
    }

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads, one step below normal priority.
     */
    private Executor executor = createExecutor(2, Thread.NORM_PRIORITY - 1);

    public static Executor createExecutor(int threadPoolSize, int threadPriority) {
        // Core and maximum sizes are equal and the queue is unbounded, so extra loads wait in the
        // queue instead of adding threads.
        return new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory(threadPriority));
    }

    /**
     * Holds the latest requested URI per view hash code; it is written by loadDrawable and read
     * from both worker and main threads.
     */
    private final Map<Integer, String> loadingTasks = Collections.synchronizedMap(new HashMap<Integer, String>());

    public void loadDrawable(ImageView imageView, String packageName, String resourceName, DrawableLoadingListener drawableLoadingListener) {
        // A sample size of 0 skips the scaled decode and loads the drawable as is.
        this.loadDrawable(imageView, packageName, resourceName, drawableLoadingListener, 0);
    }

    //inSampleSize 는 1이면 그대로 2면 resolution이 1/2이 되는 식임 2의 제곱승으로만 가능
    public void loadDrawable(ImageView imageView, String packageName, String resourceName, DrawableLoadingListener drawableLoadingListener, int inSampleSize) {
        String resourceUri = String.format(RESOURCE_URI_FORMAT, packageName, resourceName);
        Ln.d("put uri %s", resourceUri);
        // Overwriting the entry makes any earlier pending task for this view stale, so it stops at
        // its next check.
        loadingTasks.put(imageView.hashCode(), resourceUri);
        // Blanks the view so its previous image is not shown while the new one loads.
        imageView.setImageDrawable(null);
        executor.execute(new DrawableLoadingTask(imageView, packageName, resourceName, drawableLoadingListener, getUriLock(resourceUri), inSampleSize));
    }

    /**
     * Only a BitmapDrawable is decoded again at reduced size; for example, sample size 4 turns
     * 400x400 into 100x100. Other drawable types come back unscaled.
     */
    private Drawable scaleDrawable(Resources resources, int resourceId, int inSampleSize) {
        Drawable drawable = resources.getDrawable(resourceId);
        if(drawable != null && drawable instanceof BitmapDrawable) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
            drawable = new BitmapDrawable(resources, bitmap);
        }
        return drawable;
    }

    class DrawableLoadingTask implements Runnable {
        private final ReentrantLock loadUriLock;
        private ImageView imageView;
        private DrawableLoadingListener listener;
        private String packageName;
        private String resourceName;
        private Drawable drawable;
        private int inSampleSize;

        public DrawableLoadingTask(ImageView imageView, String packageName, String resourceName, DrawableLoadingListener listener, ReentrantLock loadUriLock, int inSampleSize) {
            this.imageView = imageView;
            this.listener = listener;
            this.packageName = packageName;
            this.resourceName = resourceName;
            this.loadUriLock = loadUriLock;
            this.inSampleSize = inSampleSize;
        }

        @Override
        public void run() {
            String resourceUri = String.format(RESOURCE_URI_FORMAT, packageName, resourceName);
            // Checked before taking the lock so a stale task does not wait behind another load.
            if(!isActualTask(resourceUri)) {
                return; // View was reassigned to another resource
            }

            if (loadUriLock.isLocked()) {
                Ln.d("locked");
            }

            loadUriLock.lock();
            try {
                // Checked again because the view may have been reassigned while this task waited
                // for the lock.
                if (!isActualTask(resourceUri)) {
                    return; // View was reassigned to another resource
                }
                Context context = imageView.getContext();
                // Throws if the package is not installed; the catch below logs it, and the
                // listener is still called with a null drawable.
                Resources resources = context.getPackageManager().getResourcesForApplication(packageName);
                // Returns 0 when no drawable has this name, which makes getDrawable throw and ends
                // up in the same catch.
                int resourceId = resources.getIdentifier(resourceName, "drawable", packageName);

                if(inSampleSize > 0) {
                    drawable = scaleDrawable(resources, resourceId, inSampleSize);
                } else {
                    drawable = resources.getDrawable(resourceId);
                }

                if (!isActualTask(resourceUri)) {
                    return; // View was reassigned to another resource
                }

                // Thread.interrupted clears the flag, so the later check only sees an interrupt
                // that arrives after this point.
                if (Thread.interrupted()) {
                    return;
                }
            } catch (Exception e) {
                Ln.w(e);
            } finally {
                // Runs on every early return too, so the next task waiting on this URI can
                // proceed.
                loadUriLock.unlock();
            }

            if(!isActualTask(resourceUri)) {
                return; // View was reassigned to another resource
            }

            if (!Thread.interrupted()) {
                // Passes the result to the main looper, where the view and the listener are used.
                handler.post(new DisplayDrawableTask(imageView, drawable, resourceUri, listener));
            }
        }

        private boolean isActualTask(String uri) {
            if(uri.equals(loadingTasks.get(imageView.hashCode())) == false) {
                return false;
            }
            return true;
        }
    }

    class DisplayDrawableTask implements Runnable {
        private final ImageView imageView;
        private final Drawable drawable;
        private final String loadUri;
        private final DrawableLoadingListener listener;

        DisplayDrawableTask(ImageView imageView, Drawable drawable, String loadUri, DrawableLoadingListener listener) {
            this.imageView = imageView;
            this.drawable = drawable;
            this.loadUri = loadUri;
            this.listener = listener;
        }

        public void run() {
            // This is the last check, made on the main thread. If the view was reassigned, the
            // drawable is dropped and the listener is not called.
            if (!loadUri.equals(loadingTasks.get(imageView.hashCode()))) {
                // View was reassigned to another resource
            } else {
                listener.drawableLoadingFinish(imageView, this.drawable);
                // Removed only after the listener has run, so a later request for this view starts
                // with a fresh entry.
                loadingTasks.remove(imageView.hashCode());
            }
        }
    }

    public interface DrawableLoadingListener {
        void drawableLoadingFinish(ImageView imageView, Drawable drawable);
    }

    private static class DefaultThreadFactory implements ThreadFactory {
        /**
         * Shared by all factories, so each pool gets its own number in thread names such as
         * "pool-1-thread-2".
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        private final int threadPriority;

        DefaultThreadFactory(int threadPriority) {
            this.threadPriority = threadPriority;
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        public Thread newThread(Runnable r) {
            // A stack size of 0 means the platform default.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0L);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            t.setPriority(threadPriority);
            return t;
        }
    }

    /**
     * Returns the stored lock for this URI, or creates and stores one, so tasks for the same URI
     * share a single lock.
     */
    private ReentrantLock getUriLock(String uri) {
        ReentrantLock uriLock = uriLocks.get(uri);
        if (uriLock == null) {
            uriLock = new ReentrantLock();
            uriLocks.put(uri, uriLock);
        }
        return uriLock;
    }

    /**
     * With weak keys, an entry can be cleared once its URI key string is no longer referenced, and
     * the next request then makes a new lock.
     */
    private final Map<String, ReentrantLock> uriLocks = new WeakHashMap<>();

}
