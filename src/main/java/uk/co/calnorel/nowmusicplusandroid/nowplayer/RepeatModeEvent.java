/*
 * Carries a single repeat mode (off, all or one) in a public field with a getter.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

public class RepeatModeEvent {

    public enum RepeatMode {REPEAT_OFF, REPEAT_ALL, REPEAT_ONE};

    public RepeatModeEvent(RepeatMode repeatMode) {
        mode = repeatMode;
    }
    public RepeatMode mode = null;
    public RepeatMode getMode() {
        return mode;
    }

}
