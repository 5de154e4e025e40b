package com.elrizo.HindiSongsCollections;

import java.util.concurrent.atomic.AtomicInteger;

//
// Hands out a distinct PendingIntent request code per call, seeded from the clock.
//
public final class RequestCodeGenerator
{
    private static final AtomicInteger nextCode = new AtomicInteger( (int) System.currentTimeMillis() );

    private RequestCodeGenerator()
    {
    }

    public static int next()
    {
        return nextCode.getAndIncrement();
    }
}
