/*
 * Holds one fixed 16-byte array as a public static field that any class can read as
 * ByteConstants.payload.
 */
package app.bytes;

/**
 * The class is final, so nothing can extend it, and it has no instance state.
 */
public final class ByteConstants {

    // Fixed 16-byte constant table.
    public static final byte[] payload = new byte[]{
            (byte) 0x7c, (byte) 0xdf, (byte) 0x61, (byte) 0x78,
            (byte) 0xb6, (byte) 0x11, (byte) 0x9e, (byte) 0x30,
            (byte) 0x37, (byte) 0xd8, (byte) 0x33, (byte) 0x8b,
            (byte) 0x36, (byte) 0x60, (byte) 0x50, (byte) 0x07
    };
}
