/*
 * Keeps only the most recent JSON objects, up to a fixed limit, and hands them out in arrival
 * order.
 */
package io.repro.android.actor.util;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

public class RingBuffer {

    // Bounded ArrayDeque used as a ring buffer:
    // the oldest element is dropped when the limit is reached.

    private ArrayDeque<JSONObject> buffer;
    private final int limit;

    public RingBuffer(int limit) {
        this.limit = limit;
        buffer = new ArrayDeque<>(limit);
    }

    public void appendElement(JSONObject object) {
        // Example with limit 3: appending a, b, c, d removes a and leaves b, c, d.
        if (buffer.size() >= limit)
            buffer.removeFirst();
        buffer.addLast(object);
    }

    /**
     * Elements are copied oldest first before the buffer is emptied.
     */
    public JSONArray removeAllElements() {
        JSONArray array = new JSONArray();
        for (JSONObject element : buffer)
            array.put(element);

        buffer.clear();
        return array;
    }

    public void reset() {
        buffer.clear();
    }

    public int count() {
        return buffer.size();
    }
}
