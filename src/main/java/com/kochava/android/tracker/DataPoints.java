package com.kochava.android.tracker;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DataPoints
{
	private final PrefStore cache;
	private Context context;
	private long stateTime = 0;
	private long lastCallTime = 0;
	private long postStartTime = 0;
	private long postEndTime = 0;
	private Location location = null;

	DataPoints(final Context context, final PrefStore store)
	{
		Utils2.logConfig("DataPoints", "DataPoints", " Constructing: ");
		this.context = context;
		this.cache = store;
	}

	private Object getPartnerName(final Bundle options)
	{
		final Object value = cache.get(TrackerConfig.FilterRule.PARTNER_NAME.keyName);
		return value;
	}

	private Object getVolume(final Bundle options)
	{

		// get the AudioManager
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// retrieve the current Volume of the AudioManager for the Music
		final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		//Construct the object
		return Utils2.clampInt(0, 255, currentVolume);
	}

	private Object getConversionData(final Bundle options)
	{
		final Object value = cache.get(TrackerConfig.FilterRule.CONVERSION_DATA.keyName);
		return value;
	}

	private Object getConversionType(final Bundle options)
	{
		final Object value = cache.get(TrackerConfig.FilterRule.CONVERSION_TYPE.keyName);
		return value;
	}

	private Object getAppLimitTracking(final Bundle options)
	{
		final Object value = cache.get(TrackerConfig.FilterRule.APP_LIMIT_TRACKING.keyName);
		return value;
	}

	private Object getLanguage2(final Bundle options)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Locale.getDefault().getLanguage())
				.append("-")
				.append(Locale.getDefault().getCountry());

		return sb.toString();
	}

	private Object getOsVersion(final Bundle options)
	{
		return "Android" + android.os.Build.VERSION.RELEASE;
	}


	private Object getNetworkConnType(final Bundle options)
	{
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Returns an empty string when there is no connected network. Any connected type other
		// than mobile, such as ethernet, is reported as "wifi".
		if (networkInfo == null) {
			return "";
		}
		else if (!networkInfo.isConnected()) {
			return "";
		}
		else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "cellular";
		}
		else {
			return "wifi";
		}
	}


	@SuppressWarnings("all")
	private Object getSsid(final Bundle options)
	{

		final String ssid;
		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		ssid = info.getSSID();

		return ssid;
	}

	private Object getBssid(final Bundle options)
	{
		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wi = wm.getConnectionInfo();

		return wi.getBSSID();
	}

	private Object getCarrierName(final Bundle options)
	{
		final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}

	private Object getDeviceOrientation(final Bundle options)
	{
		// Detect orientation
		if (context.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE) {
			return "landscape";
		}
		else if (context.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT) {
			return "portrait";
		}

		else {
			return "";
		}
	}

	private Object getManufacturer(final Bundle options)
	{
		return Build.MANUFACTURER;
	}

	private Object getArchitecture(final Bundle options)
	{
		final String s = System.getProperty("os.arch");
		return s;
	}

	private Object getProductName(final Bundle options)
	{
		final String s = Build.PRODUCT;
		return s;
	}

	private Object getAdvertisingId(final Bundle options) throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException
	{
		AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		return adInfo != null ? adInfo.getId() : null;
	}

	private Object getPackageName(final Bundle options) throws PackageManager.NameNotFoundException
	{
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		return packageInfo.packageName;
	}

	private Object getPlatform(final Bundle options)
	{
		return "android";
	}

	private Object getDevice(final Bundle options)
	{
		return Build.MODEL + "-" + Build.BRAND;
	}

	private Object getAppVersion(final Bundle options) throws PackageManager.NameNotFoundException
	{
		final PackageManager pm = context.getPackageManager();
		final ApplicationInfo ai = context.getApplicationInfo();
		StringBuilder sb = new StringBuilder();
		PackageInfo info;

		info = pm.getPackageInfo(context.getPackageName(), 0);
		sb = sb.append(ai.loadLabel(pm).toString());
		sb = sb.append(" ");
		sb = sb.append(info.versionCode);

		return sb.toString();
	}

	private Object getAppVersionName(final Bundle options) throws PackageManager.NameNotFoundException
	{
		final PackageManager pm = context.getPackageManager();
		PackageInfo info;

		info = pm.getPackageInfo(context.getPackageName(), 0);

		return info.versionName;
	}

	private Object getAndroidId(final Bundle options)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressWarnings("deprecation")
	private Object getDisplayHeight(final Bundle options)
	{
		final WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();

		final int osVer = Build.VERSION.SDK_INT;
		// API 17+ reports the full physical size including system bars, API 13–16 the usable area,
		// and older versions use the deprecated getters.
		if (osVer >= 17) {
			final Point point = new Point();
			display.getRealSize(point);
			return point.y;
		}
		else if (osVer < 13) {
			return display.getHeight();
		}
		else {
			final Point point = new Point();
			display.getSize(point);
			return point.y;
		}
	}

	@SuppressWarnings("deprecation")
	private Object getDisplayWidth(final Bundle options)
	{
		final WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();

		final int osVer = Build.VERSION.SDK_INT;
		if (osVer >= 17) {
			final Point point = new Point();
			display.getRealSize(point);
			return point.x;
		}
		else if (osVer < 13) {
			return display.getWidth();
		}
		else {
			final Point point = new Point();
			display.getSize(point);
			return point.x;
		}
	}

	private Object getScreenDpi(final Bundle options)
	{
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.densityDpi;
	}

	private Object getScreenBrightness(final Bundle options) throws Settings.SettingNotFoundException
	{
		int curBrightnessValue;
		curBrightnessValue = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);

		// The raw brightness is treated as 0–255, scaled to 0–1 and rounded to 4 decimals; for
		// example, 128 gives 0.502.
		double brightness = Utils2.clampDouble(0, 1, (curBrightnessValue / 255.0));
		brightness = Math.round(brightness * 10000) / 10000d;

		return brightness;
	}

	private Object getScreenInches(final Bundle options)
	{
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The diagonal is found from pixels divided by dpi per axis. For example, 1080/420 and
		// 1920/420 give about 2.57 and 4.57 inches, so roughly 5.2 after rounding to one decimal.
		final double x = dm.widthPixels / dm.xdpi;
		final double y = dm.heightPixels / dm.ydpi;
		double screenSizeInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		screenSizeInches = Math.round(screenSizeInches * 10) / 10d;

		return screenSizeInches;
	}

	private Object getBatteryLevel(final Bundle options)
	{
		final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the sticky battery intent without registering anything, so
		// nothing needs to be unregistered.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		if (batteryStatus != null && batteryStatus.hasExtra(BatteryManager.EXTRA_LEVEL)) {
			final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// A missing level extra becomes -1 and is clamped to 0.
			return Utils2.clampInt(0, 100, level);
		}
		else {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	private Object getBatteryStatus(final Bundle options)
	{
		final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		if (batteryStatus != null && batteryStatus.hasExtra(BatteryManager.EXTRA_STATUS)) {
			final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					return "charging";
				case BatteryManager.BATTERY_STATUS_FULL:
					return "full";
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					return "discharging";
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					return "not_charging";
				default:
					return "unknown";
			}
		}
		else {
			return null;
		}
	}

	private Object getDeviceCores(final Bundle options)
	{
		// Clamped so at least 1 is always reported.
		return Utils2.clampInt(1, Integer.MAX_VALUE, Runtime.getRuntime().availableProcessors());
	}

	private Object getIds(final Bundle options) throws JSONException
	{
		String acctEmail = "";

		boolean allowed = true;

		// Below API 23, allowed stays true because the permission is granted at install.
		if (Build.VERSION.SDK_INT >= 23) {
			if (context.checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
					!= PackageManager.PERMISSION_GRANTED) {
				allowed = false;
			}
			else {
				allowed = true;
			}
		}

		if (allowed) {
			final AccountManager am = AccountManager.get(context);
			final Account[] accounts = am.getAccounts();
			for (Account a : accounts) {
				String possibleEmail = a.name;
				if (Utils2.isValidEmail(possibleEmail)) {
					acctEmail += possibleEmail.toLowerCase() + ",";
				}
			}

			if (acctEmail.length() > 0) {
				JSONObject emailJson = new JSONObject();
				// This drops the trailing comma added after the last address.
				acctEmail = acctEmail.substring(0, acctEmail.length() - 1);
				acctEmail = "[" + acctEmail + "]";
				emailJson.put("email", acctEmail);
				return emailJson;
			}
		}
		else {
			Utils2.logWarning("DataPoints", "getIds", " Permission missing: ", null);
		}
		return null;
	}

	/**
	 * Returns a JSON object with latitude, longitude, rounded accuracy and time in epoch seconds.
	 * It returns null when permissions are missing, Play Services is unavailable or fails to
	 * connect, or no fix arrives.
	 */
	private Object getLocationData(final Bundle options) throws JSONException
	{
		JSONObject locationCompleted = null;

		boolean coarseLoc = true;
		boolean fineLoc = true;

		// Check for permissions for SDK23+ and fail gracefully so the app does not crash
		if (Build.VERSION.SDK_INT >= 23) {
			if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				fineLoc = false;
			}
			else {
				fineLoc = true;
			}

			if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				coarseLoc = false;
			}
			else {
				coarseLoc = true;
			}
		}

		// Either location permission is enough to try.
		if (fineLoc || coarseLoc) {
			int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
			if (status != ConnectionResult.SUCCESS) {
				String errorString = GoogleApiAvailability.getInstance().getErrorString(status);
				Utils2.logWarning("DataPoints", "getLocation", " Failed. Cause: " + errorString, null);
				return null;
			}

			// Defaults apply unless the options bundle carries overrides written by
			// putLocationOptions.
			int accuracy = 50;            // How accurate the location should be in meters
			int staleness = 15;            // How long to use a location for before requesting a new one (minutes)
			int timeout = 15;            // Maximum number of seconds to wait for a response
			// Look to see if any of the DataPoint keys match the Google Play Location Options
			if (options.containsKey(TrackerConfig.FilterRule.LOCATION.keyName)) {
				Bundle extras = options.getBundle(TrackerConfig.FilterRule.LOCATION.keyName);
				if (extras != null) {
					// OPTION: Accuracy
					if (extras.containsKey("location_accuracy")) {
						int tempVal = extras.getInt("location_accuracy", accuracy);
						accuracy = tempVal;
					}

					// OPTION: Timeout
					if (extras.containsKey("location_timeout")) {
						int tempVal = extras.getInt("location_timeout", accuracy);
						timeout = tempVal;
					}

					// OPTION: Staleness
					if (extras.containsKey("location_staleness")) {
						int tempVal = extras.getInt("location_staleness", accuracy);
						staleness = tempVal;
					}
				}
			}

			GoogleApiClient googleApiClient;
			ConnectionResult connectionResult;

			// Create an instance of GoogleAPIClient and block and wait for a connection.
			googleApiClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API)
					.build();
			// This blocks the calling thread for up to 5 seconds, so getLocationData must not run
			// on the main thread; the location request itself is posted to the main thread.
			connectionResult = googleApiClient.blockingConnect(5000, TimeUnit.MILLISECONDS);
			if (connectionResult.isSuccess()) {
				// Get last known recent location.
				Location mLastLocation = null;
				try {
					// Fault tolerant
					mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
				} catch (Exception e) {
					Utils2.logErrorWithTrace("DataPoints", "getLocation", " Failed. Cause: ", e);
				}

				// If the location is stale or missing, request a new location and wait on the blocking call.
				if ((mLastLocation == null) || (mLastLocation != null && (((System.currentTimeMillis() - mLastLocation.getTime()) / 1000.0 / 60)) > staleness || mLastLocation.getAccuracy() > accuracy)) {
					Utils2.logConfig("DataPoints", "getLocation", " Getting new location: ");

					// The location field is reset before fetching so a value left over from an
					// earlier call cannot be mistaken for this call's result.
					location = null;
					fetchLocation(googleApiClient, timeout, accuracy);
					mLastLocation = location;
				}

				if (mLastLocation != null) {
					locationCompleted = new JSONObject();
					locationCompleted.put("latitude", mLastLocation.getLatitude());
					locationCompleted.put("longitude", mLastLocation.getLongitude());
					locationCompleted.put("accuracy", Math.round(mLastLocation.getAccuracy()));
					locationCompleted.put("time", mLastLocation.getTime() / 1000);
				}
				else {
					Utils2.logErrorWithTrace("DataPoints", "getLocation", " Failed: ", null);
					locationCompleted = null;
				}
			}
			else {
				Utils2.logErrorWithTrace("DataPoints", "getLocation", " Failed to connect to Google Play Services: " + connectionResult.getErrorMessage(), null);
				return null;
			}

			// Only the success path reaches this disconnect; the early returns above skip it.
			googleApiClient.disconnect();
		}
		else {
			Utils2.logWarning("DataPoints", "getLocation", " Permission missing: ", null);
		}

		return locationCompleted;
	}

	@SuppressLint("MissingPermission")
	private void fetchLocation(final GoogleApiClient client, final int timeoutSeconds, final int accuracy)
	{
		final Object lock = new Object();

		final LocationListener listener = new LocationListener()
		{
			@Override
			public void onLocationChanged(final Location newLocation)
			{
				// The field is set before notify so the waiting thread sees the new location as
				// soon as it wakes.
				location = newLocation;
				synchronized (lock) {
					lock.notify();
				}
			}
		};

		// Create a ResultCallback for the timeout.
		final ResultCallback<Status> callback = new ResultCallback<Status>()
		{
			@Override
			public void onResult(final Status status)
			{
				// Only a failed status wakes the waiter early; a successful registration leaves it
				// waiting for onLocationChanged or the wait timeout.
				if (!status.isSuccess()) {
					Utils2.logConfig("DataPoints", "getLocationSub", " Timeout Hit: ");
					synchronized (lock) {
						lock.notify();
					}
				}
			}
		};

		// Build a runnable to run on the UI thread to ask for a location update.
		Runnable locationRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try {
					LocationRequest mLocationRequest = new LocationRequest();

					// Start requesting location updates.
					if (accuracy >= 10000) {
						mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
					}
					else if (accuracy >= 1000) {
						mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
					}
					else if (accuracy >= 50) {
						mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					}
					else {
						mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					}

					// Only one update is wanted, since the caller blocks for a single fix.
					mLocationRequest.setNumUpdates(1);

					PendingResult<Status> res = LocationServices.FusedLocationApi
							.requestLocationUpdates(client, mLocationRequest, listener);
					res.setResultCallback(callback, timeoutSeconds, TimeUnit.SECONDS);
				} catch (Exception e) {
					Utils2.logErrorWithTrace("DataPoints", "getLocationSub", " Failed. Cause: ", e);
				}
			}
		};

		// Posted at the front of the main queue so the request is issued before the wait below
		// runs out behind other queued work.
		MainThread.mainHandler.postAtFrontOfQueue(locationRunnable);

		// Wait for the response on a blocking call.
		try {
			synchronized (lock) {
				// If the listener fires before this wait starts, the notify is lost and the caller
				// waits out the full timeout, although the location field may already be set.
				lock.wait(timeoutSeconds * 1000);
			}
		} catch (InterruptedException e) {
			Utils2.logErrorWithTrace("DataPoints", "getLocationSub", " Failed. Cause: ", e);
		}

		// Make sure to remove the LocationListener from fused location if it is still there.
		LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
	}

	private Object getFbAttributionId(final Bundle options)
	{

		final Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
		final String columnName = "aid";
		final String[] projection = {columnName};

		final Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
				null);

		if (cursor != null) {

			String attributionId = null;

			// An empty cursor yields null; the cursor is closed on this path whether or not a row
			// was found.
			if (cursor.moveToFirst()) {
				String columnValue = cursor.getString(cursor.getColumnIndex(columnName));
				attributionId = columnValue;
			}
			cursor.close();
			return attributionId;

		}
		else {
			return null;
		}

	}

	private Object getIdentityLink(final Bundle options)
	{
		final Object value = cache.get(TrackerConfig.FilterRule.IDENTITY_LINK.keyName);
		return value;
	}

	/**
	 * Returns true when the secure setting is nonzero. If the setting cannot be read, the
	 * advertising id client's limit flag is used, which may throw if Play Services is missing.
	 */
	private Object getDeviceLimitTracking(final Bundle options) throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException
	{
		// Read the device setting first; fall back to the advertising id info when it is missing.
		try {
			final int limitAdTracking = Settings.Secure.getInt(context.getContentResolver(),
					"limit_ad_tracking");

			final boolean deviceTracking = (limitAdTracking != 0);

			return deviceTracking;
		} catch (Exception e) {
			Utils2.logErrorWithTrace("DataPoints", "getDeviceLimitTracking", "FIRE ADID Not found", e);
		}

		AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		return adInfo != null ? adInfo.isLimitAdTrackingEnabled() : null;
	}

	/**
	 * Maps each filter rule to its getter; an unlisted rule yields null and is left out of the
	 * payload. Checked exceptions are handled by putDataPayload.
	 */
	private Object getDataPoint(final TrackerConfig.FilterRule key, final Bundle options) throws PackageManager.NameNotFoundException, Settings.SettingNotFoundException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException, JSONException
	{
		switch (key) {
			// Internal
			case STATE:
				return getState(options);
			case PARTNER_NAME:
				return getPartnerName(options);
			case CONVERSION_TYPE:
				return getConversionType(options);
			case CONVERSION_DATA:
				return getConversionData(options);
			case APP_LIMIT_TRACKING:
				return getAppLimitTracking(options);
			case VOLUME:
				return getVolume(options);
			// Identity Link
			case IDENTITY_LINK:
				return getIdentityLink(options);
			// Standard
			case OS_VERSION:
				return getOsVersion(options);
			case NETWORK_CONN_TYPE:
				return getNetworkConnType(options);
			case SSID:
				return getSsid(options);
			case BSSID:
				return getBssid(options);
			case CARRIER_NAME:
				return getCarrierName(options);
			case DEVICE_ORIENTATION:
				return getDeviceOrientation(options);
			case MANUFACTURER:
				return getManufacturer(options);
			case ARCHITECTURE:
				return getArchitecture(options);
			case PRODUCT_NAME:
				return getProductName(options);
			case PACKAGE:
				return getPackageName(options);
			case ADID:
				return getAdvertisingId(options);
			case PLATFORM:
				return getPlatform(options);
			case DEVICE:
				return getDevice(options);
			case APP_VERSION:
				return getAppVersion(options);
			case APP_SHORT_STRING:
				return getAppVersionName(options);
			case ANDROID_ID:
				return getAndroidId(options);
			case DISP_H:
				return getDisplayHeight(options);
			case DISP_W:
				return getDisplayWidth(options);
			case SCREEN_DPI:
				return getScreenDpi(options);
			case SCREEN_BRIGHTNESS:
				return getScreenBrightness(options);
			case SCREEN_INCHES:
				return getScreenInches(options);
			case BATTERY_LEVEL:
				return getBatteryLevel(options);
			case BATTERY_STATUS:
				return getBatteryStatus(options);
			case IDS:
				return getIds(options);
			case LOCATION:
				return getLocationData(options);
			case DEVICE_CORES:
				return getDeviceCores(options);
			case LANGUAGE:
				return getLanguage2(options);
			case DEVICE_LIMIT_TRACKING:
				return getDeviceLimitTracking(options);
			case FB_ATTRIBUTION_ID:
				return getFbAttributionId(options);
			case FIRE_ADID:
				return getFireAdid(options);
			default:
				return null;
		}
	}

	private Object getFireAdid(final Bundle options)
	{
		final String fireAdid = android.provider.Settings.Secure.getString(context.getContentResolver(), "advertising_id");
		return fireAdid;
	}

	/**
	 * This function takes finds the matching states. it then returns the
	 * values that are associated with the state. It grabs the state value store
	 * in the options bundle.
	 * @return strings that were defined in the state value.
	 */
	private Object getState(Bundle options)
	{
		if(!options.containsKey(TrackerConfig.FilterRule.STATE.keyName)){
			return null;
		}

		// The stored ordinal is clamped into the SessionState range, so an out-of-range int maps
		// to the first or last state instead of throwing.
		final int clamped = Utils2.clampInt(0,TrackerConfig.SessionState.values().length - 1, options.getInt(TrackerConfig.FilterRule.STATE.keyName));
		final TrackerConfig.SessionState sessionState = TrackerConfig.SessionState.values()[clamped];

		if (sessionState == TrackerConfig.SessionState.LAUNCH) {
			return TrackerConfig.SessionState.LAUNCH.keyName;
		}
		else if (sessionState == TrackerConfig.SessionState.EXIT){
			return TrackerConfig.SessionState.EXIT.keyName;
		}

		return null;
	}

	/**
	 * Creates and stores a random id with prefix "KA" on first use, or when the stored value is
	 * not a String. Later calls return the same id for as long as the store keeps it.
	 */
	final String getDeviceId()
	{
		Object value = cache.get(TrackerConfig.ConfigKey.DEVICE_ID.keyName);
		if (value == null || !(value instanceof String)) {
			value = "KA" + UUID.randomUUID().toString().replaceAll("-", "");
			cache.put(TrackerConfig.ConfigKey.DEVICE_ID.keyName, value);
		}
		return (String) value;
	}

	final void setContext(final Context context)
	{
		this.context = context;
	}

	final void setPartnerName(final String partnerName)
	{
		final Object value = cache.get(TrackerConfig.FilterRule.PARTNER_NAME.keyName);
		// The key is marked changed only when the value really differs, so repeated identical
		// calls add nothing.
		if (!Utils2.valuesEqual(partnerName, value)) {
			cache.put(TrackerConfig.FilterRule.PARTNER_NAME.keyName, partnerName);
			cache.markChanged(TrackerConfig.FilterRule.PARTNER_NAME.keyName);
		}
		Utils2.logInfo("DataPoints", "setPartnerName", partnerName);
	}

	final void setConversion(final String type, final String data)
	{
		cache.put(TrackerConfig.FilterRule.CONVERSION_TYPE.keyName, type);
		cache.put(TrackerConfig.FilterRule.CONVERSION_DATA.keyName, data);
		Utils2.logInfo("DataPoints", "setConversion", type + " : " + data);
	}

	final void setIdentityLink(final JSONObject payload)
	{
		final Object previousVal = cache.get(TrackerConfig.FilterRule.IDENTITY_LINK.keyName);
		if (!Utils2.valuesEqual(previousVal, payload)) {
			cache.put(TrackerConfig.FilterRule.IDENTITY_LINK.keyName, payload);
			cache.markChanged(TrackerConfig.FilterRule.IDENTITY_LINK.keyName);
		}
		Utils2.logInfo("DataPoints", "setIdentityLink", payload.toString());
	}

	final void setAppId(final String appId, final boolean onlyIfMissing)
	{
		final Object previousVal = cache.get(TrackerConfig.ConfigKey.APP_ID.keyName);
		// With onlyIfMissing set, an existing app id is kept.
		if (!onlyIfMissing || previousVal == null) {
			cache.put(TrackerConfig.ConfigKey.APP_ID.keyName, appId);
		}
		Utils2.logInfo("DataPoints", "setAppId", appId);
	}

	final void putTimes(final JSONObject toBeAugmented) throws JSONException
	{
		toBeAugmented.put(TrackerConfig.TimeKey.USERTIME.keyName, Long.toString(System.currentTimeMillis() / 1000));
		// Uptime counts from the last updateStateTime; before that first call stateTime is 0, so
		// the value is the full epoch seconds.
		toBeAugmented.put(TrackerConfig.TimeKey.UPTIME.keyName, Long.toString(Math.round((System.currentTimeMillis() - stateTime) / 1000.0)));
		// Reports "0" until updateLastCallTime has run once.
		toBeAugmented.put(TrackerConfig.TimeKey.UPDELTA.keyName, lastCallTime != 0 ? Long.toString(Math.round((System.currentTimeMillis() - lastCallTime) / 1000.0)) : "0");

		// The last post duration is sent in seconds and only once both post timestamps are set;
		// otherwise it is 0.
		if (postEndTime != 0 && postStartTime != 0) {
			toBeAugmented.put(TrackerConfig.TimeKey.LAST_POST_TIME.keyName, ((postEndTime - postStartTime) / 1000.0));
		}
		else {
			toBeAugmented.put(TrackerConfig.TimeKey.LAST_POST_TIME.keyName, 0);
		}

		Utils2.logDebug("DataPoints", "getTimesPayload", toBeAugmented.toString());
	}

	final void putEnvelope(final JSONObject toBeAugmented, final TrackerConfig.InitPayload action) throws JSONException
	{
		// Action
		toBeAugmented.put(TrackerConfig.ConfigKey.ACTION.keyName, action.name);

		// App Id
		final Object appId = cache.get(TrackerConfig.ConfigKey.APP_ID.keyName);
		if (appId != null) {
			toBeAugmented.put(TrackerConfig.ConfigKey.APP_ID.keyName, appId);
		}

		// Device Id
		toBeAugmented.put(TrackerConfig.ConfigKey.DEVICE_ID.keyName, getDeviceId());

		// Sdk Version
		final Object extension = cache.get(TrackerConfig.ConfigKey.VERSION_EXTENSION.keyName);
		// An optional extension stored by setVersionExtension is appended to the version string.
		toBeAugmented.put(TrackerConfig.ConfigKey.SDK_VERSION.keyName, "Android20170303" + (extension != null ? extension : ""));

		// Sdk Protocol
		toBeAugmented.put(TrackerConfig.ConfigKey.SDK_PROTOCOL.keyName, 5);

		Utils2.logDebug("DataPoints", "getEnvelopePayload", toBeAugmented.toString());
	}

	/**
	 * Copies only those cached custom entries whose keys appear in customKeys; empty or blank
	 * names are ignored, and nothing is copied when either side is empty.
	 */
	final void putCustomPayload(final JSONObject toBeAugmented, final JSONArray customKeys)
	{
		final Object custom = cache.get("custom");
		final JSONObject customPayload = Utils2.toJsonObject(custom);
		if (customKeys == null || customPayload == null || customKeys.length() == 0 || customPayload.length() == 0) {
			return;
		}

		List<String> keys = new ArrayList<>();
		for (int i = 0; i < customKeys.length(); ++i) {
			String key = customKeys.optString(i, "");
			if (key == null || key.isEmpty()) {
				continue;
			}
			keys.add(key);
		}

		for (Iterator<String> iterator = customPayload.keys(); iterator.hasNext(); ) {
			String key = iterator.next();
			Object value = customPayload.opt(key);
			if (!keys.contains(key) || value == null) {
				continue;
			}
			try {
				toBeAugmented.put(key, value);
			} catch (JSONException e) {
				String trace = key + "-" + value;
				Utils2.logErrorWithTrace("DataPoints", "getCustomPayload", trace, e);
			}
		}
	}

	final void setAppLimitTracking(final boolean value)
	{
		final Object previousVal = cache.get(TrackerConfig.FilterRule.APP_LIMIT_TRACKING.keyName);
		final String previousStr = previousVal != null ? " Cached: " + previousVal.toString() : " Cached: NULL";
		Utils2.logInfo("DataPoints", "setAppLimitTracking", "New: " + Boolean.toString(value) + previousStr);
		if (!Utils2.valuesEqual(value, previousVal)) {
			cache.put(TrackerConfig.FilterRule.APP_LIMIT_TRACKING.keyName, value);
			cache.markChanged(TrackerConfig.FilterRule.APP_LIMIT_TRACKING.keyName);
		}
	}

	/**
	 * Gathers each requested data point, preferring a still-valid cached value, and writes into
	 * toBeAugmented only values that are new, changed, or (when keepPersistent is false) cached.
	 * When keepPersistent is true every key is re-gathered, and an unchanged value is left out of
	 * the payload.
	 */
	final void putDataPayload(final TrackerConfig.FilterRule[] keys, final JSONObject toBeAugmented, final boolean keepPersistent, final Bundle options)
			throws JSONException
	{
		Utils2.logConfig("DataPoints", "getDataPayload", "OnlyIfChanged: " + keepPersistent + " Items: " + Arrays.toString(keys) + " Options: " + options.toString());
		for (final TrackerConfig.FilterRule filterRule : keys) {
			Object valueCache = null;
			Object valueNew = null;

			// Cache validity depends on the key's own timeout and on keepPersistent; an invalid
			// entry leaves valueCache null, which forces a fresh gather below.
			boolean cached = cache.isCacheValid(filterRule.keyName, filterRule.timeout, keepPersistent);
			if (cached) {
				valueCache = cache.get(filterRule.keyName);
			}

			// Clear the changed flag for this key
			if (cache.isChanged(filterRule.keyName)) {
				cache.clearChanged(filterRule.keyName);
			}

			// A fresh value is gathered when nothing usable is cached, or always when
			// keepPersistent is true so changes can be detected.
			if (valueCache == null || keepPersistent) {
				try {
					// Gather the new value; failures are logged and leave it null
					FutureTask<Object> futureTask = new FutureTask<>(new Callable<Object>()
					{
						@Override
						public Object call() throws Exception
						{
							return getDataPoint(filterRule, options);
						}
					});
					// run() executes the getter on this thread, so the task is already done when
					// get() is called; the timeout passed to get() therefore does not cut a slow
					// getter short.
					futureTask.run();
					valueNew = futureTask.get(filterRule.timeout, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					Utils2.logWarning("DataPoints", "processDataPoint", "Failed to gather: " + filterRule.keyName, null);
					Utils2.logErrorWithTrace("DataPoints", "processDataPoint", " Failed to gather new data: " + filterRule.keyName, e);
				}
			}

			// A changed value replaces the cache entry and is sent.
			if (valueNew != null && valueCache != null && !Utils2.valuesEqual(valueNew, valueCache)) {
				cache.put(filterRule.keyName, valueNew);
				toBeAugmented.put(filterRule.keyName, valueNew);
			}
			else if (valueNew != null && valueCache == null) {
				cache.put(filterRule.keyName, valueNew);
				toBeAugmented.put(filterRule.keyName, valueNew);
			}
			else if (valueCache != null && !keepPersistent) {
				toBeAugmented.put(filterRule.keyName, valueCache);
			}

			Utils2.logDebug("DataPoints", "processDataPoint", filterRule.keyName + " valueCache: " + valueCache + " valueNew: " + valueNew);
		}

		Utils2.logDebug("DataPoints", "getDataPayload", toBeAugmented.toString());
	}

	final void setVersionExtension(final String extension)
	{
		cache.put(TrackerConfig.ConfigKey.VERSION_EXTENSION.keyName, extension);


		Utils2.logInfo("DataPoints", "setVersionExtension", extension);
	}

	final void setCustom(final JSONObject custom)
	{
		final Object value = cache.get("custom");
		// Custom values are stored only once; later calls do not replace an existing entry.
		if (value == null) {
			cache.put("custom", custom);
		}
		Utils2.logInfo("DataPoints", "setCustom", custom.toString());
	}

	// GETTERS

	final boolean hasConversion()
	{
		// Both parts must be present for a conversion to count.
		return cache.has(TrackerConfig.FilterRule.CONVERSION_TYPE.keyName) && cache.has(TrackerConfig.FilterRule.CONVERSION_DATA.keyName);
	}

	// HELPERS

	final void updateLastCallTime()
	{
		lastCallTime = System.currentTimeMillis();
		Utils2.logConfig("DataPoints", "updateLastCallTime", Long.toString(lastCallTime));
	}

	final void updateLastPostTimeEnd()
	{
		postEndTime = System.currentTimeMillis();
		Utils2.logConfig("DataPoints", "updateLastPostTimeEnd", Long.toString(postEndTime));
	}

	final void updateLastPostTimeStart()
	{
		postStartTime = System.currentTimeMillis();
		Utils2.logConfig("DataPoints", "updateLastPostTimeStart", Long.toString(postStartTime));
	}

	final void updateStateTime()
	{
		stateTime = System.currentTimeMillis();
		Utils2.logConfig("DataPoints", "UpdateStateTime", Long.toString(stateTime));
	}
	
	/**
	 * Stores the ordinal, which getState reads back, so reordering SessionState changes the
	 * meaning of any bundle already built.
	 */
	static void putState(final Bundle options, final TrackerConfig.SessionState state){
		options.putInt(TrackerConfig.FilterRule.STATE.keyName,state.ordinal());
	}


	/**
	 * A value of -1 means "not set"; that option is left out and getLocationData keeps its
	 * default.
	 */
	static void putLocationOptions(Bundle options, int locationAccuracy, int locationTimeout, int locationStaleness){
		// Attach all the location options to a bundle
		Bundle bundle = new Bundle();
		if (locationAccuracy != -1){
			bundle.putInt("location_accuracy",locationAccuracy);
		}
		if (locationTimeout != -1){
			bundle.putInt("location_timeout",locationTimeout);
		}
		if (locationStaleness != -1){
			bundle.putInt("location_staleness",locationStaleness);
		}

		// Append the location bundle to the options bundle
		options.putBundle(TrackerConfig.FilterRule.LOCATION.keyName, bundle);

	}
}
