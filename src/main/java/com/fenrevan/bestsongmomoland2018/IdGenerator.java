package com.fenrevan.bestsongmomoland2018;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives ids that differ from each other within the process, such as PendingIntent request codes. */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
