/*
 * Counts how many times each value has been seen, using a hash map from value to count, so values
 * need consistent equals and hashCode.
 */
package io.repro.android.actor.util;

import java.util.HashMap;
import java.util.Map;

public class CountedSet<T> {

    private static Integer ONE = 1;

    private Map<T, Integer> countmap;

    public CountedSet() {
        countmap = new HashMap<>();
    }

    public CountedSet(int size) {
        countmap = new HashMap<>(size);
    }

    public void resetAllCounters() {
        countmap.clear();
    }

    public void increment(T t) {
        Integer i = countmap.get(t);
        if (i == null)
            countmap.put(t, ONE);
        else
            countmap.put(t, i + 1);
    }

    /**
     * A value never incremented, or cleared by resetAllCounters, reports zero.
     */
    public int getCountOf(T t) {
        Integer i = countmap.get(t);
        if (i == null)
            return 0;
        return i;
    }
}
