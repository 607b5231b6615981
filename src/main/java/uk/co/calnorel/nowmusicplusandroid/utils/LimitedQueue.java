package uk.co.calnorel.nowmusicplusandroid.utils;

import java.util.LinkedList;

/**
 * A queue holding at most capacity entries: adding past it drops the oldest from the head, e.g. capacity 2 with A, B, C
 * added leaves B, C. The song lists keep the last two playing songs in one to move the playing indicator.
 */
public class LimitedQueue<E> extends LinkedList<E> {

    private final int capacity;

    public LimitedQueue(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(E o) {
        super.add(o);
        while (size() > capacity) {
            super.remove();
        }
        return true;
    }
}
