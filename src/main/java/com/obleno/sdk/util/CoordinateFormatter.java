/*
 * Groups stateless helpers used across the SDK: string and URL cleanup, VAST macro filling and
 * durations, and JSON-to-map conversion. It also gives device feedback for interactive ads. Only
 * showNotification leaves the calling thread, fetching its icon and posting on the high-priority
 * executor.
 */
package com.obleno.sdk.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Shared helpers of the SDK: text and URL formatting, list merging, VAST durations, and the
 * notification, sound and vibration feedback of interactive ads.
 */
public final class CoordinateFormatter {

	private static final String TAG = "CoordinateFormatter";
	private static final String CHANNEL_ID = "obleno_interactive";

	private CoordinateFormatter() {
	}

	/** A coordinate with the given number of decimals, e.g. 51.51 */
	public static String format(double value, int precision) {
		// Locale.US keeps '.' as the decimal separator, and a negative precision counts as 0; e.g.
		// format(51.5074, 2) gives "51.51".
		return String.format(Locale.US, "%." + Math.max(0, precision) + "f", value);
	}

	/** A URL or text taken from XML, without surrounding whitespace and line breaks */
	public static String format(String text) {
		// Removes carriage returns, newlines and tabs anywhere in the text, not only at the ends,
		// then trims spaces.
		return text == null ? null : text.replaceAll("[\\r\\n\\t]", "").trim();
	}

	/** A new list: the first list's items, then the second's; a null list counts as empty */
	public static ArrayList mergeLists(ArrayList first, ArrayList second) {
		ArrayList merged = new ArrayList();
		if (first != null) merged.addAll(first);
		if (second != null) merged.addAll(second);
		return merged;
	}

	public static boolean isNotEmpty(String text) {
		return text != null && !text.trim().isEmpty();
	}

	public static String sanitize(String text) {
		return format(text);
	}

	public static boolean isValidUrl(String url) {
		if (url == null) return false;
		String u = url.trim().toLowerCase(Locale.US);
		return (u.startsWith("http://") || u.startsWith("https://")) && u.length() > "https://".length();
	}

	/** VAST duration "hh:mm:ss" or "hh:mm:ss.mmm" in whole seconds; 0 when missing or malformed */
	public static int parseDuration(String duration) {
		if (duration == null) return 0;
		String[] parts = duration.trim().split(":");
		// E.g. "01:02:03.6" gives 3600 + 120 + 4 = 3724 after rounding the seconds; "90" or "1:2"
		// gives 0.
		if (parts.length != 3) return 0;
		try {
			return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Math.round(Double.parseDouble(parts[2]));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String prepareUrl(String url) {
		return format(url);
	}

	/** Fills the VAST macros [CACHEBUSTING] and [TIMESTAMP] (also in {} and %5B..%5D forms) */
	public static String decorateUrl(String url) {
		if (url == null) return null;
		// One zero-padded eight-digit random value fills every cachebusting macro in the url, e.g.
		// 42 becomes "00000042".
		String cacheBuster = String.format(Locale.US, "%08d", new Random().nextInt(100000000));
		// Matching ignores case; the replacements contain only digits, so replaceAll finds no
		// group references in them.
		return url.replaceAll("(?i:\\[cachebusting\\]|\\{cachebusting\\}|%5bcachebusting%5d)", cacheBuster)
				.replaceAll("(?i:\\[timestamp\\]|\\{timestamp\\}|%5btimestamp%5d)", String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Left as given: the context and interactive payloads stay in the form the server sends them
	 * (the SDK here decodes no encoded values).
	 */
	public static String decode(String value) {
		return value;
	}

	public static Map<String, String> toStringMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();
		if (json == null) return map;
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// optString turns non-string values into their text, so numbers and booleans come back
			// as strings.
			map.put(key, json.optString(key));
		}
		return map;
	}

	public static int clamp(int value, int min, int max) {
		// If min exceeds max, the result is always min.
		return Math.max(min, Math.min(max, value));
	}

	/** Trimmed, lower case, spaces and dashes as underscores; null stays null */
	public static String normalize(String label) {
		// E.g. " Tap-Now " gives "tap_now".
		return label == null ? null : label.trim().toLowerCase(Locale.US).replace(' ', '_').replace('-', '_');
	}

	/** Appends "key=value" to the URL's query */
	public static String appendQueryParameter(String url, String keyValue) {
		if (url == null) return null;
		if (!url.contains("?")) return url + "?" + keyValue;
		// E.g. "a" gives "a?k=v" and "a?x=1" gives "a?x=1&k=v"; for "a?" or "a?x=1&", keyValue is
		// appended directly.
		return url.endsWith("?") || url.endsWith("&") ? url + keyValue : url + "&" + keyValue;
	}

	/** Posts a notification; the big icon is fetched first when a URL is given */
	public static void showNotification(final Context context, final String text, final String title, final String bigIconURL, final int smallIcon) {
		// Runs on an executor because the icon is fetched over the network.
		OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bigIcon = null;
				if (isValidUrl(bigIconURL)) {
					try {
						InputStream in = new URL(bigIconURL).openStream();
						try {
							bigIcon = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} catch (Exception e) {
						// A failed fetch leaves bigIcon null, and the notification is still posted
						// without a large icon.
						Logger.log(LoggingBehavior.ERRORS, TAG, "notification icon: " + e);
					}
				}
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification.Builder builder;
				// From API 26 the builder needs a channel, so the channel is created before each
				// notification.
				if (Build.VERSION.SDK_INT >= 26) {
					manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Interactive ads", NotificationManager.IMPORTANCE_DEFAULT));
					builder = new Notification.Builder(context, CHANNEL_ID);
				} else {
					builder = new Notification.Builder(context);
				}
				builder.setContentTitle(title).setContentText(text).setAutoCancel(true)
						.setSmallIcon(smallIcon != -1 ? smallIcon : android.R.drawable.ic_dialog_info);
				if (bigIcon != null) builder.setLargeIcon(bigIcon);
				// Always the same id, so each new notification replaces the previous one.
				manager.notify(CHANNEL_ID.hashCode(), builder.build());
			}
		});
	}

	public static void vibrate(Context context, long millis) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Devices without a vibrator are skipped silently.
		if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(millis);
	}

	public static void playSound(Context context) {
		Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) ringtone.play();
	}

	/** Whether no call is going on */
	public static boolean isTelephonyReady(TelephonyManager telephonyManager) {
		// A null manager counts as not ready.
		return telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}
}
