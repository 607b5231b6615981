/*
 * Converts bytes to and from single-line Base64 text; NO_WRAP means no line breaks are added or
 * expected.
 */
package app.prefs;

import android.util.Base64;

/**
 * Base64 text for CredentialCipher's encrypted bytes.
 */
class TrackerConfig {

    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
