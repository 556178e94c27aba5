/*
 * Keeps typed values under short keys in one MIDP record store named "UPOpt". Each record is '#',
 * the key in four bytes, a type byte (0 raw bytes, 1 boolean, 2 int, 3 string) and the payload.
 * keyIndex maps the key's decimal text to the record id. openStore must run first; without it,
 * reads return null, 0 or "" and writes do nothing. The getters convert between types, so an int
 * reads as a string and a numeric string as an int.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    /**
     * Maps the key's text to the record id's text; built by openStore and extended by
     * writeRecordRange.
     */
    private static Hashtable      keyIndex   = null;
    private static RecordStore    store      = null;
    /**
     * Captured once by openStore; later writes do not update them.
     */
    public static int             freeBytes  = -1;
    public static int             totalBytes = -1;

    public static void openStore() {
        try {
            keyIndex = new Hashtable();
            store = RecordStore.openRecordStore("UPOpt", true);
            // Records shorter than five bytes or not starting with '#' stay out of the index; of
            // two records with the same key, the one enumerated last wins.
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int recordId = e.nextRecordId();
                byte[] data = null;
                if ((data = store.getRecord(recordId)) != null) {
                    if ((data.length >= 5) && (data[0] == '#')) {
                        int key = Bytes.readInt(data, 1);
                        keyIndex.put(Integer.toString(key), Integer
                                .toString(recordId));
                    }
                }
            }
            e.destroy();
            freeBytes = store.getSizeAvailable();
            totalBytes = store.getSize();
        } catch (final Throwable t) {
            Log.error("RMIN", t);
        }
    }

    /**
     * Errors, including a store that was never opened, are ignored.
     */
    public static void closeStore() {
        try {
            store.closeRecordStore();
        } catch (final Throwable ignored) {
        }
    }

    public static void deleteStore() {
        try {
            // Closed first because the record store API will not delete a store that is still
            // open.
            closeStore();
            RecordStore.deleteRecordStore("UPOpt");
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Returns the whole record with header; a record under seven bytes has no payload and counts
     * as missing, so a value saved from an empty array reads back as absent.
     */
    private static byte[] readRecord(final short key) {
        try {
            if (store == null || keyIndex == null) {
                return null;
            }
            if (!keyIndex.containsKey(Integer.toString(key))) {
                return null;
            }
            byte[] record = store.getRecord(Integer.parseInt((String) keyIndex
                    .get(Integer.toString(key))));
            if (record.length < 7) {
                return null;
            }
            return record;
        } catch (final Throwable t) {
            Log.error("RMGD", t);
        }
        return null;
    }

    private static void writeRecord(final short key, final byte[] data, final byte type) {
        writeRecordRange(key, data, type, (byte) 0, data.length);
    }

    public static void writeRecordRange(final short key, final byte[] data,
            final byte type, final int start, final int length) {
        try {
            if (store == null || keyIndex == null || data == null) {
                return;
            }
            // layout: '#', 4-byte key, type byte, payload
            byte[] record = new byte[length + 6];
            record[0] = '#';
            Bytes.writeInt(key, record, 1);
            record[5] = type;
            // A zero length writes a six-byte, header-only record that readRecord treats as
            // missing.
            if (length > 0) {
                System.arraycopy(data, start, record, 6, length);
            }
            // An existing key is overwritten under its record id; a new key gets a new record and
            // index entry. A rejected write is only logged.
            if (!keyIndex.containsKey(Integer.toString(key))) {
                int recordId = store.addRecord(record, 0, record.length);
                keyIndex.put(Integer.toString(key), Integer.toString(recordId));
            } else {
                store.setRecord(Integer.parseInt((String) keyIndex.get(Integer
                        .toString(key))), record, 0, record.length);
            }
        } catch (final Throwable t) {
            Log.error("RMSD", t);
        }
    }

    /**
     * Returns a copy of the payload after the six-byte header.
     */
    public static byte[] getRecordData(final short key) {
        byte[] recordWithHeader;
        if ((recordWithHeader = readRecord(key)) != null
                && recordWithHeader.length >= 7) {
            byte[] payload = new byte[recordWithHeader.length - 6];
            System.arraycopy(recordWithHeader, 6, payload, 0, payload.length);
            return payload;
        }
        return null;
    }

    public static void saveSlice(final short toKey, final byte[] preData,
            final int start, final int length) {
        byte[] slice = new byte[length];
        System.arraycopy(preData, start, slice, 0, length);
        writeRecord(toKey, slice, (byte) 0);
    }

    public static void saveBytes(final short key, final byte[] preData) {
        writeRecord(key, preData, (byte) 0);
    }

    /**
     * Booleans are true when their byte is non-zero; ints and strings when getInt gives non-zero,
     * so "abc" is false; raw bytes and missing keys are false.
     */
    public static boolean hasValue(final short key) {
        byte[] recordWithHeader;
        if ((recordWithHeader = readRecord(key)) != null
                && recordWithHeader.length >= 7) {
            if (recordWithHeader[5] == 1) {
                return recordWithHeader[6] != 0;
            }
            if (recordWithHeader[5] == 2 || recordWithHeader[5] == 3) {
                return getInt(key) != 0;
            }
        }
        return false;
    }

    public static void saveBoolean(final short key, final boolean toSave) {
        byte[] data = new byte[1];
        if (toSave) {
            data[0] = (byte) 1;
        }
        writeRecord(key, data, (byte) 1);
    }

    /**
     * Never throws: type 2 reads four bytes, type 1 gives 1 or 0, type 3 parses, so "42" gives 42.
     * Missing keys, raw bytes and unparsable strings give 0, indistinguishable from a stored 0.
     */
    public static int getInt(final short key) {
        try {
            byte[] recordWithHeader;
            if ((recordWithHeader = readRecord(key)) != null
                    && recordWithHeader.length >= 7) {
                if (recordWithHeader[5] == 2) {
                    return Bytes.readInt(recordWithHeader, 6);
                }
                if (recordWithHeader[5] == 1) {
                    return recordWithHeader[6] != 0 ? 1 : 0;
                }
                if (recordWithHeader[5] == 3) {
                    return Integer.parseInt(getString(key));
                }
            }
            return 0;
        } catch (final Throwable t) {
            return 0;
        }
    }

    public static void saveInt(final short key, final int newValue) {
        byte[] data = new byte[4];
        Bytes.writeInt(newValue, data, 0);
        writeRecord(key, data, (byte) 2);
    }

    /**
     * Returns -1 when the key is missing or has no payload.
     */
    public static byte getType(final short key) {
        byte[] record;
        if ((record = readRecord(key)) != null) {
            return record[5];
        }
        return -1;
    }

    /**
     * Raw bytes become unpadded lowercase hex, each followed by a space: {0x0A, 0xFF} gives "a ff
     * ".
     */
    public static String getString(final short key) {
        byte[] recordWithHeader;
        if ((recordWithHeader = readRecord(key)) != null
                && recordWithHeader.length >= 7) {
            if (recordWithHeader[5] == 3) {
                return Bytes.bytesToString(recordWithHeader, 6,
                        recordWithHeader.length - 6);
            }
            if (recordWithHeader[5] == 2) {
                return Integer.toString(getInt(key));
            }
            if (recordWithHeader[5] == 1) {
                return recordWithHeader[6] != 0 ? "true" : "false";
            }
            if (recordWithHeader[5] == 0) {
                byte[] data;
                if ((data = getRecordData(key)) != null && data.length > 0) {
                    StringBuffer text = new StringBuffer(data.length);
                    for (int i = 0; i < data.length; i++) {
                        text.append(Integer.toString(data[i] & 0xFF, 16) + " ");
                    }
                    return text.toString();
                }
                return "";
            }
        }
        return "";
    }

    /**
     * A null string is ignored, leaving any stored value unchanged.
     */
    public static void saveString(final short key, final String toSave) {
        if (toSave != null) {
            writeRecord(key, Bytes.stringToBytes(toSave), (byte) 3);
        }
    }

}
