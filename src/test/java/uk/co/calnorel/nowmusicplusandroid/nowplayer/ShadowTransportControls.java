/*
 * Stands in for the system side of a media session under Robolectric. The MediaSession shadow
 * records the callback and handler the app's session sets, then calls the real setCallback
 * directly. The TransportControls shadow then turns each controller command into a post of the
 * matching callback method onto that handler. The two shadows share state only through the static
 * fields, so a command reaches the app only after its session has set a callback.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The system's part of a media session, which Robolectric leaves out (its session token carries no session binder, so
 * a controller's transport commands are dropped): a media controller's play, pause, stop, seek and skip reach the
 * callback the app's session set, on the session's handler, as the media session service delivers them.
 */
@Implements(MediaController.TransportControls.class)
public class ShadowTransportControls {

    /**
     * Set by ShadowSession.setCallback and read by send; both are static, so the latest session to
     * set a callback receives every controller's commands.
     */
    private static MediaSession.Callback callback;
    private static Handler handler;

    /** Notes the callback the app's session sets, then sets it as the framework does. */
    @Implements(MediaSession.class)
    public static class ShadowSession extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler h) {
            callback = cb;
            // With no handler given, callbacks run on the main looper.
            handler = h != null ? h : new Handler(Looper.getMainLooper());
            // @Direct calls the real MediaSession.setCallback, so the framework's own handling of
            // the callback still takes place.
            reflector(SessionReflector.class, session).setCallback(cb, h);
        }
    }

    /**
     * A reflector for MediaSession, so setCallback can reach the real method behind the shadow.
     */
    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback cb, Handler h);
    }

    private static void send(Consumer<MediaSession.Callback> command) {
        // A command sent before any session has set a callback is dropped.
        if (callback != null) {
            // The callback is captured when the command is sent, so a later setCallback does not
            // redirect a command already posted.
            MediaSession.Callback target = callback;
            // The callback runs only when the handler's looper runs, not within the controller's
            // call.
            handler.post(() -> command.accept(target));
        }
    }

    @Implementation
    protected void play() {
        send(MediaSession.Callback::onPlay);
    }

    @Implementation
    protected void pause() {
        send(MediaSession.Callback::onPause);
    }

    @Implementation
    protected void stop() {
        send(MediaSession.Callback::onStop);
    }

    @Implementation
    protected void seekTo(long position) {
        send(c -> c.onSeekTo(position));
    }

    @Implementation
    protected void skipToNext() {
        send(MediaSession.Callback::onSkipToNext);
    }

    @Implementation
    protected void skipToPrevious() {
        send(MediaSession.Callback::onSkipToPrevious);
    }
}
