/*
 * Gives callers a thread-safe map through a static factory that returns a ConcurrentHashMap sized
 * by the given capacity.
 */
package io.output;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ConcurrentMaps {
    public static final Map newConcurrentMap(int initialCapacity) {
        return new ConcurrentHashMap<>(initialCapacity);
    }
}
