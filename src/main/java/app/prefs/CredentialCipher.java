/*
 * Encrypts and decrypts files and strings with AES under one fixed key built from Constants.bytes.
 * The static file methods build their own Key and Cipher on each call, while the string methods
 * share the instance's pair and re-initialise the Cipher before each use. encryptFile replaces the
 * file's contents with ciphertext, and decryptFile returns plaintext without writing. When the
 * file methods fail, they log to Crashlytics and AnalyticsTracker and return null; the string
 * methods pass crypto exceptions to the caller.
 */
package app.prefs;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import app.analytics.AnalyticsTracker;
import app.common.Constants;

public class CredentialCipher {

    /**
     * Every method uses this key material, so data encrypted by one method can be decrypted by any
     * other; Cipher.init rejects it unless its length is a valid AES key size.
     */
    private static final byte[] keyBytes = Constants.bytes;
    private Key key;
    private Cipher cipher;

    /**
     * Exceptions here are only printed, so if Cipher.getInstance fails, the cipher stays null and
     * both string methods then throw NullPointerException.
     */
    public CredentialCipher() {
        try {
            key = createKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e1) {
            e1.printStackTrace();
        }
    }

    private static Key createKey() {
        return new SecretKeySpec(keyBytes, "AES");
    }


    public static byte[] decryptFile(File fileToBeEncrypted) {
        Key key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The buffer is sized from the file length and filled by a single read; if that read
            // fails, the error is logged and doFinal still runs on the buffer.
            byte[] inputBytes = new byte[(int) fileToBeEncrypted.length()];
            try {
                FileInputStream inputStream = new FileInputStream(fileToBeEncrypted);
                inputStream.read(inputBytes);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            // Input not produced under this key makes doFinal throw; the outer catch logs the
            // error and the method returns null.
            byte[] outputBytes = cipher.doFinal(inputBytes);
            return outputBytes;
        } catch (Exception e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "decrypt credentials", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] encryptFile(File fileToBeEncrypted) {
        Key key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = null;
        byte[] encryptedData = null;
        try {
            byte[] fileData = readFileBytes(fileToBeEncrypted);
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptedData = cipher.doFinal(fileData);

            // Writes back to the same path; encryptedData is already set, so a failure while
            // writing still returns the ciphertext.
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(fileToBeEncrypted.getPath()));
            stream.write(encryptedData);
            stream.flush();
            stream.close();

        } catch (Exception e) {
            Crashlytics.logException(e);
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "encrypt credentials", e.toString());
            e.printStackTrace();
        }
        return encryptedData;
    }

    /**
     * Reads until the buffer is full; with a 100-byte file and a first read of 60 bytes, the loop
     * copies the next 40 bytes in at offset 60.
     */
    private static byte[] readFileBytes(File file) throws IOException {
        byte[] buffer = new byte[(int) file.length()];
        byte[] temp = new byte[buffer.length];
        FileInputStream inputStream = new FileInputStream(file);
        try {
            int read = inputStream.read(buffer, 0, buffer.length);

            // keep reading until the whole file is in the buffer
            if (read < buffer.length) {
                int remainingBytes = buffer.length - read;
                while (remainingBytes > 0) {
                    read = inputStream.read(temp, 0, remainingBytes);
                    System.arraycopy(temp, 0, buffer, buffer.length - remainingBytes, read);
                    remainingBytes -= read;
                }
            }

        } catch (final IOException e) {
            throw e;
        } finally {
            inputStream.close();
        }

        return buffer;
    }

    /**
     * Reverses encryptString: it decodes with TrackerConfig.decode, decrypts, and builds the
     * String with the platform default charset, which matches getBytes there. Each call re-inits
     * the shared Cipher, so one instance must not be used by two threads at once.
     */
    public String decryptString(String code) throws InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decodedValue = TrackerConfig.decode(code);
        byte[] decryptedValue = cipher.doFinal(decodedValue);
        String decryptedValue64 = new String(decryptedValue);
        return decryptedValue64;
    }

    public String encryptString(String str) throws InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Null is treated as an empty string, so decryptString on the result gives "" rather than
        // null.
        str = str == null ? "" : str;
        byte[] encVal = cipher.doFinal(str.getBytes());
        String encryptedValue64 = TrackerConfig.encode(encVal);
        return encryptedValue64;
    }
}
