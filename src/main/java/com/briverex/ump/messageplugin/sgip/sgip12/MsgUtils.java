/*
 * Static helpers for encoding and decoding message fields: fixed-width zero-padded strings written
 * to and read from Data streams, conversions between ints, shorts and bytes, timestamp text, the
 * login MD5 digest, charset re-encoding and a hex dump. The only shared state is the sequence
 * counter behind getSeq, and every other method works on its arguments alone. readString's trim
 * strips the zero bytes that writeString pads with.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class MsgUtils {

	/**
	 * Prints a hex dump to standard output: each byte as two lowercase hex digits, an extra gap
	 * after every 4 bytes and a line break after every 16.
	 */
	public static void debugData(String desc, byte[] data) {
		System.out.println("消息总长:" + data.length + " " + desc);
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			int b = data[i];
			// Bytes are signed, so adding 256 maps -1 to 255, which prints as ff rather than
			// ffffffff.
			if (b < 0)
				b += 256;
			String hexString = Integer.toHexString(b);
			if (hexString.length() == 1)
				hexString = "0" + hexString;
			System.out.print(hexString + "  ");
			if (++count % 4 == 0)
				System.out.print("  ");
			if (count % 16 == 0)
				System.out.println();
		}
		System.out.println();
	}

	/**
	 * Shared by all threads, and AtomicInteger keeps concurrent increments from being lost.
	 */
	private static AtomicInteger seq = new AtomicInteger(0);

	public static int getSeq() {
		// When the counter reaches Integer.MAX_VALUE it is reset and 0 is returned, so values wrap
		// instead of going negative; from a fresh start the first call returns 1.
		if (seq.compareAndSet(Integer.MAX_VALUE, 0)) {
			return 0;
		}
		return seq.incrementAndGet();
	}


	/**
	 * MMddhhmmss
	 * 
	 * @return
	 */
	public static String getMMDDHHMMSS() {
		// Ten digits with the month first; for example month 03, day 05 and time 09:07:03 give
		// 0305090703.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddhhmmss");
		Date da = new Date();
		String timeStr = sdf.format(da);
		return timeStr;
	}

	/**
	 * 获取MD5内容： 取 Login_Name+9个0+Login_Password+Timestamp原始内容
	 * 
	 * @param spid
	 * @param pwd
	 * @return
	 */
	public static byte[] getLoginMd5(String spid, String pwd) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			String timeStr = getMMDDHHMMSS();
			// The digest input is spid, nine NUL characters, pwd and then the current timestamp,
			// encoded with the platform default charset. The timestamp is read here, so it
			// reflects the moment of this call. Any failure is printed and null is returned.
			String s = spid + "\0\0\0\0\0\0\0\0\0" + pwd + timeStr;
			byte[] data = s.getBytes();
			byte[] result = md5.digest(data);
			return result;
		} catch (Exception ef) {
			ef.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes a fixed-width field of exactly len bytes: null counts as empty, shorter data is
	 * padded with zero bytes and longer data is cut at len, so "abc" with len 5 becomes 61 62 63
	 * 00 00.
	 */
	public static void writeString(DataOutputStream dos, String s, int len)
			throws IOException {
		if (s == null)
			s = "";

		byte[] data = s.getBytes();

		if (data.length <= len) {
			dos.write(data);
			for (int i = data.length; i < len; i++) {
				dos.writeByte(0x0);
			}
		} else {
			dos.write(data, 0, len);
		}
	}

	public static void writeString(DataOutputStream dos, String s, int fmt,
			int len) throws IOException {
		// A length taken from a signed byte arrives negative above 127, so -56 becomes 200. After
		// that the field is written as in the other overload, using the charset chosen for fmt.
		if (len < 0)
			len += 256;
		if (s == null)
			s = "";

		byte[] data = s.getBytes(charset(fmt));

		if (data.length <= len) {
			dos.write(data);
			for (int i = data.length; i < len; i++) {
				dos.writeByte(0x0);
			}
		} else {
			dos.write(data, 0, len);
		}
	}

	/**
	 * The charset of a message coding: 0 ASCII, 4 ISO-8859-1, 8 UTF-16BE, 15 GB2312; any other
	 * value falls back to the platform default.
	 */
	public static Charset charset(int fmt) {
		return fmt == 0 ? StandardCharsets.US_ASCII : fmt == 4 ? StandardCharsets.ISO_8859_1
				: fmt == 8 ? StandardCharsets.UTF_16BE : fmt == 15 ? Charset.forName("GB2312") : Charset.defaultCharset();
	}

	public static String readString(DataInputStream ins, int len)
			throws IOException {
		// Reads exactly len bytes, blocking or throwing EOFException at end of stream, and decodes
		// them with the platform default charset. The trim also strips writeString's zero padding,
		// because trim removes every character up to U+0020.
		byte[] b = new byte[len];
		ins.readFully(b);
		String s = new String(b);
		s = s.trim();
		return s;
	}

	/**
	 * readStringUCS2:(读取字节流做解码转换). <br/>
	 * 
	 * @param dis
	 * @param len
	 * @return
	 * @throws IOException
	 */
	public static String readStringUCS2(DataInputStream dis, int len)
			throws IOException {
		byte[] data = new byte[len];
		// readFully blocks until all len bytes have been read.
		dis.readFully(data, 0, len);
		// UnicodeBigUnmarked is the JDK name for big-endian UTF-16 with no byte-order mark, so
		// each character takes two bytes.
		String s = new String(data, "UnicodeBigUnmarked");
		s = s.trim();
		return s;
	}

	public static String readStringASCII(DataInputStream dis, int len)
			throws IOException {
		byte[] data = new byte[len];
		dis.read(data, 0, len);
		// Nothing is trimmed here, so any zero padding stays in the returned string.
		String s = new String(data, "US-ASCII");
		return s.toString();
	}

	public static String readStringBytes(DataInputStream dis, int len,
			String encoding) throws IOException {
		byte[] data = new byte[len];
		dis.read(data, 0, len);
		// Decodes all len bytes with the named encoding, padding included; an unknown name throws
		// UnsupportedEncodingException.
		return new String(data, 0, data.length, encoding);
	}

	public static int bytes2Int(byte[] buf) {
		return bytes2Int(buf, 0, 4);
	}

	/**
	 * Reads four bytes big-endian from offset and ignores any bytes past the fourth. A null
	 * buffer, a negative offset, a range past the end or a len under 4 all yield 0, which cannot
	 * be told apart from a real zero.
	 */
	public static int bytes2Int(byte[] buf, int offset, int len) {
		if ((buf == null) || (offset < 0) || offset + len > buf.length) {
			return 0;
		}
		if (len < 4)
			return 0;
		int ret = 0;
		int temp = buf[offset + 0] & 0xff;
		ret = ret * 256 + temp;

		temp = buf[offset + 1] & 0xff;
		ret = ret * 256 + temp;

		temp = buf[offset + 2] & 0xff;
		ret = ret * 256 + temp;

		temp = buf[offset + 3] & 0xff;
		// The shifts wrap in int, so {00,00,01,02} gives 258 and {FF,FF,FF,FF} gives -1.
		ret = ret * 256 + temp;

		return ret;
	}

	public static short bytes2Short(byte[] buf) {
		return bytes2Short(buf, 0, 2);
	}

	/**
	 * Two bytes little-endian, with buf[offset] as the low byte and buf[offset+1] as the high one,
	 * so {02,01} gives 258; bad bounds or a len under 2 yield 0.
	 */
	public static short bytes2Short(byte[] buf, int offset, int len) {
		if ((buf == null) || (offset < 0) || offset + len > buf.length) {
			return 0;
		}
		if (len < 2)
			return 0;
		short ret = 0;
		short temp = (short) (buf[offset + 1] & 0xff);
		ret = (short) (ret * 256 + temp);

		temp = (short) (buf[offset + 0] & 0xff);
		ret = (short) (ret * 256 + temp);

		return ret;
	}

	public static byte bytes2Byte(byte[] buf) {
		return bytes2Byte(buf, 0, 1);
	}

	/**
	 * Returns the single byte at offset, or 0 when the buffer is null, the range is out of bounds
	 * or len is under 1.
	 */
	public static byte bytes2Byte(byte[] buf, int offset, int len) {
		if ((buf == null) || (offset < 0) || offset + len > buf.length) {
			return 0;
		}
		if (len < 1)
			return 0;
		byte ret = buf[offset + 0];
		return ret;
	}

	public static byte[] int2Bytes(int value) {
		int nMode = 0;
		long l = (long) value;
		if (value > 0) {
			nMode = 256;
		} else
			nMode = -256;

		// Little-endian, lowest byte first, so 258 becomes {02,01,00,00}. The long is
		// sign-extended and each byte is masked, so -1 becomes {FF,FF,FF,FF}.
		byte[] result = new byte[4];
		result[0] = (byte) (l & 0x0ff);
		l = l >> 8;
		result[1] = (byte) (l & 0x0ff);
		l = l >> 8;
		result[2] = (byte) (l & 0x0ff);
		l = l >> 8;
		result[3] = (byte) (l & 0x0ff);
		return result;
	}

	/*
	 * @param value short
	 * 
	 * @return byte[]
	 */
	public static byte[] short2Bytes(short value) {
		int l = 0;
		if (value > 0) {
			l = value;
		} else
			l = value * -1;
		// For a positive value the low byte comes first, so 258 becomes {02,01}.
		byte[] result = new byte[2];
		result[0] = (byte) (l % 256);
		l = l / 256;
		result[1] = (byte) (l % 256);
		return result;
	}

	/*
	 * @param value byte
	 * 
	 * @return byte[]
	 */
	public static byte[] byte2Bytes(byte value) {
		byte[] result = new byte[1];
		result[0] = value;
		return result;
	}

	public static String date2String(Date time) {
		// Adding 100 and dropping the first digit zero-pads each part to two digits, so month
		// index 2 gives 103 and then 03. The result has the form yyyyMMdd HHmmss, which
		// String2Date2 reads.
		String year = "" + (time.getYear() + 1900);
		String month = "" + (time.getMonth() + 1 + 100);
		String date = "" + (time.getDate() + 100);
		String hour = "" + (time.getHours() + 100);
		String minute = "" + (time.getMinutes() + 100);
		String second = "" + (time.getSeconds() + 100);
		String s = year + month.substring(1) + date.substring(1) + " "
				+ hour.substring(1) + minute.substring(1)
				+ second.substring(1);
		return s;
	}

	/**
	 * Function: 拷贝src字节组内容，并将其内容拷贝到dest中。 Input : 源字节组、目标字节组
	 **/
	public static void CopyBytes(byte[] src, byte[] dest) {

		// A null on either side does nothing. Otherwise it copies from index 0 as many bytes as
		// the shorter array holds and leaves the rest of dest untouched.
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
	 * 日志文件或屏幕输出用
	 * 
	 * @param time
	 * @return
	 */
	public static String logdate2String(Date time) {
		// Uses the same two-digit padding as date2String, laid out as yyyy-MM-dd HH:mm:ss.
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

	public static String String2Date(String time) {
		String year = "", month = "", date = "", hour = "", minute = "", second = "";
		if (time == null || time.isEmpty()) {
			return "";
		}
		// Expects at least 14 characters in yyyyMMddHHmmss order, and shorter input makes getChars
		// throw StringIndexOutOfBoundsException. Reusing c_temp is fine because String.valueOf
		// copies the characters.
		char[] c_temp = new char[2]; // 保存数据
		char[] c_tempyear = new char[4]; // 保存数据
		time.getChars(0, 4, c_tempyear, 0);// 取出年
		year = String.valueOf(c_tempyear);
		time.getChars(4, 6, c_temp, 0);// 取出月
		month = String.valueOf(c_temp);
		time.getChars(6, 8, c_temp, 0);// 取出日
		date = String.valueOf(c_temp);
		time.getChars(8, 10, c_temp, 0);// 取出时
		hour = String.valueOf(c_temp);
		time.getChars(10, 12, c_temp, 0);// 取出分
		minute = String.valueOf(c_temp);
		time.getChars(12, 14, c_temp, 0);// 取出秒
		second = String.valueOf(c_temp);
		String s = year + "-" + month + "-" + date + " " + hour + ":" + minute
				+ ":" + second;
		return s;
	}

	public static String String2Date2(String time) {
		String year = "", month = "", date = "", hour = "", minute = "", second = "";
		if (time == null || time.isEmpty()) {
			return "";
		}
		char[] c_temp = new char[2]; // 保存数据
		char[] c_tempyear = new char[4]; // 保存数据
		time.getChars(0, 4, c_tempyear, 0);// 取出年
		year = String.valueOf(c_tempyear);
		time.getChars(4, 6, c_temp, 0);// 取出月
		month = String.valueOf(c_temp);
		time.getChars(6, 8, c_temp, 0);// 取出日
		date = String.valueOf(c_temp);
		// Index 8 is skipped as the separator, matching the space in date2String's yyyyMMdd HHmmss
		// output, so 15 characters are needed.
		time.getChars(9, 11, c_temp, 0);// 取出时
		hour = String.valueOf(c_temp);
		time.getChars(11, 13, c_temp, 0);// 取出分
		minute = String.valueOf(c_temp);
		time.getChars(13, 15, c_temp, 0);// 取出秒
		second = String.valueOf(c_temp);
		String s = year + "-" + month + "-" + date + " " + hour + ":" + minute
				+ ":" + second;
		return s;
	}

	/**
	 * StrToLinkID:(字符串转换，16字节). <br/>
	 * 
	 * @param str
	 * @param addlinkid
	 */
	static void StrToLinkID(byte[] str, byte[] addlinkid) {
		try {
			if (str == null || addlinkid == null) {
				return;
			}
			int len = str.length;
			int i = 0;
			int itemp = 0;

			// Input under 16 bytes is copied into a new array and filled out there, so the
			// caller's array is not changed. Longer input contributes only its first 16 bytes.
			if (len < 16) {
				byte[] padded = new byte[16];
				System.arraycopy(str, 0, padded, 0, len);
				for (i = 0; i < 16 - len; i++) {
					padded[len + i] = 48; // 将空的地方全部用字符'0'，也就是48填满
				}
				str = padded;
			}
			len = 16;
			// The link ID occupies bytes 85 to 100 of addlinkid. If that array is too short,
			// arraycopy throws, the exception is swallowed and addlinkid is left as it was.
			System.arraycopy(str, 0, addlinkid, 85, len);
		} catch (Exception ex) {
		}
	}

	/**
	 * 
	 * bytesToString:. <br/>
	 * 
	 * @param b
	 * @param offset
	 * @param max_len
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public static String bytesToString(byte[] b, int offset, int max_len,
			String encoding) throws IOException {
		// Stops at the first zero byte within max_len, so "ab\0c" with max_len 4 decodes only
		// "ab". Scanning past the end of b throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < max_len; i++) {
			if (b[offset + i] == 0) {
				max_len = i;
				break;
			}
		}
		return new String(b, offset, max_len, encoding);
	}

	/**
	 * LinkIDToStr:16字节. <br/>
	 * 
	 * @param buffer
	 * @param index
	 * @return
	 */
	public static String LinkIDToStr(byte[] buffer, int index) {
		byte[] temp = new byte[16];
		int j = 0;
		String str = "";

		if (str == null || buffer == null) {
			return str;
		}
		// Reads the 16 bytes at index + 85, the offset StrToLinkID writes to, as four big-endian
		// ints and appends their decimal text; a null buffer returns an empty string.
		System.arraycopy(buffer, index + 85, temp, 0, 16); // 从接收的数据中把16字节复制到temp中
		for (int i = 0; i < 4; i++) {
			// For example, sixteen '0' bytes give 0x30303030 = 808464432, repeated four times.
			j = bytes2Int(temp, i * 4, 4);
			str = str + String.valueOf(j);
		}
		return str;
	}

	/*
	 * GB2312转ISO编码
	 */
	public static String GBtoISO(String gb) {
		String iso = "";
		try {
			if (gb == null || gb.isEmpty()) {
				return "";
			}
			gb = gb.trim();
			// Each GB2312 byte becomes one ISO-8859-1 character, so the string carries the raw
			// bytes through byte-per-char APIs, and ISOtoGB reverses the mapping. Errors go to
			// standard error and leave an empty result.
			iso = new String(gb.getBytes("GB2312"), "ISO8859-1");
		} catch (Exception ef) {
			System.err.print("GBtoISO编码转换错误：" + ef.getMessage());
		}
		return iso;
	}

	public static String ISOtoGB(String iso) {
		try {
			if (iso == null || iso.isEmpty()) {
				return "";
			}
			iso = iso.trim();
			String gb = new String(iso.getBytes("ISO8859-1"), "GB2312");
			return gb;
		} catch (Exception ef) {
			System.err.print("ISOtoGB编码转换错误：" + ef.getMessage());
		}
		return "";
	}

	public static String parseIP(String sa) {
		// Takes the text between the first '/' and the first ':', as in the name/ip:port form of
		// InetSocketAddress.toString(). Without a ':' the end index is -1 and substring throws.
		int start = sa.indexOf("/") + 1;
		int end = sa.indexOf(":");
		String ip = sa.substring(start, end);
		return ip;
	}

}
