/*
 * Keeps observers through weak references, so attaching one does not keep it alive. Attach and
 * detach compare by identity, and each first drops the references that were cleared. Notifying
 * picks the targets while holding the lock but runs the action after releasing it.
 */
package com.lanvino.common.util;

import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A synchronized set of weakly held observers. References that were cleared are dropped.
 */
public class SyncObservableDelegate<T> {

    /**
     * Ordered by attach time, and each observer appears at most once.
     */
    private final List<WeakReference<T>> mObservers = new ArrayList<>();

    public synchronized void attachWeakObserver(final T observer) {
        // Attaching an instance that is already present does nothing, so its position, and thus
        // which observer of its class is last, stays the same.
        if (indexOf(observer) < 0) {
            mObservers.add(new WeakReference<>(observer));
        }
    }

    public synchronized void detachObserver(final T observer) {
        final int index = indexOf(observer);
        if (index >= 0) {
            mObservers.remove(index);
        }
    }

    /**
     * Calls the action on one live observer per class: the one of that class attached last.
     */
    public void notifyObserverUniqueClass(final Consumer<T> action) throws Exception {
        final List<T> targets = new ArrayList<>();
        synchronized (this) {
            final Set<Class<?>> classes = new HashSet<>();
            // Walking from the end makes the newest observer of each class the one kept. With A1,
            // A2 of one class and B1 attached in that order, the walk keeps B1 and A2 and skips
            // A1. Removing by index is safe while walking backward.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                final T observer = mObservers.get(i).get();
                if (observer == null) {
                    mObservers.remove(i);
                } else if (classes.add(observer.getClass())) {
                    // Inserting at the front turns the backward walk back into attach order, so
                    // the example yields A2 then B1.
                    targets.add(0, observer);
                }
            }
        }
        // Runs outside the lock, so an action may attach or detach without changing the list being
        // walked, and other threads are not blocked meanwhile. An exception from one action stops
        // the rest.
        for (T observer : targets) {
            action.accept(observer);
        }
    }

    /**
     * Only called from synchronized methods. The first pass drops cleared references so the
     * returned index points into the cleaned list.
     */
    private int indexOf(final T observer) {
        for (Iterator<WeakReference<T>> it = mObservers.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        for (int i = 0; i < mObservers.size(); i++) {
            if (mObservers.get(i).get() == observer) {
                return i;
            }
        }
        return -1;
    }
}
