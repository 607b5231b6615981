/*
 * Static helpers shared across the app's screens, holding no per-instance state. They convert dp
 * and pixels, resolve colours and drawables across API levels, format durations and dates, and
 * classify the device. They also switch the player's play, pause, shuffle and repeat controls
 * between visual states. Two static fields form a first-play timer: recordAppOpenTime stores the
 * start time, and a later sendFirstPlayAnalytics reports the elapsed seconds once.
 * showFreemiumPopup slides a bottom popup into the activity's menu container; that popup can lead
 * to a fullscreen tutorial dialog, and every dismissal path goes through dismissPopupView.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.prefs.CredentialCipher;
import app.prefs.UserPreferences;
import app.analytics.AnalyticsTracker;
import app.core.common.shared.analytics.NetworkHelper;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class Utils {

    private static final int KEEP_ORIENTATION = 0;
    private static final int CHANGE_ORIENTATION_PORTRAIT = 1;
    private static final int CHANGE_ORIENTATION_LANDSCAPE = 2;
    /**
     * 2 * 60 * 1000 = 120000 ms, so an untouched freemium popup is removed after two minutes.
     */
    private static final int REMOVE_VIEW_INTERVAL = 2 * 60 * 1000;

    private static final int SAVE_OFFLINE_EDUCATION = 0;
    private static final int SAVE_TO_PLAYLIST_EDUCATION = 2;

    public static final int TABLET_MIN_DISPLAY_WIDTH = 600;
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 123;
    private PopupWindow pwToast;
    private static boolean hasSeenEducationPopup = false;

    /**
     * Set to true by sendFirstPlayAnalytics, so the time-to-first-play event is sent at most once
     * per process.
     */
    public static boolean hasStartedPlaying = false;
    /**
     * Stores the app-open time in milliseconds. It stays 0 until recordAppOpenTime runs, so that
     * call has to come before sendFirstPlayAnalytics for the elapsed time to make sense.
     */
    public static long appOpenTimeInMilis = 0;


    private static Handler libraryEducationHandler = new Handler();

    /**
     * Rounds x up to the next multiple of m. For x = 7, m = 5: r = 2, so the result is 7 + 5 - 2 =
     * 10. For x = 10 the remainder is 0 and 10 is returned unchanged. If m is 0, the int remainder
     * throws ArithmeticException.
     */
    public static double roundUpToMultiple(int x, int m) {
        double r = x % m;
        System.out.println(r);
        double roundUp =  r == 0 ? x : x + m - r;
        NOWLog.logDebug("playlist plays count " + roundUp);
        return roundUp;
    }

    public static float dpToPx(float dp, Context context) {
        // The scale factor is densityDpi / 160. For example, 2dp at 320 dpi gives 4 px. When
        // context is null, a fixed factor of 2 is used instead of the real density.
        return dp * (context == null ? 2 : (float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics fills the fresh DisplayMetrics from the default display, and the pixel height
        // is read from it.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static int resolveColor(Context context, int colorId) {
        int version = Build.VERSION.SDK_INT;
        Resources res = context.getResources();

        // From API 23 getColor takes a theme argument; passing null resolves the colour without
        // applying a theme. Older versions use the one-argument form.
        return version >= 23
                ? res.getColor(colorId, null)
                : res.getColor(colorId);
    }

    /**
     * Gets a song's length in milliseconds. It decrypts the stored file with CredentialCipher into
     * a temporary file and reads the duration key with MediaMetadataRetriever. It returns 0 when
     * the path is null, when the temp file cannot be created, or when decryption, reading or
     * parsing throws.
     */
    public static int getSongDuration(Song currentSong) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        if (currentSong.getSongPath() != null) {
            File file = new File(currentSong.getSongPath());
            if (file.exists()) {
                byte[] encryptedSong = new byte[(int) file.length()];
                try {
                    FileInputStream fis = null;
                    fis = new FileInputStream(file);
                    fis.read(encryptedSong);

                    //Close the input stream
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            File tempMp3 = null;
            try {
                // The temporary file is created in the default temp directory with prefix "np+"
                // and suffix "t". If creation fails, tempMp3 stays null and the whole decode block
                // is skipped.
                tempMp3 = File.createTempFile("np+", "t");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (tempMp3 != null) {
                // The temp file holds decrypted audio and is removed as soon as the lookup ends.
                tempMp3.deleteOnExit();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(tempMp3);
                    byte[] mp3SongByteArray = CredentialCipher.decryptFile(file);
                    // When decryptFile returns null, nothing is written and the retriever is
                    // pointed at an empty file.
                    if (mp3SongByteArray != null) {
                        fos.write(mp3SongByteArray);
                        fos.close();
                    }
                    FileInputStream fis = new FileInputStream(tempMp3);
                    mmr.setDataSource(tempMp3.getPath());
                    // The metadata value is a string of milliseconds. A null value makes
                    // Integer.parseInt throw NumberFormatException, which the catch below turns
                    // into the 0 return.
                    String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    NOWLog.logDebug("track duration for " + currentSong.getTitle() + " " + durationStr);
                    return Integer.parseInt(durationStr);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs even after the return above, so the decrypted copy is
                    // deleted on both the success and failure paths.
                    tempMp3.delete();
                }

            }
        }
        // Every failure path ends here, so callers receive 0 rather than an exception.
        NOWLog.logDebug("Calculate track duration failed");
        return 0;
    }

    /**
     * Returns null for a null context. Callers such as the play-control helpers then pass that
     * null into setImageDrawable.
     */
    public static Drawable getDrawableCompat(int id, Context context) {
        if (context != null) {
            Resources res = context.getResources();
            int version = Build.VERSION.SDK_INT;

            return version >= Build.VERSION_CODES.LOLLIPOP
                    ? res.getDrawable(id, null)
                    : res.getDrawable(id);
        } else
            return null;
    }

    /**
     * With RIGHT_LEFT the first colour sits at the right edge. The gradient therefore fades from
     * transparent on the right to the given colour on the left.
     */
    public static GradientDrawable createSwipeGradient(Activity activity, int color) {
        int[] mGradientColors = new int[]{
                activity.getResources().getColor(R.color.transparent),
                color,
        };
        return new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, mGradientColors);
    }

    /**
     * This is the inverse of dpToPx. Unlike dpToPx it has no fallback factor, so it needs a
     * non-null context.
     */
    public static float pxToDp(float px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * The input is in seconds, and any leftover seconds are dropped. Examples: 59 gives "0m", 300
     * gives "05m", 3725 gives "01h 02m", and 36000 gives "10h 00m".
     */
    public static String formatDuration(long duration) {
        long hours, minutes;
        String songDuration;
        hours = (duration / 3600);
        minutes = (duration % 3600) / 60;
        if (hours == 0) {
            if (minutes == 0) {
                songDuration = "0m";
            } else {
                if (minutes < 10) {
                    songDuration = "0" + minutes + "m";
                } else {
                    songDuration = minutes + "m";
                }
            }
        } else {
            if (hours >= 10) {
                if (minutes < 10) {
                    songDuration = hours + "h 0" + minutes + "m";
                } else {
                    songDuration = hours + "h " + minutes + "m";
                }
            } else {
                if (minutes < 10) {
                    // Starting with 0 + "" makes the expression a string concatenation, so a
                    // single-digit hour gets a leading zero instead of being added as a number.
                    songDuration = 0 + "" + hours + "h 0" + minutes + "m";
                } else {
                    songDuration = 0 + "" + hours + "h " + minutes + "m";
                }
            }
        }

        return songDuration;
    }

    /**
     * Converts yyyy-MM-dd to dd/MM/yyyy and dd/MM/yyyy to yyyy-MM-dd; returns null if parsing fails.
     */
    public static String convertDateFormat(String dateStr) {
        String newDateFormat = null;

        if (dateStr != null && !dateStr.isEmpty()) {
            try {
                // Whether a '-' is present decides the direction of the conversion. Any input with
                // a hyphen is parsed as yyyy-MM-dd; any other input is treated as a
                // slash-separated day-first date.
                if (dateStr.contains("-")) {
                    //yyyy-MM-dd
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = inputFormat.parse(dateStr);
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");
                    newDateFormat = outputFormat.format(date);
                    // The formatter writes hyphens, which are swapped for slashes to give the
                    // dd/MM/yyyy output.
                    newDateFormat = newDateFormat.replaceAll("-", "/");

                } else {
                    //dd/MM/yyyy
                    dateStr = dateStr.replaceAll("/", "-");
                    SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy");
                    Date newDate = inputFormat.parse(dateStr);
                    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
                    newDateFormat = outputFormat.format(newDate);
                    newDateFormat = newDateFormat.replaceAll("/", "-");

                }
            } catch (ParseException e) {
                // When parsing fails, the error is reported to Crashlytics and to the analytics
                // error tracker. newDateFormat stays null, so null is returned.
                Crashlytics.logException(e);
                AnalyticsTracker.getInstance().trackError(
                        0,
                        e.getMessage(),
                        " Thrown when the string being parsed is not in the correct form",
                        e.toString());
                e.printStackTrace();
            }
        }

        return newDateFormat;
    }

    /**
     * Reports the time from recordAppOpenTime to the first playback, in whole seconds. TimeUnit
     * truncates, so 4500 ms is reported as 4. Any later call only sets the flag again.
     */
    public static void sendFirstPlayAnalytics(){
        if(!hasStartedPlaying){
            long elapsed = System.currentTimeMillis() - appOpenTimeInMilis;
            NOWLog.logDebug("debug session first play - analytics sent");
            AnalyticsTracker.getInstance().trackTimeToFirstPlay(TimeUnit.MILLISECONDS.toSeconds(elapsed));
        }
        hasStartedPlaying = true;
    }

    /**
     * This mirrors disablePlayControls: it attaches the shared listener, restores full opacity and
     * the normal play icon. The two must be kept in step whenever a control is added.
     */
    public static void enablePlayControls(Activity activity, View.OnClickListener clickListener, ImageView playPauseButton, ImageView shuffleBtn, ImageView nextSong, ImageView previousSong) {
        playPauseButton.setOnClickListener(clickListener);
        playPauseButton.setImageDrawable(Utils.getDrawableCompat(R.drawable.ic_play, activity));
        nextSong.setOnClickListener(clickListener);
        nextSong.setAlpha(1.0f);
        previousSong.setOnClickListener(clickListener);
        previousSong.setAlpha(1.0f);
        shuffleBtn.setOnClickListener(clickListener);
        shuffleBtn.setAlpha(1.0f);
    }

    public static void startShakeAnimation(Activity activity, ImageView button) {
        // A null activity or button turns the call into a no-op, so callers can pass views that
        // may have been torn down.
        if(activity != null && button != null){
            Animation shake = AnimationUtils.loadAnimation(activity, R.anim.button_shake);
            button.startAnimation(shake); // starts animation
        }
    }

    /**
     * Clearing the listeners makes taps do nothing, while 0.4 alpha and the disabled play icon
     * show the inactive state.
     */
    public static void disablePlayControls(Activity activity, ImageView playPauseButton, ImageView shuffleBtn, ImageView nextSong, ImageView previousSong) {
        playPauseButton.setOnClickListener(null);
        playPauseButton.setImageDrawable(Utils.getDrawableCompat(R.drawable.play_disabled, activity));
        nextSong.setOnClickListener(null);
        nextSong.setAlpha(0.4f);
        previousSong.setOnClickListener(null);
        previousSong.setAlpha(0.4f);
        shuffleBtn.setOnClickListener(null);
        shuffleBtn.setAlpha(0.4f);
    }

    /**
     * This is the loading state, one of three that share the same three views: only the spinner is
     * visible. Like showPlayState and showPauseState, it does nothing if any argument is null.
     */
    public static void showLoadingState(Activity activity, ImageView playPauseButton, ImageView pauseButton, ProgressBar spinner) {
        if(activity != null && playPauseButton != null && pauseButton != null && spinner != null){
            spinner.setVisibility(View.VISIBLE);
            playPauseButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    public static void limitFontScale(Configuration configuration, Activity activity){
        // Caps text scaling at 1.05. For example, a system font scale of 1.3 becomes 1.05, and
        // with density 3.0 scaledDensity becomes 3.15. Scales at or below 1.05 leave the
        // configuration untouched.
        if (configuration.fontScale > 1.05)
        {
            configuration.fontScale = (float) 1.05;

            //get metrics
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            //set to standard font size
            metrics.scaledDensity = configuration.fontScale * metrics.density;

            //update configs
            activity.getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Builds the freemium bottom popup and adds it to menu_container above the menu buttons. A
     * two-minute timer removes it if it is ignored. Close, a downward swipe and "show me" each
     * dismiss it and clear activity.freemiumPopupOpen; this method only clears that flag and never
     * sets it. "Show me" also opens a fullscreen tutorial dialog after two 300 ms delays, which is
     * 600 ms in total.
     */
    public static void showFreemiumPopup(BaseActivity activity){
        UserPreferences preferences = new UserPreferences(activity);
        RelativeLayout rootView = activity.findViewById(R.id.menu_container);
        String freemiumPopup = preferences.getFreemiumPopup();
        Handler autoRemoveHandler = new Handler();

        LayoutInflater inflater = activity.getLayoutInflater();
        final View popupView = inflater.inflate(R.layout.layout_bottom_freemium_popup, null);
        RelativeLayout.LayoutParams params;
        // On tablets the popup wraps its content and is centred. On phones it spans the full width
        // and is 200dp tall.
        if(Utils.isTablet(activity)){
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }else{
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) Utils.dpToPx(200, activity)
            );
        }
        // The ABOVE rule is added in both cases, so the root layout must contain
        // menu_button_container as a sibling.
        params.addRule(RelativeLayout.ABOVE, R.id.menu_button_container);
        popupView.setLayoutParams(params);
        NowTextView popupText = popupView.findViewById(R.id.bottom_popup_text);

        RelativeLayout closeBtn = popupView.findViewById(R.id.close_btn);
        RelativeLayout showMeButton = popupView.findViewById(R.id.show_me_btn);

        closeBtn.setOnClickListener(view -> {
            dismissPopupView(rootView, popupView);
            activity.freemiumPopupOpen = false;
            // The handler was created for this popup only, so removing all its callbacks cancels
            // just this popup's auto-dismiss timer.
            autoRemoveHandler.removeCallbacksAndMessages(null);
        });

        // The transition is started before addView so that adding the popup is animated as a
        // slide.
        TransitionManager.beginDelayedTransition(rootView, new Slide().setInterpolator(new AccelerateDecelerateInterpolator()));
        GestureDetector gestureDetector
                = new GestureDetector(activity, new OnSwipeListener() {
            @Override
            public boolean onSwipe(Direction direction) {
                if(direction == Direction.down){
                    // A downward swipe goes through the close button's click, so both paths share
                    // the same dismissal and timer cancellation.
                    closeBtn.performClick();
                }
                return true;
            }
        });

        // The listener returns true so the popup keeps receiving the whole touch sequence after
        // ACTION_DOWN, which the gesture detector needs in order to recognise a swipe.
        popupView.setOnTouchListener((view, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });
        rootView.addView(popupView);

        // If the popup has already been dismissed, dismissPopupView finds no child and does
        // nothing, so a late timer causes no harm.
        autoRemoveHandler.postDelayed(()-> {
            dismissPopupView(rootView, popupView);
            activity.freemiumPopupOpen = false;
        }, REMOVE_VIEW_INTERVAL);
        showMeButton.setOnClickListener(view -> {
            dismissPopupView(rootView, popupView);
            activity.freemiumPopupOpen = false;

            // freemiumPopup was read once when the popup was built. A value of "0" or an empty
            // string counts as unused and is changed to "1".
            if(freemiumPopup.equals("0") || freemiumPopup.equals("")){
                preferences.setFreemiumPopupUsed("1");
            }
            autoRemoveHandler.removeCallbacksAndMessages(null);
            // Dimming and disabling the button stops a second tap from queuing another tutorial
            // during the 300 ms delay.
            showMeButton.setAlpha(0.7f);
            showMeButton.setEnabled(false);
            new Handler().postDelayed(() -> {
                dismissPopupView(rootView, popupView);

                // The fullscreen black theme, together with the transparent window background set
                // below, lets the tutorial layout fill the screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                LayoutInflater freemiumTutorialLayout = activity.getLayoutInflater();
                View view2 = freemiumTutorialLayout.inflate(R.layout.dialog_education_freemium, null);
                builder.setView(view2);
                final AlertDialog dialogEducation = builder.create();
                RelativeLayout gotItButton = view2.findViewById(R.id.got_it_btn);
                TextView textView = view2.findViewById(R.id.tutorial_text);
                TextView textViewBottom = view2.findViewById(R.id.tutorial_text_bottom);

                NowTextView switchToPremiumTextView = view2.findViewById(R.id.switch_to_premium_text);
                // The premium link dismisses the dialog after 300 ms and reapplies AppTheme. It
                // then goes to screen 21 when online; offline it selects menu item 21, moves the
                // pager to page 3 and hides the menu.
                switchToPremiumTextView.setOnClickListener(v -> {
                    if (dialogEducation != null) {
                        gotItButton.setAlpha(0.7f);
                        gotItButton.setEnabled(false);
                        android.os.Handler futureRun = new android.os.Handler();
                        futureRun.postDelayed(dialogEducation::dismiss, 300);
                    }
                    activity.getTheme().applyStyle(R.style.AppTheme, true);
                    if (NetworkHelper.hasInternet(activity)) {
                        activity.showScreen(21);
                    } else {
                        activity.selectMenuItem(21);
                        activity.getViewPager().setCurrentItem(3);
                        activity.hideMenu();
                    }

                });

                textView.setText("What is shuffle play?");
                textViewBottom.setText("You can shuffle play any playlist on the service without paying a penny");
                // The Lottie animation asset is chosen with the same tablet check used for the
                // popup layout.
                String jsonFilePath = isTablet(activity) ? "freemium_tutorial_tablet.json" : "freemium_tutorial_mobile.json";
                LottieAnimationView animationView = view2.findViewById(R.id.lottie_animation);

                animationView.setAnimation(jsonFilePath);
                gotItButton.setOnClickListener(v -> {
                    if (dialogEducation != null) {
                        gotItButton.setAlpha(0.7f);
                        gotItButton.setEnabled(false);
                        android.os.Handler futureRun = new android.os.Handler();
                        futureRun.postDelayed(dialogEducation::dismiss, 300);
                    }
                });

                if (dialogEducation.getWindow() != null) {
                    dialogEducation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialogEducation.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                }

                final android.os.Handler freemiumTutorialHandler = new android.os.Handler();
                // Showing the dialog is delayed a further 300 ms after the popup's removal.
                freemiumTutorialHandler.postDelayed(dialogEducation::show, 300);
            },300);

        });
    }


    /**
     * Returns true only when all three checks pass: the system does not flag the device as
     * low-RAM, there are at least 4 cores, and the memory class is at least 128 MB. For example, 8
     * cores with 256 MB gives true; 4 cores with 96 MB gives false.
     */
    public static boolean isHighEndDevice(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isLowMemoryDevice;
        boolean isSlowCPUDevice;
        boolean isSmallRAMDevice;

        isLowMemoryDevice = am.isLowRamDevice();
        isSlowCPUDevice = Runtime.getRuntime().availableProcessors() < 4;
        isSmallRAMDevice = am.getMemoryClass() < 128;

        return !isLowMemoryDevice && !isSlowCPUDevice && !isSmallRAMDevice;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getColorCompat(Context context, int color) {
        // Below API 23 the deprecated one-argument getColor is used; from API 23 ContextCompat
        // supplies the colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColor(color);
        } else {
            return ContextCompat.getColor(context, color);
        }
    }

    /**
     * This is the start point for the first-play timer read by sendFirstPlayAnalytics.
     */
    public static void recordAppOpenTime() {
        NOWLog.logDebug("debug session first play - app open");
        appOpenTimeInMilis = System.currentTimeMillis();
    }

    public static void setShuffleFreemiumIcon(Activity activity, ImageView imageView) {
        if(activity != null && imageView != null){
            imageView.setImageResource(R.drawable.freemium_shuffle);
        }
    }

    public static void showPlayState(Activity activity, ImageView playPauseButton, ImageView pauseButton, ProgressBar spinner) {
        if(activity != null && playPauseButton != null && pauseButton != null && spinner != null){
            playPauseButton.setImageDrawable(getDrawableCompat(R.drawable.ic_play, activity));
            playPauseButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * The indexOfChild check makes repeated dismissals harmless: only a popup still attached is
     * animated out and removed. rootView itself must not be null.
     */
    private static void dismissPopupView(RelativeLayout rootView, View popupView){
        if(popupView != null){
            if(rootView.indexOfChild(popupView) != -1){
                TransitionManager.beginDelayedTransition(rootView, new Slide().setInterpolator(new AccelerateDecelerateInterpolator()));
                rootView.removeView(popupView);
            }
        }
    }

    public static void setFreemiumPauseIcon(Activity activity, ImageView imageView) {
        if(activity != null && imageView != null){
            imageView.setImageResource(R.drawable.freemium_pause);
        }
    }

    /**
     * In the pause state the combined button is hidden and the separate pause button is shown. Its
     * icon is still set to ic_pause so that it is ready when it is shown again.
     */
    public static void showPauseState(Activity activity, ImageView playPauseButton, ImageView pauseButton, ProgressBar spinner) {
        if(activity != null && playPauseButton != null && pauseButton != null && spinner != null){
            playPauseButton.setImageDrawable(getDrawableCompat(R.drawable.ic_pause, activity));
            playPauseButton.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isTablet(Activity activity) {
        if(activity != null){
            // The answer comes from a boolean resource that the resource system picks for the
            // current configuration. A null activity returns false.
            return activity.getResources().getBoolean(R.bool.isTablet);
        }else{
            return false;
        }
    }

    public static void setRepeatAllIcon(Activity activity, ImageView repeatButton) {
        if(repeatButton != null && activity != null){
            repeatButton.setImageDrawable(Utils.getDrawableCompat(R.drawable.ic_repeat_all, activity));
        }
    }

    public static boolean wasUpdatedSinceInstall(Activity activity){
        boolean wasUpdated = false;
        try {
            // firstInstallTime and lastUpdateTime are equal right after a fresh install. Any later
            // update makes them differ, so the method returns true. If the package cannot be
            // found, it returns false.
            long installTime = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0).firstInstallTime;
            long updateTime = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0).lastUpdateTime;//The last time the app APK was updated
            wasUpdated = installTime != updateTime;
            return wasUpdated;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public static void setRepeatOffIcon(Activity activity, ImageView repeatButton) {
        if(repeatButton != null && activity != null){
            repeatButton.setImageDrawable(Utils.getDrawableCompat(R.drawable.ic_repeat_off, activity));
        }
    }

    public static boolean isSmallScreen(Activity activity) {
        // density * 160 approximates densityDpi, and anything under 280 counts as small. For
        // example, density 1.5 gives 240, which is small; density 2.0 gives 320, which is not.
        int densityDpi = (int) (activity.getResources().getDisplayMetrics().density * 160f);

        return densityDpi < 280;
    }

    public static void setScreenOrientation(Activity activity){
        // On portrait-only configurations, portrait is requested only when the screen is not
        // already portrait. Every other configuration is forced to landscape.
        if(activity.getResources().getBoolean(R.bool.portrait_only)){
            if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else{
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public static void setRepeatOneIcon(Activity activity, ImageView repeatButton) {
        // Like the other icon setters, this does nothing when either argument is null.
        if(repeatButton != null && activity != null){
            repeatButton.setImageDrawable(Utils.getDrawableCompat(R.drawable.ic_repeat_one, activity));
        }
    }

    public static void setShuffleOffIcon(Activity activity, ImageView shuffleButton) {
        if(shuffleButton != null && activity != null){
            shuffleButton.setImageDrawable(Utils.getDrawableCompat(R.drawable.ic_shuffle_off, activity));
        }
    }

    public static void setShuffleOnIcon(Activity activity, ImageView shuffleButton) {
        if(shuffleButton != null && activity != null){
            shuffleButton.setImageDrawable(Utils.getDrawableCompat(R.drawable.ic_shuffle_on, activity));
        }
    }

}
