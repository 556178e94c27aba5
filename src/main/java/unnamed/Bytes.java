/*
 * Provides static helpers that pack integers little-endian, store strings at two bytes per char,
 * and convert text to and from modified UTF-8 through DataOutputStream and DataInputStream. It
 * also splits and joins words, replaces substrings, and formats dates, times and sizes, alongside
 * image loading and platform URL requests. appendTagged builds on toUtfBytes and writeShort to
 * grow a byte array one id/length/text entry at a time. Most failures are caught and turned into
 * fallback values rather than thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ui.Base;

public final class Bytes
{
	public static int readInt(final byte[] data, int offset)
	{
		// Least significant byte first, so {0x01,0x02,0,0} gives 0x0201 = 513; each & 0xFF stops a
		// negative byte from sign-extending into the higher bits.
		return (data[offset++] & 0xFF) + (((data[offset++] & 0xFF) << 8)) + (((data[offset++] & 0xFF) << 16)) + (((data[offset] & 0xFF) << 24));
	}
	
	public static int readShort(final byte[] data, int offset)
	{
		// The result is unsigned, from 0 to 65535, because both bytes are masked.
		return (data[offset++] & 0xFF) + (((data[offset] & 0xFF) << 8));
	}
	
	public static void writeShort(final int value, final byte[] data, int offset)
	{
		// Only the low 16 bits are kept, so 0x12345 is stored as 0x45, 0x23.
		data[offset++] = (byte) (value);
		data[offset] = (byte) (value >> 8);
	}
	
	public static void writeInt(final int value, final byte[] data, int offset)
	{
		data[offset++] = (byte) (value);
		data[offset++] = (byte) (value >> 8);
		data[offset++] = (byte) (value >> 16);
		data[offset] = (byte) (value >>> 24);
	}
	
	public static byte[] stringToBytes(final String string)
	{
		final int length = string.length();
		// Two bytes per char, low byte first, so "Ab" becomes 0x41,0,0x62,0; bytesToString
		// reverses this.
		final byte[] data = new byte[length << 1];

		for (int i = 0, j = 0; i < length; ++i) {
			final char c = string.charAt(i);
			data[j++] = (byte) (c);
			data[j++] = (byte) (c >> 8);
		}
		
		return data;
	}

	public static String bytesToString(final byte[] data, final int offset, final int length)
	{
		// An odd length drops the last byte, so length 5 yields two chars.
		final int len = (length >> 1);

		final StringBuffer sb = new StringBuffer(len);
		for (int i = offset, j = 0; j < len; ++j) sb.append((char) ((data[i++] & 0xFF) | ((data[i++] & 0xFF) << 8)));
		
		return sb.toString();
	}
	
	public static byte[] toUtfBytes(final String string)
	{
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream(string.length() << 1);
			final DataOutputStream dos = new DataOutputStream(bos);
			// writeUTF puts a two-byte big-endian length before the modified UTF-8 bytes; callers
			// such as appendTagged skip those two bytes.
			dos.writeUTF(string);
			
			return bos.toByteArray();
		} catch (final Throwable t) {
			// Two spaces stand in for the length prefix, so a caller that skips two bytes still
			// lands on the text.
			return ("  " + string).getBytes();
		}
	}
	
	public static String fromUtfBytes(final byte bytes[], final int off, final int len)
	{
		try {
			// readUTF expects a two byte big-endian length prefix
			final byte bytes2[] = new byte[len + 2];
			bytes2[0] = (byte) (len >> 8);
			bytes2[1] = (byte) len;
			System.arraycopy(bytes, off, bytes2, 2, len);
			final ByteArrayInputStream bis = new ByteArrayInputStream(bytes2);
			final DataInputStream dis = new DataInputStream(bis);
			
			return dis.readUTF();
		} catch (final Throwable t) {
			return new String(bytes);
		}
	}
	
	public static int parseIntOrDefault(final String str)
	{
		// Both null and unparsable input give -1, as does the string "-1".
		try { return str == null ? -1 : Integer.parseInt(str); } catch (final Exception e) { return -1; }
	}
	
	public static String padTwoDigits(final int i)
	{
		String str;
		// Only one-character results gain a zero: 7 gives "07", 12 stays "12" and -5 stays "-5".
		if ((str = Integer.toString(i)).length() == 1) str = '0' + str;
		return str;
	}
	
	public static Vector splitWords(final String data)
	{
		final Vector words = new Vector();

		short index, last;
		index = last = -1;
		while (true) {
			index = (short) data.indexOf(" ", index + 1);
			
			// A space right after the previous one, or at the start, would produce an empty word,
			// so nothing is added; for "a  b" the space at 1 adds "a", the one at 2 is skipped,
			// and "b" is added after the loop.
			if (index == last + 1) {
				;
			} else if (index != -1) {
				words.addElement(data.substring(last + 1, index));
			} else {
				break;
			}

			last = index;
		}
		
		if (last != -1 && last < data.length() - 1) {
			words.addElement(data.substring(last + 1));
		}
		
		// A string with no spaces is a single word, and an empty string gives no words.
		if (last == -1 && data.length() > 0) {
			words.addElement(data);
		}

		return words;
	}
	
	public static String joinWords(final Vector words)
	{
		final StringBuffer sb = new StringBuffer();
		// Every word, the last included, is followed by one space.
		for (short i = 0; i < words.size(); ++i) sb.append(((String) words.elementAt(i))).append(' ');
		return sb.toString();
	}
	
	public static Image loadImage(final String name) {
		try {
			return Image.createImage("/res/" + name + ".png");
		} catch (final Exception e) {
			return null;
		}
	}
	
	public static String replaceChar(final String string, final char character, final String replacement)
	{
		// The search target is "$" followed by the char, so 'n' matches "$n".
		return replaceAll(string, "$" + character, replacement);
	}
	
	public static String replaceAll(final String string, final String find, final String replacement)
	{
		if (find == null || find.length() == 0 || string.indexOf(find) == -1) return string;
	
		String result = "";
		int start, end;
		start = end = 0;
		// Matches are found left to right without overlap: "aaa" with find "aa" and replacement
		// "x" gives "xa".
		while (start < string.length() && (end = string.indexOf(find, start)) != -1) {
			result += string.substring(start, end) + replacement;
			start = end + find.length();
		}
	
		if (start < string.length()) {
			result += string.substring(start, string.length());
		}
		
		return result;
	}
	
	public static boolean openUrl(final String url)
	{
		try { Base.midlet.platformRequest(url); return true; } catch (final Exception e) { Log.warn("FFOU", e); return false; }
	}
	
	public static String currentDateTime()
	{
		String datetime = "";

		try {
			final Calendar calendar = Calendar.getInstance();

			final String months = "JanFebMarAprMayJunJulAugSepOctNovDec";

			datetime += padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + " ";
			// MONTH runs from 0 to 11, and three letters per month pick the abbreviation, so 2
			// takes chars 6 to 9, "Mar"; the result has the form "DD Mon YYYY hh:mm".
			datetime += months.substring(calendar.get(Calendar.MONTH) * 3, calendar.get(Calendar.MONTH) * 3 + 3) + " ";
			datetime += calendar.get(Calendar.YEAR) + " ";
			// HOUR is the 12-hour value 0 to 11 with no AM/PM marker; the day is padded like it.
			datetime += padTwoDigits(calendar.get(Calendar.HOUR)) + ":" + padTwoDigits(calendar.get(Calendar.MINUTE));
		} catch (final Exception e) {
			datetime = "";
			Log.warn("FFGD", e);
		}
		
		return datetime;
	}
	
	public static String currentTime()
	{
		String time = "";

		try {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getDefault());
			
			// The result has the form hh:mm:ss using the 12-hour HOUR, and it stays "" if the
			// calendar call fails.
			time += padTwoDigits(calendar.get(Calendar.HOUR)) + ":" +
					padTwoDigits(calendar.get(Calendar.MINUTE)) + ":" +
					padTwoDigits(calendar.get(Calendar.SECOND));
		} catch (final Exception e) {
			Log.warn("FFGT", e);
		}
		
		return time;
	}
	
	// Appends an entry of id byte, two byte length and UTF text (without its own length prefix)
	public static byte[] appendTagged(final byte id, final String text, final byte[] data)
	{
		if (text == null) return data;
		
		short position = 0;
		final byte[] str = toUtfBytes(text);
		// The size is the 3 header bytes plus the text without its 2-byte prefix plus the old
		// data: 5 old bytes and "hi" (4 UTF bytes) make 10, with the id at 5, the length 2 at 6–7
		// and the text at 8–9.
		final byte[] res = new byte[3 + str.length - 2 + (data == null ? 0 : (position = (short) data.length))];
		if (data != null) System.arraycopy(data, 0, res, 0, position);
		
		res[position] = id;

		final short index = (short) (position + 1);
		// This length is written little-endian, unlike the big-endian prefix that writeUTF
		// produced.
		writeShort(str.length - 2, res, index);
		System.arraycopy(str, 2, res, (short) (index + 2), str.length - 2);
		
		return res;
	}
	
	/**
	 * The characters of s that a service login cannot take, those outside printable ASCII, each
	 * once; "" when there are none.
	 */
	public static String validate(final String s)
	{
		String found = "";
		for (int i = 0; i < s.length(); ++i) {
			final char c = s.charAt(i);
			// Checking found first keeps each bad char listed once, in order of first appearance.
			if ((c < ' ' || c > '~') && found.indexOf(c) == -1) found += c;
		}
		return found;
	}
	
	public static boolean classExists(final String name)
	{
		boolean result = false;
		try {
			if (null != name) {
				// Only a class that loads gives true, and a null name gives false.
				Class.forName(name);
				result = true;
			}
		} catch (final ClassNotFoundException e) {}
		return result;
	}
	
	public static String formatSize(final int size)
	{
		final String byteSign = TextResources.getText((short) 71);
		if (size < 1024) {
			return size + " " + byteSign;
		} else if (size < 1024 * 1024) {
			// Dividing by 102 approximates tenths of a KB (1024 / 10), and a point goes before the
			// last digit, so 1536 gives 15 and then "1.5 K".
			String str = Integer.toString(size / 102);
			str = str.substring(0, str.length() - 1) + "." + str.substring(str.length() - 1);
			return str + " K" + byteSign;
		} else {
			// This gives tenths of a MB, so 1572864 * 10 / 1048576 = 15, shown as "1.5 M".
			String str = Integer.toString(size * 10 / (1024 * 1024));
			str = str.substring(0, str.length() - 1) + "." + str.substring(str.length() - 1);
			return str + " M" + byteSign;
		}
	}
}
