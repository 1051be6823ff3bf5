/*
 * Static helpers for a binary message codec: fixed-width string fields read from and written to
 * Data streams, byte-order conversions between byte arrays and int, short and byte, timestamp
 * formatting and parsing, BCD/hex conversion, and an MD5 login digest. The class holds one piece
 * of shared state, the sequence counter behind getSeq, which every caller in the JVM draws from.
 * The integer readers differ in byte order: bytes2Int reads most-significant byte first, while
 * bytes2Int1, bytes2Short, int2Bytes and short2Bytes put the least-significant byte first.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class MsgUtils {

	/**
	 * Returns the text between the first '/' and the first ':', so "a/b:c" gives "b"; with no '/'
	 * it starts at index 0, and with no ':' substring throws.
	 */
	public static String parseIP(String sa) {
		int start = sa.indexOf("/") + 1;
		int end = sa.indexOf(":");
		String ip = sa.substring(start, end);
		return ip;
	}

	/**
	 * Prints a hex dump to stdout: a length line, then two lowercase hex digits per byte, an extra
	 * gap after every 4 bytes and a line break after every 16.
	 */
	public static void debugData(String desc, byte[] data) {
		System.out.println("消息总长:" + data.length + " " + desc);
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			int b = (int) data[i];
			// Bytes are signed, so adding 256 maps -1 to 255 and yields the two-digit form "ff".
			if (b < 0)
				b += 256;
			String hexString = Integer.toHexString(b);
			hexString = (hexString.length() == 1) ? "0" + hexString : hexString;
			System.out.print(hexString + "  ");
			if (++count % 4 == 0)
				System.out.print("  ");
			if (count % 16 == 0) {
				System.out.println();
			}
		}
		System.out.println();
	}

	/**
	 * Process-wide counter shared by every getSeq caller.
	 */
	private static AtomicInteger seq = new AtomicInteger(0);

	public static int getSeq() {
		// On reaching Integer.MAX_VALUE the counter resets to 0 and 0 is returned, so values run
		// 1..MAX_VALUE, then 0, then 1 again.
		if (seq.compareAndSet(Integer.MAX_VALUE, 0)) {
			return 0;
		}
		return seq.incrementAndGet();
	}

	public static String getMMDDHHMMSS() {
		// The pattern "hh" gives the hour on a 1–12 clock, and a new formatter is built on each
		// call.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddhhmmss");
		Date da = new Date();
		String timeStr = sdf.format(da);
		return timeStr;
	}

	/**
	 * Hashes spid, seven NUL characters, pwd and the current time from getMMDDHHMMSS, encoded with
	 * the platform default charset. It returns the 16-byte MD5 digest, or null if the digest
	 * cannot be built. The time string used is not returned to the caller.
	 */
	public static byte[] getLoginMd5(String spid, String pwd) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			String timeStr = getMMDDHHMMSS();
			String s = spid + "\0\0\0\0\0\0\0" + pwd + timeStr;
			byte[] data = s.getBytes();
			byte[] result = md5.digest(data);
			return result;
		} catch (Exception ef) {
			ef.printStackTrace();
			return null;
		}
	}

	/**
	 * Same digest as the two-argument overload, but the caller supplies the timestamp text.
	 */
	public static byte[] getLoginMd5(String spid, String pwd, String time_stamp) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			String s = spid + "\0\0\0\0\0\0\0" + pwd + time_stamp;
			byte[] data = s.getBytes();
			byte[] result = md5.digest(data);
			return result;
		} catch (Exception ef) {
			ef.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes s as a fixed-width field of len bytes: shorter data is NUL-padded and longer data is
	 * cut, so "abc" with len 5 writes 61 62 63 00 00. A null s writes len zero bytes.
	 */
	public static void writeString(DataOutputStream dos, String s, int len)
			throws IOException {
		// A negative len is taken as a signed byte, so -56 becomes 200; every reader below does
		// the same.
		if (len < 0) {
			len += 256;
		}
		if (s == null) {
			s = "";
		}
		byte[] data = s.getBytes();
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
	 * Reads exactly len bytes, decodes them with the default charset and trims, which strips the
	 * NUL padding that writeString adds. readFully throws EOFException if the stream ends first.
	 */
	public static String readString(DataInputStream dis, int len)
			throws IOException {
		if (len < 0) {
			len += 256;
		}
		byte[] data = new byte[len];
		dis.readFully(data, 0, len);
		String s = new String(data);
		s = s.trim();
		return s;
	}

	public static String readStringUCS2(DataInputStream dis, int len)
			throws IOException {
		if (len < 0) {
			len += 256;
		}
		byte[] data = new byte[len];
		dis.readFully(data, 0, len);
		// UTF-16 big-endian without a byte-order mark, two bytes per character.
		String s = new String(data, "UnicodeBigUnmarked");
		s = s.trim();
		return s;
	}

	/**
	 * Unlike readString this does not trim, so NUL padding stays in the result.
	 */
	public static String readStringASCII(DataInputStream dis, int len)
			throws IOException {
		if (len < 0) {
			len += 256;
		}
		byte[] data = new byte[len];
		dis.readFully(data, 0, len);
		String s = new String(data, "US-ASCII");
		return s.toString();
	}

	/**
	 * Decodes with the named charset and does no trimming; an unknown name throws
	 * UnsupportedEncodingException.
	 */
	public static String readStringBytes(DataInputStream dis, int len,
			String encoding) throws IOException {
		if (len < 0) {
			len += 256;
		}
		byte[] data = new byte[len];
		dis.readFully(data, 0, len);
		return new String(data, 0, data.length, encoding);
	}

	public static int bytes2Int(byte[] buf) {
		return bytes2Int(buf, 0, 4);
	}

	/**
	 * Big-endian: {0x00,0x00,0x01,0x02} gives 258. It returns 0 when buf is null, the range is out
	 * of bounds or len is below 4, so 0 is ambiguous. Only the first 4 bytes are read.
	 */
	public static int bytes2Int(byte[] buf, int offset, int len) {
		if (buf == null || offset < 0 || offset + len > buf.length
				|| len < 4) {
			return 0;
		}
		int ret = 0;
		int temp = buf[offset + 0] & 0x000000FF;
		ret = ret * 256 + temp;
		temp = buf[offset + 1] & 0x000000FF;
		ret = ret * 256 + temp;
		temp = buf[offset + 2] & 0x000000FF;
		ret = ret * 256 + temp;
		temp = buf[offset + 3] & 0x000000FF;
		ret = ret * 256 + temp;
		return ret;
	}
	
	/**
	 * Little-endian counterpart: {0x02,0x01,0x00,0x00} gives 258.
	 */
	public static int bytes2Int1(byte[] buf, int offset, int len) {
		if (buf == null || offset < 0 || offset + len > buf.length
				|| len < 4) {
			return 0;
		}
		int ret = 0;
		int temp = buf[offset + 3] & 0x000000FF;
		ret = ret * 256 + temp;
		temp = buf[offset + 2] & 0x000000FF;
		ret = ret * 256 + temp;
		temp = buf[offset + 1] & 0x000000FF;
		ret = ret * 256 + temp;
		temp = buf[offset] & 0x000000FF;
		ret = ret * 256 + temp;
		return ret;
	}

	public static short bytes2Short(byte[] buf) {
		return bytes2Short(buf, 0, 2);
	}

	/**
	 * Takes buf[offset+1] as the high byte, so {0x02,0x01} gives 258.
	 */
	public static short bytes2Short(byte[] buf, int offset, int len) {
		if (buf == null || offset < 0 || offset + len > buf.length
				|| len < 2) {
			return 0;
		}
		short ret = 0;
		short temp = (short) (buf[offset + 1] & 0x00FF);
		ret = (short) (ret * 256 + temp);
		temp = (short) (buf[offset] & 0x00FF);
		ret = (short) (ret * 256 + temp);
		return ret;
	}

	public static byte bytes2Byte(byte[] buf) {
		return bytes2Byte(buf, 0, 1);
	}

	public static byte bytes2Byte(byte[] buf, int offset, int len) {
		if (buf == null || offset < 0 || offset + len > buf.length || len < 1) {
			return 0;
		}

		return buf[offset];
	}

	/**
	 * Writes low byte first, so 258 becomes {0x02,0x01,0x00,0x00}; bytes2Int1 reads this back.
	 * nMode is computed but not used.
	 */
	public static byte[] int2Bytes(int value) {
		long l = value;
		int nMode = 0;
		if (value > 0) {
			nMode = 256;
		} else {
			nMode = -256;
		}
		byte[] str = new byte[4];

		str[0] = (byte) (l & 0xff);
		l >>= 8;
		str[1] = (byte) (l & 0xff);
		l >>= 8;
		str[2] = (byte) (l & 0xff);
		l >>= 8;
		str[3] = (byte) (l & 0xff);

		return str;

	}

	/**
	 * Negative input is negated before splitting, then the low byte is written first, so 258 gives
	 * {0x02,0x01}.
	 */
	public static byte[] short2Bytes(short value) {
		int l = 0;
		if (value > 0) {
			l = (int) value;
		} else {
			l = (int) value * -1;
		}

		byte[] str = new byte[2];
		str[0] = (byte) (l % 256);
		l = l / 256;
		str[1] = (byte) (l % 256);

		return str;
	}

	public static byte[] byte2Bytes(byte value) {
		byte[] str = new byte[1];
		str[0] = value;
		return str;
	}

	/**
	 * Adding 100 and dropping the first digit zero-pads each field, e.g. month index 2 becomes 103
	 * and then "03". The output is "yyyyMMdd HHmmss" in the local time zone with a 24-hour clock.
	 */
	public static String date2String(Date time) {
		String year = ((Integer) (time.getYear() + 1900)).toString();
		String month = ((Integer) (time.getMonth() + 1 + 100)).toString();
		String date = ((Integer) (time.getDate() + 100)).toString();
		String hour = ((Integer) (time.getHours() + 100)).toString();
		String minute = ((Integer) (time.getMinutes() + 100)).toString();
		String second = ((Integer) (time.getSeconds() + 100)).toString();
		String s = year + month.substring(1) + date.substring(1) + " "
				+ hour.substring(1) + minute.substring(1) + second.substring(1);
		return s;
	}

	/**
	 * Copies min(src.length, dest.length) bytes from index 0 and does nothing if either array is
	 * null.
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

	public static String logdate2String(Date time) {
		String year = ((Integer) (time.getYear() + 1900)).toString();
		String month = ((Integer) (time.getMonth() + 1 + 100)).toString();
		String date = ((Integer) (time.getDate() + 100)).toString();
		String hour = ((Integer) (time.getHours() + 100)).toString();
		String minute = ((Integer) (time.getMinutes() + 100)).toString();
		String second = ((Integer) (time.getSeconds() + 100)).toString();
		String s = year + "-" + month.substring(1) + "-" + date.substring(1)
				+ " " + hour.substring(1) + ":" + minute.substring(1) + ":"
				+ second.substring(1);
		return s;
	}

	/**
	 * Splits a compact "yyyyMMddHHmmss" string into "yyyy-MM-dd HH:mm:ss". Input shorter than 14
	 * characters makes getChars throw, and null or empty input returns "".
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
	 * Same as String2Date, but it skips index 8, so it parses the "yyyyMMdd HHmmss" form produced
	 * by date2String.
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
	 * Places a 16-byte field at offset 85 of addlinkid, padding short input with ASCII '0' (0x30)
	 * and cutting longer input to 16 bytes. If addlinkid holds fewer than 101 bytes, arraycopy
	 * throws before copying and the empty catch leaves it unchanged.
	 */
	static void StrToLinkID(byte[] str, byte[] addlinkid) {
		try {
			if (str == null || addlinkid == null) {
				return;
			}
			int len = str.length;
			int i = 0;
			int itemp = 0;
			if (len < 16) {
				// pad to 16 bytes with '0'
				byte[] padded = new byte[16];
				System.arraycopy(str, 0, padded, 0, len);
				for (i = 0; i < 16 - len; i++) {
					padded[len + i] = 0x30;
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
	 * Reads the 16 bytes at index+85 as four big-endian ints and joins their decimal forms, so
	 * all-zero bytes give "0000".
	 */
	public static String LinkIDToStr(byte[] buffer, int index) {
		byte[] temp = new byte[16];
		int j = 0;
		String str = "";
		if (str == null || buffer == null) {
			return str;
		}

		System.arraycopy(buffer, index + 85, temp, 0, 16);
		for (int i = 0; i < 4; i++) {
			j = MsgUtils.bytes2Int(temp, i * 4, 4);
			str += String.valueOf(j);
		}
		return str;
	}

	/**
	 * Trims, encodes as GB2312, then maps each byte to one ISO-8859-1 char so the raw bytes
	 * survive as a String; ISOtoGB reverses this. Any failure logs and returns "".
	 */
	public static String GBtoISO(String gb) {
		String iso = "";
		try {
			if (gb == null || gb.isEmpty()) {
				return "";
			}
			gb = gb.trim();

			iso = new String(gb.getBytes("GB2312"), "ISO8859-1");
			return iso;
		} catch (Exception e) {
			System.err.print("GBtoISO编码转换错误：" + e.getMessage());
			return "";
		}
	}

	public static String ISOtoGB(String iso) {

		try {
			if (iso == null || iso.isEmpty()) {
				return "";
			}
			iso = iso.trim();

			String gb = new String(iso.getBytes("ISO8859-1"), "GB2312");
			return gb;
		} catch (Exception e) {
			System.err.print("ISOtoGB编码转换错误：" + e.getMessage());
			return "";
		}
	}

	/**
	 * Renders the first length bytes as lowercase hex, two digits per byte, so {0x12,0xAB} gives
	 * "12ab". It returns null if the array is shorter than length.
	 */
	public static String bcd2Str(byte[] bytes, int length) {
		if (bytes.length < length)
			return null;
		char temp[] = "0123456789abcdef".toCharArray(), val[] = new char[length * 2];
		for (int i = 0; i < length; i++) {
			int hi_byte = (bytes[i] & 0xF0) >>> 4, lo_byte = (bytes[i] & 0xF);
			val[i * 2] = temp[hi_byte];
			val[i * 2 + 1] = temp[lo_byte];
		}

		StringBuilder sb = new StringBuilder(length * 2);
		sb.append(val);
		return sb.toString();
	}

	/**
	 * Returns the hex digit's value, 0 to 15 in either case, or -1 for any other character.
	 */
	public static int ch2Bcd(char ch) {
		if ((ch >= '0') && (ch <= '9'))
			return ch - '0';
		if ((ch >= 'a') && (ch <= 'f'))
			return (ch - 'a' + 10);
		if ((ch >= 'A') && (ch <= 'F'))
			return (ch - 'A' + 10);
		return -1;
	}

	/**
	 * Packs hex digits two per byte, first digit in the high nibble. Odd-length input gets a
	 * leading '0', so "123" becomes {0x01,0x23}. Null, empty or non-hex input returns null.
	 */
	public static byte[] str2Bcd(String asc) {
		if (asc == null)
			return null;

		int len = asc.length();

		if (len <= 0)
			return null;

		int mod = len % 2;
		if (0 != mod) {
			asc = "0" + asc;
			len++;

		}

		len = len / 2;

		int i, c1, c2;
		byte[] bytes = new byte[len];
		for (i = 0; i < len; i++) {
			// high nibble
			c1 = ch2Bcd(asc.charAt(i * 2));

			if (-1 == c1)
				return null;

			// low nibble
			c2 = ch2Bcd(asc.charAt(i * 2 + 1));

			if (-1 == c2)
				return null;

			bytes[i] = (byte) ((c1 << 4) | c2);
		}
		return bytes;
	}

}
