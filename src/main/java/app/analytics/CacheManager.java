/*
 * Keeps a per-user cache folder on external storage, checks whether there is room for downloads,
 * reports total device memory and deletes cached or local files. The folder path is the shared
 * sessionId followed by the current user's email. initDataDir must run before that path is built,
 * because it sets sessionId to the app's data directory. getInstance builds the folder lazily and
 * rebuilds it whenever the signed-in email differs from the one stored at creation.
 * hasSpaceForDownload saves the space it measures, and getAvailableSpace later returns that value.
 */
package app.analytics;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.crashlytics.android.Crashlytics;

import java.io.File;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;

public class CacheManager {
    /**
     * Email the folder was first built for. getInstance compares it with the current user's email
     * to detect an account switch.
     */
    private static String lastEmail;

    private static File cacheDir;

    private static CacheManager instance = null;

    /**
     * Usable megabytes measured by the last hasSpaceForDownload call on this instance. It stays 0
     * until that call runs.
     */
    private long availableSpace = 0;

    /**
     * Returns without showing anything when the activity is null or finishing, because no dialog
     * can be attached to it then. The positive callback only dismisses the dialog.
     */
    public static void showInsufficientStorageDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final MaterialDialog.Builder dialog = new MaterialDialog.Builder(activity);
        dialog.content(R.string.insufficient_storage);
        dialog.negativeText(R.string.cancel);
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        dialog.positiveColor(Utils.resolveColor(activity, R.color.dark_blue_text));
        dialog.show();
    }

    /**
     * Creates the shared instance on the first call. On every call it rebuilds the cache folder
     * when the signed-in email differs from lastEmail.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();

            // Runs only on first creation. With no current user yet, the folder is set later by
            // the email check below.
            if (NowMusicApi.getCurrentUser() != null) {
                lastEmail = NowMusicApi.getCurrentUser().getEmail();
                cacheDir = new File(Environment.getExternalStorageDirectory(), NowMusicApi.sessionId + lastEmail);
            }
        }
        // With no user or no email the folder is left unchanged.
        if (NowMusicApi.getCurrentUser() != null && NowMusicApi.getCurrentUser().getEmail() != null) {
            if (!NowMusicApi.getCurrentUser().getEmail().equals(lastEmail)) {//in case switching to another account was performed and cache folder might need to be changed
                updateCacheDir();
            }
        }
        return instance;
    }

    /**
     * Reads the current user's email directly, so a signed-in user is required. lastEmail is not
     * changed here.
     */
    public static void updateCacheDir() {
        cacheDir = new File(Environment.getExternalStorageDirectory(), NowMusicApi.sessionId + NowMusicApi.getCurrentUser().getEmail());
    }

    /**
     * Sets sessionId to the app's private data directory plus a trailing slash. For example, a
     * dataDir of /data/user/0/pkg gives "/data/user/0/pkg/". If the package lookup fails,
     * sessionId keeps its previous value, and the error is logged and sent to analytics.
     */
    public static void initDataDir(Context context) {
        try {
            PackageManager m = context.getPackageManager();
            String s = context.getPackageName();
            PackageInfo p = m.getPackageInfo(s, 0);
            s = p.applicationInfo.dataDir;
            NowMusicApi.sessionId = s + "/";
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().trackError(0, e.getMessage(), "PackageManager.NameNotFoundException", e.toString());
            e.printStackTrace();
        }
    }

    public long getAvailableSpace() {
        return availableSpace;
    }

    public long getTotalMemory(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // totalMem is in bytes, and dividing by 1024*1024 gives whole megabytes. For example,
        // 3221225472 bytes gives 3072.
        return memInfo.totalMem / (1024 * 1024);
    }

    /**
     * A cached song is stored in the current user's cache folder under its id as the file name.
     */
    public void deleteCachedFile(long songId) {
        new File(cacheDir, String.valueOf(songId)).delete();
    }

    /**
     * Null or empty paths are ignored, and the result of the delete is not checked.
     */
    public void deleteFile(String localPath) {
        if (localPath != null && !localPath.isEmpty()) {
            new File(localPath).delete();
        }
    }

    /**
     * Checks if there is enough space to download.
     *
     * @return true if there is enough memory to download the available songs plus a little threshold (data safety)
     */
    public boolean hasSpaceForDownload(Context context) {
        // Measures the app's external files directory and returns false when that directory is
        // null.
        File directory = context.getExternalFilesDir(null);
        if (directory != null) {
            availableSpace = directory.getUsableSpace() / (1024 * 1024); // convert from bytes to mb
            NOWLog.logDebug("AVAILABLE MEMORY " + availableSpace);
            NOWLog.logDebug("Downloading songs mean potential size " + MusicLibrary.selectedIndex * 8 + " in remaining space " + (availableSpace - 200));
            // Keeps 200 MB in reserve and assumes about 8 MB per song for selectedIndex songs.
            // With 1000 MB free and 50 songs, 50*8=400 is below 800, so it returns true. With 100
            // songs, 800 is not below 800, so it returns false.
            if (availableSpace > 200) {//200mb threshold
                long meanMp3Size = 8;

                if (MusicLibrary.selectedIndex * meanMp3Size < availableSpace - 200) {
                    return true;
                }

            }
            return false;
        }
        return false;
    }

}
