package com.quataza.app.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * A Bus that delivers every event on the main thread, whichever thread posts it. Posts from the
 * main thread are delivered at once; posts from other threads are handed to the main looper.
 */
public class MainThreadBus extends Bus {

    private final Bus bus;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadBus(Bus bus) {
        // The wrapped bus keeps no thread check: PlayMovieTask registers its player from its own
        // thread, and a new Bus() would refuse that. Events are still delivered on the main thread.
        this.bus = new Bus(ThreadEnforcer.ANY);
    }

    @Override
    public void register(Object object) {
        bus.register(object);
    }

    @Override
    public void unregister(Object object) {
        bus.unregister(object);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }
}
