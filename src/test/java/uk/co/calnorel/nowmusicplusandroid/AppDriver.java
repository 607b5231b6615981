/*
 * Plays the system's part for Robolectric tests that run the whole app. It reuses the backend that
 * TestApplication started, opens the manifest's launcher activity, then opens every activity the
 * app asks to start, binding the player service before the first screen. launch, settle, waitUntil
 * and waitFor all repeat step(): idle the main looper 20 ms, take the next started-activity
 * intent, and open it. current is the last activity opened. request and read talk to the backend
 * over HTTP as a client would.
 */
package uk.co.calnorel.nowmusicplusandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nowmusic.backend.BackendServer;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.AudioPlayerService;

/**
 * Does the Android host's part under Robolectric for the start command and the job tests: with the backend replacement
 * TestApplication started, it launches the manifest's launcher and starts each activity the app asks for, as the
 * system would, while the main looper runs the app's callbacks.
 */
public final class AppDriver {

    public final BackendServer backend;
    /**
     * Set by open() and never cleared; step() looks for the next started activity on it first.
     */
    public Activity current;
    /**
     * Created on the first open and reused afterwards, so every bind within a driver gets the same
     * service.
     */
    public AudioPlayerService player;

    private AppDriver(BackendServer backend) {
        this.backend = backend;
    }

    /** The driver of the app that TestApplication started, with its backend replacement. */
    public static AppDriver start() {
        // the system's part: a phone has an ANDROID_ID, which the app's log in sends as its device id
        android.provider.Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "robolectric-phone");
        return new AppDriver(TestApplication.backend);
    }

    /** The launcher's intent, or null when the manifest declares none. */
    public static Intent launcherIntent() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // The first match is used, and setClassName makes the intent explicit, which open() needs
        // to load the class.
        return found.isEmpty() ? null : main.setClassName(app, found.get(0).activityInfo.name);
    }

    /** Launches the launcher and follows the screens it opens until one stays for settleMs. */
    public Activity launch(long settleMs) throws Exception {
        open(launcherIntent());
        return settle(settleMs);
    }

    /** Runs the app until its screen has not changed for settleMs (at most 20 s). */
    public Activity settle(long settleMs) throws Exception {
        // A 20 s cap, so a screen that keeps changing cannot loop forever; the caller then gets
        // whatever is current.
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        // With settleMs of 500, a new screen opened at 300 ms restarts the quiet time, so the loop
        // ends no sooner than 800 ms.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < settleMs) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
        return current;
    }

    /** Runs the app until the condition holds; false after timeoutMs. */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Steps before the first check, so the condition always sees at least one turn of the
            // app.
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the app until an activity of this class is on screen; null after timeoutMs. */
    public <T extends Activity> T waitFor(Class<T> screen, long timeoutMs) throws Exception {
        // isInstance also accepts a subclass of the requested screen.
        return waitUntil(() -> screen.isInstance(current), timeoutMs) ? screen.cast(current) : null;
    }

    /** One turn: the app's clock moves on as the real one does, the main looper runs what is due, and the activity the
     *  app asked for, if any, starts. */
    private boolean step() throws Exception {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // The current activity's started intents are taken first, then the application's, which
        // records starts made from the application context.
        Intent next = current == null ? null : shadowOf(current).getNextStartedActivity();
        if (next == null) {
            next = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        }
        // Intents without a component have already been taken from the queue and are dropped,
        // because open() loads the class by its name.
        if (next != null && next.getComponent() != null) {
            open(next);
            return true;
        }
        // The real sleep happens only when nothing was opened, so looper time keeps roughly in
        // step with wall time.
        Thread.sleep(20);
        return false;
    }

    private void open(Intent intent) throws Exception {
        // The binding is registered before the first activity is set up, because setup() runs that
        // activity's creation, where the bind happens.
        if (player == null) {
            // The system's part of the main screen's bindService: it creates the player service and hands back its binder.
            Application context = ApplicationProvider.getApplicationContext();
            Intent bind = new Intent(context, AudioPlayerService.class);
            player = Robolectric.buildService(AudioPlayerService.class, bind).create().get();
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(context, AudioPlayerService.class), player.onBind(bind));
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible; the previous
        // activity is left as it was, neither paused nor destroyed.
        current = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs at once whatever the new screen posted during setup.
        ShadowLooper.idleMainLooper();
    }

    /** The backend replacement's answer to one request: status code and body. */
    public static final class Reply {
        public final int code;
        public final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** One request to the backend replacement, as a client makes it (JSON body, bearer token when given). */
    public Reply request(String method, String path, String bearer, String body) throws IOException {
        // A new connection for each call, with the path appended as given to the backend's base
        // address.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod(method);
        if (bearer != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        if (body != null) {
            // Output is enabled only when there is a body, so a bodyless request sends none.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For codes of 400 and above the error stream is read; it can be null, and then the
        // reply's body is empty.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Reply(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The body of a request the backend replacement answers; an IOException when it refuses (4xx, 5xx). */
    public String read(String method, String path, String bearer, String body) throws IOException {
        Reply reply = request(method, path, bearer, body);
        // Error codes become an IOException carrying the code, the path and the body, so a test
        // fails with what the server said.
        if (reply.code >= 400) {
            throw new IOException("HTTP " + reply.code + " for " + path + ": " + reply.body);
        }
        return reply.body;
    }

    public void stop() {
        backend.stop();
    }
}
