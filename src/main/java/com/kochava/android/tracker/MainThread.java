/*
 * Holds one shared Handler bound to the main looper, created on class load; never instantiated.
 */
package com.kochava.android.tracker;

import android.os.Handler;
import android.os.Looper;

/** The handler of the main thread, where location requests are posted. */
final class MainThread
{
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MainThread()
    {}
}
