/*
 * Each call atomically adds one and returns the new value.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. They start from the clock, so codes still held by pending
 * intents of an earlier run are not handed out again.
 */
final class IdGenerator {
    /**
     * The cast keeps only the clock's low 32 bits, so the seed may be negative and the increments
     * wrap around.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
