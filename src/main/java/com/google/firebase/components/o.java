/*
 * Dispatches typed events to listeners registered per event class, running each listener on the
 * executor it was registered with. Events published before a() is called are held in
 * pendingEvents. a() detaches that queue under the lock and replays it, and after that, publishing
 * dispatches directly. Registration and queue access are synchronized. Each class's listeners sit
 * in a ConcurrentHashMap, so dispatch can iterate them outside the lock while new listeners are
 * added.
 */
package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class o implements com.google.firebase.a.c, com.google.firebase.a.d
{
    /**
     * Dispatch looks this map up by event.a(). Registering the same listener again for a class
     * replaces its executor instead of adding a second entry.
     */
    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>> listenersByType;
    // Events published before a() is called are queued here
    private Queue<com.google.firebase.a.a<?>> pendingEvents;
    private final Executor executor;
    
    o(final Executor executor) {
        this.listenersByType = new HashMap<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>>();
        this.pendingEvents = new ArrayDeque<com.google.firebase.a.a<?>>();
        this.executor = executor;
    }
    
    /**
     * Returns the live entry-set view, not a copy, so the caller's iteration is only weakly
     * consistent with concurrent registrations. An event type with no listeners yields an empty
     * set.
     */
    private synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> getListeners(final com.google.firebase.a.a<?> event) {
        final ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor> concurrentHashMap = this.listenersByType.get(event.a());
        if (concurrentHashMap == null) {
            return Collections.emptySet();
        }
        return concurrentHashMap.entrySet();
    }
    
    final void a() {
        Queue<com.google.firebase.a.a<?>> pendingEvents;
        synchronized (this) {
            // Swapping in null under the lock makes every later publish dispatch directly. A
            // second call finds null and replays nothing.
            if (this.pendingEvents != null) {
                pendingEvents = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                pendingEvents = null;
            }
        }
        if (pendingEvents != null) {
            // Replay runs outside the lock. Each replayed event re-enters the publish method,
            // which now sees no queue and dispatches it.
            for (final com.google.firebase.a.a<?> event : pendingEvents) {
                this.a(event);
            }
        }
    }
    
    public void a(final com.google.firebase.a.a<?> event) {
        com.google.android.gms.common.internal.r.a(event);
        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        for (final Map.Entry<com.google.firebase.a.b<Object>, Executor> entry : this.getListeners(event)) {
            // Each listener runs on its own registered executor, so delivery order across
            // listeners depends on those executors.
            entry.getValue().execute(() -> ((com.google.firebase.a.b) entry.getKey()).a(event));
        }
    }
    
    @Override
    public <T> void a(final Class<T> clazz, final com.google.firebase.a.b<? super T> listener) {
        // Listeners registered through this overload share the executor given to the constructor.
        this.a(clazz, this.executor, listener);
    }
    
    public synchronized <T> void a(final Class<T> clazz, final Executor executor, final com.google.firebase.a.b<? super T> listener) {
        com.google.android.gms.common.internal.r.a(clazz);
        com.google.android.gms.common.internal.r.a(listener);
        com.google.android.gms.common.internal.r.a(executor);
        if (!this.listenersByType.containsKey(clazz)) {
            this.listenersByType.put(clazz, new ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>());
        }
        this.listenersByType.get(clazz).put((com.google.firebase.a.b<Object>)listener, executor);
    }
}
