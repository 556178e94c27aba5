/*
 * Wraps a named record store whose records hold a 4-byte little-endian timestamp followed by text
 * at two bytes per char. listRecords fills a title table, returns record ids newest first and
 * builds idCache, which maps record ids to timestamps as strings. writeRecord and deleteRecord
 * then keep that cache in step. Failures are reported through Log.error rather than thrown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Store
{
	private RecordStore store = null;
	private Hashtable idCache = null;
	
	public Store(final String name)
	{
		try {
			// The store is created if missing; if opening fails it stays null, and later calls log
			// errors.
			store = RecordStore.openRecordStore(name, true);
		} catch (final Throwable t) {
			Log.error("SLIN", t);
		}
	}

	public final int count()
	{
		int size = 0;
	
		try {
			final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				enumeration.nextRecordId();
				size ++;
			}
		} catch (final Throwable t) {
			Log.error("SLGS", t);
		}
	
		return size;
	}

	public final Vector listRecords(final Hashtable titlesTable, final int save)
	{	
		String title;
		
		final Vector ids = new Vector();
	
		try {
			idCache = new Hashtable();
			final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				final int id = enumeration.nextRecordId();
				final byte[] payload = store.getRecord(id);
				
				if (payload != null) {
					// Both the record id and the timestamp are cached as decimal strings.
					idCache.put(Integer.toString(id), Integer.toString(Bytes.readInt(payload, 0)));
				}
				
				// The title takes at most 60 bytes, which is 30 chars, and gets "..." when longer:
				// a 104-byte payload has 100 text bytes, so 30 chars plus "...".
				title = Bytes.bytesToString(payload, 4, payload.length - 4 > 60 ? 60 : payload.length - 4);
				title += payload.length - 4 > 60 ? "..." : "";
				titlesTable.put(Integer.toString(id), title);
			}
			
			final int[][] index = new int[2][idCache.size()];
			final Enumeration keys = idCache.keys();
			
			int i = 0;
			while (i < index[0].length && keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				// The strings are parsed back to ints so the pairs can be sorted by timestamp;
				// reading from the top slot down then gives newest first.
				index[0][i] = Bytes.parseIntOrDefault((String) idCache.get(key));
				index[1][i] = Bytes.parseIntOrDefault(key);
				i++;
			} if (i > 1) Log.sortIndex(index, 0, i - 1);
			
			// newest first
			i--;
			for (int c = i; c >= 0; c--) {
				final int id = index[1][c];
				ids.addElement(Integer.toString(id));
			}
		} catch (final Throwable t) {
			Log.error("SLSA", t);
		}
		
		return ids;
	}

	public final void deleteRecord(final int position)
	{
		try {
			if (store != null) {
				store.deleteRecord(position);
				if (idCache != null) {
					idCache.remove(Integer.toString(position));
				}
			}
		} catch (final Throwable t) {
			Log.error("SLSD", t);
		}
	}

	public final String readRecord(final int position)
	{
		String payload = "";

		try {
			final byte[] data = store.getRecord(position);
			// Records shorter than 6 bytes hold no full char after the timestamp and give "".
			if (data.length >= 6) {
				payload = Bytes.bytesToString(data, 4, data.length - 4);
			}
		} catch (final Throwable t) {
			Log.error("SLGI", t);
		}

		return payload;
	}

	public final void writeRecord(int position, int time, final byte[] data)
	{
		try {
			if (store != null && data != null) {
				// A time of -1 means the current time in seconds.
				if (time == -1) time = (int) (System.currentTimeMillis() / 1000);
				
				final byte[] buffer = new byte[4 + data.length];
	
				Bytes.writeInt(time, buffer, 0);
				System.arraycopy(data, 0, buffer, 4, data.length);
				
				// Position -1 adds a new record; any other value overwrites that record id.
				if (position == -1) {
					position = store.addRecord(buffer, 0, buffer.length);
				} else {
					store.setRecord(position, buffer, 0, buffer.length);
				}
				
				if (idCache != null) {
					// The cache is updated only after listRecords has created it.
					idCache.put(Integer.toString(position), Integer.toString(time));
				}
			}
		} catch (final Throwable t) {
			Log.error("SLSI", t);
		}
	}
	
	public final void closeStore()
	{
		try {
			store.closeRecordStore();
		} catch (final Throwable t) {}
	}
}
