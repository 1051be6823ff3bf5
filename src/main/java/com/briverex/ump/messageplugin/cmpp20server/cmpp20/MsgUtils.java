/*
 * Static helpers for building and parsing binary protocol fields: fixed-width zero-padded strings
 * on Data streams, byte-array and int or short conversions in both byte orders, MD5 login
 * authenticators, and date text formats. writeString and readString apply the same width rules, so
 * a field written with a given len is read back with that len. The only shared mutable state is
 * the counter behind getSeq, guarded by the class lock. debugData prints raw packets to standard
 * output as hex.
 */
package com.briverex.ump.messageplugin.cmpp20server.cmpp20;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgUtils {
	/**
	 * Returns the text after the first '/' up to the first ':', so "host/ip:port" gives "ip". With
	 * no '/', indexOf gives -1 and start becomes 0.
	 */
	public static String parseIP(String sa) {
		int start = sa.indexOf("/") + 1;
		int end = sa.indexOf(":");
		String ip = sa.substring(start, end);
		return ip;
	}
	
	
	
	

	/**
	 * static void 调试消息（十六进制）
	 * @param data 消息流数据
	 * @param desc 描述前缀
	 */
	public static void debugData(String desc, byte[] data) {
		System.out.println("消息总长:" + data.length + " " + desc);
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			// A Java byte is signed, so adding 256 maps -1 to 255 ("ff"); toHexString then gives
			// one or two digits, and single digits get a leading "0" (10 gives "0a").
			int b = data[i];
			if (b < 0) {
				b = b + 256;
			}

			String hexString = Integer.toHexString(b);
			hexString = hexString.length() == 1 ? "0" + hexString : hexString;
			System.out.print(hexString + "  ");
			// An extra gap after every 4 bytes and a line break after every 16 keep the dump in
			// columns.
			if (++count % 4 == 0)
				System.out.print("  ");
			if (count % 16 == 0)
				System.out.println();

		}
		System.out.println();
	}
	/**
	 * After Integer.MAX_VALUE it wraps to a negative value.
	 */
	private static int seq=0;
	/**
	 * Synchronized so concurrent callers never get the same value; the first call returns 1.
	 */
	public static synchronized int getSeq() {
		seq++;
		return seq;	
	}
	public static String getMMDDHHMMSS() {
		// Lowercase "hh" gives hours on the 12-hour clock, so this timestamp is the same in the
		// morning and the evening.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddhhmmss"); // 日期格式
		Date da = new Date();
		String timeStr = sdf.format(da);
		return timeStr;
	}

	public static byte[] getLoginMd5(String spid, String pwd) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			String timeStr = getMMDDHHMMSS();
			// The digest input is spid, then nine NUL characters, then pwd, then the current
			// MMddhhmmss time. getBytes uses the platform default charset. Any exception is
			// printed and null is returned.
			String s = spid + "\0\0\0\0\0\0\0\0\0" + pwd + timeStr;
			byte[] data = s.getBytes();
			byte[] result = md5.digest(data);
			return result;
		} catch (Exception ef) {
			ef.printStackTrace();
		}
		return null;
	}

	public static byte[] getLoginRespMd5(byte[] status,
			byte[] authenticatorSource, byte[] pwd) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			// The input is status, authenticatorSource and pwd placed one after another in that
			// order; the total length is the sum of the three array lengths.
			byte[] temps = new byte[status.length + authenticatorSource.length
					+ pwd.length];
			System.arraycopy(status, 0, temps, 0, status.length);
			System.arraycopy(authenticatorSource, 0, temps, status.length,
					authenticatorSource.length);
			System.arraycopy(pwd, 0, temps,
					status.length + authenticatorSource.length, pwd.length);
			md5.reset();
			byte[] result = md5.digest(temps);
			return result;
		} catch (Exception ef) {
			ef.printStackTrace();
		}
		return null;
	}
	
	public static void writeString(DataOutputStream dos, String s, int len)
			throws IOException {
		// A length held in a signed byte arrives negative, so adding 256 restores it: -96 becomes
		// 160.
		if (len < 0) {
			len = 256 + len;
		}
		if (s == null) {
			s = "";
		}
		byte[] data = s.getBytes();
		// The field is always exactly len bytes: shorter data is padded with zero bytes, and
		// longer data is cut to its first len bytes.
		if (data.length <= len) {
			dos.write(data);
			for (int i = data.length; i < len; i++) {
				dos.writeByte(0);
			}
		} else {
			dos.write(data, 0, len);
		}
	}

	public static void writeString(DataOutputStream dos, String s, int fmt,
			int len) throws IOException {
		if (len < 0) {
			len = 256 + len;
		}
		if (s == null) {
			s = "";
		}
		byte[] data = null;
		// fmt picks the charset: 0 is US-ASCII, 4 is ISO-8859-1, 8 is UTF-16BE, 15 is GBK, and any
		// other value uses the platform default.
		if (fmt == 0) {
			data = s.getBytes("US-ASCII");
		} else if (fmt == 4) {
			data = s.getBytes("ISO-8859-1");
		} else if (fmt == 8) {
			data = s.getBytes("UTF-16BE");
		} else if (fmt == 15) {
			data = s.getBytes("GBK");
		} else {
			data = s.getBytes();
		}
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
	 * 发送系列化的流读成字符串
	 * 
	 * @param dis
	 *            序列化的流
	 * @param len
	 *            字符串的长度
	 * @return
	 * @throws IOException
	 */
	public static String readString(DataInputStream dis, int len)
			throws IOException {
		if (len < 0) {
			len = 256 + len;
		}
		byte[] data = new byte[len];
		// Blocks until all len bytes have been read.
		dis.readFully(data, 0, len);
		String s = new String(data);
		// trim drops leading and trailing characters up to space, which includes the zero bytes
		// used as padding by writeString.
		s = s.trim();
		return s;
	}

	/**
	 * 发送系列化的流读成字符串(UCS2编码)
	 * 
	 * @param dis
	 *            序列化的流
	 * @param len
	 *            字符串的长度
	 * @return
	 * @throws IOException
	 */
	public static String readStringUCS2(DataInputStream dis, int len)
			throws IOException {
		if (len < 0) {
			len = 256 + len;
		}
		byte[] data = new byte[len];
		dis.readFully(data, 0, len);
		// "UnicodeBigUnmarked" is Java's name for big-endian UTF-16 with no byte order mark, so
		// each 2 bytes become one char.
		String s = new String(data, "UnicodeBigUnmarked");
		s = s.trim();
		return s;
	}

	/**
	 * 读4个字节转换为Int数据
	 * 
	 * @param buf
	 *            byte[]
	 * @return int
	 */
	public static int bytes2Int(byte[] buf) {
		return bytes2Int(buf, 0, 4);
	}

	/**
	 * 读len个字节转换为Int数据
	 * 
	 * @param buf
	 *            byte[]
	 * @param offset
	 *            byte[] 的偏移量
	 * @param len
	 *            字节长度
	 * @return int
	 */
	public static int bytes2Int(byte[] buf, int offset, int len) {
		// A null buffer, a negative offset or a range past the end returns 0 instead of throwing;
		// so does len below 4. Only 4 bytes are read even if len is larger.
		if (buf == null || offset < 0 || offset + len > buf.length) {
			return 0;
		}
		if (len < 4) {
			return 0;
		}
		int ret = 0;
		// Big-endian: the first byte is the most significant, so {0,0,1,2} gives 1*256+2 = 258.
		int temp = buf[offset + 0] & 0xFF;
		ret = ret * 256 + temp;

		temp = buf[offset + 1] & 0xFF;
		ret = ret * 256 + temp;

		temp = buf[offset + 2] & 0xFF;
		ret = ret * 256 + temp;

		temp = buf[offset + 3] & 0xFF;
		ret = ret * 256 + temp;
		return ret;
	}

	/**
	 * 读len个字节转换为Int数据
	 * 
	 * @param buf
	 *            byte[]
	 * @param offset
	 *            byte[] 的偏移量
	 * @param len
	 *            字节长度
	 * @return int
	 */
	public static int bytes2Int1(byte[] buf, int offset, int len) {
		if (buf == null || offset < 0 || offset + len > buf.length) {
			return 0;
		}
		if (len < 4) {
			return 0;
		}
		int ret = 0;
		// Little-endian: the same four bytes read from offset+3 down, so {0,0,1,2} gives
		// 0x02010000 = 33619968.
		int temp = buf[offset + 3] & 0xFF;
		ret = ret * 256 + temp;

		temp = buf[offset + 2] & 0xFF;
		ret = ret * 256 + temp;

		temp = buf[offset + 1] & 0xFF;
		ret = ret * 256 + temp;

		temp = buf[offset + 0] & 0xFF;
		ret = ret * 256 + temp;
		return ret;
	}

	/**
	 * 读2个字节转换为short数据
	 * 
	 * @param buf
	 *            byte[]
	 * @return short
	 */
	public static short bytes2Short(byte[] buf) {
		return bytes2Short(buf, 0, 2);
	}

	/**
	 * 读len个字节转换为short数据
	 * 
	 * @param buf
	 *            byte[]
	 * @param offset
	 *            byte[] 的偏移量
	 * @param len
	 *            字节长度
	 * @return short
	 */
	public static short bytes2Short(byte[] buf, int offset, int len) {
		if (buf == null || offset < 0 || offset + len > buf.length) {
			return 0;
		}
		if (len < 2) {
			return 0;
		}
		short ret = 0;
		// Little-endian: buf[offset+1] is the high byte, so {2,1} gives 1*256+2 = 258.
		short temp = (short) (buf[offset + 1] & 0xFF);
		ret = (short) (ret * 256 + temp);

		temp = (short) (buf[offset] & 0xFF);
		ret = (short) (ret * 256 + temp);

		return ret;
	}

	/**
	 * 读1个字节转换为byte数据
	 * 
	 * @param buf
	 *            byte[]
	 * @return byte
	 */
	public static byte bytes2Byte(byte[] buf) {
		return bytes2Byte(buf, 0, 1);
	}

	/**
	 * 读len个字节转换为byte数据
	 * 
	 * @param buf
	 *            byte[]
	 * @param offset
	 *            byte[] 的偏移量
	 * @param len
	 *            字节长度
	 * @return byte
	 */
	public static byte bytes2Byte(byte[] buf, int offset, int len) {
		if (buf == null || offset < 0 || offset + len > buf.length) {
			return 0;
		}
		if (len < 1) {
			return 0;
		}
		return (byte) (buf[offset]);
	}

	public static byte[] int2Bytes(int value) {
		int nMode;
		if(value>0) nMode=256;
		else nMode=-256;
		long l = value;
		byte str[] = new byte[4];
		// Writes the low byte first (little-endian): 258 gives {2,1,0,0}. The arithmetic shift
		// keeps the sign bits, so -1 gives four 0xFF bytes.
		str[0] = (byte) (l & 0xff);
		l >>= 8;
		str[1] = (byte) (l & 0xff);
		l >>= 8;
		str[2] = (byte) (l & 0xff);
		l >>= 8;
		str[3] = (byte) (l & 0xff);
		return str;
	}

	public static byte[] short2Bytes(short value) {
		int l;
		// Only the magnitude is encoded, low byte first: 258 and -258 both give {2,1}.
		if (value > 0) {
			l = value;
		} else {
			l = value * (-1);
		}
		byte str[] = new byte[2];
		str[0] = (byte) (l % 256);
		l = l / 256;
		str[1] = (byte) (l % 256);
		return str;
	}

	public static byte[] byte2Bytes(byte value) {
		byte str[] = new byte[1];
		str[0] = value;
		return str;
	}

	public static String date2String(Date time) {
		// getYear counts from 1900 and getMonth from 0. Each other part gets 100 added and its
		// first digit dropped, which zero-pads it: month 3 becomes "103", then "03". The result
		// has the form yyyyMMdd HHmmss.
		String year = String.valueOf(time.getYear() + 1900);
		String month = String.valueOf(time.getMonth() + 1 + 100);
		String date = String.valueOf(time.getDate() + 100);
		String hour = String.valueOf(time.getHours() + 100);
		String minute = String.valueOf(time.getMinutes() + 100);
		String second = String.valueOf(time.getSeconds() + 100);
		String s = year + month.substring(1) + date.substring(1) + " "
				+ hour.substring(1) + minute.substring(1) + second.substring(1);
		return s;
	}

	/**
	 * 拷贝数据
	 * 
	 * @param src
	 * @param dest
	 */
	public static void CopyBytes(byte[] src, byte[] dest) {
		if (src == null || dest == null)
			return;
		// Copies as many leading bytes as both arrays can hold; any extra bytes in dest are left
		// as they were.
		int len = src.length;
		if (dest.length < len)
			len = dest.length;
		System.arraycopy(src, 0, dest, 0, len);
	}

	/**
	 * java.util.Date to String(yyyy-MM-dd HH:mm:ss)
	 * 
	 * @param time
	 *            Date
	 */
	public static String logdate2String(Date time) {
		String year = String.valueOf(time.getYear() + 1900);
		String month = String.valueOf(time.getMonth() + 1 + 100);
		String date = String.valueOf(time.getDate() + 100);
		String hour = String.valueOf(time.getHours() + 100);
		String minute = String.valueOf(time.getMinutes() + 100);
		String second = String.valueOf(time.getSeconds() + 100);
		String s = year + "-" + month.substring(1) + "-" + date.substring(1)
				+ " " + hour.substring(1) + ":" + minute.substring(1) + ":"
				+ second.substring(1);
		return s;
	}

	/**
	 * String(yyyyMMddHHmmss) to String(yyyy-MM-dd HH:mm:ss)
	 * 
	 * @param time
	 *            String
	 */
	public static String String2Date(String time) {
		String year = "";
		String month = "";
		String date = "";
		String hour = "";
		String minute = "";
		String second = "";
		// Expects at least 14 characters laid out as yyyyMMddHHmmss. A shorter non-empty string
		// makes getChars throw. Null or empty input gives "".
		if (time != null && !time.isEmpty()) {
			char c_temp[] = new char[2];
			char c_tempyear[] = new char[4];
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
			String s = year + "-" + month + "-" + date + " " + hour + ":"
					+ minute + ":" + second;
			return s;
		}
		return "";
	}

	/**
	 * String(yyyyMMdd HHmmss) to String(yyyy-MM-dd HH:mm:ss)
	 * 
	 * @param time
	 *            String
	 */
	public static String String2Date2(String time) {
		String year = "";
		String month = "";
		String date = "";
		String hour = "";
		String minute = "";
		String second = "";
		if (time != null && !time.isEmpty()) {
			char c_temp[] = new char[2];
			char c_tempyear[] = new char[4];
			time.getChars(0, 4, c_tempyear, 0);
			year = String.valueOf(c_tempyear);
			time.getChars(4, 6, c_temp, 0);
			month = String.valueOf(c_temp);
			time.getChars(6, 8, c_temp, 0);
			date = String.valueOf(c_temp);
			// The time parts start at index 9 because index 8 holds the separator between the date
			// and the time.
			time.getChars(9, 11, c_temp, 0);
			hour = String.valueOf(c_temp);
			time.getChars(11, 13, c_temp, 0);
			minute = String.valueOf(c_temp);
			time.getChars(13, 15, c_temp, 0);
			second = String.valueOf(c_temp);
			String s = year + "-" + month + "-" + date + " " + hour + ":"
					+ minute + ":" + second;
			return s;
		}
		return "";
	}

	/**
	 * 将LinkID写入addlinkid偏移85处（16字节）
	 * 
	 * @param str
	 *            LinkID
	 * @param addlinkid
	 *            目标数组
	 */
	static void StrToLinkID(byte[] str, byte[] addlinkid) {
		try {
			if (str == null || addlinkid == null)
				return;
			int len = str.length;
			int i = 0;
			int itemp = 0;
			// Input shorter than 16 bytes is padded with the character '0' (0x30), and longer
			// input is cut to 16. addlinkid must hold at least 101 bytes, since the copy ends at
			// offset 85+16. Any exception is ignored.
			if (len < 16) {
				byte[] padded = new byte[16];
				System.arraycopy(str, 0, padded, 0, len);
				for (i = 0; i < 16 - len; i++)
					padded[len + i] = 0x30; // 不足16用0补足
				str = padded;
				len = 16;
			} else
				len = 16;
			System.arraycopy(str, 0, addlinkid, 85, len);
		} catch (Exception e) {
		}
	}

	/**
	 * 从buffer偏移index+85处读取16字节的LinkID，按4个int拼接成字符串
	 * 
	 * @param buffer
	 *            数据
	 * @param index
	 *            起始偏移
	 * @return String
	 */
	public static String LinkIDToStr(byte[] buffer,int index) {
		byte temp[] = new byte[16];
		int i, j = 0;
		String str = "";
		if (str == null || buffer == null)
			return str;
		// Reads 16 bytes at index+85 as four big-endian ints and joins their decimal texts with no
		// separator. A negative int adds its '-' sign to the text.
		System.arraycopy(buffer, index+85, temp, 0, 16); // LinkID的存放位置
		for (i = 0; i < 4; i++) {
			j = bytes2Int(temp, i * 4, 4);
			str += String.valueOf(j);
		}
		return str;
	}

	/**
	 * @param gb
	 * @return the iso
	 * @see  <pre>
	 *     class can transform the GB2312 to ISO8859-1.
	 * </pre>
	 */
	public static String GBtoISO(String gb) {
		String iso = "";
		try {
			if (gb == null || gb.isEmpty())
				return "";
			gb = gb.trim();
			// The string is trimmed and encoded as GB2312. The bytes are then decoded as
			// ISO8859-1, which maps each byte to exactly one char, so the bytes survive unchanged
			// inside the string. Null, empty or failing input returns "".
			iso = new String(gb.getBytes("GB2312"), "ISO8859-1");
			return iso;
		} catch (Exception e) {
			System.err.print("GBtoISO编码转换错误：" + e.getMessage());
		}
		return "";
	}

	/**
	 * @param iso
	 * @return the gb
	 * @see <pre>
	 *    class can transform the ISO8859-1 to GB2312.
	 * </pre>
	 */
	public static String ISOtoGB(String iso) {
		String gb = "";
		try {
			if (iso == null || iso.isEmpty())
				return "";
			iso = iso.trim();
			// Reverses GBtoISO: ISO8859-1 turns each char back into its original byte, and those
			// bytes are decoded as GB2312.
			gb = new String(iso.getBytes("ISO8859-1"), "GB2312");
			return gb;
		} catch (Exception e) {
			System.err.print("ISOtoGB编码转换错误：" + e.getMessage());
		}
		return "";
	}
	
}
