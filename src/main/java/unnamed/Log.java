/*
 * Keeps a ring-buffered log in the record store "Log", whose type-101 records are indexed by tag
 * and record id in a two-row array sorted by tag. openLog loads and sorts that index, write
 * appends a record and deletes the oldest once maxRecords are held, and exportLog serializes the
 * records newer than a stored tag. The static slots readPos (oldest) and count (next to write)
 * wrap around the index. Until openLog succeeds, warnings and errors are shown on screen instead
 * of stored.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import ui.Base;

public final class Log
{
	private static RecordStore store = null;
	/**
	 * Row 0 holds record tags and row 1 the matching record ids, one pair per slot.
	 */
	private static int[][] index;
	private static int count = 0;
	private static int readPos = 0;
	private static int lastId = 0;
	private static int maxRecords = 0;
	
	/**
	 * Sorts by row 0 while keeping row 1 paired; hi0 is an offset from lo0, not an end, so (0, 4)
	 * covers slots 0 to 4.
	 */
	public static void sortIndex(final int[][] array, final int lo0, final int hi0)
	{
		int lo = lo0;
		int hi = hi0 + lo0;
		final int mid = array[0][lo0 + (hi0 >> 1)];
		
		do {
			while (array[0][lo] < mid) ++lo;
			while (array[0][hi] > mid) --hi;
			if (lo <= hi)  {
				
				int temp = array[0][lo];
				array[0][lo] = array[0][hi];
				array[0][hi] = temp;
				temp = array[1][lo];
				array[1][lo] = array[1][hi];
				array[1][hi] = temp;
				
				++lo;
				--hi;
			}
		} while (lo <= hi);
		
		// The recursive calls convert back to offsets: the left part lo0..hi spans hi - lo0, and
		// the right part lo..lo0+hi0 spans hi0 - (lo - lo0).
		if (hi - lo0 > 0) sortIndex(array, lo0, hi - lo0);
		if (hi0 > lo - lo0) sortIndex(array, lo, hi0 - (lo - lo0)); 
	}

	public static void deleteStore()
	{
		try {
			// The store is closed first because RMS refuses to delete a record store that is open.
			closeLog();
			RecordStore.deleteRecordStore("Log");
		} catch (final Throwable t) {}
	}
	
	public static void openLog()
	{
		try {
			store = RecordStore.openRecordStore("Log", true);
			
			final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			maxRecords = enumeration.numRecords();
			// Capacity is the larger of the existing record count and setting 3, cut to about 200
			// bytes of free space per record: 50 records, setting 100 and 10000 bytes free give
			// 100, then 50.
			if (maxRecords < DeviceInfo.getIntSetting((short) 3)) {
				maxRecords = DeviceInfo.getIntSetting((short) 3);
			} final int free = store.getSizeAvailable();
			if (200 * maxRecords > free) {
				maxRecords = free / 200;
			}
			
			// One spare slot means a ring holding maxRecords entries never makes count equal
			// readPos, which signals empty.
			index = new int[2][maxRecords + 1];
			int count = 0;
			while (enumeration.hasNextElement()) {
				final int id = enumeration.nextRecordId();
				final byte[] data = store.getRecord(id);
				// Only records longer than 5 bytes whose first byte is 101 are indexed, with the
				// tag at bytes 1–4; extras beyond maxRecords stay in the store unindexed.
				if (data != null && data.length > 5 && data[0] == 101) {
					if (count < maxRecords) {
						final int tag = Bytes.readInt(data, 1);
						index[0][count] = tag;
						index[1][count] = id;
						
						if (tag > lastId) lastId = tag;
						++count;
					}
				}
			}
			
			Log.count = count;
			if (count > 1) sortIndex(index, 0, Log.count - 1);
		} catch (final Throwable t) {
			store = null;
			error("initLog", t);
		}
	}
	
	private static void write(final int level, String text, final Object data)
	{
		// Level 0 is error, 1 warn and 2 info; levels at or above setting 4 are discarded.
		if (level >= DeviceInfo.getIntSetting((short) 4)) return;
		
		try {
			if (store == null && level <= 1) {
				if (data != null) text += " \n" + data.toString();
				Base.showMessage(text);
				return;
			} if (data != null) try { text += "|" + data.toString(); } catch (final Throwable t) {}
			
			if (store == null || index == null || text == null) {
				return;
			}

			// drop the oldest records so the ring buffer stays within maxRecords
			int delta = count - readPos;
			// When count has wrapped behind readPos, the array length is added: length 11, readPos
			// 8 and count 3 give 6 live entries.
			if (readPos > count) delta = count + index[0].length - readPos;
			if (delta >= maxRecords) {
				// Enough old records are deleted to leave one free: 10 live entries with a cap of
				// 10 delete one.
				delta = delta - maxRecords + 1;
				for (int i = 0; i < delta; ++i) {
					store.deleteRecord(index[1][readPos]);
					if (++readPos >= index[0].length) readPos = 0;
				}
			}

			final String component = "NN";
			
			final byte[] bytes = text.getBytes();
			// record: type, tag, level, time, component, text
			final byte[] record = new byte[1 + 4 + 1 + 4 + component.length() + bytes.length];
			byte position = 0;
			record[position++] = 101;
			
			final int time = (int) (System.currentTimeMillis() / 1000);
			// The tag restarts at 0 once incrementing overflows to a negative value.
			if (++lastId < 0) lastId = 0;
			final int tag = lastId;
			Bytes.writeInt(tag, record, position);
			position += 4;
			record[position++] = (byte) level;
			Bytes.writeInt(time, record, position);
			position += 4;
			if (component.length() >= 2) System.arraycopy(component.getBytes(), 0, record, position, 2);
			position += 2;
			System.arraycopy(bytes, 0, record, position, bytes.length);
			
			index[0][count] = tag;
			index[1][count] = store.addRecord(record, 0, record.length);
			if (++count >= index[0].length) count = 0;
			
			System.out.println("L: " + tag + " " + level + " " + time + " " + component + " " + text);
		} catch (final Throwable t) {
			Base.showMessage("Log.add " + t.toString());
		}
	}
	
	public static byte[] exportLog(final boolean full)
	{
		try {
			int length = 0;
			int lastTag = 0;

			// Two passes run from readPos to count, one to size the output and one to copy; the
			// local index and lastId hide the fields of the same name. Records are skipped when
			// their level byte at offset 5 is at or above setting 5, or, unless full, when their
			// tag is at or below setting 6.
			int index = readPos;
			final int level = DeviceInfo.getIntSetting((short) 5);
			int lastId = DeviceInfo.getIntSetting((short) 6);
			if (full) lastId = 0;
	
			while (count != index) {
				final byte[] data = store.getRecord(Log.index[1][index]);
				if (data != null && data.length > 5 && data[0] == 101) {
					if (data[5] >= level) {
						++index;
						if (index >= Log.index[0].length) index = 0;
						
						continue;
					} if (Log.index[0][index] <= lastId) {
						++index;
						if (index >= Log.index[0].length) index = 0;
						
						continue;
					}
					
					length += data.length + 2;
				}
				
				++index;
				if (index >= Log.index[0].length) index = 0;
			}
			
			if (length == 0) return null;
			
			// The 4 extra bytes hold the trailing tag; each record is preceded by a 2-byte
			// little-endian length.
			length += 4;
			final byte[] out = new byte[length];
			index = readPos;
			int pos = 0;

			while (count != index) {
				final byte[] data = store.getRecord(Log.index[1][index]);
				if (data != null && data.length > 5 && data[0] == 101)
					if (data[5] < level && (lastTag = Log.index[0][index]) > lastId) {
					Bytes.writeShort(data.length, out, pos);
					pos += 2;
					System.arraycopy(data, 0, out, pos, data.length);
					pos += data.length;
				}
				
				++index;
				if (index >= Log.index[0].length) index = 0;
			}
			Bytes.writeInt(lastTag, out, pos);
			
			return out;
		} catch (final Throwable t) {
			return null;
		}
	}
	
	public static void closeLog()
	{
		try {
			if (store != null) store.closeRecordStore();
		} catch (final Throwable t) {}
	}
	
	public static void info(final String text)
	{
		write(2, text, null);
	}
	
	public static void warn(final String text, final Object data)
	{
		write(1, text, data);
	}
	
	public static void error(final String text, final Object data)
	{
		write(0, text, data);
		Base.showAlert(null, text + " \n" + data.toString());
	}
}
