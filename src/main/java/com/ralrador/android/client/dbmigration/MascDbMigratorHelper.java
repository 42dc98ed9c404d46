package com.ralrador.android.client.dbmigration;

import java.nio.ByteBuffer;

/**
 * A class of helpful static methods for encoding and decoding database data types.
 */
public class MascDbMigratorHelper {

    /**
     * Encode a short integer value to a binary representation using big
     * endian value encoding. The most significant bits will always be
     * at the lowest addresses.
     *
     * @param aShort The short integer value to encode.
     */
    public static byte[] shortToBytes(short aShort) {
        // Two bytes, high byte first: (short) 258 gives {0x01, 0x02}.
        return ByteBuffer.allocate(Short.SIZE / Byte.SIZE).putShort(aShort).array();
    }

    /**
     * Encode an integer value to a binary representation using big endian
     * value encoding. The most significant bits will always be
     * at the lowest addresses.
     *
     * @param aInt The integer value to encode.
     */
    public static byte[] intToBytes(int aInt) {
        // Four bytes, high byte first: 1 gives {0x00, 0x00, 0x00, 0x01}.
        return ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(aInt).array();
    }

    /**
     * Encode a long integer value to a binary representation using big
     * endian value encoding. The most significant bits will always be
     * at the lowest addresses.
     *
     * @param aLong The long integer value to encode.
     */
    public static byte[] longToBytes(long aLong) {
        // Eight bytes, high byte first: 1L gives seven zero bytes followed by 0x01.
        return ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(aLong).array();
    }

    /**
     * Encode a floating point value to a binary representation
     * using big endian value encoding. The most significant bytes will
     * always be at the lowest addresses.
     *
     * @param aFloat The floating point value to encode.
     */
    public static byte[] floatToBytes(float aFloat) {
        // The four IEEE 754 bytes, high byte first: 1.0f gives {0x3F, 0x80, 0x00, 0x00}.
        return ByteBuffer.allocate(Float.SIZE / Byte.SIZE).putFloat(aFloat).array();
    }

    /**
     * Encode a double precision floating point value to a binary
     * representation using big endian value encoding. The most significant
     * bytes will always be at the lowest addresses.
     *
     * @param aDouble The double precision floating point value to encode.
     */
    public static byte[] doubleToBytes(double aDouble) {
        // The eight IEEE 754 bytes, high byte first: 1.0 gives 0x3F, 0xF0, then six zero bytes.
        return ByteBuffer.allocate(Double.SIZE / Byte.SIZE).putDouble(aDouble).array();
    }

    /**
     * Encode a Byte value to a binary representation
     *
     * @param aByte The Byte value to encode.
     */
    public static byte[] byteToBytes(Byte aByte) {
        // Always returns a one-byte array. A null Byte throws NullPointerException when it is
        // unboxed.
        return ByteBuffer.allocate(Byte.SIZE / Byte.SIZE).put(aByte).array();
    }

    /**
     * Encode a boolean value to its binary representation.
     *
     * @param aBool The boolean value to encode.
     */
    public static byte[] booleanToBytes(boolean aBool) {
        // Always one byte, either 0 or 1, which bytesToBoolean reads back unchanged.
        return new byte[]{
                (byte) (aBool == false ? 0 : 1)
        };
    }

    /**
     * Decode an array of bytes as a boolean value.
     *
     * @param data The data array to decode.
     */
    public static boolean bytesToBoolean(byte[] data) {
        // Null or empty input decodes as false. Any non-zero first byte decodes as true, so {2} is
        // true, and bytes after the first are ignored.
        return data != null && data.length != 0 && data[0] != 0;
    }
}
