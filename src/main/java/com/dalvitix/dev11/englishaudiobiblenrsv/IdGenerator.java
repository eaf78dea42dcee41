/*
 * Hands out increasing ints from an AtomicInteger, so concurrent callers each get a distinct
 * value; the first call returns 1.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
