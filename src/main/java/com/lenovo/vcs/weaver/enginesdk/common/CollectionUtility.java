/*
 * Each method rejects a null collection or a null object by logging and returning false. Otherwise
 * it scans the collection while holding that collection's monitor, so callers that synchronize on
 * the same collection see a consistent state. Because the object is non-null, entries whose
 * referent has been collected never match, and none of the methods remove them.
 */
package com.lenovo.vcs.weaver.enginesdk.common;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers for collections of weak references; elements are compared by identity.
 */
public class CollectionUtility {

    /**
     * Source class passed to every log call.
     */
    private static final Class<?> TAG = CollectionUtility.class;

    public static <T> boolean contains(Collection<WeakReference<T>> targets, T object) {
        boolean isContain = false;
        if (targets == null) {
            Log.e(TAG, "Collection is null!");
        } else if (object == null) {
            Log.e(TAG, "Object is null!");
        } else {
            synchronized (targets) {
                Iterator<WeakReference<T>> iter = targets.iterator();
                while (iter.hasNext()) {
                    WeakReference<T> next = iter.next();
                    // Reference equality, so an equal but distinct object is not reported as
                    // contained.
                    if (next.get() == object) {
                        isContain = true;
                        break;
                    }
                }
            }
        }

        return isContain;
    }

    public static <T> boolean add(Collection<WeakReference<T>> targets, T object) {
        boolean result = false;
        if (targets == null) {
            Log.e(TAG, "Collection is null!");
        } else if (object == null) {
            Log.e(TAG, "Object is null!");
        } else {
            synchronized (targets) {
                Iterator<WeakReference<T>> iter = targets.iterator();
                boolean isExist = false;
                while (iter.hasNext()) {
                    WeakReference<T> next = iter.next();
                    // The same identity check prevents a second reference to one object; in that
                    // case add returns false.
                    if (next.get() == object) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    // Only a weak reference is stored, so the collection does not keep the object
                    // alive.
                    targets.add(new WeakReference<T>(object));
                    result = true;
                }
            }
        }

        return result;
    }

    public static <T> boolean remove(Collection<WeakReference<T>> targets, T object) {
        boolean result = false;
        if (targets == null) {
            Log.e(TAG, "Collection is null!");
        } else if (object == null) {
            Log.e(TAG, "Object is null!");
        } else {
            synchronized (targets) {
                Iterator<WeakReference<T>> iter = targets.iterator();
                while (iter.hasNext()) {
                    WeakReference<T> next = iter.next();
                    if (next.get() == object) {
                        // Removal goes through the iterator to avoid
                        // ConcurrentModificationException; only the first matching entry is
                        // removed.
                        iter.remove();
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

}
