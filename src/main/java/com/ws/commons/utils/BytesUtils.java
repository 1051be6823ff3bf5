/*
 * Static helpers that turn primitives, strings and hex text into byte arrays and back. Byte order
 * depends on the method. char, short, int (getBytes and getBytesLL), float and the unsigned
 * writers put the low byte first. long, double and getBytesLH put the high byte first. Each reader
 * uses the same order as its matching writer. Most writers come in pairs: one form allocates a
 * fresh array and delegates to an offset form that writes into the caller's array. Bounds are left
 * to Java's array checks.
 */
package com.ws.commons.utils;

import java.io.UnsupportedEncodingException;

public class BytesUtils {

    /**
     * Widths in bytes, from the JDK bit sizes divided by 8; for example Integer.SIZE 32 / 8 gives
     * INT_BYTES_SIZE 4.
     */
    public static final int BYTE_BYTES_SIZE = Byte.SIZE / Byte.SIZE;

    public static final int SHORT_BYTES_SIZE = Short.SIZE / Byte.SIZE;

    public static final int CHAR_BYTES_SIZE = Character.SIZE / Byte.SIZE;

    public static final int INT_BYTES_SIZE = Integer.SIZE / Byte.SIZE;

    public static final int LONG_BYTES_SIZE = Long.SIZE / Byte.SIZE;

    /**
     * Boolean has no SIZE constant, so the byte width is reused, giving 1.
     */
    public static final int BOOLEAN_BYTES_SIZE = Byte.SIZE / Byte.SIZE;

    public static final int FLOAT_BYTES_SIZE = Float.SIZE / Byte.SIZE;

    public static final int DOUBLE_BYTES_SIZE = Double.SIZE / Byte.SIZE;


    /**
     * 字节数组转十六进制字符串
     *
     * @param src
     * @return
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // A null or zero-length input falls through to return null, not an empty string.
        if (src != null && src.length > 0) {
            for (int i = 0; i < src.length; i++) {
                // Masking widens the signed byte to 0..255 so Integer.toHexString never yields a
                // sign-extended value; for example byte -1 becomes 255, which is "ff".
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                // Keeps every byte at exactly two lowercase digits; for example 0x0A gives "a",
                // which is padded to "0a".
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();


        }
        return null;
    }

    /**
     * Convert char to byte
     *
     * @param c char
     * @return byte
     */
    private static final byte charToByte(char c) {
        // Only uppercase hex digits are found, which is why hexStringToBytes uppercases first; any
        // other character gives indexOf -1, cast to byte 0xFF.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static byte[] getBytes(char data) {
        byte[] bytes = new byte[2];
        getBytes(data, bytes, 0);
        return bytes;
    }

    public static void getBytes(char data, byte[] bytes, int offset) {
        // Low byte first; the casts keep only 8 bits each, so 'A' (0x0041) becomes {0x41, 0x00},
        // the layout getChar reads back.
        bytes[offset] = (byte) (data);
        bytes[offset + 1] = (byte) (data >> 8);
    }

    public static byte[] getBytes(double data) {
        byte[] bytes = new byte[8];
        getBytes(data, bytes, 0);
        return bytes;
    }

    public static void getBytes(double data, byte[] bytes, int offset) {
        // The raw IEEE bits go through the long writer, so a double is stored high byte first,
        // matching getDouble via getLong.
        getBytes(Double.doubleToLongBits(data), bytes, offset);
    }

    public static byte[] getBytes(float data) {
        byte[] bytes = new byte[4];
        getBytes(data, bytes, 0);
        return bytes;
    }

    public static void getBytes(float data, byte[] bytes, int offset) {
        // The raw bits go through the int writer, so a float is stored low byte first, matching
        // getFloat.
        int intBits = Float.floatToIntBits(data);
        getBytes(intBits, bytes, offset);
    }

    public static final byte[] getBytes(int data) {
        // The plain int writer is the little-endian one, so getInt reads its output back.
        return getBytesLL(data);
    }

    public static final void getBytes(int data, byte[] bytes, int offset) {
        getBytesLL(data, bytes, offset);
    }

    public static final byte[] getBytesLL(int data) {
        byte[] targets = new byte[4];
        getBytesLL(data, targets, 0);
        return targets;
    }

    public static final void getBytesLL(int data, byte[] bytes, int offset) {
        // Low byte at offset; for example 0x12345678 is written as 78 56 34 12.
        bytes[offset + 0] = (byte) (data & 0xff);
        bytes[offset + 1] = (byte) ((data >> 8) & 0xff);
        bytes[offset + 2] = (byte) ((data >> 16) & 0xff);
        // The unsigned shift leaves only the top 8 bits, so no mask is needed.
        bytes[offset + 3] = (byte) (data >>> 24);
    }

    public static final byte[] getBytesLH(int data) {
        byte[] targets = new byte[4];
        getBytesLH(data, targets, 0);
        return targets;
    }

    public static final void getBytesLH(int data, byte[] bytes, int offset) {
        // Reverse of getBytesLL: the high byte goes at offset, so 0x12345678 is written as 12 34
        // 56 78.
        bytes[offset + 3] = (byte) (data & 0xff);
        bytes[offset + 2] = (byte) ((data >> 8) & 0xff);
        bytes[offset + 1] = (byte) ((data >> 16) & 0xff);
        bytes[offset + 0] = (byte) (data >>> 24);
    }

    public static byte[] getBytes(long data) {
        byte[] bytes = new byte[8];
        getBytes(data, bytes, 0);
        return bytes;
    }

    public static void getBytes(long data, byte[] bytes, int offset) {
        // High byte at offset+0 and low byte at offset+7; for example 1L is written as seven zero
        // bytes followed by 01.
        bytes[offset + 7] = (byte) (data & 0xff);
        bytes[offset + 6] = (byte) ((data >> 8) & 0xff);
        bytes[offset + 5] = (byte) ((data >> 16) & 0xff);
        bytes[offset + 4] = (byte) ((data >> 24) & 0xff);
        bytes[offset + 3] = (byte) ((data >> 32) & 0xff);
        bytes[offset + 2] = (byte) ((data >> 40) & 0xff);
        bytes[offset + 1] = (byte) ((data >> 48) & 0xff);
        bytes[offset + 0] = (byte) ((data >> 56) & 0xff);
    }

    public static byte[] getBytes(short data) {
        byte[] bytes = new byte[2];
        getBytes(data, bytes, 0);
        return bytes;
    }

    public static void getBytes(short data, byte[] bytes, int offset) {
        bytes[offset + 0] = (byte) (data & 0xff);
        // The short is sign-extended to int before shifting, and the 0xff00 mask removes those
        // extra bits; for example (short)-2 = 0xFFFE gives {FE, FF}.
        bytes[offset + 1] = (byte) ((data & 0xff00) >> 8);
    }

    public static final byte[] getBytes(String string, String charset) {
        try {
            // An unknown charset name gives null rather than an exception.
            return string.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static final void getBytes(String string, String charset, byte[] bytes, int offset) throws UnsupportedEncodingException {
        getBytes(string, charset, bytes, offset, -1);
    }

    public static final void getBytes(String string, String charset, byte[] bytes, int offset, int length) throws UnsupportedEncodingException {
        byte[] temp = string.getBytes(charset);
        // A negative length means copy the whole encoding.
        if (length < 0) {
            length = temp.length;
        } else {
            // At most min(encoded length, length) bytes are copied, and the rest of the target is
            // left untouched; for example "ab" with length 5 writes only 2 bytes.
            length = temp.length < length ? temp.length : length;
        }

        for (int i = 0; i < length; i++) {
            bytes[offset + i] = temp[i];
        }
    }

    public static char getChar(byte[] bytes) {
        return getChar(bytes, 0);
    }

    public static char getChar(byte[] bytes, int offset) {
        // Little-endian. The 0xff00 mask clears sign-extended bits of the shifted high byte.
        return (char) ((0xff & bytes[offset + 0]) | (0xff00 & (bytes[offset + 1] << 8)));
    }

    public static double getDouble(byte[] bytes) {
        long l = getLong(bytes);
        return Double.longBitsToDouble(l);
    }

    public static float getFloat(byte[] data) {
        return getFloat(data, 0);
    }

    public static float getFloat(byte[] data, int offset) {
        // Assembles the int bits low byte first. Widening sign-extends each byte, so each
        // following mask clears those high bits before the next byte is ORed in.
        int l = data[offset + 0];
        l &= 0xff;
        // Compound |= narrows the long result back to int, which also drops any bits above 31 from
        // the last byte.
        l |= ((long) data[offset + 1] << 8);
        l &= 0xffff;
        l |= ((long) data[offset + 2] << 16);
        l &= 0xffffff;
        l |= ((long) data[offset + 3] << 24);
        return Float.intBitsToFloat(l);
    }

    public static final int getInt(byte[] data) {
        return getInt(data, 0);
    }

    public static final int getInt(byte[] data, int offset) {
        // Little-endian. Each term is masked to its own 8-bit lane, so negative bytes don't spill;
        // for example {78,56,34,12} gives 0x12345678.
        return (data[offset + 3] << 24) & 0xff000000 |
                (data[offset + 2] << 16) & 0xff0000 |
                (data[offset + 1] << 8) & 0xff00 |
                (data[offset + 0]) & 0xff;
    }

    public static long getLong(byte[] bytes) {
        return getLong(bytes, 0);
    }

    public static long getLong(byte[] bytes, int offset) {
        // Big-endian. Each byte is widened to long, shifted and masked to its lane, so a negative
        // byte's sign bits never reach higher lanes.
        return (0xffL & (long) bytes[offset + 7]) |
                (0xff00L & ((long) bytes[offset + 6] << 8)) |
                (0xff0000L & ((long) bytes[offset + 5] << 16)) |
                (0xff000000L & ((long) bytes[offset + 4] << 24)) |
                (0xff00000000L & ((long) bytes[offset + 3] << 32)) |
                (0xff0000000000L & ((long) bytes[offset + 2] << 40)) |
                (0xff000000000000L & ((long) bytes[offset + 1] << 48)) |
                (0xff00000000000000L & ((long) bytes[offset + 0] << 56));
    }

    public static short getShort(byte[] bytes) {
        return getShort(bytes, 0);
    }

    public static short getShort(byte[] bytes, int offset) {
        return (short) ((0xff & bytes[offset + 0]) | (0xff00 & (bytes[offset + 1] << 8)));
    }

    /**
     * 取得字符串
     *
     * @param data
     * @return
     */
    public static final String getString(byte[] data, String charset) {
        try {
            int index = data.length;
            // Scans back from the end past trailing zero bytes. Interior zeros are kept, and
            // all-zero or empty data leaves index at -1, which gives an empty string. For example
            // {0x61, 0x62, 0, 0} decodes only 2 bytes.
            while (--index >= 0 && data[index] == 0) {
                ;
            }
            // An unknown charset gives null.
            return new String(data, 0, index + 1, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static final String getString(byte[] data, String charset, int offset, int length) {
        try {
            int index = length;
            // The same trailing-zero trim as above, limited to the window offset..offset+length-1.
            while (--index >= 0 && data[offset + index] == 0) {
                ;
            }
            return new String(data, offset, index + 1, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Convert hex string to byte[]
     *
     * @param hexString the hex string
     * @return byte[]
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Null or empty input gives null, like bytesToHexString.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Integer division drops an odd trailing character; for example "ABC" decodes only "AB"
        // into 1 byte.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // High nibble shifted 4 left, ORed with the low nibble; for example "1F" gives 1<<4 |
            // 15 = 0x1F.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * 拷贝字节数组
     *
     * @param bytesArray 字节数组
     * @return 新字节数组
     */
    public static final byte[] mergeA(byte[]... bytesArray) {
        // First pass sums the lengths so the result is allocated once; no arguments gives an empty
        // array.
        int t_size = 0;
        for (byte[] b : bytesArray) {
            t_size += b.length;
        }

        byte[] d = new byte[t_size];
        t_size = 0;
        // Second pass copies each array in argument order, reusing t_size as the write cursor.
        for (byte[] b : bytesArray) {
            System.arraycopy(b, 0, d, t_size, b.length);
            t_size += b.length;
        }

        return d;
    }

    /**
     * 拷贝字节数组
     *
     * @param bytesArray 字节数组
     * @return 新字节数组
     */
    public static final byte[] mergeB(byte[]... bytesArray) {
        int t_size = 0;
        for (byte[] b : bytesArray) {
            t_size += b.length;
        }

        byte[] d = new byte[t_size];
        t_size = 0;
        // Same result as mergeA, but copied byte by byte instead of with System.arraycopy.
        for (byte[] temp : bytesArray) {
            int temp_length = temp.length;
            for (int b_index = 0; b_index < temp_length; b_index++) {
                d[t_size++] = temp[b_index];
            }
        }

        return d;
    }

    /**
     * 获取子字节数组
     *
     * @param bytes
     * @param offset
     * @param length
     * @return
     */
    public static final byte[] subBytes(byte[] bytes, int offset, int length) {
        byte[] bs = new byte[length];
        // Copies bytes[offset .. offset+length-1]; a range past either end throws
        // ArrayIndexOutOfBoundsException.
        for (int i = offset; i < offset + length; i++) {
            bs[i - offset] = bytes[i];
        }
        return bs;
    }

    /**
     * 无符号Byte转字节
     *
     * @param data
     * @return
     */
    public static final byte[] getUnsignedByteBytes(short data) {
        byte[] bytes = new byte[Byte.SIZE / Byte.SIZE];
        getUnsignedByteBytes(data, bytes, 0);
        return bytes;
    }

    /**
     * 无符号Byte转字节
     *
     * @param data
     * @param bytes
     * @param offset
     */
    public static final void getUnsignedByteBytes(short data, byte[] bytes, int offset) {
        // Keeps only the low 8 bits, so values 0..255 round-trip through getUnsignedByte; for
        // example 200 is stored as 0xC8 and read back as 200.
        bytes[offset + 0] = (byte) (data);
    }

    /**
     * 无符号Short转字节
     *
     * @param data
     * @return
     */
    public static final byte[] getUnsignedShortBytes(int data) {
        byte[] bytes = new byte[Short.SIZE / Byte.SIZE];
        getUnsignedShortBytes(data, bytes, 0);
        return bytes;
    }

    /**
     * 无符号Short转字节
     *
     * @param data
     * @param bytes
     * @param offset
     */
    public static final void getUnsignedShortBytes(int data, byte[] bytes, int offset) {
        // Low byte first, so values 0..65535 round-trip via getShort then getUnsignedShort.
        bytes[offset + 0] = (byte) (data & 0xff);
        bytes[offset + 1] = (byte) ((data >> 8) & 0xff);
    }

    /**
     * 无符号Int转字节
     *
     * @param data
     * @return
     */
    public static final byte[] getUnsignedIntBytes(long data) {
        byte[] bytes = new byte[Integer.SIZE / Byte.SIZE];
        getUnsignedIntBytes(data, bytes, 0);
        return bytes;
    }

    /**
     * 无符号Int转字节
     *
     * @param data
     * @param bytes
     * @param offset
     */
    public static final void getUnsignedIntBytes(long data, byte[] bytes, int offset) {
        // Same layout as getBytesLL, so values 0..4294967295 round-trip via getInt then
        // getUnsignedInt.
        bytes[offset + 0] = (byte) (data & 0xff);
        bytes[offset + 1] = (byte) ((data >> 8) & 0xff);
        bytes[offset + 2] = (byte) ((data >> 16) & 0xff);
        bytes[offset + 3] = (byte) ((data >> 24) & 0xff);

    }

    /**
     * 获取无符号Byte
     *
     * @param data
     * @return
     */
    public static final short getUnsignedByte(byte data) {
        // Masking removes the sign; for example (byte)-1 gives 255.
        return (short) (data & 0xff);
    }

    /**
     * 获取无符号Short
     *
     * @param data
     * @return
     */
    public static final int getUnsignedShort(short data) {
        // For example (short)-1 gives 65535.
        return (int) (data & 0xffff);
    }

    /**
     * 获取无符号Int
     *
     * @param data
     * @return
     */
    public static final long getUnsignedInt(int data) {
        // The long mask widens before masking, so -1 gives 4294967295 instead of staying negative.
        return (long) (data & 0xffffffffl);
    }
}
