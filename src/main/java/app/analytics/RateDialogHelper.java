/*
 * Decides when to show the rate-us dialog, using stored launch counts, open times, earlier answers
 * and a stored version tag. Once the dialog is shown, a static flag stops it from being shown
 * again. incrementLaunchCount adds one to the stored launch count.
 */
package app.analytics;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import app.dialogs.RateUsDialog;
import app.prefs.UserPreferences;

public class RateDialogHelper {
    /**
     * Set once the dialog is shown. While it is true, showRateDialog does nothing, even when
     * forced.
     */
    public static boolean isRateDialogShown;

    public static void markLaunchTime() {
        System.currentTimeMillis();
    }

    public static void incrementLaunchCount(Context context) {
        int launches = new UserPreferences(context).getApplicationLaunches() + 1;
        (new UserPreferences(context)).setApplicationLaunches(launches);
    }

    public static void showRateDialog(Activity activity, boolean force) {
        // force skips the activity checks and shouldShowRate. The dialog cannot be cancelled by
        // the user.
        if (!isRateDialogShown && (force || activity != null && !activity.isFinishing() && shouldShowRate(activity))) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            RateUsDialog rUsd = new RateUsDialog();
            rUsd.setCancelable(false);
            rUsd.show(fragmentManager, "rate_dialog");
            isRateDialogShown = true;
        }

    }

    private static boolean isInstalledWithinMonthWindow(Context context) {
        long lastSeenTime = (new UserPreferences(context)).getLastSeenRateDialogTime();
        long timeDifference = System.currentTimeMillis() - lastSeenTime;
        // 2419200000 ms is 28 days and 3024000000 ms is 35 days. This returns true from day 28 up
        // to, but not including, day 35 since the rate dialog was last seen.
        if (timeDifference >= 2419200000L && timeDifference < 3024000000L) {
            return true;
        }
        return false;
    }

    private static boolean isWithinReminderWindow(Context context) {
        UserPreferences userPreferences = new UserPreferences(context);
        long firstOpenedTime = userPreferences.getFirstOpenedTime();
        long timeDifference = System.currentTimeMillis() - firstOpenedTime;
        // 86400000 ms is 1 day and 259200000 ms is 3 days. Both ends of the window after first
        // open are excluded.
        return timeDifference > 86400000L && timeDifference < 259200000;
    }

    private static boolean shouldShowRate(Context context) {
        UserPreferences userPreferences = new UserPreferences(context);
        boolean isAppRatedOrIgnored = userPreferences.isAppRatedOrIgnored();
        int applicationLaunches = userPreferences.getApplicationLaunches();
        MusicLibrary.getInstance().getSavedSongCount();
        int rateDisplayCount = userPreferences.getRateUsDisplayCount();
        boolean isWithinReminderWindow = isWithinReminderWindow(context);
        boolean isNewRateVersion = false;
        // Inside the window the stored version is written once. Only the call that writes it sees
        // isNewRateVersion as true.
        if (isWithinReminderWindow) {
            if (!userPreferences.getRateAppVersion().equals("v2.3.2")) {
                userPreferences.setRateAppVersion("v2.3.2");
                isNewRateVersion = true;
            }
        }

        // Shows when the app has not been rated or ignored, has more than 10 launches and fewer
        // than 2 displays. It also shows when the app was rated or ignored, 28 to 35 days have
        // passed since the dialog was last seen, there are fewer than 2 displays, and this call
        // stored the new version.
        return !isAppRatedOrIgnored && applicationLaunches > 10 && rateDisplayCount < 2 ||
                isAppRatedOrIgnored && isInstalledWithinMonthWindow(context) && rateDisplayCount < 2 && isNewRateVersion;
    }
}
