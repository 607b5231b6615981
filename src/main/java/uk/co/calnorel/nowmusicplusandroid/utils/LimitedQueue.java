/*
 * Adds only a constructor that passes capacity through; dropping the oldest entries is
 * MediaPlayerHelper.LimitedQueue2's job.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import uk.co.calnorel.nowmusicplusandroid.nowplayer.MediaPlayerHelper;

/**
 * The song lists' name for MediaPlayerHelper.LimitedQueue2: at most capacity entries, the oldest dropped first. The
 * lists keep the last two playing songs in one to move the playing indicator.
 */
public class LimitedQueue<E> extends MediaPlayerHelper.LimitedQueue2<E> {

    public LimitedQueue(int capacity) {
        super(capacity);
    }
}
