/*
 * Starts the app the way a device would and shows its first screen. AppDriver brings up the
 * backend, and the launcher activity is launched. The window's view tree is then printed depth
 * first to standard output and drawn into a bitmap that is saved as a PNG. The test returns early,
 * and still passes, when the manifest has no launcher activity. main runs the same test through
 * JUnitCore, so it also works outside Maven.
 */
package uk.co.calnorel.nowmusicplusandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: starts the backend replacement on a free localhost
 * port, launches the manifest's launcher activity, prints the visible views of the screen it shows
 * (class, id, text) and saves a PNG screenshot to target/screen.png. It does the host's part, no more.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.start();
        System.out.println("Backend replacement: " + app.backend.url());
        Intent main = AppDriver.launcherIntent();
        if (main == null) {
            System.out.println("The manifest declares no launcher activity yet: nothing to start.");
            return;
        }
        // The decor view taken below is the window's top view, so the printout and the screenshot
        // cover the whole window, not only the activity's content.
        Activity activity = app.launch(1500);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        print(root, 0);
        // createBitmap refuses a zero width or height, so a view that was never laid out is drawn
        // into a 1×1 bitmap instead of failing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the file even when compress throws; the path is relative to
        // the working directory, so target/ has to exist already.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Indents two spaces per level; an invisible or gone view is skipped together with its whole
     * subtree.
     */
    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // Ids made at run time have no resource entry and the lookup throws, so the raw
                // number is printed instead.
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), depth + 1);
            }
        }
    }

    public static void main(String[] args) {
        // Exit status is 0 only when every test in the class passed.
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }
}
