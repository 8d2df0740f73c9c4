/*
 * Holds a string-to-long cache object with a maximum entry age in milliseconds and a maximum size;
 * the default constructor uses 60000 ms and 10.
 */
package com.google.android.gms.common.a;

import android.support.v4.h.e;

public class d {
    private final e<String, Long> cache;
    private final long maxAgeMs;
    private final int maxSize;

    public d() {
        this.maxAgeMs = 60000L;
        this.maxSize = 10;
        this.cache = new e(this.maxSize);
    }

    public d(int maxSize, long maxAgeMs) {
        this.maxAgeMs = maxAgeMs;
        this.maxSize = maxSize;
        this.cache = new e();
    }
}
