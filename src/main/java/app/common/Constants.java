/*
 * Holds one public static 16-byte array that any class in the program can read as Constants.bytes.
 */
package app.common;

public final class Constants {

    public final static byte[] bytes = new byte[] {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
    };
}
