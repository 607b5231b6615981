// Stand-in for Badoo's com.badoo.mobile.util.WeakHandler (android-weak-handler, not served here): a
// Handler on the creating thread's looper. The real one holds its runnables weakly; this one holds them
// until they run or are removed.
package com.badoo.mobile.util;

import android.os.Handler;

public class WeakHandler {
    private final Handler handler;

    public WeakHandler() {
        handler = new Handler();
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(r, delayMillis);
    }

    public final void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
    }
}
