package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the program's stores, in RMS under the running MIDlet.
 */
public class StoresTest {
    @BeforeClass
    public static void start() {
        Phone.start(null);
    }

    @Test
    public void queuesKeepTheNewestTenFirst() {
        final Session[] tasks = new Session[12];
        for (int i = 0; i < tasks.length; ++i) {
            tasks[i] = new Session();
            // taken already, so the sender leaves it
            tasks[i].enabled = true;
            tasks[i].position = 100 + i;
            TaskQueue.enqueue(tasks[i]);
        }
        TaskQueue.moveToSent(tasks[0]);
        for (int i = 1; i < tasks.length; ++i) {
            TaskQueue.moveToFailed(tasks[i]);
        }
        // a task no longer waiting moves nowhere
        TaskQueue.moveToFailed(tasks[0]);
        assertEquals(-1, TaskQueue.getOnlyNonEmptyQueue());
        TaskQueue.setCurrentQueue((byte) 1);
        assertEquals(1, TaskQueue.getCurrentQueueSize());
        TaskQueue.setCurrentQueue((byte) 2);
        assertEquals(10, TaskQueue.getCurrentQueueSize());
        assertEquals(111, TaskQueue.getFirstItemId());
        TaskQueue.setCurrentItemId(102);
        assertTrue(TaskQueue.findCurrentItem() == tasks[2]);
        TaskQueue.removeCurrentItem();
        assertTrue(tasks[2].hidden);
        assertEquals(9, TaskQueue.getCurrentQueueSize());
        // and 101, the oldest, was dropped
        TaskQueue.setCurrentItemId(101);
        assertTrue(TaskQueue.findCurrentItem() == null);
    }

    @Test
    public void storeListsNewestFirstWithShortTitles() {
        final Store store = new Store("Rules");
        store.writeRecord(-1, 5, Bytes.stringToBytes("five"));
        store.writeRecord(-1, 3, Bytes.stringToBytes("three"));
        store.writeRecord(-1, 9, Bytes.stringToBytes("nine, and more than thirty chars long"));
        final Hashtable titles = new Hashtable();
        Vector ids = store.listRecords(titles, 0);
        assertEquals("nine, and more than thirty cha...", titles.get(ids.elementAt(0)));
        assertEquals("five", titles.get(ids.elementAt(1)));
        assertEquals("three", titles.get(ids.elementAt(2)));
        // rewriting a record with a new time moves it
        final int three = Integer.parseInt((String) ids.elementAt(2));
        store.writeRecord(three, 10, Bytes.stringToBytes("three again"));
        ids = store.listRecords(titles, 0);
        assertEquals(Integer.toString(three), ids.elementAt(0));
        assertEquals("three again", store.readRecord(three));
    }

    @Test
    public void logKeepsItsNewestRecords() throws Exception {
        Log.deleteStore();
        RecordStorage.saveInt((short) 3, 3);
        Log.openLog();
        final String[] texts = { "a", "b", "c", "d", "e" };
        for (int i = 0; i < texts.length; ++i) {
            Log.info(texts[i]);
        }
        final byte[] log = Log.exportLog(true);
        final StringBuffer kept = new StringBuffer();
        int position = 0;
        for (int length; position < log.length - 4; position += 2 + length) {
            length = Bytes.readShort(log, position);
            kept.append((char) log[position + 2 + length - 1]);
        }
        assertEquals("cde", kept.toString());
        final RecordStore store = RecordStore.openRecordStore("Log", false);
        assertEquals(3, store.getNumRecords());
    }

    @Test
    public void aRequestComesBackAsItWasStored() {
        final Vector items = new Vector();
        items.addElement(new MenuItem((short) 1, null));
        items.addElement(new MenuItem((short) 3, null));
        final byte[] extra = Bytes.appendTagged((byte) 0, "320x240", null);
        RequestStore.enqueue((byte) 2, extra, items);
        assertEquals(Navigator.textForIndex(2) + "->Блог,Лента", RequestStore.load());
        assertArrayEquals(extra, RequestStore.getPayload());
        assertArrayEquals(new short[] { 1, 3 }, RequestStore.getIds());
        RequestStore.enqueue((byte) 1, null, items);
        RequestStore.load();
        assertTrue(RequestStore.getPayload() == null);
    }
}
