/*
 * Keeps app-wide and per-user settings in one private Android SharedPreferences file, passing
 * every key name and every value through CredentialCipher before it touches storage. Getters
 * encrypt the key name and a default, read with getString, decrypt the result and, where needed,
 * parse it as a boolean, int, long or Gson JSON. Setters encrypt both sides, put them into the one
 * shared editor and commit at once. Per-user entries prefix the key name with the current user's
 * email from NowMusicApi. Each method catches its own exceptions, prints them, mostly passes them
 * to AnalyticsTracker, and returns the value it started with.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import app.analytics.AnalyticsTracker;
import app.analytics.NowMusicApi;

import uk.co.calnorel.nowmusicplusandroid.objects.User;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

/**
 * Encrypted preferences. Each key and value is encrypted on storage.
 * They are decrypted during retrieval.
 */

public class UserPreferences {

    /**
     * Encrypted Android preferences.
     */
    private SharedPreferences preferences;

    /**
     * Editor for the preferences.
     */
    private SharedPreferences.Editor editor;


    /**
     * Turns every key name and value into stored text and back. Lookups only find an entry written
     * earlier if encryptString returns the same text each time for the same input, because
     * getString and contains are always called with a freshly encrypted key.
     */
    private CredentialCipher encryptor;

    /**
     * Opens the preferences file and one editor that every setter reuses, so the class must be
     * built before any getter or setter and holds no other state.
     */
    public UserPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so the file can only be read by this application's own
        // user id.
        preferences = context.getSharedPreferences(ENCRYPT_SHARED_PREFS, 0);
        // One editor is kept for the object's whole life. A put left uncommitted by a setter that
        // failed partway is written by the next setter's commit, because they share this editor.
        editor = preferences.edit();
        // A new cipher object is made for each UserPreferences instance. Values written through
        // one instance can be read by another only if both ciphers turn the same input into the
        // same output.
        encryptor = new CredentialCipher();
    }

    /**
     * Name of the SharedPreferences file itself; it is used as given and is not passed through the
     * cipher.
     */
    private static final String ENCRYPT_SHARED_PREFS = "uk.co.calnorel.nowmusicplusandroidENCRYPT_SHARED_PREFS";

    /**
     * Key names below are encrypted before use, never stored as plain text. Renaming any of these
     * strings makes entries already on the device unreachable, since later lookups encrypt the new
     * name instead.
     */
    private static final String START_SESSION_TIME = "uk.co.calnorel.nowmusicplusandroidSTART_SESSION_TIME";
    private static final String START_UNLIMITED_SESSION_TIME = "uk.co.calnorel.nowmusicplusandroidSTART_UNLIMITED_SESSION_TIME";
    private static final String START_QUARTER_HOUR_SESSION_TIME = "uk.co.calnorel.nowmusicplusandroidSTART_QUARTER_HOUR_SESSION_TIME";
    /**
     * These two key names carry no prefix, but they are only ever used after the current user's
     * email, so the stored key is encrypt(E + "PLAYED_SONGS_WITHOUT_ADS") for an email E.
     */
    private static final String PLAYED_SONGS_WITHOUT_ADS = "PLAYED_SONGS_WITHOUT_ADS";
    private static final String SKIPPED_SONGS_WITHOUT_ADS = "SKIPPED_SONGS_WITHOUT_ADS";
    private static final String APP_RATED_OR_IGNORED_SECOND_VERSION = "uk.co.calnorel.nowmusicplusandroidAPP_RATED_OR_IGNORED_SECOND_VERSION";
    private static final String APPLICATION_LAUNCHES = "uk.co.calnorel.nowmusicplusandroidAPPLICATION_LAUNCHES";
    private static final String FIRST_OPENED_THE_APP = "uk.co.calnorel.nowmusicplusandroidFIRST_OPENED_THE_APP";
    private static final String LAST_SEEN_RATE_DIALOG_TS = "uk.co.calnorel.nowmusicplusandroidLAST_SEEN_RATE_DIALOG_TS";
    private static final String APP_OPEN_COUNT = "uk.co.calnorel.nowmusicplusandroidAPP_OPEN_COUNT";
    private static final String FREE_TRIAL_DIALOG = "uk.co.calnorel.nowmusicplusandroidFREE_TRIAL_DIALOG";
    private static final String AB_OPTION = "uk.co.calnorel.nowmusicplusandroidAB_OPTION";
    private static final String COUNT_OF_RATE_US_DISPLAY = "uk.co.calnorel.nowmusicplusandroidCOUNT_OF_RATE_US_DISPLAY";
    private static final String BATCH_NEEDED_FOR_USER = "uk.co.calnorel.nowmusicplusandroidBATCH_NEEDED_FOR_USER";
    private static final String FREEMIUM_POPUP = "uk.co.calnorel.nowmusicplusandroidFREEMIUM_POPUP";
    private static final String NUMBER_OF_SKIPS = "uk.co.calnorel.nowmusicplusandroidNUMBER_OF_SKIPS";
    private static final String USER_ACCESS_TOKEN = "uk.co.calnorel.nowmusicplusandroidUSER_ACCESS_TOKEN";
    private static final String HAS_JUST_SUBSCRIBED = "uk.co.calnorel.nowmusicplusandroidHAS_JUST_SUBSCRIBED";

    /**
     * Some of these keys are global and some are joined to the user's email before encryption;
     * which applies is decided by each getter and setter, and a read must use the same form as the
     * matching write.
     */
    private static final String OFFLINE_USER_PLAYLISTS = "uk.co.calnorel.nowmusicplusandroidOFFLINE_USER_PLAYLISTS";
    private static final String SAVED_SONS = "uk.co.calnorel.nowmusicplusandroidSAVED_SONS";
    private static final String SAVED_SONGS_DISCLAMER = "uk.co.calnorel.nowmusicplusandroidSAVED_SONG_DISCLAMER";
    private static final String REALM_DATABASE_CLEARED = "uk.co.calnorel.nowmusicplusandroidREALM_DATABASE_CLEARED";
    private static final String REALM_ONLINE_PLAYLISTS_MERGED_V1 = "uk.co.calnorel.nowmusicplusandroidREALM_ONLINE_PLAYLISTS_MERGED_V1";
    private static final String SAVED_SONGS_SHOW_INFO_LIMIT = "uk.co.calnorel.nowmusicplusandroidSAVED_SONGS_SHOW_INFO_LIMIT";
    private static final String PLAYLIST_IN_CACHE = "uk.co.calnorel.nowmusicplusandroidPLAYLIST_IN_CACHE";
    private static final String FACEBOOK_ACCESS_TOKEN = "uk.co.calnorel.nowmusicplusandroidFB_ACCESS_TOKEN";
    private static final String FIRST_APP_RUN = "uk.co.calnorel.nowmusicplusandroidFIRST_APP_RUN";
    private static final String NUMBER_OF_SAVED_SONGS_EVER = "uk.co.calnorel.nowmusicplusandroidSAVED_SONGS";
    private static final String TRACK_REORDERING_SAVED_SONGS = "uk.co.calnorel.nowmusicplusandroidTRACK_REORDERING_SAVED_SONGS";
    private static final String SAVED_SONGS_SHOW_DEMO = "uk.co.calnorel.nowmusicplusandroidSAVED_SONGS_SHOW_DEMO";
    private static final String PUSH_NOTIFICATIONS = "uk.co.calnorel.nowmusicplusandroidPUSH_NOTIFICATIONS";
    private static final String EMAIL_NEWSLETTER = "uk.co.calnorel.nowmusicplusandroidEMAIL_NEWSLETTER";
    private static final String EMAIL = "uk.co.calnorel.nowmusicplusandroidEMAIL";
    private static final String PASSWORD = "uk.co.calnorel.nowmusicplusandroidPASSWORD";
    private static final String RECENTLY_PLAYED_RADIO_SONGS = "uk.co.calnorel.nowmusicplusandroidRECENTLY_PLAYED_RADIO_SONGS";
    private static final String RECENTLY_PLAYED_PLAYLISTS = "uk.co.calnorel.nowmusicplusandroidRECENTLY_PLAYED_PLAYLISTS";
    private static final String SHUFFLE_PREFERENCE = "uk.co.calnorel.nowmusicplusandroidSHUFFLE_PREFERENCE";
    private static final String RATE_APP_VERSION = "uk.co.calnorel.nowmusicplusandroidRATE_APP_VERSION";
    private static final String PURCHASE_RECEIPT = "uk.co.calnorel.nowmusicplusandroidPURCHASE_RECEIPT";
    private static final String DOWNLOADING_SONGS = "uk.co.calnorel.nowmusicplusandroidDOWNLOADING_SONGS";
    private static final String DOWNLOAD_OVER_WIFI = "uk.co.calnorel.nowmusicplusandroidDOWNLOAD_OVER_WIFI";
    private static final String FULL_USER_DATA = "uk.co.calnorel.nowmusicplusandroidFULL_USER_DATA";
    private static final String INCOMPLETE_REGISTRATION_USER_DATA = "uk.co.calnorel.nowmusicplusandroidINCOMPLETE_REGISTRATION_USER_DATA";
    private static final String PLAYLISTS_COLLECTION_IN_CACHE = "uk.co.calnorel.nowmusicplusandroidPLAYLISTS_COLLECTION_IN_CACHE";
    private static final String PLAYLISTS_HASHES = "uk.co.calnorel.nowmusicplusandroidPLAYLISTS_HASHES";

    /**
     * Returns the download queue text for the current user, or "" when there is no current user or
     * reading and decrypting fails.
     */
    public String getDownloadingSongs() {
        String result = "";
        try {
            // Per-user getters check for a current user first. Without one they skip the read and
            // return their starting value, instead of throwing on getEmail.
            if (NowMusicApi.getCurrentUser() != null) {
                // The missing-key default is itself encrypted so that it can go through
                // decryptString like a stored value. For a user with email E the stored key is
                // encrypt(E + DOWNLOADING_SONGS).
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + DOWNLOADING_SONGS), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            // The tag passed here is a fixed string that several getters share, so the tag alone
            // does not say which getter failed.
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getReferenceToSavedSongs", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the recently played playlists text that saveRecentlyPlayedPlaylists wrote for this
     * user, or "" when there is no user, no entry, or a failure.
     */
    public String getRecentlyPlayedPlaylists() {
        String result = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + RECENTLY_PLAYED_PLAYLISTS), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getReferenceToSavedSongs", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the current user's saved-songs text under the SAVED_SONS suffix, the same key form
     * saveSavedSongsReference writes, and falls back to "".
     */
    public String getSavedSongsReference() {
        String result = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + SAVED_SONS), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getReferenceToSavedSongs", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns "true" or "false" as text from setShufflePreference for the current user, and ""
     * when nothing is stored or there is no user. A caller that parses it with
     * Boolean.parseBoolean reads "" as false.
     */
    public String getShufflePreference() {
        String result = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + SHUFFLE_PREFERENCE), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getShufflePreference", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the stored per-user session start exactly as setStartSessionTime received it. It is
     * never parsed here, and "" means nothing is stored or there is no user.
     */
    public String getStartSessionTime() {
        String result = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + START_SESSION_TIME), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getStartSessionTime", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same per-user read as getStartSessionTime, under its own key for the unlimited session
     * start, with "" as the fallback.
     */
    public String getStartUnlimitedSessionTime() {
        String result = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + START_UNLIMITED_SESSION_TIME), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getStartUnlimitedSessionTime", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The count is kept as encrypted decimal text under a global key and parsed on every read. A
     * missing key decrypts the default "0" and so returns 0.
     */
    public int getTotalSavedSongs() {
        int numberOfSongs = 0;
        try {
            // A stored value that is not a whole number makes parseInt throw, and the catch leaves
            // numberOfSongs at 0. For example, a stored "12" returns 12 and a stored "abc" returns
            // 0.
            numberOfSongs = Integer.parseInt(encryptor.decryptString(preferences.getString(encryptor.encryptString(NUMBER_OF_SAVED_SONGS_EVER), encryptor.encryptString("0"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getTotalSavedSongs", e.toString());
            e.printStackTrace();
        }
        return numberOfSongs;
    }

    /**
     * The user access token uses one global key, not a per-user one, so only one token is held for
     * the whole device. Returns "" when it is unset or reading fails.
     */
    public String getUserAccessToken() {
        String accessToken = "";
        try {
            accessToken = encryptor.decryptString(preferences.getString(encryptor.encryptString(USER_ACCESS_TOKEN), encryptor.encryptString("")));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getFacebookAccessToken", e.toString());
            e.printStackTrace();
        }
        return accessToken;
    }

    /**
     * Starts from an empty User, so callers get an empty object rather than null when nothing is
     * stored or decryption fails.
     */
    public User getUserDataIncompleteRegistration() {
        User result = new User();
        String resultJson = "";
        try {
            resultJson = encryptor.decryptString(preferences.getString(encryptor.encryptString(INCOMPLETE_REGISTRATION_USER_DATA), encryptor.encryptString("")));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getUserDataIncompleteRegistration", e.toString());
            e.printStackTrace();
        }
        // Only text that is not empty is handed to Gson. This covers both the missing-key default
        // and the case where the catch left resultJson at "".
        if (!resultJson.equals("")) {
            // fromJson runs outside the try, so stored text that is not valid User JSON raises the
            // Gson exception to the caller instead of being caught here.
            result = new Gson().fromJson(resultJson, User.class);
        }
        return result;
    }

    /**
     * True only after setMergeToOnlinePlaylistsCompleted has written "true". The "false" default
     * and Boolean.parseBoolean make a missing or unreadable flag false.
     */
    public boolean hasMergedToOnlinePlaylists() {
        boolean result = false;
        try {
            result = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(REALM_ONLINE_PLAYLISTS_MERGED_V1), encryptor.encryptString("false"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "hasMergedToOnlinePlaylists", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Global one-way flag that setRealmDatabaseCleared sets. Any value other than "true", ignoring
     * case, reads as false.
     */
    public boolean hasResetedRealmDatabase() {
        boolean result = false;
        try {
            result = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(REALM_DATABASE_CLEARED), encryptor.encryptString("false"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "hasResetedRealmDatabase", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    public boolean isAppRatedOrIgnored() {
        // Starts at true, so if reading or decrypting throws the method returns true. A missing
        // key still returns false through the encrypted "false" default.
        boolean result = true;
        try {
            result = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(APP_RATED_OR_IGNORED_SECOND_VERSION), encryptor.encryptString("false"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "isAppRatedOrIgnored", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    public boolean isEnabledEmailNewsletter() {
        // Opt-out setting: true when never set, through both the "true" default and the starting
        // value if the read throws. Only a stored "false", or other text that is not "true", turns
        // it off.
        boolean isEnabled = true;
        try {
            isEnabled = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(EMAIL_NEWSLETTER), encryptor.encryptString("true"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "isEnabledEmailnewsletter", e.toString());
            e.printStackTrace();
        }
        return isEnabled;
    }

    public boolean isEnabledPushNotifications() {
        // Like the newsletter flag, push notifications count as enabled unless
        // setEmailNewsletterEnabled's sibling path has stored something other than "true";
        // failures also return true.
        boolean isEnabled = true;
        try {
            isEnabled = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(PUSH_NOTIFICATIONS), encryptor.encryptString("true"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "isEnabledPushNotifications", e.toString());
            e.printStackTrace();
        }
        return isEnabled;
    }

    /**
     * Determine if the application is running for the first time.
     */
    public boolean isFirstAppRun() {
        // Returns false until setFirstAppRun has stored "true". After that it returns true for
        // every later call, since no method here writes false to this key.
        boolean result = false;
        try {
            result = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(FIRST_APP_RUN), encryptor.encryptString("false"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "isFirstAppRun", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @return true if saved songs info limit is shown
     */
    public boolean isSavedSongsInfoLimitShown() {
        // Global flag that setSavedSongsInfoLimitShown sets. Errors are only printed, not passed
        // to AnalyticsTracker, and the result stays false.
        boolean result = false;
        try {
            result = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(SAVED_SONGS_SHOW_INFO_LIMIT), encryptor.encryptString("false"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Determine if the My NOW demo has been shown.
     */
    public boolean isMyNowDemoShown() {
        // Reads the flag that setMyNowDemoShown writes under SAVED_SONGS_SHOW_DEMO; missing or
        // unreadable means false.
        boolean result = false;
        try {
            result = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(SAVED_SONGS_SHOW_DEMO), encryptor.encryptString("false"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "isMyNowDemoShown", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Determine if the saved songs disclaimer has been shown.
     */
    public boolean isSavedSongsDisclaimerShown() {
        // Reads the global flag that setSeenSavedSongsDisclaimer writes; false until that setter
        // has run and committed.
        boolean result = false;
        try {
            result = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(SAVED_SONGS_DISCLAMER), encryptor.encryptString("false"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "isSavedSongsDisclamerShown", e.toString());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * True only after setTrackReorderingDemoShown has committed "true" under
     * TRACK_REORDERING_SAVED_SONGS.
     */
    public boolean isTrackReorderingDemoShown() {
        boolean result = false;
        try {
            result = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(TRACK_REORDERING_SAVED_SONGS), encryptor.encryptString("false"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "showTrackReorderingDemo", e.toString());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Remove the saved email, password, Facebook access token and user access token.
     */
    public void resetCredentials() {
        // Overwrites the four credential entries with encrypted "" instead of removing them, so
        // getSavedEmail, getPassword and both token getters then return "".
        try {
            // All four puts are batched and written by the one commit below. If encryption throws
            // partway, the earlier puts stay pending in the shared editor until some later commit.
            editor.putString(encryptor.encryptString(EMAIL), encryptor.encryptString(""));
            editor.putString(encryptor.encryptString(PASSWORD), encryptor.encryptString(""));
            editor.putString(encryptor.encryptString(FACEBOOK_ACCESS_TOKEN), encryptor.encryptString(""));
            editor.putString(encryptor.encryptString(USER_ACCESS_TOKEN), encryptor.encryptString(""));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "resetCredentials", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Save the opened time.
     */
    public void saveFirstOpenedTime() {
        try {
            // Stores the current epoch time in milliseconds as text on every call, replacing any
            // earlier value; getFirstOpenedTime parses it back to a long.
            editor.putString(encryptor.encryptString(FIRST_OPENED_THE_APP), encryptor.encryptString(String.valueOf(System.currentTimeMillis())));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes "true" to the global first-run flag, which makes isFirstAppRun return true from then
     * on.
     */
    public void setFirstAppRun() {
        try {
            editor.putString(encryptor.encryptString(FIRST_APP_RUN), encryptor.encryptString(Boolean.toString(true)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setFirstAppRun", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Set initial start quarter hour session time, if none is stored yet.
     */
    public void setInitialStartQuarterHourSessionTime() {
        // Seeds the current user's quarter-hour start with the current time only when no entry
        // exists yet, so repeated calls keep the first stored time.
        try {
            // contains is checked with the encrypted per-user key, the same form the put below
            // writes. With no current user getEmail throws here, the catch handles it, and nothing
            // is stored.
            if (!preferences.contains(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + START_QUARTER_HOUR_SESSION_TIME))) {
                // putString returns the same editor, so commit can be chained onto it; this write
                // uses the shared editor like the other setters.
                editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + START_QUARTER_HOUR_SESSION_TIME),
                        encryptor.encryptString(String.valueOf(System.currentTimeMillis()))
                ).commit();
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setInitialStartQuarterHourSessionTime", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sets the global merge flag to "true" that hasMergedToOnlinePlaylists reads. No method here
     * sets it back to false.
     */
    public void setMergeToOnlinePlaylistsCompleted() {
        try {
            editor.putString(encryptor.encryptString(REALM_ONLINE_PLAYLISTS_MERGED_V1), encryptor.encryptString(Boolean.toString(true)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setMergeToOnlinePlaylistsCompleted", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sets the global flag read by hasResetedRealmDatabase to "true" and commits at once.
     */
    public void setRealmDatabaseCleared() {
        try {
            editor.putString(encryptor.encryptString(REALM_DATABASE_CLEARED), encryptor.encryptString(Boolean.toString(true)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setRealmDatabaseCleared", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Mark the saved songs disclaimer as seen.
     */
    public void setSeenSavedSongsDisclaimer() {
        // Writes the flag that isSavedSongsDisclaimerShown reads, under the same
        // SAVED_SONGS_DISCLAMER key.
        try {
            editor.putString(encryptor.encryptString(SAVED_SONGS_DISCLAMER), encryptor.encryptString(Boolean.toString(true)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setSeenSavedSongsDisclamer", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Increment the count of songs played without ads shown, or reset it to 0 for any non-zero argument.
     *
     * @param songsPlayedWithoutAdsCount
     */
    public void incrementSongsPlayedWithoutAds(int songsPlayedWithoutAdsCount) {
        try {
            // The argument is only a selector: 0 means add one to the stored count, and any other
            // value means reset to 0. With "3" stored, an argument of 0 writes "4" and an argument
            // of 5 writes "0".
            if (songsPlayedWithoutAdsCount == 0) {
                // The stored text comes from getNumberOfSongsPlayedWithoutAds, which returns "0"
                // with no user or on failure, so the count restarts at 1. Text that is not a
                // number makes Integer.valueOf throw, and nothing is written.
                songsPlayedWithoutAdsCount = Integer.valueOf(getNumberOfSongsPlayedWithoutAds()) + 1;
            } else {
                songsPlayedWithoutAdsCount = 0;
            }
            NOWLog.logDebug("DEBUG_INTERSTITIAL_AD - increase songs listened without ad, new value: " + songsPlayedWithoutAdsCount);
            // The count is per user: the key is the current user's email plus
            // PLAYED_SONGS_WITHOUT_ADS, the same form the getter reads. With no current user
            // getEmail throws and the catch skips the write.
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + PLAYED_SONGS_WITHOUT_ADS),
                    encryptor.encryptString(String.valueOf(songsPlayedWithoutAdsCount)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "incrementSongsPlayedWithoutAds", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Store an access token received from Facebook Login on the device.
     *
     * @param accessToken
     */
    public void saveFacebookAccessToken(String accessToken) {
        // Stored under one global key, so a new token replaces the previous one;
        // getFacebookAccessToken reads it back and resetCredentials blanks it.
        try {
            editor.putString(encryptor.encryptString(FACEBOOK_ACCESS_TOKEN), encryptor.encryptString(accessToken));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveFacebookAccessToken", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Save the credentials of the user on the device.
     *
     * @param email
     * @param password
     */
    public void saveCredentials(String email, String password) {
        // Email and password are written together and committed once, so after a successful commit
        // getSavedEmail and getPassword return the pair given here.
        try {
            editor.putString(encryptor.encryptString(EMAIL), encryptor.encryptString(email));
            editor.putString(encryptor.encryptString(PASSWORD), encryptor.encryptString(password));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveCredentials", e.toString());
            e.printStackTrace();
        }
    }

    public void saveFullUser(User user) {
        // Gson serialization happens before the try, so an exception from toJson reaches the
        // caller instead of the catch below.
        String userJson = new Gson().toJson(user);
        try {
            // Stored under a global key that getFullSavedUser reads back and parses with Gson.
            editor.putString(encryptor.encryptString(FULL_USER_DATA), encryptor.encryptString(userJson));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveFullUser", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Store whether the app was rated or the rating was ignored.
     *
     * @param appRatedOrIgnored
     */
    public void setAppRatedOrIgnored(boolean appRatedOrIgnored) {
        // Stores the given boolean as "true" or "false"; isAppRatedOrIgnored parses it back.
        try {
            editor.putString(encryptor.encryptString(APP_RATED_OR_IGNORED_SECOND_VERSION), encryptor.encryptString(Boolean.toString(appRatedOrIgnored)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setAppRatedOrIgnored", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @return boolean isOnWifi
     * <p/>
     * Method to check if user enabled download songs over Wifi only.
     */
    public boolean isDownloadOverWifiOnly() {
        // Defaults to false, so downloads over any connection are allowed until
        // setDownloadOverWifi stores "true".
        boolean isDownloadOverWifi = false;
        try {
            isDownloadOverWifi = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(DOWNLOAD_OVER_WIFI), encryptor.encryptString("false"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "checkIfToDownloadOverWifiOnly", e.toString());
            e.printStackTrace();
        }
        return isDownloadOverWifi;
    }

    /**
     * Method used to store last time rate dialog was seen by user.
     */
    public void setLastSeenRateDialogTs() {
        try {
            // Records the current epoch time in milliseconds; getLastSeenRateDialogTime parses it
            // and returns 0 if it is unset. Errors here are only printed.
            editor.putString(encryptor.encryptString(LAST_SEEN_RATE_DIALOG_TS), encryptor.encryptString(String.valueOf(System.currentTimeMillis())));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSavedSongsInfoLimitShown() {
        try {
            // Sets the global flag read by isSavedSongsInfoLimitShown; errors are printed and not
            // passed to AnalyticsTracker.
            editor.putString(encryptor.encryptString(SAVED_SONGS_SHOW_INFO_LIMIT), encryptor.encryptString(Boolean.toString(true)));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Increment the count of songs skipped without ads shown, or reset it to 0 for any non-zero argument.
     *
     * @param songsSkippedWithoutAdsCount
     */
    public void incrementSongsSkippedWithoutAds(int songsSkippedWithoutAdsCount) {
        try {
            // Same selector rule as the played-songs counter: 0 increments the stored per-user
            // skip count and any other value resets it. With "7" stored, an argument of 0 writes
            // "8".
            if (songsSkippedWithoutAdsCount == 0) {
                // getNumberOfSongsSkippedWithoutAds yields "0" when there is no user or a read
                // fails, so the first increment stores "1".
                songsSkippedWithoutAdsCount = Integer.valueOf(getNumberOfSongsSkippedWithoutAds()) + 1;
            } else {
                songsSkippedWithoutAdsCount = 0;
            }
            NOWLog.logDebug("DEBUG_INTERSTITIAL_AD - increase songs skipped without ad, new value: " + songsSkippedWithoutAdsCount);
            // Written under the current user's email plus SKIPPED_SONGS_WITHOUT_ADS; with no
            // current user the getEmail call throws and the write is skipped.
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + SKIPPED_SONGS_WITHOUT_ADS),
                    encryptor.encryptString(String.valueOf(songsSkippedWithoutAdsCount)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "incrementSongsSkippedWithoutAds", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Method used to store playlists collection in cache.
     */
    public void savePlaylistsCollectionInCache(String playlistsJson) {
        // Per-user write: the text goes under the user's email plus PLAYLISTS_COLLECTION_IN_CACHE,
        // which getPlaylistsCollectionInCache reads. With no current user nothing is stored.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + PLAYLISTS_COLLECTION_IN_CACHE), encryptor.encryptString(playlistsJson));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "savePlaylistsCollectionInCache", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Store the user data of an incomplete registration on the device.
     *
     * @param user user.
     */
    public void saveUserDataIncompleteRegistration(User user) {
        // Like saveFullUser, toJson runs before the try, so its exceptions are not caught here.
        String userJson = new Gson().toJson(user);
        try {
            // Uses a global key, so only one incomplete registration is kept, and
            // getUserDataIncompleteRegistration parses it back into a User.
            editor.putString(encryptor.encryptString(INCOMPLETE_REGISTRATION_USER_DATA), encryptor.encryptString(userJson));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveUserDataIncompleteRegistration", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stores the flag per user; isBatchNeededForUser reads the same key form and treats a missing
     * entry as true.
     */
    public void setBatchNeededForUser(boolean isBatchNeeded) {
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + BATCH_NEEDED_FOR_USER),
                    encryptor.encryptString(Boolean.toString(isBatchNeeded)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setBatchNeededForUser", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Mark the My NOW demo as shown.
     */
    public void setMyNowDemoShown() {
        // Writes "true" to the SAVED_SONGS_SHOW_DEMO key that isMyNowDemoShown reads.
        try {
            editor.putString(encryptor.encryptString(SAVED_SONGS_SHOW_DEMO), encryptor.encryptString(Boolean.toString(true)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "completedmyNowDemo", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Save the app open count.
     *
     * @param count
     */
    public void setAppOpenCount(int count) {
        // The count is stored as decimal text, and getAppOpenCount returns that text without
        // parsing it. Errors here are only printed.
        try {
            editor.putString(encryptor.encryptString(APP_OPEN_COUNT), encryptor.encryptString(String.valueOf(count)));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method used to store playlists hashes.
     *
     * @param playlistsHashesJson
     */
    public void savePlaylistsHashes(String playlistsHashesJson) {
        // Per-user write; the text is read back unchanged by getPlaylistsHashes for the same
        // email. With no current user getEmail throws and nothing is stored.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + PLAYLISTS_HASHES), encryptor.encryptString(playlistsHashesJson));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "savePlaylistsHashes", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Global setting read by isDownloadOverWifiOnly; true limits downloads to Wi-Fi in that
     * getter's terms.
     */
    public void setDownloadOverWifi(boolean isOverWifi) {
        try {
            editor.putString(encryptor.encryptString(DOWNLOAD_OVER_WIFI), encryptor.encryptString(Boolean.toString(isOverWifi)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setDownloadOverWifi", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Mark the track reordering demo as shown.
     */
    public void setTrackReorderingDemoShown() {
        // Writes "true" to the key read by isTrackReorderingDemoShown.
        try {
            editor.putString(encryptor.encryptString(TRACK_REORDERING_SAVED_SONGS), encryptor.encryptString(Boolean.toString(true)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "completedTrackReorderingDemo", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Set the number of times the application has been launched.
     *
     * @param appLaunchCount
     */
    public void setApplicationLaunches(int appLaunchCount) {
        // Stores the launch count as decimal text; getApplicationLaunches parses it and returns 0
        // when it is missing or not a number.
        try {
            editor.putString(encryptor.encryptString(APPLICATION_LAUNCHES), encryptor.encryptString(String.valueOf(appLaunchCount)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setApplicationLaunches", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Store the recently played radio songs on the device.
     *
     * @param recentlyPlayedRadioSongsJson
     */
    public void saveRecentlyPlayedRadioSongs(String recentlyPlayedRadioSongsJson) {
        // Per-user write under the user's email plus RECENTLY_PLAYED_RADIO_SONGS, read back by
        // getRecentlyPlayedRadioSongs.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + RECENTLY_PLAYED_RADIO_SONGS), encryptor.encryptString(recentlyPlayedRadioSongsJson));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveReferenceToSavedSongs", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stores the newsletter opt-in; isEnabledEmailNewsletter treats a missing entry as enabled.
     */
    public void setEmailNewsletterEnabled(boolean isEnabled) {
        try {
            editor.putString(encryptor.encryptString(EMAIL_NEWSLETTER), encryptor.encryptString(Boolean.toString(isEnabled)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setEmailNewsletterEnabled", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Get the A/B test value.
     */
    public String getABOption() {
        // Returns the global A/B value that setABOption stored, or "" when none has been set or
        // reading fails.
        String result = "";
        try {
            result = encryptor.decryptString(preferences.getString(encryptor.encryptString(AB_OPTION), encryptor.encryptString("")));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getABOption", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Set the number of times the Rate Us dialog was displayed.
     *
     * @param appLaunchCount
     */
    public void setRateUsDisplayCount(int appLaunchCount) {
        // The parameter is the Rate Us display count, despite its name. It is stored as decimal
        // text that getRateUsDisplayCount parses.
        try {
            editor.putString(encryptor.encryptString(COUNT_OF_RATE_US_DISPLAY), encryptor.encryptString(String.valueOf(appLaunchCount)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setNumberOfSavedSongsEver", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Method used to store recently played playlists on the device.
     *
     * @param recentlyPlayedPlaylistsJson
     */
    public void saveRecentlyPlayedPlaylists(String recentlyPlayedPlaylistsJson) {
        // Per-user write read back by getRecentlyPlayedPlaylists; the text is stored unchanged
        // apart from encryption.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + RECENTLY_PLAYED_PLAYLISTS), encryptor.encryptString(recentlyPlayedPlaylistsJson));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveReferenceToSavedSongs", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Set if the user has just subscribed
     *
     * @param hasJustSubscribed
     */
    public void setHasJustSubscribed(boolean hasJustSubscribed) {
        // Stored under a global key; no getter for HAS_JUST_SUBSCRIBED appears in this class.
        try {
            editor.putString(encryptor.encryptString(HAS_JUST_SUBSCRIBED), encryptor.encryptString(Boolean.toString(hasJustSubscribed)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setHasSeenFreeTrial", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @return the saved app open count.
     */
    public String getAppOpenCount() {
        // Returns the stored count as text and does not parse it; "" means setAppOpenCount was
        // never called or reading failed. Errors are only printed.
        String result = "";
        try {
            result = encryptor.decryptString(preferences.getString(encryptor.encryptString(APP_OPEN_COUNT), encryptor.encryptString("")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Method used to store download queue on the device.
     *
     * @param downloadingSongsJson
     */
    public void saveDownloadingSongs(String downloadingSongsJson) {
        // Per-user write of the download queue text, read back by getDownloadingSongs for the same
        // email.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + DOWNLOADING_SONGS), encryptor.encryptString(downloadingSongsJson));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveReferenceToSavedSongs", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Set if the free trial popup has been seen.
     *
     * @param hasSeenFreeTrial
     */
    public void setFreeTrialDialogShown(boolean hasSeenFreeTrial) {
        // Stores the free-trial dialog flag under the global FREE_TRIAL_DIALOG key as "true" or
        // "false".
        try {
            editor.putString(encryptor.encryptString(FREE_TRIAL_DIALOG), encryptor.encryptString(Boolean.toString(hasSeenFreeTrial)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setHasSeenFreeTrial", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @return application launches.
     */
    public int getApplicationLaunches() {
        String launches;
        int applicationLaunches = 0;
        try {
            // A missing key decrypts the default "0". The outer catch covers failures while
            // reading or decrypting, and the inner one covers text that is not an integer.
            launches = encryptor.decryptString(preferences.getString(encryptor.encryptString(APPLICATION_LAUNCHES), encryptor.encryptString("0")));
            try {
                // Parsed separately so that bad text still reaches the caller as 0. For example, a
                // stored "5" returns 5 and a stored "" returns 0.
                applicationLaunches = Integer.parseInt(launches);
            } catch (NumberFormatException e) {
                AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getEmail", e.toString());
                e.printStackTrace();
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getEmail", e.toString());
            e.printStackTrace();
        }
        return applicationLaunches;
    }

    /**
     * Store the saved songs reference on the device.
     *
     * @param savedSongsJson
     */
    public void saveSavedSongsReference(String savedSongsJson) {
        // Per-user write under the SAVED_SONS suffix, the same key getSavedSongsReference reads.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + SAVED_SONS), encryptor.encryptString(savedSongsJson));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveReferenceToSavedSongs", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Method used to save shuffle preference on the device.
     *
     * @param isShuffle
     */
    public void setShufflePreference(boolean isShuffle) {
        // Stored per user as "true" or "false"; getShufflePreference returns that text unparsed.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + SHUFFLE_PREFERENCE), encryptor.encryptString(Boolean.toString(isShuffle)));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveShufflePreference", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Method used to store offline user playlists on the device.
     *
     * @param offlineUserPlaylistsJson
     */
    public void saveOfflineUserPlaylists(String offlineUserPlaylistsJson) {
        // Per-user write read back by getOfflineUserPlaylists; with no current user getEmail
        // throws and the catch skips the write.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + OFFLINE_USER_PLAYLISTS), encryptor.encryptString(offlineUserPlaylistsJson));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveReferenceUserPlaylists", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Method used to check if a batch is needed for the current user.
     *
     * @return Batch needed.
     */
    public boolean isBatchNeededForUser() {
        // Starts at true, and the read also defaults to "true", so a batch counts as needed when
        // there is no user, no entry, or a failure. Only a stored value other than "true" makes it
        // false.
        boolean result = true;
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = Boolean.parseBoolean(encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + BATCH_NEEDED_FOR_USER), encryptor.encryptString("true"))));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getBatchNeededForUser", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get the total number of times the Rate Us dialog was displayed.
     *
     * @return The total number of times the Rate Us dialog was displayed.
     */
    public int getRateUsDisplayCount() {
        // Parses the count that setRateUsDisplayCount stored. Missing, unreadable or non-numeric
        // text returns 0.
        int appLaunchCount = 0;
        try {
            appLaunchCount = Integer.parseInt(encryptor.decryptString(preferences.getString(encryptor.encryptString(COUNT_OF_RATE_US_DISPLAY), encryptor.encryptString("0"))));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getNumberOfSavedSongsEver", e.toString());
            e.printStackTrace();
        }
        return appLaunchCount;
    }

    /**
     * Store the user access token on the device.
     *
     * @param accessToken
     */
    public void saveUserAccessToken(String accessToken) {
        // Writes to the same global USER_ACCESS_TOKEN key that getUserAccessToken reads and
        // resetCredentials blanks.
        try {
            editor.putString(encryptor.encryptString(USER_ACCESS_TOKEN), encryptor.encryptString(accessToken));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "saveFacebookAccessToken", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @return The saved email.
     */
    public String getSavedEmail() {
        // Returns the email from saveCredentials, or "" after resetCredentials, before any save,
        // or when reading fails.
        String savedEmail = "";
        try {
            savedEmail = encryptor.decryptString(preferences.getString(encryptor.encryptString(EMAIL), encryptor.encryptString("")));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getEmail", e.toString());
            e.printStackTrace();
        }
        return savedEmail;
    }

    /**
     * Set the A/B test group.
     */
    public void setABOption(String abOption) {
        // Stores the A/B value as given; null or any text is passed straight to the cipher.
        try {
            editor.putString(encryptor.encryptString(AB_OPTION), encryptor.encryptString(abOption));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setABOption", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @return The saved Facebook access token.
     */
    public String getFacebookAccessToken() {
        // Returns the global token from saveFacebookAccessToken, or "" after resetCredentials or
        // on failure.
        String accessToken = "";
        try {
            accessToken = encryptor.decryptString(preferences.getString(encryptor.encryptString(FACEBOOK_ACCESS_TOKEN), encryptor.encryptString("")));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getFacebookAccessToken", e.toString());
            e.printStackTrace();
        }
        return accessToken;
    }

    /**
     * Whatever text the caller builds is stored as is under the global FREEMIUM_POPUP key, and
     * getFreemiumPopup returns it unchanged.
     */
    public void setFreemiumPopupUsed(String timestamps) {
        try {
            editor.putString(encryptor.encryptString(FREEMIUM_POPUP), encryptor.encryptString(timestamps));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setFreemiumPopupUsed", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @return opened time.
     */
    public long getFirstOpenedTime() {
        String resultTs;
        long result = 0;
        try {
            // A missing key decrypts "0", so the method returns 0 until saveFirstOpenedTime has
            // run.
            resultTs = encryptor.decryptString(preferences.getString(encryptor.encryptString(FIRST_OPENED_THE_APP), encryptor.encryptString("0")));
            try {
                // Text that is not a valid long is only printed and leaves the result at 0; for
                // example, a stored "1700" returns 1700L.
                result = Long.parseLong(resultTs);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getTimeSpentInApp", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Store the number of skips of the user.
     *
     * @param count
     */
    public void setNumberOfSkips(String count) {
        // The count is taken and stored as text, per user. getNumberOfSkips returns it unparsed,
        // and with no current user nothing is written.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + NUMBER_OF_SKIPS), encryptor.encryptString(count));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setNumberOfSkips", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Get the stored freemium popup value.
     */
    public String getFreemiumPopup() {
        // Returns the text from setFreemiumPopupUsed, or "" when nothing is stored or reading
        // fails; errors are only printed.
        String freemiumPopupRecords = "";
        try {
            freemiumPopupRecords = encryptor.decryptString(preferences.getString(encryptor.encryptString(FREEMIUM_POPUP), encryptor.encryptString("")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freemiumPopupRecords;
    }

    /**
     * Method used to store purchase receipt on the device.
     *
     * @param receipt
     */
    public void setPurchaseReceipt(String receipt) {
        // Stores the receipt text under a global key, replacing any earlier receipt.
        try {
            editor.putString(encryptor.encryptString(PURCHASE_RECEIPT), encryptor.encryptString(receipt));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setPurchaseReceipt", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Method used to get user from encrypted shared preferences.
     *
     * @return User.
     */
    public User getFullSavedUser() {
        // Returns an empty User instead of null when nothing is stored or decryption fails, just
        // like getUserDataIncompleteRegistration.
        User result = new User();
        String resultJson = "";
        try {
            resultJson = encryptor.decryptString(preferences.getString(encryptor.encryptString(FULL_USER_DATA), encryptor.encryptString("")));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getFullSavedUser", e.toString());
            e.printStackTrace();
        }
        // Gson parsing runs outside the try, so stored text that is not valid JSON throws to the
        // caller instead of falling back to the empty User.
        if (!resultJson.equals("")) {
            result = new Gson().fromJson(resultJson, User.class);
        }
        return result;
    }

    /**
     * Store the start quarter hour session time.
     *
     * @param sessionTime
     */
    public void setStartQuarterHourSessionTime(String sessionTime) {
        // Unlike setInitialStartQuarterHourSessionTime, this always overwrites the per-user
        // quarter-hour start with the given text.
        try {
            editor.putString(
                    encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + START_QUARTER_HOUR_SESSION_TIME),
                    encryptor.encryptString(sessionTime)
            );
            editor.commit();
        } catch (Exception e) {
            // The failure is also written to the debug log so that it shows next to the
            // interstitial counter messages from the increment methods.
            NOWLog.logDebug("DEBUG_INTERSTITIAL_AD - setQuarterHourStartSessionTime error: " + e.getMessage());
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setStartQuarterHourSessionTime", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @return Last time rate dialog was seen by user.
     */
    public long getLastSeenRateDialogTime() {
        // Same parse as getFirstOpenedTime: 0 when the rate dialog time was never stored or the
        // text is not a valid long.
        String resultTs;
        long result = 0;
        try {
            resultTs = encryptor.decryptString(preferences.getString(encryptor.encryptString(LAST_SEEN_RATE_DIALOG_TS), encryptor.encryptString("0")));
            try {
                result = Long.parseLong(resultTs);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getTimeSpentInApp", e.toString());
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Stores the version name text as given under a global key; getRateAppVersion returns it
     * unchanged.
     */
    public void setRateAppVersion(String appVersionName) {
        try {
            editor.putString(encryptor.encryptString(RATE_APP_VERSION), encryptor.encryptString(appVersionName));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "addTimeSpentInApp", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the per-user skip count text from setNumberOfSkips, or "" with no user, no entry, or
     * a failure. Callers must handle "" before parsing.
     */
    public String getNumberOfSkips() {
        String result = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + NUMBER_OF_SKIPS), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getNumberOfSkips", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Store the start session time.
     *
     * @param sessionTime
     */
    public void setStartSessionTime(String sessionTime) {
        // Overwrites the current user's session start with the given text; with no current user
        // getEmail throws and nothing is stored.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + START_SESSION_TIME), encryptor.encryptString(sessionTime));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setStartSessionTime", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @return number of songs played without ads.
     */
    public String getNumberOfSongsPlayedWithoutAds() {
        // Starts at "0" and uses "0" as the missing-key default, so incrementSongsPlayedWithoutAds
        // can always parse the result. With no current user it returns "0".
        String result = "0";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + PLAYED_SONGS_WITHOUT_ADS), encryptor.encryptString("0")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getNumberOfSongsPlayedWithoutAds", e.toString());
            e.printStackTrace();
            // Sets the fallback explicitly, so the counter stays "0" whenever the read or
            // decryption throws.
            result = "0";
        }
        return result;
    }

    /**
     * Store the start unlimited session time.
     *
     * @param sessionTime
     */
    public void setStartUnlimitedSessionTime(String sessionTime) {
        // Per-user write of the unlimited session start, read back by
        // getStartUnlimitedSessionTime.
        try {
            editor.putString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + START_UNLIMITED_SESSION_TIME), encryptor.encryptString(sessionTime));
            editor.commit();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "setStartUnlimitedSessionTime", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @return number of songs skipped without ads.
     */
    public String getNumberOfSongsSkippedWithoutAds() {
        // Mirrors the played-songs getter for the skip counter: "0" when there is no user, no
        // entry, or an error, which lets incrementSongsSkippedWithoutAds parse it.
        String result = "0";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + SKIPPED_SONGS_WITHOUT_ADS), encryptor.encryptString("0")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getNumberOfSongsPlayedWithoutAds", e.toString());
            e.printStackTrace();
            result = "0";
        }
        return result;
    }

    /**
     * @return The saved password.
     */
    public String getPassword() {
        // Returns the password from saveCredentials, or "" after resetCredentials or when reading
        // fails.
        String savedEmail = "";
        try {
            savedEmail = encryptor.decryptString(preferences.getString(encryptor.encryptString(PASSWORD), encryptor.encryptString("")));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getPassword", e.toString());
            e.printStackTrace();
        }
        return savedEmail;
    }

    /**
     * Method used to get playlist in cache.
     */
    public String getPlaylistInCache() {
        // Per-user read under PLAYLIST_IN_CACHE; no setter for this key appears in this class, so
        // it returns "" unless something else has written the same encrypted key.
        String result = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + PLAYLIST_IN_CACHE), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getPlaylistInCache", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Method used to get playlists collection in cache.
     */
    public String getPlaylistsCollectionInCache() {
        // Returns the text savePlaylistsCollectionInCache stored for the current user, or "" with
        // no user, no entry, or an error.
        String result = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + PLAYLISTS_COLLECTION_IN_CACHE), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getPlaylistsCollectionInCache", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get the persistent playlists hashes.
     *
     * @return playlists hashes.
     */
    public String getPlaylistsHashes() {
        // Per-user read of the hashes that savePlaylistsHashes stored, returned as unparsed text,
        // or "" with no user or on failure.
        String playlistsHashes = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                playlistsHashes = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + PLAYLISTS_HASHES), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "savePlaylistsHashes", e.toString());
            e.printStackTrace();
        }
        return playlistsHashes;
    }

    /**
     * @return Get the start quarter hour session time.
     */
    public String getStartQuarterHourSessionTime() {
        // The current time is taken once and used both as the starting result and as the
        // missing-key default, so an unset entry returns "now" without storing it.
        String currentTimeStamp = String.valueOf(System.currentTimeMillis());
        String result = currentTimeStamp;
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                // With a current user, the stored per-user quarter-hour start is returned if it
                // exists; otherwise the encrypted current time is decrypted and returned.
                result = encryptor.decryptString(preferences.getString(
                        encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + START_QUARTER_HOUR_SESSION_TIME), encryptor.encryptString(currentTimeStamp))
                );
            } else {
                setInitialStartQuarterHourSessionTime();
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getStartQuarterHourSessionTime", e.toString());
            e.printStackTrace();
            // After a failed read, this seeds the entry with the current time if none exists,
            // while the method still returns the timestamp taken on entry.
            setInitialStartQuarterHourSessionTime();
        }
        return result;
    }

    /**
     * @return application version name.
     */
    public String getRateAppVersion() {
        // Returns the version name from setRateAppVersion, or "" when none is stored or reading
        // fails.
        String result = "";
        try {
            result = encryptor.decryptString(preferences.getString(encryptor.encryptString(RATE_APP_VERSION), encryptor.encryptString("")));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getAppRatingsAppVersion", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Method used to retrieve last played radio songs from the device.
     *
     * @return recentlyPlayedSongsJson.
     */
    public String getRecentlyPlayedRadioSongs() {
        // Per-user read of the radio history text from saveRecentlyPlayedRadioSongs; "" with no
        // user, no entry, or an error.
        String result = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + RECENTLY_PLAYED_RADIO_SONGS), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getReferenceToSavedSongs", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Method used to retrieve offline user playlists from the device.
     *
     * @return reference.
     */
    public String getOfflineUserPlaylists() {
        // Returns the offline playlists text stored by saveOfflineUserPlaylists for the current
        // user's email, or "" when there is no user, no entry, or a failure.
        String result = "";
        try {
            if (NowMusicApi.getCurrentUser() != null) {
                result = encryptor.decryptString(preferences.getString(encryptor.encryptString(NowMusicApi.getCurrentUser().getEmail() + OFFLINE_USER_PLAYLISTS), encryptor.encryptString("")));
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "getReferenceTUserPlaylists", e.toString());
            e.printStackTrace();
        }
        return result;
    }

}
