/*
 * Describes the device's active connection: whether one exists, whether it is mobile or Wi-Fi, a
 * label such as "3G" or "wifi", and whether it counts as high speed. The mobile generation comes
 * first from the platform's hidden TelephonyManager.getNetworkClass, called through reflection. If
 * that call fails in any way, a local table of network types is used instead. Every query reads
 * the active NetworkInfo afresh through the application context, so results follow the current
 * connection and nothing is cached.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkUtils {
    /**
     * Class codes 0 to 3 are used by the local table and expected from the reflective call; the
     * callers' switches treat any other code as unrecognised.
     */
    private static final int NETWORK_CLASS_UNKNOWN = 0;
    private static final int NETWORK_CLASS_2_G = 1;
    private static final int NETWORK_CLASS_3_G = 2;
    private static final int NETWORK_CLASS_4_G = 3;
    /**
     * Sentinel returned by getConnectedNetworkType when nothing is connected.
     */
    private static final int TYPE_NONE = -1;

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private NetworkUtils() {
        throw new AssertionError();
    }

    /**
     * Prefers the platform's own classification. Any exception falls back to the table below, so
     * NETWORK_TYPE_HSPA yields NETWORK_CLASS_3_G and an unlisted type yields
     * NETWORK_CLASS_UNKNOWN.
     */
    private static int getNetworkClassCompat(int networkType) {
        try {
            return invokeGetNetworkClass(networkType);
        } catch (Exception ignore) {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                case 19 /* TelephonyManager.NETWORK_TYPE_LTE_CA */:
                case 18 /* TelephonyManager.NETWORK_TYPE_IWLAN */:
                    return NETWORK_CLASS_4_G;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case 16 /* TelephonyManager.NETWORK_TYPE_GSM */:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case 11 /* TelephonyManager.NETWORK_TYPE_IDEN */:
                    return NETWORK_CLASS_2_G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case 17 /* TelephonyManager.NETWORK_TYPE_TD_SCDMA */:
                    return NETWORK_CLASS_3_G;
                default:
                    return NETWORK_CLASS_UNKNOWN;
            }
        }
    }

    public static String getOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperatorName();
        }
        // Returned only when the telephony service is unavailable.
        return "Unknown";
    }

    private static int invokeGetNetworkClass(int networkType)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Looks the method up by name on each call; the null receiver in invoke relies on it being
        // static, and if it is not, the resulting exception sends the caller to the fallback
        // table.
        Method getNetworkClass = TelephonyManager.class.getDeclaredMethod("getNetworkClass",
                int.class);
        if (!getNetworkClass.isAccessible()) {
            getNetworkClass.setAccessible(true);
        }
        // Unboxes the result as an int, which callers then compare against the NETWORK_CLASS codes
        // above.
        return (int) getNetworkClass.invoke(null, networkType);
    }


    /**
     * Mobile becomes "2G", "3G" or "4G" by class, and an unknown class is reported as "2G".
     * Ethernet is labelled "wifi" as well. No connection, any other type, or a class outside 0 to
     * 3 gives "Unknown".
     */
    public static String getConnectionType(Context context){
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info != null && info.isConnected()) {
            int type = info.getType();
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE: {
                    int networkClass = getNetworkClassCompat(getTelephonyNetworkType(context));
                    switch (networkClass) {
                        case NETWORK_CLASS_UNKNOWN:
                        case NETWORK_CLASS_2_G:
                            return "2G";
                        case NETWORK_CLASS_3_G:
                            return "3G";
                        case NETWORK_CLASS_4_G:
                            return "4G";
                    }
                    break;
                }
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_WIFI: {
                    return "wifi";
                }
            }
        }
        return "Unknown";
    }

    private static NetworkInfo getActiveNetworkInfo2(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which every caller checks before reading the type.
        return manager.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    private static int getTelephonyNetworkType(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkType();
    }

    @SuppressWarnings("deprecation")
    private static int getConnectedNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info != null && info.isConnected()) {
            return info.getType();
        }
        return TYPE_NONE;
    }

    public static boolean isConnected(Context context) {
        // True for any connected type, including ones that getConnectionType labels "Unknown".
        return NetworkUtils.getConnectedNetworkType(context) != TYPE_NONE;
    }

    /**
     * Mobile counts as high speed only at 3G or 4G class, so LTE passes and EDGE does not; Wi-Fi
     * and Ethernet always pass, and other connected types do not.
     */
    public static boolean isHighSpeedConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info == null || !info.isConnected()) {
            return false;
        }

        int type = info.getType();
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE: {
                int networkClass = getNetworkClassCompat(getTelephonyNetworkType(context));
                switch (networkClass) {
                    case NETWORK_CLASS_UNKNOWN:
                    case NETWORK_CLASS_2_G:
                        return false;
                    case NETWORK_CLASS_3_G:
                    case NETWORK_CLASS_4_G:
                        return true;
                }
                break;
            }
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI: {
                return true;
            }
        }
        return false;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        int type = info.getType();
        return type == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Checks TYPE_WIFI alone, so an Ethernet connection returns false here even though
     * getConnectionType labels it "wifi".
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        int type = info.getType();
        return type == ConnectivityManager.TYPE_WIFI;
    }
}
