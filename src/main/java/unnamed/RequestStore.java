/*
 * Serializes one pending request into storage record 36 and reads it back into static fields for
 * later calls. enqueue writes the record; load parses it and keeps the type, payload and item ids;
 * send marks the store active and opens the screen for the saved type, and reset clears that flag.
 */
package unnamed;

import java.util.Vector;

/**
 * Stores a pending request in RMS and restores it.
 */
public final class RequestStore {

	private static boolean active = false;
	private static byte[] payload;
	private static byte messageType;
	private static short[] ids;

	public static void enqueue(byte messageType, byte[] payload, Vector items) {
		String label = new StringBuffer()
			.append(Navigator.textForIndex(messageType))
			.append("->")
			.toString();

		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			label = new StringBuffer()
				.append(label)
				.append(FlowController.lookup(item.itemId, (byte) 1))
				.append(",")
				.toString();
		}

		// Remove trailing comma
		label = label.substring(0, label.length() - 1);
		byte[] bytes = Bytes.stringToBytes(label);

		// Layout: 2-byte label length, label, a 4-byte int, the type byte, a 4-byte payload length
		// and the payload, a 4-byte item count and 6 bytes per item. A 10-byte label, 3-byte
		// payload and 2 items give 2+10+4+1+4+3+4+12 = 40 bytes.
		byte[] buffer = new byte[2 + bytes.length + 4 + 1 + 4
			+ (payload != null ? payload.length : 0) + 4 + items.size() * 6];

		Bytes.writeShort(bytes.length, buffer, 0);
		System.arraycopy(bytes, 0, buffer, 2, bytes.length);
		int offset = 2 + bytes.length;

		Bytes.writeInt(1, buffer, offset);
		offset += 4;

		buffer[offset++] = messageType;

		if (payload != null) {
			Bytes.writeInt(payload.length, buffer, offset);
			offset += 4;
			System.arraycopy(payload, 0, buffer, offset, payload.length);
			offset += payload.length;
		} else {
			// With no payload the length slot keeps the new array's zero, which load reads back as
			// no payload.
			offset += 4;
		}

		Bytes.writeInt(items.size(), buffer, offset);
		offset += 4;
		for (int j = 0; j < items.size(); j++) {
			MenuItem item = (MenuItem) items.elementAt(j);
			Bytes.writeShort(item.itemId, buffer, offset);
			// Only the first two of each item's six bytes are written; load steps by the same six.
			offset += 6;
		}

		RecordStorage.saveBytes((short) 36, buffer);
	}

	public static String load() {
		byte[] data = RecordStorage.getRecordData((short) 36);
		if (data != null && data.length != 0) {
			int offset = 0;
			int len = Bytes.readShort(data, offset);
			offset += 2;
			String result = Bytes.bytesToString(data, offset, len);
			// Skips the label and the 4-byte int written after it.
			offset += len + 4;

			messageType = data[offset++];

			int dataLen = Bytes.readInt(data, offset);
			offset += 4;
			if (dataLen > 0) {
				payload = new byte[dataLen];
				System.arraycopy(data, offset, payload, 0, dataLen);
			} else {
				payload = null;
			}
			offset += dataLen;

			int itemCount = Bytes.readInt(data, offset);
			offset += 4;
			ids = new short[itemCount];

			for (int i = 0; i < itemCount; i++) {
				ids[i] = (short) Bytes.readShort(data, offset);
				offset += 6;
			}

			return result;
		}
		return null;
	}

	public static short[] getIds() {
		return ids;
	}

	public static void reset() {
		active = false;
	}

	public static boolean isActive() {
		return active;
	}

	public static byte[] getPayload() {
		return payload;
	}

	public static void send() {
		active = true;
		Navigator.openScreenMode((short) messageType, (byte) 3);
	}
}
