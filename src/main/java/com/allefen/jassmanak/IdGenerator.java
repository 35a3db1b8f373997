/*
 * Hands out request codes 1, 2, 3… from one atomic counter shared by all threads of the process.
 */
package com.allefen.jassmanak;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
final class IdGenerator
{
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator()
    {
    }

    static int next()
    {
        return nextId.getAndIncrement();
    }
}
