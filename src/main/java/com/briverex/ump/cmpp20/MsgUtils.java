/*
 * Static helpers for fixed-width binary message fields. Strings are written zero-padded or cut to
 * a set length and read back with readFully in several charsets, and int, short and byte values
 * are converted to and from byte arrays at offsets. getLoginMd5 builds an MD5 authenticator from a
 * padded source address, nine NUL chars, a shared secret and a ten-digit MMddHHmmss timestamp from
 * getMMDDHHMMSS. getSeq hands out a cyclic sequence number from one static AtomicInteger shared by
 * all callers. The other helpers format Date values and timestamp strings, copy arrays, place or
 * read a 16-byte field at offset 85, and re-encode text between GB2312 and ISO8859-1.
 */
package com.briverex.ump.cmpp20;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class MsgUtils {

    public static String parseIP(String address) {
        int start = address.indexOf("/") + 1;
        int end = address.indexOf(":");
        String ip = address.substring(start, end);

        return ip;
    }

    /**
     * 格式化输出消息byte数组，一般用于调试
     * 
     * @param desc
     *            描述
     * @param data
     *            消息数据
     */
    public static void debugData(String desc, byte[] data) {
        System.out.println("消息总长:" + data.length + " " + desc);
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            int value = 0;
            value = data[i];
            // Java bytes are signed, so adding 256 maps -128..-1 onto 128..255; for example, -1
            // becomes 255 and prints as "ff".
            if (value < 0) {
                value = 256 + value;
            }
            String hexString = Integer.toHexString(value);
            hexString = hexString.length() == 1 ? "0" + hexString : hexString;
            System.out.print(hexString + "  ");
            // Count is bumped before the tests, so an extra gap follows every 4th byte and a line
            // break follows every 16th byte.
            if (++count % 4 == 0) {
                System.out.print("  ");
            }
            if (count % 16 == 0) {
                System.out.println();
            }
        }
        System.out.println();
    }

    /**
     * Counter shared by every getSeq call; because it starts at 0, the first call returns 1.
     */
    private static AtomicInteger seq = new AtomicInteger(0);

    /**
     * 获取连接序列号，循环累加
     * 
     * @return int 序列号
     */
    public static int getSeq() {
        // Once the counter holds Integer.MAX_VALUE it is reset to 0 and 0 is returned, so
        // single-threaded callers see 1, 2, ..., MAX_VALUE, 0, 1, ...
        if (seq.compareAndSet(Integer.MAX_VALUE, 0)) {
            return 0;
        }
        return seq.incrementAndGet();
    }

    /**
     * 获取当前时间 月日时分秒，注意：MM 月份, HH 24小时制 格式
     * 
     * @return String
     */
    public static String getMMDDHHMMSS() {
        // 以10进制表示时间，格式为10位MMddHHmmss
        // ,其中月份:01-12,日期:01-31,时:00-23, 分:00-59,秒:00-59

        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
        // Formats in the JVM default time zone. A new formatter is built on each call, since
        // SimpleDateFormat instances keep mutable state.
        Date da = new Date();
        String timeStr = sdf.format(da);
        return timeStr;
    }

    /**
     * Uses the current time from getMMDDHHMMSS as the timestamp. Returns the 16-byte MD5 digest,
     * or null after printing any caught exception.
     */
    public static byte[] getLoginMd5(String spid, String pwd) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int addr_length = spid.length();
            // A source shorter than 6 chars is right-padded with NUL chars to 6, so "1234" becomes
            // "1234\0\0". Longer sources are kept as they are.
            if (addr_length < 6) {
                for (int i = 0; i < 6 - addr_length; i++)
                    spid += (char) 0x00;
            }

            String timeStr = getMMDDHHMMSS(); // 当前时间

            // AuthenticatorSource (MD5) 的加密源为:
            // Source_Addr,9字节的0 ,shared secret（双方共享）,timestamp
            // timestamp：10位长度，如：0831183535
            String s = spid + (char) 0x00 + (char) 0x00 + (char) 0x00
                    + (char) 0x00 + (char) 0x00 + (char) 0x00 + (char) 0x00
                    + (char) 0x00 + (char) 0x00 // 9字节 0x00
                    + pwd + timeStr;

            // getBytes uses the platform default charset. For ASCII input each char, NULs
            // included, becomes one byte: a 6-char source, 9 NULs, an 8-char secret and a 10-digit
            // stamp give 33 bytes to hash.
            byte[] data = s.getBytes();
            byte result[] = md5.digest(data);
            return result;
        } catch (Exception ef) {
            ef.printStackTrace();
        }
        return null;
    }

    /**
     * Same digest as the two-argument form, but the caller supplies time_stamp, so it can place
     * that exact value in the message it sends.
     */
    public static byte[] getLoginMd5(String spid, String pwd, String time_stamp) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int addr_length = spid.length();
            if (addr_length < 6) {
                for (int i = 0; i < 6 - addr_length; i++)
                    spid += (char) 0x00;
            }

            // AuthenticatorSource (MD5) 的加密源为:
            // Source_Addr,9字节的0 ,shared secret（双方共享）,timestamp
            // timestamp：10位长度，如：0831183535
            String s = spid + (char) 0x00 + (char) 0x00 + (char) 0x00
                    + (char) 0x00 + (char) 0x00 + (char) 0x00 + (char) 0x00
                    + (char) 0x00 + (char) 0x00 // 9字节 0x00
                    + pwd + time_stamp;

            byte[] data = s.getBytes();
            byte result[] = md5.digest(data);
            return result;
        } catch (Exception ef) {
            ef.printStackTrace();
        }
        return null;
    }

    /**
     * 将字符串写入数据流，字符串不够则补0，超出截断
     * 
     * @param dos
     *            数据流
     * @param s
     *            字符串，若为null或为空，则写入len个0
     * @param len
     *            字符串长度
     * @throws IOException
     *             写入错误
     */
    public static void writeString(DataOutputStream dos, String s, int len)
            throws IOException {
        // A negative len is treated as an unsigned byte, so a length byte 0xA0 read as -96 becomes
        // 160.
        if (len < 0) {
            len = 256 + len;
        }

        if (s == null) {
            s = "";
        }

        byte[] data = s.getBytes();
        // For a len of 0 or more, exactly len bytes are written. Shorter data is followed by zero
        // bytes, and longer data is cut to its first len bytes, which can split a multi-byte char.
        if (data.length <= len) {
            dos.write(data);
            for (int i = data.length; i < len; i++) {
                dos.writeByte(0);
            }
        } else {
            dos.write(data, 0, len);
        }
    }

    /**
     * 从数据流读取字符串
     * 
     * @param dis
     *            数据流
     * @param len
     *            长度
     * @return String 字符串
     * @throws IOException
     *             读出错误
     */
    public static String readString(DataInputStream dis, int len)
            throws IOException {
        if (len < 0) {
            len = 256 + len;
        }

        byte[] data = new byte[len];

        // readFully blocks until all len bytes arrive, and throws EOFException if the stream ends
        // first.
        dis.readFully(data, 0, len);

        String s = new String(data);
        // trim strips chars at or below ' ', which removes the NUL padding that writeString adds,
        // so "ab\0\0" reads back as "ab".
        s = s.trim();
        return s;
    }

    /**
     * 从数据流中读取字符串
     * 
     * @param dis
     *            数据流
     * @param len
     *            长度
     * @return 字符串
     * @throws IOException
     *             异常
     */
    public static String readStringUCS2(DataInputStream dis, int len)
            throws IOException {
        if (len < 0) {
            len = 256 + len;
        }

        byte[] data = new byte[len];

        dis.readFully(data, 0, len);

        // Decodes as UTF-16 big-endian without a byte-order mark, two bytes per char. trim then
        // removes NUL padding.
        String s = new String(data, "UnicodeBigUnmarked"); // 适用于西文和中文

        s = s.trim();
        return s;
    }

    /**
     * 从数据流中读取字符串
     * 
     * @param dis
     *            数据流
     * @param len
     *            长度
     * @return 字符串
     * @throws IOException
     *             异常
     */
    public static String readStringASCII(DataInputStream dis, int len)
            throws IOException {
        if (len < 0) {
            len = 256 + len;
        }

        byte[] data = new byte[len];

        dis.readFully(data, 0, len);

        // Decoded as GBK with no trim, so any NUL padding stays in the returned string.
        String s = new String(data, "GBK");

        return s.toString();
    }

    public static String readStringBytes(DataInputStream dis, int len,
            String encoding) throws IOException {
        if (len < 0) {
            len = 256 + len;
        }

        byte[] data = new byte[len];

        dis.readFully(data, 0, len);

        // Decodes with the caller's charset and, unlike readString, keeps padding bytes.
        return new String(data, 0, data.length, encoding);
    }

    /**
     * 从byte数组读取int，大端法，高位字节为数组前面，以下同理 byte数组长度必须大于等于4
     * 
     * @param buf
     *            byte数组
     * @return int 结果
     */
    public static int bytes2Int(byte[] buf) {
        return bytes2Int(buf, 0, 4);
    }

    /**
     * 从byte数组offset位置读取int，大端法，高位字节为数组前面，以下同理 byte数组长度必须大于等于offset+4
     * 
     * @param buf
     *            byte数组
     * @param offset
     *            偏移量
     * @return int 结果
     */
    public static int bytes2Int(byte[] buf, int offset, int len) {
        // A null buffer, a bad offset or len, or a range past the end returns 0 instead of
        // throwing, so a real 0 and a rejected call look the same.
        if (buf == null || offset < 0 || offset + len > buf.length) {
            return 0;
        }
        if (len < 4) {
            return 0;
        }
        // Reads exactly 4 bytes big-endian, whatever larger len is passed. {00,00,01,02} gives
        // 258, and {ff,ff,ff,ff} overflows to -1.
        int ret = 0;
        int temp = buf[offset + 0] & 0xff;
        ret = ret * 256 + temp;
        temp = buf[offset + 1] & 0xff;
        ret = ret * 256 + temp;
        temp = buf[offset + 2] & 0xff;
        ret = ret * 256 + temp;
        temp = buf[offset + 3] & 0xff;
        ret = ret * 256 + temp;
        return ret;
    }

    /**
     * 从byte数组offset位置读取int，小端法，高位字节为数组后面，以下同理。 byte数组长度必须大于等于offset+4
     * 
     * @param buf
     *            byte数组
     * @param offset
     *            偏移量
     * @return int 结果
     */
    public static int bytes2Int1(byte[] buf, int offset, int len) {
        if (buf == null || offset < 0 || offset + len > buf.length) {
            return 0;
        }
        if (len < 4) {
            return 0;
        }
        int ret = 0;
        // Little-endian: buf[offset] is the lowest byte, so {02,01,00,00} gives 258. This reads
        // back what int2Bytes writes.
        int temp = buf[offset + 3] & 0xff;
        ret = ret * 256 + temp;
        temp = buf[offset + 2] & 0xff;
        ret = ret * 256 + temp;
        temp = buf[offset + 1] & 0xff;
        ret = ret * 256 + temp;
        temp = buf[offset] & 0xff;
        ret = ret * 256 + temp;
        return ret;
    }

    /**
     * 从byte数组读取short
     * 
     * @param buf
     *            byte数组
     * @return short 结果
     */
    public static short bytes2Short(byte[] buf) {
        return bytes2Short(buf, 0, 2);
    }

    /**
     * 从byte数组offset位置读取short
     * 
     * @param buf
     *            byte数组
     * @param offset
     *            偏移量
     * @return short 结果
     */
    public static short bytes2Short(byte[] buf, int offset, int len) {
        if (buf == null || offset < 0 || offset + len > buf.length) {
            return 0;
        }
        if (len < 2) {
            return 0;
        }
        short ret = 0;
        // Reads buf[offset+1] as the high byte and buf[offset] as the low byte (little-endian), so
        // {02,01} gives 0x0102 = 258. This order is the reverse of bytes2Int.
        short temp = (short) (buf[offset + 1] & 0xff);
        ret = (short) (ret * 256 + temp);
        temp = (short) (buf[offset] & 0xff);
        ret = (short) (ret * 256 + temp);
        return ret;
    }

    /**
     * 从byte数组读取byte
     * 
     * @param buf
     *            byte数组
     * @return byte 结果
     */
    public static byte bytes2Byte(byte[] buf) {
        return bytes2Byte(buf, 0, 1);
    }

    /**
     * 从byte数组offset位置读取byte
     * 
     * @param buf
     *            byte数组
     * @param offset
     *            偏移量
     * @return byte 结果
     */
    public static byte bytes2Byte(byte[] buf, int offset, int len) {
        if (buf == null || offset < 0 || offset + len > buf.length) {
            return 0;
        }
        if (len < 1) {
            return 0;
        }
        // Returns the byte at offset unchanged; a len above 1 is only checked against the array
        // bounds.
        return buf[offset];
    }

    /**
     * 将int转为byte数组
     * 
     * @param value
     *            int
     * @return byte[] byte数组
     */
    public static byte[] int2Bytes(int value) {
        // Writes the lowest byte first, so 258 gives {02,01,00,00}. A negative value yields its
        // two's-complement bytes, because the shifts on the long are arithmetic.
        long rest = value;
        byte result[] = new byte[4];
        result[0] = (byte) (rest & 0xFF);
        rest >>= 8;
        result[1] = (byte) (rest & 0xFF);
        rest >>= 8;
        result[2] = (byte) (rest & 0xFF);
        rest >>= 8;
        result[3] = (byte) (rest & 0xFF);
        return result;
    }

    public static byte[] short2Bytes(short value) {
        // Only the magnitude is kept, written low byte first, so 258 and -258 both give {02,01}.
        // -32768 has magnitude 32768 and gives {00,80}.
        int magnitude = 0;
        if (value > 0) {
            magnitude = value;
        } else {
            magnitude = value * (-1);
        }
        byte result[] = new byte[2];
        result[0] = (byte) (magnitude % 256);
        magnitude /= 256;
        result[1] = (byte) (magnitude % 256);
        return result;

    }

    public static byte[] byte2Bytes(byte value) {
        byte[] result = new byte[1];
        result[0] = value;
        return result;
    }

    /**
     * Adding 100 and dropping the first digit zero-pads each field to two digits: month index 2
     * gives 103, which becomes "03". The result reads yyyyMMdd HHmmss, built with the deprecated
     * Date getters in the default time zone.
     */
    public static String date2String(Date time) {
        String year = "" + (time.getYear() + 1900);
        String month = "" + (time.getMonth() + 1 + 100);
        String date = "" + (time.getDate() + 100);
        String hour = "" + (time.getHours() + 100);
        String minute = "" + (time.getMinutes() + 100);
        String second = "" + (time.getSeconds() + 100);

        String s = year + month.substring(1) + date.substring(1) + " "
                + hour.substring(1) + minute.substring(1) + second.substring(1);
        return s;
    }

    /**
     * Copies the first min(src.length, dest.length) bytes and leaves the rest of dest untouched. A
     * null array on either side does nothing.
     */
    public static void CopyBytes(byte[] src, byte[] dest) {
        if (src == null || dest == null) {
            return;
        }
        int len = src.length;
        if (dest.length < len) {
            len = dest.length;
        }
        System.arraycopy(src, 0, dest, 0, len);
    }

    /**
     * Uses the same add-100 padding as date2String, with separators, giving yyyy-MM-dd HH:mm:ss.
     */
    public static String logdate2String(Date time) {
        String year = "" + (time.getYear() + 1900);
        String month = "" + (time.getMonth() + 1 + 100);
        String date = "" + (time.getDate() + 100);
        String hour = "" + (time.getHours() + 100);
        String minute = "" + (time.getMinutes() + 100);
        String second = "" + (time.getSeconds() + 100);

        String s = year + "-" + month.substring(1) + "-" + date.substring(1)
                + " " + hour.substring(1) + ":" + minute.substring(1) + ":"
                + second.substring(1);
        return s;
    }

    /**
     * Expects at least 14 chars laid out as yyyyMMddHHmmss and inserts separators; chars after
     * index 13 are ignored. A shorter non-empty string makes getChars throw
     * StringIndexOutOfBoundsException.
     */
    public static String String2Date(String time) {
        String year = "";
        String month = "";
        String date = "";
        String hour = "";
        String minute = "";
        String second = "";
        if (time == null || time.isEmpty()) {
            return "";
        }
        char[] c_temp = new char[2];
        char[] c_tempyear = new char[4];
        time.getChars(0, 4, c_tempyear, 0);
        year = String.valueOf(c_tempyear);
        time.getChars(4, 6, c_temp, 0);
        month = String.valueOf(c_temp);
        time.getChars(6, 8, c_temp, 0);
        date = String.valueOf(c_temp);
        time.getChars(8, 10, c_temp, 0);
        hour = String.valueOf(c_temp);
        time.getChars(10, 12, c_temp, 0);
        minute = String.valueOf(c_temp);
        time.getChars(12, 14, c_temp, 0);
        second = String.valueOf(c_temp);
        String s = year + "-" + month + "-" + date + " " + hour + ":" + minute
                + ":" + second;
        return s;
    }

    /**
     * Accepts date2String's layout: the char at index 8 (the space) is skipped, so the input needs
     * at least 15 chars.
     */
    public static String String2Date2(String time) {
        String year = "";
        String month = "";
        String date = "";
        String hour = "";
        String minute = "";
        String second = "";
        if (time == null || time.isEmpty()) {
            return "";
        }
        char[] c_temp = new char[2];
        char[] c_tempyear = new char[4];
        time.getChars(0, 4, c_tempyear, 0);
        year = String.valueOf(c_tempyear);
        time.getChars(4, 6, c_temp, 0);
        month = String.valueOf(c_temp);
        time.getChars(6, 8, c_temp, 0);
        date = String.valueOf(c_temp);
        time.getChars(9, 11, c_temp, 0);
        hour = String.valueOf(c_temp);
        time.getChars(11, 13, c_temp, 0);
        minute = String.valueOf(c_temp);
        time.getChars(13, 15, c_temp, 0);
        second = String.valueOf(c_temp);
        String s = year + "-" + month + "-" + date + " " + hour + ":" + minute
                + ":" + second;
        return s;
    }

    /**
     * Always copies 16 bytes into addlinkid starting at index 85. A shorter source is right-padded
     * with ASCII '0', and a longer one contributes only its first 16 bytes. When addlinkid has
     * fewer than 101 bytes, arraycopy's bounds check throws before copying, the exception is
     * swallowed, and addlinkid stays unchanged.
     */
    static void StrToLinkID(byte str[], byte[] addlinkid) {
        try {

            if ((str == null) || (addlinkid == null)) {
                return;
            }
            int len = str.length;
            int i = 0;
            if (len < 16) {
                byte[] padded = new byte[16];
                System.arraycopy(str, 0, padded, 0, len);
                for (i = len; i < 16; i++) {
                    padded[i] = 0x0030; // 补 '0'
                }
                str = padded;
                len = 16;
            } else {
                len = 16;
            }
            System.arraycopy(str, 0, addlinkid, 85, len);

        } catch (Exception e) {
        }
    }

    /**
     * 从 buffer 的 index+85 位置读取16个byte，按4个int转换为 link_id 字符串
     * 
     * @return link_id 字符串
     */
    public static String LinkIDToStr(byte buffer[], int index) {
        byte temp[] = new byte[16];
        int j = 0;
        String str = "";
        if ((str == null) || (buffer == null))
            return str;
        // Throws if buffer holds fewer than index + 101 bytes.
        System.arraycopy(buffer, index + 85, temp, 0, 16);
        // Each 4-byte group is decoded big-endian and its decimal value appended with no
        // separator. Sixteen '0' bytes (0x30) give 808464432 four times, and a group with its top
        // bit set adds a '-' sign.
        for (int i = 0; i < 4; i++) {
            j = MsgUtils.bytes2Int(temp, i * 4, 4);
            str = str + String.valueOf(j);
        }
        return str;
    }

    public static String GBtoISO(String gb) {
        String iso = "";
        try {
            if (null == gb || gb.isEmpty()) {
                return "";
            }
            gb = gb.trim();
            // The input is trimmed, encoded to GB2312 bytes, and each byte is then read as one
            // ISO8859-1 char with the same value, so one Chinese char becomes two chars. Any
            // failure prints a message and returns "".
            iso = new String(gb.getBytes("GB2312"), "ISO8859-1");
        } catch (Exception e) {
            System.err.print("GBtoISO编码转换错误：" + e.getMessage());
            return "";
        }
        return iso;
    }

    public static String ISOtoGB(String iso) {
        try {
            if (null == iso || iso.isEmpty()) {
                return "";
            }
            iso = iso.trim();
            // Reverses GBtoISO: each char's low byte is recovered through ISO8859-1 and the bytes
            // are decoded as GB2312. The input is trimmed first, so edge chars at or below ' ' are
            // lost.
            String gb = new String(iso.getBytes("ISO8859-1"), "GB2312");
            return gb;
        } catch (Exception e) {
            System.err.print("ISOtoGB编码转换错误：" + e.getMessage());
            return "";
        }

    }
}
