package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Messages from the upload host, kept in the "Msg" record store in the order they came, each as
 * two bytes per char.
 */
public final class Messages
{
	private static RecordStore store = null;

	public static void add(final String text)
	{
		try {
			final byte[] data = Bytes.stringToBytes(text);
			open().addRecord(data, 0, data.length);
		} catch (final Throwable t) {
			Log.error("MSAD", t);
		}
	}

	/**
	 * Finds message index, counting from the oldest. With text null it is deleted; otherwise
	 * text followed by the message is returned. null when there is no such message.
	 */
	public static String remove(int index, final String title, final String text)
	{
		try {
			final RecordStore messages = open();
			for (int id = 1; id < messages.getNextRecordID(); ++id) {
				try {
					final byte[] data = messages.getRecord(id);
					if (index-- == 0) {
						if (text == null) {
							messages.deleteRecord(id);
							return null;
						}
						return text + (data == null ? "" : Bytes.bytesToString(data, 0, data.length));
					}
				} catch (final InvalidRecordIDException deleted) {}
			}
		} catch (final Throwable t) {
			Log.error("MSRM", t);
		}
		return null;
	}

	private static RecordStore open() throws Exception
	{
		if (store == null) store = RecordStore.openRecordStore("Msg", true);
		return store;
	}
}
