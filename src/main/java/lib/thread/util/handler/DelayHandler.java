package lib.thread.util.handler;

import android.os.Handler;

/**
 * android.os.Handler under the name its callers here use.
 */
public class DelayHandler extends Handler {
}
