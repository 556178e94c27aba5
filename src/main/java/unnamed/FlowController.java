/*
 * Walks a list of item ids using the shared values table, whose keys are an item number, an
 * underscore and a sub-key: sub-key 0 caches the item's AccountForm, 1 its title, 3 a word list of
 * numbers and 5 its text. start stores the ids and resets position, then processNext shows each
 * item's form. If credentials are stored and quickMode is off, processNext instead sends them
 * through Session2 and moves on. At the end of the list it either finishes the session or selects
 * the items. prepareList orders up to ten items by the last-visit seconds that processNext saves.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class FlowController {

    /**
     * Keys are built as index + "_" + subKey, so item 3, sub-key 1 is the string "3_1".
     */
    public static Hashtable values;
    /**
     * position is the index of the next id to handle, so ids[position - 1] is the item most
     * recently started, and position == ids.length means the walk is over.
     */
    public static short[]   ids;
    public static short     position;
    /**
     * When true, processNext skips the credential check and Session2, and ends by selecting the
     * items.
     */
    private static boolean  quickMode;

    public static final void prepareList(final UiController screen) {
        try {
            // Row 0 holds each sort key and row 1 the item number, for items 1 to 10 that have a
            // sub-key 1 entry; count is how many were found.
            final int[][] sortEntries = new int[2][10];
            short count = 0;
            for (short i = 1; i <= 10; i++) {
                if (values.containsKey(i + "_" + 1)) {
                    // The key is the seconds value processNext saves at 1000 + i; getInt gives 0
                    // when none is stored, so the item's sub-key 7 text is parsed instead.
                    sortEntries[0][count] = RecordStorage
                            .getInt((short) (1000 + i));
                    if (sortEntries[0][count] == 0) {
                        sortEntries[0][count] = Bytes
                                .parseIntOrDefault(lookup(i, (byte) 7));
                    }
                    sortEntries[1][count] = i;
                    count++;
                }
            }
            if (count > 1) {
                Log.sortIndex(sortEntries, 0, count - 1);
            }
            // Walks from the last index back to the first, adding an item only when Session2
            // accepts its sub-key 3 value; the label is sub-key 1 and the path is "f/" plus
            // sub-key 2.
            for (short i = (short) (count - 1); i >= 0; i--) {
                if (Session2.isAvailable(lookup(sortEntries[1][i], (byte) 3))) {
                    UiController.appendListItemFromPath(lookup(
                            sortEntries[1][i], (byte) 1),
                            (short) sortEntries[1][i], "f/"
                                    + lookup(sortEntries[1][i], (byte) 2));
                }
            }
        } catch (final Throwable t) {
            Log.error("FCAL", t);
        }
    }

    /**
     * Returns null for a missing entry; sub-key 0 holds a form and would fail this cast.
     */
    public static String lookup(final int index, final byte subKey) {
        return (String) values.get(index + "_" + subKey);
    }

    /**
     * Once position passes the last id it dispatches code 5 and selects all ids; otherwise it
     * shows the next item's title and text and advances position.
     */
    public static void showNextItem() {
        try {
            if (position == ids.length) {
                ScreenController.instance.dispatch((byte) 5, null, null);
                UiController.selectItems(ids, (byte) 5);
            } else {
                final short currentInt = ids[position];
                position++;
                String prefix = TextResources.getText((short) 46) + ": ";
                final Vector entries = Bytes.splitWords(lookup(currentInt, (byte) 3));
                if (entries.size() > 0) {
                    for (byte i = 0; i < entries.size(); i++) {
                        prefix += Navigator.textForIndex(Bytes
                                .parseIntOrDefault((String) entries.elementAt(i)))
                                .toLowerCase() + ", ";
                    }
                    // Cuts the final ", " left by the loop and adds two blank lines; words mapping
                    // to "Mail" and "News" give text 46 + ": mail, news \n \n".
                    prefix = prefix.substring(0, prefix.length() - 2) + " \n"
                            + " \n";
                } else {
                    // An empty word list drops the header entirely, including the text 46 label.
                    prefix = "";
                }
                ScreenController.instance.setTitleAndText(
                        lookup(currentInt, (byte) 1),
                        prefix
                                + lookup(currentInt, (byte) 5));
                ScreenController.instance.dispatch((byte) 7, null, null);
            }
        } catch (final Throwable t) {
            Log.error("FCBI", t);
        }
    }

    public static void start(final short[] idList, final boolean fastMode) {
        quickMode = fastMode;
        ids = idList;
        position = 0;
        processNext(false);
    }

    /**
     * With verify true, the most recent item, ids[position - 1], has its stored credentials sent
     * to Session2 first; position must be at least 1, or the index fails into the catch and is
     * logged.
     */
    public static void processNext(final boolean verify) {
        try {
            if (verify && !quickMode) {
                final short verifyId = ids[position - 1];
                final AccountForm verifyObj = (AccountForm) values
                        .get(ids[position - 1] + "_" + 0);
                // Tag 2 carries the string at 2000 + accountId, tag 3 the one at 3000 + accountId,
                // with tlvUser passed along so the final array goes to addService.
                final byte[] tlvUser = Bytes.appendTagged((byte) 2,
                        RecordStorage
                                .getString((short) (2000 + verifyObj.accountId)),
                        null);
                final byte[] tlvPwd = Bytes.appendTagged((byte) 3, RecordStorage
                        .getString((short) (3000 + verifyObj.accountId)), tlvUser);
                final String serviceKinds = lookup(ids[position - 1], (byte) 3);
                // On refusal the session is reset and an alert with texts 4 and 55 is shown;
                // returning here leaves position and the cached form as they are.
                if (!Session2.addService(verifyId, tlvPwd, serviceKinds)) {
                    Session2.reset();
                    ScreenController.instance.setTitleAndText(
                            TextResources.getText((short) 4),
                            TextResources.getText((short) 55));
                    ScreenController.instance.setSavedCode((byte) 5,
                            ScreenController.instance);
                    ScreenController.instance.showAlert((byte) 1);
                    return;
                }
            }
            // Drops the previous item's cached form, so a form lives only while its item is
            // current.
            if (position > 0) {
                values.remove(ids[position - 1] + "_" + 0);
            }
            // At the end, quick mode selects the items without touching Session2; otherwise the
            // session is finished only if canFinish allows, else an alert with texts 4 and 54
            // appears.
            if (position == ids.length) {
                if (quickMode) {
                    ScreenController.instance.dispatch((byte) 5, null, null);
                    UiController.selectItems(ids, (byte) 5);
                } else if (!Session2.canFinish()) {
                    ScreenController.instance.setTitleAndText(
                            TextResources.getText((short) 4),
                            TextResources.getText((short) 54));
                    ScreenController.instance.setSavedCode((byte) 5,
                            ScreenController.instance);
                    ScreenController.instance.showAlert((byte) 1);
                } else {
                    Session2.finish();
                }
                return;
            }

            final short id = ids[position];
            // Saves the current time in whole seconds at 1000 + id; prepareList reads it back as
            // the sort key.
            RecordStorage.saveInt((short) (1000 + id),
                    (int) (System.currentTimeMillis() / 1000));
            // Advanced before the form is shown, so a following processNext(true) verifies this id
            // through position - 1.
            position++;
            AccountForm screen;
            if (!values.containsKey(id + "_" + 0)) {
                screen = new AccountForm(values, id);
                values.put(id + "_" + 0, screen);
            } else {
                screen = (AccountForm) values.get(id + "_" + 0);
            }
            screen.newAccount = false;
            // getString returns "" for a missing record, so length() is safe. When both entries
            // are non-empty the form is skipped and verified at once, one recursive frame for each
            // such consecutive item.
            if (!quickMode
                    && RecordStorage.getString((short) (2000 + screen.accountId))
                            .length() != 0
                    && RecordStorage.getString((short) (3000 + screen.accountId))
                            .length() != 0) {
                processNext(true);
            } else {
                screen.dispatch((byte) 1, null, null);
            }
        } catch (final Throwable t) {
            Log.error("FCNU", t);
        }
    }

    /**
     * Unlike the other methods this has no catch, so errors reach the caller.
     */
    public static void removeItem(final short id) {
        ScreenController.instance.dispatch((byte) 11, null, null);
        UiController.selectItemByCode(id, (byte) 11);
        values.remove(id + "_" + 0);
    }

}
