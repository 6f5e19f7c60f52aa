package com.velsafen.tafsir.coran;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one at each call, so no two share a token. */
final class RequestCodes
{
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        return nextCode.getAndIncrement();
    }
}
