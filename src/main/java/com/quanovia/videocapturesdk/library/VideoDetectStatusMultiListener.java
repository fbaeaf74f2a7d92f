/*
 * Fans each status callback out to every registered listener by posting one Runnable per listener
 * to a Handler, so callbacks run on that handler's thread instead of the caller's. Runnables are
 * posted in registration order, and the Handler runs them in that order. The default constructor
 * binds the Handler to the main looper. The listener list is a plain `ArrayList` with no locking.
 */
package com.quanovia.videocapturesdk.library;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

final class VideoDetectStatusMultiListener implements VideoDetectStatusListener {

    private final Handler handler;
    /**
     * Duplicates are allowed, so a listener added twice is called twice per event.
     */
    private final ArrayList<VideoDetectStatusListener> listeners = new ArrayList<>(2);

    /**
     * Lets callers supply a Handler on another looper; the no-argument constructor uses the main
     * looper.
     */
    VideoDetectStatusMultiListener(Handler handler) {
        this.handler = handler;
    }

    VideoDetectStatusMultiListener() {
        this(new Handler(Looper.getMainLooper()));
    }

    public void addListener(VideoDetectStatusListener listener) {
        // Rejecting null here means the dispatch loops need no null checks.
        if (listener == null) throw new NullPointerException("listener == null");
        listeners.add(listener);
    }

    /**
     * Removes only the first entry that is the same object, so `equals` is not used. It throws
     * when no entry matches, including for null.
     */
    public void removeListener(VideoDetectStatusListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            VideoDetectStatusListener l = listeners.get(i);

            // Identity equality check
            if (l == listener) {
                listeners.remove(l);
                return;
            }
        }

        throw new IllegalArgumentException("VideoDetectStatusListener not registered: " + listener);

    }

    @Override
    public void onVideoDetectSuccess(final ApiResponseMap successfulResponse) {
        // An empty list posts nothing.
        if (listeners.isEmpty()) return;
        for (int i = 0; i < listeners.size(); i++) {

            // The listener is taken now, so adding or removing listeners before the runnable runs
            // does not change which listener is called.
            final VideoDetectStatusListener listener = listeners.get(i);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoDetectSuccess(successfulResponse);
                }
            });

        }
    }

    @Override
    public void onVideoDetectStatusChange(final VideoDetectStatus lastStatus) {
        // The status value is captured when this method is called, so every listener receives the
        // same value even if the caller's field changes before the Runnables run.
        if (listeners.isEmpty()) return;
        for (int i = 0; i < listeners.size(); i++) {

            final VideoDetectStatusListener listener = listeners.get(i);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoDetectStatusChange(lastStatus);
                }
            });

        }
    }

    /**
     * The same Throwable object is handed to every listener.
     */
    @Override
    public void onError(final VideoDetectStatus lastStatus, final Throwable throwable) {
        if (listeners.isEmpty()) return;
        for (int i = 0; i < listeners.size(); i++) {

            final VideoDetectStatusListener listener = listeners.get(i);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(lastStatus, throwable);
                }
            });

        }
    }
}
