/*
 * Holds bitmaps in memory by id and keeps a running byte total. Once the total passes a quarter of
 * the maximum heap, it evicts the least recently accessed bitmaps. Every public method is
 * synchronized, so the map and size stay consistent with each other.
 */
package com.melvovio.app.utils.image;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    // Least recently used entries go first once the bitmaps pass a quarter of the heap.
    private Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(10, 1.5f, true);
    private long size = 0;
    private long limit = Runtime.getRuntime().maxMemory() / 4;

    public synchronized Bitmap getBitmap(String id) {
        return cache.get(id);
    }

    public synchronized void put(String id, Bitmap bitmap) {
        if (bitmap == null) return;
        Bitmap old = cache.put(id, bitmap);
        // Replacing an id first subtracts the old bitmap's bytes, so the total does not count it
        // twice.
        if (old != null) size -= sizeOf(old);
        size += sizeOf(bitmap);
        Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
        // Access order makes the iterator start at the eldest entry; the new bitmap comes last, so
        // it goes only if it alone passes the limit.
        while (size > limit && it.hasNext()) {
            size -= sizeOf(it.next().getValue());
            it.remove();
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }

    private long sizeOf(Bitmap bitmap) {
        // Row bytes times height, e.g. 1600-byte rows × 300 rows = 480000.
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
