/*
 * Keeps one shared object that decides, on each track event, whether an ad break is due, and
 * records the answer in a swipe-disabled flag. checkIfAdShouldBeShown reads the session start time
 * and the skip and play counters from UserPreferences, adds the current event to one of them, and
 * then does one of two things: it stores that counter and keeps swiping on, or it disables swiping
 * and asks the BaseActivity to play an ad. resetAdCounters must run before the first check,
 * because the check parses the stored start time as a long.
 */
package app.analytics;

import android.content.Context;

import com.obleno.sdk.csapi.AdResponse;

import java.util.concurrent.TimeUnit;

import app.prefs.UserPreferences;

import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class AdsManager {

    /**
     * Drops the shared reference, so the next getInstance builds a new object with swiping enabled
     * and no ad response; callers that still hold the old object keep its state.
     */
    public static void resetInstance(){
        adsManager = null;
    }

    private boolean swipingDisabled = false;
    private static AdsManager adsManager = null;

    private AdsManager() {

    }

    public static AdsManager getInstance() {
        if (adsManager == null) {
            adsManager = new AdsManager();
        }
        return adsManager;
    }

    public AdResponse adResponse;

    public AdResponse getAdResponse() {
        return adResponse;
    }

    public void resetAdCounters(Context context) {
        UserPreferences userPreferences = new UserPreferences(context);
        userPreferences.incrementSongsPlayedWithoutAds(1);
        userPreferences.incrementSongsSkippedWithoutAds(1);
        userPreferences.setStartQuarterHourSessionTime(String.valueOf(System.currentTimeMillis()));
    }

    public void checkIfAdShouldBeShown(Context context, boolean songSkipped) {
        UserPreferences userPreferences = new UserPreferences(context);
        // Elapsed minutes are truncated, so 14 minutes 59 seconds counts as 14 and still passes
        // the under-15 test below.
        long sessionTimeInMillis = Long.valueOf(userPreferences.getStartQuarterHourSessionTime());
        long currentTime = System.currentTimeMillis();
        long elapsedTime = TimeUnit.MILLISECONDS.toMinutes(currentTime - sessionTimeInMillis);

        int numberSongsSkippedWithoutAds = Integer.valueOf(userPreferences.getNumberOfSongsSkippedWithoutAds());
        int numberSongsPlayedWithoutAds = 0;
        // Only the counter for this event is raised, and only in the local copy; with 2 skips
        // stored and songSkipped true, the skip count becomes 3 and fails the test below.
        if (songSkipped) {
            numberSongsSkippedWithoutAds = numberSongsSkippedWithoutAds + 1;
            numberSongsPlayedWithoutAds = Integer.valueOf(userPreferences.getNumberOfSongsPlayedWithoutAds());
        } else {
            numberSongsPlayedWithoutAds = Integer.valueOf(userPreferences.getNumberOfSongsPlayedWithoutAds()) + 1;
        }
        NOWLog.logDebug("AdsManager --- checkIfAdShouldBeShowed song skipped: " + songSkipped + ", skipped " + numberSongsSkippedWithoutAds + ", played " + numberSongsPlayedWithoutAds);
        // Any one limit being reached (15 minutes, 3 plays or 3 skips) sends control to the ad
        // branch.
        if (elapsedTime < 15 && numberSongsPlayedWithoutAds < 3 && numberSongsSkippedWithoutAds < 3) {
            setSwipingDisabled(false);
            if (songSkipped) {
                userPreferences.incrementSongsSkippedWithoutAds(0);
            } else {
                userPreferences.incrementSongsPlayedWithoutAds(0);
            }
        } else {
            setSwipingDisabled(true);
            NOWLog.logDebug("AdsManager --- Disable swiping and next press !!!");
            // The cast happens only in this branch, so a Context that is not a BaseActivity throws
            // ClassCastException only once an ad is due.
            BaseActivity baseActivity = (BaseActivity) context;
            baseActivity.adPending = true;
            // adPending is set in every case, but playAd is skipped while an ad is already
            // playing.
            if (!baseActivity.adPlaying) {
                baseActivity.playAd();
            }
        }
    }

    public void setSwipingDisabled(boolean swipingDisabled) {
        this.swipingDisabled = swipingDisabled;
    }

    public boolean getSwipingDisabled() {
        return swipingDisabled;
    }

    public void clearAdResponse() {
        adResponse = null;

    }

}
