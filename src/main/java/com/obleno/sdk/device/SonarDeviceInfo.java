/*
 * Collects a snapshot of device, network, audio, battery, sensor and Bluetooth state for the Sonar
 * interaction detector in two shapes: a typed SonarReport filled through SonarData builders, and
 * nested HashMaps with String keys. collectReport, collectDeviceInfo and collectLightweightInfo
 * are the entry points. Each of them calls the same static helpers, such as carrierInfo, wifiName,
 * batteryLevel and bluetoothStateName. Those helpers query Android system services on every call,
 * so nothing is cached and no state is kept between calls. Many helpers catch platform exceptions
 * and fall back to a default such as 0, -1, false or an empty string, so one unavailable service
 * does not abort the whole snapshot.
 */
package com.obleno.sdk.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionDetails;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.detectors.SonarData;
import com.obleno.sdk.sensors.SensorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A stateless utility: every member is static and reads live system state, so two calls made
 * moments apart can return different values.
 */
public class SonarDeviceInfo {

    /**
     * Builds the typed report in a single builder chain. The carrier map is fetched once, and its
     * "name" and "country" keys feed the two carrier fields. The interaction method comes from
     * details, which must be non-null and carry a method. The battery level is narrowed from
     * double to float. Locale, sensors and paired Bluetooth devices are added to the same builder
     * after the chain, and build() is called last.
     */
    public static SonarData.SonarReport collectReport(Context context, InteractionDetails details) {
        HashMap<String, String> carrier = carrierInfo(context);
        SonarData.SonarReport.SonarReportBuilder builder = SonarData.SonarReport.newBuilder().setReportVersion(1).setListenerId(OblenoSDK.getListenerID()).setIdfaEnabled(OblenoSDK.isIDFAEnabled()).setSdkVersion(OblenoSDK.getInternalVersion()).setDevice(Build.DEVICE != null ? Build.DEVICE : "").setGmt(TimeZone.getDefault().getDisplayName(false, 0)).setWifi(wifiName(context)).setInteractionMethod(details.getMethod().getInteractionType().getValue()).setBoard(Build.BOARD != null ? Build.BOARD : "").setBrand(Build.BRAND != null ? Build.BRAND : "").setDevice(Build.DEVICE != null ? Build.DEVICE : "").setManufacturer(Build.MANUFACTURER != null ? Build.MANUFACTURER : "").setModel(Build.MODEL != null ? Build.MODEL : "").setProduct(Build.PRODUCT != null ? Build.PRODUCT : "").setOsVersion(Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "").setDst(TimeZone.getDefault().getDSTSavings()).setGmt(TimeZone.getDefault().getDisplayName(false, 0)).setLang(Locale.getDefault().getLanguage()).setCarrierName(carrier.get("name")).setCarrierCountry(carrier.get("country")).setBrightness(SonarDeviceInfo.screenBrightness(context)).setPackageName(context.getPackageName()).setPackageVersion(SonarDeviceInfo.packageVersionCode(context)).setWifi(SonarDeviceInfo.wifiName(context)).setJackPlugged(SonarDeviceInfo.isHeadsetPlugged(context)).setBatteryLevel((float) SonarDeviceInfo.batteryLevel(context)).setBatteryStatus(SonarDeviceInfo.batteryPlugStatus(context));

        // Each link of the chain is checked so that a missing configuration or locale leaves the
        // locale field unset instead of throwing.
        if (context.getResources() != null && context.getResources().getConfiguration() != null && context.getResources().getConfiguration().locale != null) {
            builder.setLocale(context.getResources().getConfiguration().locale.toString());
        }

        // Both helpers append repeated entries to the builder and catch their own exceptions, so a
        // sensor or Bluetooth failure still lets the report build.
        addSensors(context, builder);
        addBluetoothDevices(builder);

        return builder.build();
    }

    /**
     * Turns an adapter state int into a lowercase label. One switch covers both the connection
     * constants and the power constants, and any other value yields "unknown".
     */
    private static String bluetoothStateName(int state) {
        switch (state) {
            // Disconnected Bluetooth state
            case BluetoothAdapter.STATE_DISCONNECTED:
                return "disconnected";

            // Connecting Bluetooth state
            case BluetoothAdapter.STATE_CONNECTING:
                return "connecting";

            // Connected Bluetooth state
            case BluetoothAdapter.STATE_CONNECTED:
                return "connected";

            // Disconnecting Bluetooth state
            case BluetoothAdapter.STATE_DISCONNECTING:
                return "disconnecting";

            // On Bluetooth state
            case BluetoothAdapter.STATE_ON:
                return "on";

            // Turning on Bluetooth state
            case BluetoothAdapter.STATE_TURNING_ON:
                return "turning_on";

            // Turning off Bluetooth state
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "turning_off";

            // Off Bluetooth state
            case BluetoothAdapter.STATE_OFF:
                return "off";

            default:
                return "unknown";
        }
    }

    /**
     * Returns a map with "state" (a label), "deviceName" and "devices", a list of name/address
     * maps for bonded devices. getDefaultAdapter returns null on hardware without Bluetooth, so
     * the first call on it throws and control jumps to the catch.
     */
    public static HashMap<String, Object> bluetoothInfo() {
        HashMap<String, Object> bluetoothInfo = new HashMap<String, Object>();
        List<Object> bluetoothDevices = new ArrayList<Object>();
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothInfo.put("state", SonarDeviceInfo.bluetoothStateName(bluetoothAdapter.getState()));
            bluetoothInfo.put("deviceName", bluetoothAdapter.getName() != null ? bluetoothAdapter.getName() : "");
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // An empty bonded set simply skips the loop, which leaves the devices list empty.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    HashMap<String, String> bptm = new HashMap<String, String>();
                    bptm.put("name", device.getName());
                    bptm.put("address", device.getAddress());

                    bluetoothDevices.add(bptm);
                }
            }
        } catch (Exception ex) {
            // After a failure "state" holds the Integer -1 instead of a String label, so readers
            // of this map must accept either type.
            bluetoothInfo.put("state", -1);
            Logger.log(LoggingBehavior.ERRORS, "OblenoSonar", "getBluetoothDevices exception = " + ex);
        }

        // Put outside the try, so the "devices" key is always present; after a mid-loop failure it
        // holds only the entries added before the exception.
        bluetoothInfo.put("devices", bluetoothDevices);

        return bluetoothInfo;
    }

    /**
     * Builds the full map snapshot. Identity fields come from OblenoSDK, and "carrier", "battery",
     * "bluetooth" and "output" are nested maps. Build fields that are null become empty strings,
     * and "locale" appears only when the configuration exposes one.
     */
    public static HashMap<String, Object> collectDeviceInfo(final Context context) {
        HashMap<String, Object> deviceInfo = new HashMap<String, Object>();

        // The "idfa" key carries the listener ID and falls back to an empty string when it is
        // null; installationId is stored as returned, null included.
        deviceInfo.put("idfa", OblenoSDK.getListenerID() != null ? OblenoSDK.getListenerID() : "");
        deviceInfo.put("idfaEnabled", OblenoSDK.isIDFAEnabled());
        deviceInfo.put("installationId", OblenoSDK.getInstallationID());
        deviceInfo.put("board", Build.BOARD != null ? Build.BOARD : "");
        deviceInfo.put("brand", Build.BRAND != null ? Build.BRAND : "");
        deviceInfo.put("device", Build.DEVICE != null ? Build.DEVICE : "");
        deviceInfo.put("model", Build.MODEL != null ? Build.MODEL : "");
        deviceInfo.put("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
        deviceInfo.put("product", Build.PRODUCT != null ? Build.PRODUCT : "");
        deviceInfo.put("osVersion", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
        deviceInfo.put("dst", TimeZone.getDefault().getDSTSavings());
        deviceInfo.put("gmt", TimeZone.getDefault().getDisplayName(false, 0));
        deviceInfo.put("lang", Locale.getDefault().getLanguage());
        deviceInfo.put("carrier", SonarDeviceInfo.carrierInfo(context));
        deviceInfo.put("brightness", SonarDeviceInfo.screenBrightness(context));
        deviceInfo.put("packageName", context.getPackageName());
        deviceInfo.put("packageVersion", SonarDeviceInfo.packageVersionCode(context));
        deviceInfo.put("wifi", SonarDeviceInfo.wifiName(context));
        deviceInfo.put("battery", SonarDeviceInfo.batteryInfo(context));
        deviceInfo.put("bluetooth", SonarDeviceInfo.bluetoothInfo());
        // Opens and reads from the microphone on every call (see microphoneStatus), so building
        // this map briefly uses the audio input.
        deviceInfo.put("micStatus", SonarDeviceInfo.microphoneStatus(context));
        deviceInfo.put("sensors", SonarDeviceInfo.sensorMaps(context));
        // A double-brace anonymous HashMap subclass; its instance initializer captures context,
        // which is why the parameter is final.
        deviceInfo.put("output", new HashMap<String, Object>() {{
            put("jackPlugged", isHeadsetPlugged(context));
            put("level", audioLevel(context));
        }});

        if (context.getResources() != null && context.getResources().getConfiguration() != null && context.getResources().getConfiguration().locale != null) {
            deviceInfo.put("locale", context.getResources().getConfiguration().locale.toString());
        }

        return deviceInfo;
    }


    /**
     * Appends one SensorReport per platform sensor. currentItem advances only after a successful
     * add, so indices stay contiguous. For example, with five sensors where the third throws, the
     * report gets indices 0 to 3 and that sensor is dropped.
     */
    private static void addSensors(Context context, SonarData.SonarReport.SonarReportBuilder builder) {
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        int currentItem = 0;
        for (Sensor sensor : deviceSensors) {
            try {
                // Compared by reference, so isDefault is true only when getDefaultSensor hands
                // back the same object as this list entry.
                boolean isDefault = mSensorManager.getDefaultSensor(sensor.getType()) == sensor;

                SonarData.SonarReport.SensorReport.SensorReportBuilder sBuilder = SonarData.SonarReport.SensorReport.newBuilder();
                SensorType sensorType = SensorType.fromCode(sensor.getType());
                // Sensor types that SensorType.fromCode does not know map to the label "unknown".
                String sensorKey =  sensorType != null ? sensorType.getLabel() :"unknown";
                sBuilder.setKey(sensorKey).setIsDefault(isDefault).setName(sensor.getName()).setType(sensor.getType()).setVendor(sensor.getVendor()).setVersion(sensor.getVersion()).setPower(sensor.getPower()).setResolution(sensor.getResolution()).setMinDelay(sensor.getMinDelay()).setMaximumRange(sensor.getMaximumRange());


                // The FIFO getters exist only from API 19 and the max-delay and reporting-mode
                // getters only from API 21, so older devices leave those fields unset.
                if (Build.VERSION.SDK_INT >= 19) {
                    sBuilder.setFifoMaxEventCount(sensor.getFifoMaxEventCount()).setFifoReservedEventCount(sensor.getFifoReservedEventCount());
                }

                if (Build.VERSION.SDK_INT >= 21) {
                    sBuilder.setMaxDelay(sensor.getMaxDelay()).setReportingMode(sensor.getReportingMode());
                }
                builder.addSensor(currentItem, sBuilder);
                currentItem++;
            } catch (Exception ignore) {

            }
        }
    }



    /**
     * Typed counterpart of bluetoothInfo. On any exception it only logs, so state, name and device
     * entries set before the failure remain and later ones are absent.
     */
    private static void addBluetoothDevices(SonarData.SonarReport.SonarReportBuilder builder) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            builder.setBluetoothState(bluetoothStateName(bluetoothAdapter.getState()));
            builder.setBluetoothDeviceName(bluetoothAdapter.getName() != null ? bluetoothAdapter.getName() : "");

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                int currentItem = 0;
                for (BluetoothDevice device : pairedDevices) {

                    SonarData.SonarReport.BluetoothDeviceReport.BluetoothDeviceReportBuilder bptm = SonarData.SonarReport.BluetoothDeviceReport.newBuilder();
                    bptm.setName(device.getName());
                    bptm.setAddress(device.getAddress());
                    // The post-increment gives entries indices 0, 1, 2 in the iteration order of
                    // the bonded set.
                    builder.addBluetoothDevice(currentItem++, bptm);
                }
            }
        } catch (Exception ex) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoSonar", "getBluetoothDevices exception = " + ex);
        }
    }


    /**
     * A smaller map for repeated sampling: identity, wifi, battery, bluetooth, microphone, audio
     * output and brightness, without the Build, time zone, carrier, package, sensor and locale
     * fields of collectDeviceInfo.
     */
    public static HashMap<String, Object> collectLightweightInfo(final Context context) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("idfa", OblenoSDK.getListenerID() != null ? OblenoSDK.getListenerID() : "");
        data.put("idfaEnabled", OblenoSDK.isIDFAEnabled());
        data.put("installationId", OblenoSDK.getInstallationID());
        data.put("wifi", SonarDeviceInfo.wifiName(context));
        data.put("battery", SonarDeviceInfo.batteryInfo(context));
        data.put("bluetooth", SonarDeviceInfo.bluetoothInfo());
        data.put("micStatus", SonarDeviceInfo.microphoneStatus(context));
        data.put("output", new HashMap<String, Object>() {{
            put("jackPlugged", isHeadsetPlugged(context));
            put("level", audioLevel(context));
        }});
        data.put("brightness", SonarDeviceInfo.screenBrightness(context));

        return data;
    }

    /**
     * Map form of addSensors. Unlike it, each sensor's map is added even when a getter throws, so
     * the list length always equals the sensor count, and a failing sensor yields a map holding
     * only the keys set before the exception.
     */
    public static List<Object> sensorMaps(Context context) {
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        List<Object> sensorMaps = new ArrayList<>(deviceSensors.size());

        for (Sensor sensor : deviceSensors) {
            Map<String, Object> sBuilder = new HashMap<>();
            try {
                boolean isDefault = mSensorManager.getDefaultSensor(sensor.getType()) == sensor;
                SensorType sensorType = SensorType.fromCode(sensor.getType());
                String sensorKey =  sensorType != null ? sensorType.getLabel() :"unknown";
                sBuilder.put("key", sensorKey);
                sBuilder.put("isDefault", isDefault);
                sBuilder.put("name", sensor.getName());
                sBuilder.put("type", sensor.getType());
                sBuilder.put("vendor", sensor.getVendor());
                sBuilder.put("version", sensor.getVersion());
                // Float readings are widened to double, so map consumers see one numeric type for
                // power, resolution and range.
                sBuilder.put("power", (double)sensor.getPower());
                sBuilder.put("resolution", (double)sensor.getResolution());
                sBuilder.put("minDelay", sensor.getMinDelay());
                sBuilder.put("maximumRange", (double)sensor.getMaximumRange());


                if (Build.VERSION.SDK_INT >= 19) {
                    sBuilder.put("fifoMaxEventCount", sensor.getFifoMaxEventCount());
                    sBuilder.put("fifoReservedEventCount", sensor.getFifoReservedEventCount());
                }

                if (Build.VERSION.SDK_INT >= 21) {
                    sBuilder.put("maxDelay", sensor.getMaxDelay());
                    sBuilder.put("reportingMode", sensor.getReportingMode());
                }
            } catch (Exception ignore) {

            }
            sensorMaps.add(sBuilder);
        }
        return sensorMaps;
    }

    /**
     * Groups the fractional charge level under "level" and the plug label under "status".
     */
    public static HashMap<String, Object> batteryInfo(Context context) {
        HashMap<String, Object> battery = new HashMap<>();
        battery.put("level", SonarDeviceInfo.batteryLevel(context));
        battery.put("status", SonarDeviceInfo.batteryPlugStatus(context));

        return battery;
    }

    /**
     * Reads the network operator name and the SIM country code. Null values become empty strings,
     * and the keys "name" and "country" are the ones collectReport reads.
     */
    public static HashMap<String, String> carrierInfo(final Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        HashMap<String, String> carrier = new HashMap<String, String>();
        String name = telephonyManager.getNetworkOperatorName();
        String country = telephonyManager.getSimCountryIso();
        carrier.put("name", name != null ? name : "");
        carrier.put("country", country != null ? country : "");

        return carrier;
    }

    /**
     * Reads the system brightness setting and returns 0 when the setting cannot be read or the
     * lookup throws.
     */
    public static int screenBrightness(final Context context) {
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
        }

        return brightness;
    }

    /**
     * Returns the installed versionCode of the host package, or -1 when the package lookup throws
     * NameNotFoundException.
     */
    public static int packageVersionCode(final Context context) {
        int version = -1;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    /**
     * Returns the current SSID only when Wi-Fi is enabled and the link is connected or obtaining
     * an address. Every other case, exceptions included, yields an empty string. The WifiManager
     * is taken from the application context.
     */
    public static String wifiName(final Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                if (wifiinfo != null) {
                    SupplicantState state = wifiinfo.getSupplicantState();
                    // The supplicant state is mapped to a coarser DetailedState so that two states
                    // can be tested instead of the many supplicant phases.
                    NetworkInfo.DetailedState ds = WifiInfo.getDetailedStateOf(state);
                    if (ds == NetworkInfo.DetailedState.CONNECTED ||
                                    ds == NetworkInfo.DetailedState.OBTAINING_IPADDR) {

                        return wifiinfo.getSSID();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoSonar", "getWifiName exception = " + ex);
        }

        return "";
    }

		@SuppressWarnings("deprecation")
		public static boolean isHeadsetPlugged(Context context){
    		boolean headPlugged = false;
    		try{
    			headPlugged = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    		}catch(Exception ignore){}
    		
    		return headPlugged;
    }
    
    /**
     * Lists the package name of every application that getInstalledApplications returns, in that
     * order. No exception is caught here.
     */
    public static List<String> installedPackageNames(Context context){
    	List<String> installedPackages = new ArrayList<String>();
    	PackageManager packageManager = context.getPackageManager();
    	List<ApplicationInfo> packs = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    	for(ApplicationInfo pack : packs){
    		installedPackages.add(pack.packageName);
    	}
    	
    	return installedPackages;
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, then divides level by
     * scale. For example, level 57 and scale 100 give 0.57. Missing extras or a zero scale return
     * 0.0, since the division would otherwise produce Infinity or NaN.
     */
    private static double batteryLevel(final Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if(level == -1 || scale == -1 || scale == 0) {
            return 0.0;
        }

        return ((double)level / (double)scale);
    }

    private static String batteryPlugStatus(final Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED defaults to -1 when absent, which matches no plug constant and so falls to
        // "unplugged".
        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if(status == BatteryManager.BATTERY_PLUGGED_AC ||
                status == BatteryManager.BATTERY_PLUGGED_USB ||
                status == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            return "BATTERY_PLUGGED_WIRELESS";
        } else {
            return "unplugged";
        }
    }

    /**
     * Returns the music stream volume as a fraction of its maximum, so 6 out of 15 gives 0.4.
     */
    private static double audioLevel(final Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxAudioLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentAudioLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        return ((double)currentAudioLevel / (double)maxAudioLevel);
    }

    /**
     * Returns 2 when RECORD_AUDIO is not granted. Otherwise it briefly records from the mic at
     * 44100 Hz mono 16-bit and returns 3 when a read yields data, or 1 when creating, starting or
     * reading the recorder fails.
     */
    private static int microphoneStatus(final Context context) {
        boolean audioRecordResult = false;

        // first check RECORD_AUDIO permission
        int permission = context.checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // permission is granted check if we can use microphone

            int SAMPLE_RATE = 44100;
            AudioRecord audioRecord = null;
            try {
                // The minimum buffer size is reused both as the recorder buffer and as the length
                // of the short array read below.
                final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize);

                // If startRecording throws, the recorder is released and nulled here, which makes
                // the read step below skip.
                try {
                    audioRecord.startRecording();
                } catch (Exception e) {
                    audioRecord.release();
                    audioRecord = null;
                    audioRecordResult = false;
                }

                short data[] = new short[minBufferSize];

                if (audioRecord != null) {
                    final int readSize = audioRecord.read(data, 0, minBufferSize);
                    // A read returning 0 or ERROR_INVALID_OPERATION counts as failure; any other
                    // return value marks the microphone as usable.
                    if (readSize == AudioRecord.ERROR_INVALID_OPERATION || readSize == 0) {
                        audioRecordResult = false;
                    } else {
                        audioRecordResult = true;
                    }
                }
            } catch (Exception eR) {
                audioRecordResult = false;
            } finally {
                // Releases the recorder on every path. An exception from release, including a call
                // on a recorder already set to null, is swallowed so that the status code is still
                // returned.
                try {
                    audioRecord.release();
                    audioRecord = null;
                } catch (Exception err) {
                }
            }

            // launching Audio Record failed. It is possible because of no permission to use Microphone, Microphone is being used by another application or any other problem
            return (!audioRecordResult) ? 1 : 3;
        }

        // permission is not granted
        return 2;
    }

}
