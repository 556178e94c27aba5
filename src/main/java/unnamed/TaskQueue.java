package unnamed;

import java.util.Vector;

/**
 * In-memory task queue manager.
 * Manages three queues: 0=sending, 1=sent, 2=not sent.
 * All operations are serialized through one synchronized handler.
 */
public final class TaskQueue {
    /** Maximum entries kept in the sent and not sent queues. */
    private static byte maxEntries = 10;

    /** Localization keys for queue section headers (used by FlowController2). */
    public static final byte[] queueTitleKeys = {
        31, 62, 63, 74
    };

    /** Localization keys for status labels. */
    public static final byte[] itemTitleKeys = {
        31, 80, 4, 74
    };

    /** ASCII status tags for UI rendering (index matches Session level/state). */
    public static final String[] statusCodes = {"up", "ok", "er", "wait"};

    /** Array of task vectors indexed by queue type. */
    private static Vector[] queues = null;

    /** Currently selected queue type. */
    private static byte currentQueue;

    /** Currently selected item ID. */
    private static int currentItemId;

    /** Flag indicating data has changed since last check. */
    private static boolean changed = false;

    /**
     * Returns the changed flag and resets it.
     */
    public static synchronized boolean consumeChanged() {
        boolean result = changed;
        changed = false;
        return result;
    }

    // ==================== Queue Operations ====================

    /**
     * Returns the ID of the first entry in the current queue.
     */
    public static int getFirstItemId() {
        // An empty current queue yields null, so the result is parseIntOrDefault's default.
        String result = (String) TaskQueue.handleOp(TaskQueue.OP_FIRST_ITEM, null);
        return Bytes.parseIntOrDefault(result);
    }

    public static Session findCurrentItem() {
        return (Session) TaskQueue.handleOp(TaskQueue.OP_FIND_ITEM, null);
    }

    // ==================== Current Queue Access ====================

    /**
     * Returns the number of entries in the current queue.
     */
    public static int getCurrentQueueSize() {
        // Before the first enqueue the queues are null. The lookup then fails inside handleOp, is
        // logged, and the default is returned.
        String result = (String) TaskQueue.handleOp(TaskQueue.OP_QUEUE_SIZE, null);
        return Bytes.parseIntOrDefault(result);
    }

    /**
     * Removes the currently selected item from its queue.
     */
    public static void removeCurrentItem() {
        TaskQueue.handleOp(TaskQueue.OP_REMOVE, null);
    }

    /**
     * Sets the current item ID selection.
     */
    public static void setCurrentItemId(int itemId) {
        // Passed as a string because handleOp takes a single Object argument.
        TaskQueue.handleOp(TaskQueue.OP_SET_ITEM_ID, Integer.toString(itemId));
    }

    /**
     * Returns the current item ID.
     */
    public static int getCurrentItemId() {
        return currentItemId;
    }

    /**
     * Sets the active queue type.
     */
    public static void setCurrentQueue(byte queueIndex) {
        // No range check is made here; getCurrentQueueKey indexes queueTitleKeys with this value.
        TaskQueue.handleOp(TaskQueue.OP_SET_QUEUE, Integer.toString(queueIndex));
    }

    /**
     * Returns the currently selected queue type index (0-2).
     */
    public static byte getCurrentQueue() {
        return currentQueue;
    }

    /**
     * Returns the queue index if exactly one non-empty queue exists,
     * otherwise returns -1.
     */
    public static byte getOnlyNonEmptyQueue() {
        // Gives -1 when zero or several queues have entries.
        String result = (String) TaskQueue.handleOp(TaskQueue.OP_ONLY_NONEMPTY, null);
        return (byte) Bytes.parseIntOrDefault(result);
    }

    /**
     * Returns true if a queue has any entries.
     */
    public static boolean hasItems() {
        // Null covers both empty and not-yet-created queues.
        String result = (String) TaskQueue.handleOp(TaskQueue.OP_HAS_ITEMS, null);
        return result != null;
    }

    /**
     * Populates the queue selection list (for UI display).
     */
    public static void showQueues(UiController fc) {
        TaskQueue.handleOp(TaskQueue.OP_LIST_QUEUES, fc);
    }

    /**
     * Populates the queue item list (for UI display).
     */
    public static void showCurrentQueue(UiController fc) {
        TaskQueue.handleOp(TaskQueue.OP_LIST_ITEMS, fc);
    }

    /**
     * Returns the title text key of the current queue.
     */
    public static short getCurrentQueueKey() {
        return queueTitleKeys[currentQueue];
    }

    /**
     * Adds a task to the sending queue, or to the not sent queue when stored flag 34 is set.
     * Initializes the queue system if needed.
     */
    public static void enqueue(Session task) {
        // The queues are created on the first enqueue. Until then most operations fail inside
        // handleOp and return null.
        if (TaskQueue.queues == null) {
            TaskQueue.handleOp(TaskQueue.OP_INIT, null);
        }
        TaskQueue.handleOp(TaskQueue.OP_ENQUEUE, task);
    }

    // ==================== Processing Operations ====================

    /**
     * Returns true if the sending queue has any entries.
     */
    public static boolean hasFirstQueueItems() {
        String result = (String) TaskQueue.handleOp(TaskQueue.OP_HAS_FIRST, null);
        return result != null;
    }

    /**
     * Takes the next task from the sending queue that was not taken yet.
     * Marks it as taken and resets its mode and level to 0.
     *
     * @return The task, or null if none available
     */
    public static Session takeNextPending() {
        return (Session) TaskQueue.handleOp(TaskQueue.OP_TAKE_NEXT, null);
    }

    /**
     * Moves a task from the sending queue to the not sent queue and trims old entries.
     */
    public static void moveToFailed(Session task) {
        TaskQueue.handleOp(TaskQueue.OP_MOVE_TO_FAILED, task);
    }

    /**
     * Moves a task from the sending queue to the sent queue.
     */
    public static void moveToSent(Session task) {
        TaskQueue.handleOp(TaskQueue.OP_MOVE_TO_SENT, task);
    }

    // ==================== Operation Dispatch ====================

    // Operation codes
    private static final byte OP_ONLY_NONEMPTY = 1;
    /**
     * Each code selects one block in handleOp, so the values must stay distinct.
     */
    private static final byte OP_HAS_FIRST = 5;
    private static final byte OP_SET_QUEUE = 14;
    private static final byte OP_REMOVE = 7;
    private static final byte OP_LIST_QUEUES = 6;
    private static final byte OP_LIST_ITEMS = 2;
    private static final byte OP_HAS_ITEMS = 3;
    private static final byte OP_QUEUE_SIZE = 8;
    private static final byte OP_ENQUEUE = 4;
    private static final byte OP_FIND_ITEM = 9;
    private static final byte OP_FIRST_ITEM = 10;
    private static final byte OP_TAKE_NEXT = 11;
    private static final byte OP_MOVE_TO_FAILED = 12;
    private static final byte OP_MOVE_TO_SENT = 13;
    private static final byte OP_INIT = 0;
    private static final byte OP_SET_ITEM_ID = 15;

    /**
     * Main operation handler — all operations are serialized through this method.
     *
     * @param operation The operation code
     * @param data Operation-specific data (or null)
     * @return Operation-specific result (or null)
     */
    private static synchronized Object handleOp(byte operation, Object data) {
        try {
            short i = 0;
            if (operation == OP_INIT) {
                // Recreates all three queues, dropping any existing entries.
                TaskQueue.queues = new Vector[3];
                for (i = 0; i < 3; ++i) {
                    TaskQueue.queues[i] = new Vector();
                }
            }
            if (operation == OP_ONLY_NONEMPTY) {
                byte countOfEntries = 0;
                byte lastIndex = 0;
                for (short qIdx = 0; qIdx < 3; ++qIdx) {
                    if (TaskQueue.queues[qIdx].size() > 0) {
                        ++countOfEntries;
                        lastIndex = (byte) qIdx;
                    }
                }
                // For example, sizes {0, 3, 0} give "1" and sizes {2, 3, 0} give "-1".
                if (countOfEntries == 1) return Integer.toString(lastIndex);
                return "-1";
            }
            if (operation == OP_LIST_QUEUES) {
                for (i = 0; i < 3; ++i) {
                    if (TaskQueue.queues[i].size() > 0) {
                        // Row keys are queue indices, which FlowController2 mode 40 reads back as
                        // the selected key.
                        UiController.appendListItemFromPath(
                            TextResources.getText(queueTitleKeys[i])
                                + " (" + TaskQueue.queues[i].size() + ")",
                            i, statusCodes[i]
                        );
                    }
                }
            }
            if (operation == OP_HAS_ITEMS) {
                if (TaskQueue.queues != null
                        && (TaskQueue.queues[0].size() > 0
                            || TaskQueue.queues[1].size() > 0
                            || TaskQueue.queues[2].size() > 0)) {
                    // A non-null empty string stands for true.
                    return "";
                }
            }
            if (operation == OP_ENQUEUE) {
                // Flag 34 routes new tasks to queue 2. This path does not trim that queue to
                // maxEntries.
                byte targetQueue = (byte) (RecordStorage.hasValue((short) 34) ? 2 : 0);
                TaskQueue.queues[targetQueue].addElement(data);
                TaskQueue.changed = true;
            }
            if (operation == OP_HAS_FIRST) {
                if (TaskQueue.queues != null && TaskQueue.queues[0].size() > 0) {
                    return "";
                }
            }
            if (operation == OP_LIST_ITEMS) {
                for (i = 0; i < TaskQueue.queues[TaskQueue.currentQueue].size(); ++i) {
                    Session item = (Session) TaskQueue.queues[TaskQueue.currentQueue].elementAt(i);
                    // Every listed session gets its changed flag set.
                    item.changed = true;
                    // The row key is item.position, the same value that OP_FIND_ITEM and OP_REMOVE
                    // match against currentItemId.
                    UiController.appendListItemFromPath(item.tag, item.position, statusCodes[item.mode]);
                }
            }
            if (operation == OP_REMOVE) {
                for (i = 0; i < TaskQueue.queues[TaskQueue.currentQueue].size(); ++i) {
                    Session item = (Session) TaskQueue.queues[TaskQueue.currentQueue].elementAt(i);
                    // Only the first entry with that position is removed. Removal sets hidden but
                    // not the queue's changed flag.
                    if (item.position == TaskQueue.currentItemId) {
                        item.hidden = true;
                        TaskQueue.queues[TaskQueue.currentQueue].removeElementAt(i);
                        return null;
                    }
                }
            }
            if (operation == OP_QUEUE_SIZE) {
                int queueLen = TaskQueue.queues[TaskQueue.currentQueue].size();
                return Integer.toString(queueLen);
            }
            if (operation == OP_FIND_ITEM) {
                for (i = 0; i < TaskQueue.queues[TaskQueue.currentQueue].size(); ++i) {
                    Session item = (Session) TaskQueue.queues[TaskQueue.currentQueue].elementAt(i);
                    if (item.position == TaskQueue.currentItemId) {
                        return item;
                    }
                }
            }
            // An empty queue falls through to null.
            if (operation == OP_FIRST_ITEM && TaskQueue.queues[TaskQueue.currentQueue].size() > 0) {
                Session firstItem = (Session) TaskQueue.queues[TaskQueue.currentQueue].elementAt(0);
                return Integer.toString(firstItem.position);
            }
            if (operation == OP_TAKE_NEXT) {
                if (TaskQueue.queues != null && TaskQueue.queues[0] != null) {
                    for (i = 0; i < TaskQueue.queues[0].size(); ++i) {
                        Session queuedItem = (Session) TaskQueue.queues[0].elementAt(i);
                        // enabled marks a task as already taken. Taken tasks stay in queue 0 until
                        // moved, and the scan returns the first untaken one in queue order.
                        if (!queuedItem.enabled) {
                            queuedItem.enabled = true;
                            // The session's changed flag is set only when its mode actually
                            // changes.
                            if (queuedItem.mode != 0) {
                                queuedItem.changed = true;
                            }
                            queuedItem.mode = 0;
                            queuedItem.setLevel((byte) 0);
                            TaskQueue.changed = true;
                            return queuedItem;
                        }
                    }
                }
            }
            if (operation == OP_MOVE_TO_FAILED) {
                for (i = 0; i < TaskQueue.queues[0].size(); ++i) {
                    // Matched with equals. A task that is not in queue 0 leaves all queues
                    // unchanged.
                    if (TaskQueue.queues[0].elementAt(i).equals(data)) break;
                }
                if (i < TaskQueue.queues[0].size()) {
                    ((Session) data).clearData();
                    TaskQueue.queues[0].removeElementAt(i);
                    // Newest entries go first. One insert overflows by at most one, so dropping
                    // index maxEntries (the oldest) restores the limit; for example, 11 entries
                    // become 10.
                    TaskQueue.queues[2].insertElementAt(data, 0);
                    if (TaskQueue.queues[2].size() > maxEntries) {
                        TaskQueue.queues[2].removeElementAt(maxEntries);
                    }
                    TaskQueue.changed = true;
                }
            }
            if (operation == OP_MOVE_TO_SENT) {
                for (i = 0; i < TaskQueue.queues[0].size(); ++i) {
                    if (TaskQueue.queues[0].elementAt(i).equals(data)) break;
                }
                if (i < TaskQueue.queues[0].size()) {
                    ((Session) data).clearData();
                    TaskQueue.queues[0].removeElementAt(i);
                    // Same front insert and trim as for the not sent queue.
                    TaskQueue.queues[1].insertElementAt(data, 0);
                    if (TaskQueue.queues[1].size() > maxEntries) {
                        TaskQueue.queues[1].removeElementAt(maxEntries);
                    }
                    TaskQueue.changed = true;
                }
            }
            if (operation == OP_SET_QUEUE) {
                // The value is the string passed by setCurrentQueue.
                TaskQueue.currentQueue = (byte) Bytes.parseIntOrDefault((String) data);
            }
            if (operation == OP_SET_ITEM_ID) {
                TaskQueue.currentItemId = Bytes.parseIntOrDefault((String) data);
            }
        } catch (Throwable t) {
            Log.error("TTAC" + operation, t);
        }
        return null;
    }
}
