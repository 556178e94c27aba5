package unnamed;

import java.util.Vector;

import ui.Base;

/**
 * The upload being put together (its content and the services chosen for it), and the sender that
 * posts queued uploads to the upload host, setting 0.
 */
public final class Session2 implements Runnable {
    private static byte kind = -1;
    private static byte[] data;
    private static byte[] extra;
    private static Vector items = new Vector();
    /**
     * Module codes that every chosen service takes; null while no service is chosen.
     */
    private static Vector kinds;

    /**
     * Sets the content: the module, its bytes and the extra tagged fields sent with it.
     */
    public static void submit(final byte module, final byte[] content, final byte[] more) {
        kind = module;
        data = content;
        extra = more;
    }

    /**
     * Adds service id with its login fields. False, and nothing added, when the service takes
     * nothing in common with the content or the services already chosen.
     */
    public static boolean addService(final short id, final byte[] loginFields, final String serviceKinds) {
        if (!isAvailable(serviceKinds)) {
            return false;
        }
        final Vector words = Bytes.splitWords(serviceKinds);
        if (kinds == null) {
            kinds = words;
        }
        for (int i = kinds.size() - 1; i >= 0; --i) {
            if (!words.contains(kinds.elementAt(i))) {
                kinds.removeElementAt(i);
            }
        }
        items.addElement(new MenuItem(id, loginFields));
        return true;
    }

    /**
     * True when the space-separated module codes can still go with the content and the chosen
     * services.
     */
    public static boolean isAvailable(final String moduleCodes) {
        final Vector words = Bytes.splitWords(moduleCodes);
        if (kind != -1 && !words.contains(Integer.toString(kind))) {
            return false;
        }
        if (kinds == null) {
            return true;
        }
        for (int i = 0; i < words.size(); ++i) {
            if (kinds.contains(words.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * After the content is set: on to sending when services are chosen, through the stored
     * services when the last upload is repeated, else to the services list.
     */
    public static void start() {
        if (canFinish()) {
            finish();
        } else if (RequestStore.isActive()) {
            FlowController.start(RequestStore.getIds(), false);
        } else {
            ScreenController.instance.dispatch((byte) 5, null, null);
        }
    }

    public static boolean canFinish() {
        return items.size() > 0;
    }

    /**
     * Services are chosen: the actions list while there is no content, else the send screen.
     */
    public static void finish() {
        ScreenController.instance.dispatch((byte) (data == null ? 6 : 8), null, null);
    }

    /**
     * Queues the upload for the sender; all but feedback are kept for the repeat item 39.
     */
    public static void enqueue() {
        final Session task = new Session();
        task.kind = kind;
        task.data = data;
        task.buffer = extra;
        task.items = items;
        task.position = task.nextId();
        task.title = Bytes.currentDateTime();
        task.tag = Navigator.textForIndex(kind) + " " + Bytes.currentTime();
        task.mode = 3;
        task.setLevel((byte) 3);
        if (kind != 0) {
            RequestStore.enqueue(kind, extra, items);
        }
        TaskQueue.enqueue(task);
        reset();
    }

    /**
     * Content waiting for services.
     */
    public static boolean isOpen() {
        return data != null;
    }

    /**
     * Services waiting for content.
     */
    public static boolean isReady() {
        return items.size() > 0;
    }

    public static void reset() {
        kind = -1;
        data = null;
        extra = null;
        items = new Vector();
        kinds = null;
    }

    public static void startSender() {
        new Thread(new Session2()).start();
    }

    /**
     * The sender: takes each queued upload in turn until the MIDlet ends.
     */
    public final void run() {
        while (Base.midlet != null) {
            final Session task = TaskQueue.takeNextPending();
            if (task != null) {
                send(task);
            } else {
                try {
                    Thread.sleep(500L);
                } catch (final InterruptedException e) {
                }
            }
        }
    }

    /**
     * Posts the upload in chunks of setting 7 bytes, each a run of tagged fields. The host answers
     * "OK <bytes held>" to a chunk, and to the last one a line per service, "<id> <state> <text>",
     * then "M <text>" for each message and "B" when this version is blocked.
     */
    private static void send(final Session task) {
        FlowController2.handleTask(task);
        final HttpWorker worker = new HttpWorker();
        String reason = null;
        try {
            final int total = task.data.length;
            byte[] head = Bytes.appendTagged((byte) 1, DeviceInfo.getSetting((short) 2), null);
            head = Bytes.appendTagged((byte) 10, "0.2.4", head);
            head = Bytes.appendTagged((byte) 6, Integer.toString(task.nextToken()), head);
            head = Bytes.appendTagged((byte) 4, Integer.toString(task.kind), head);
            head = Bytes.appendTagged((byte) 7, Integer.toString(total), head);
            int offset = 0;
            boolean last = false;
            while (!last && reason == null) {
                // A task the user removed is not sent on.
                if (task.hidden) {
                    return;
                }
                final int length = Math.min(DeviceInfo.getIntSetting((short) 7), total - offset);
                last = offset + length == total;
                byte[] body = Bytes.appendTagged((byte) 8, Integer.toString(offset), head);
                body = join(join(body, new byte[] { 9, (byte) length, (byte) (length >> 8) }, 0, 3), task.data, offset, length);
                if (last) {
                    body = join(body, task.buffer, 0, task.buffer == null ? 0 : task.buffer.length);
                    for (int i = 0; i < task.items.size(); ++i) {
                        final MenuItem item = (MenuItem) task.items.elementAt(i);
                        body = Bytes.appendTagged((byte) 5, Integer.toString(item.itemId), body);
                        body = join(body, item.data, 0, item.data == null ? 0 : item.data.length);
                    }
                }
                worker.submitPost(DeviceInfo.getSetting((short) 0), body);
                if (worker.getResponseData() == null) {
                    reason = worker.errorMessage;
                } else if (!last) {
                    final String answer = worker.getResponseText();
                    final int held = answer.startsWith("OK ") ? Bytes.parseIntOrDefault(answer.substring(3).trim()) : -1;
                    if (held <= offset || held > total) {
                        reason = answer;
                    } else {
                        offset = held;
                        task.setState((byte) (offset * 100 / total));
                        FlowController2.handleTask(task);
                    }
                } else {
                    reason = readAnswer(task, worker.getResponseText());
                }
            }
        } catch (final Throwable t) {
            reason = t.toString();
            Log.warn("SSND", t);
        } finally {
            worker.running = false;
        }
        task.changed = true;
        if (reason == null) {
            task.setState((byte) 100);
            task.mode = 1;
            task.setLevel((byte) 1);
            TaskQueue.moveToSent(task);
        } else {
            task.mode = 2;
            task.setLevel((byte) 2);
            task.label = reason;
            TaskQueue.moveToFailed(task);
        }
        FlowController2.handleTask(task);
    }

    /**
     * Applies the host's answer to the last chunk; returns null when every service took the
     * upload, else the reason it failed.
     */
    private static String readAnswer(final Session task, final String answer) {
        final Vector lines = new Vector();
        int start = 0;
        for (int end; (end = answer.indexOf('\n', start)) != -1; start = end + 1) {
            lines.addElement(answer.substring(start, end).trim());
        }
        lines.addElement(answer.substring(start).trim());
        for (int i = 0; i < lines.size(); ++i) {
            final String line = (String) lines.elementAt(i);
            final int space = line.indexOf(' ');
            if (line.equals("B")) {
                RecordStorage.saveBoolean((short) 17, true);
            } else if (line.startsWith("M ")) {
                Messages.add(Bytes.replaceAll(line.substring(2), "\\N", " \n"));
            } else if (space > 0) {
                final int next = line.indexOf(' ', space + 1);
                task.updateItem((short) Bytes.parseIntOrDefault(line.substring(0, space)),
                        (byte) Bytes.parseIntOrDefault(next == -1 ? line.substring(space + 1) : line.substring(space + 1, next)),
                        (byte) 1, next == -1 ? "" : line.substring(next + 1));
            }
        }
        String reason = null;
        for (int i = 0; i < task.items.size() && reason == null; ++i) {
            final MenuItem item = (MenuItem) task.items.elementAt(i);
            if (item.state != 1) {
                reason = item.text != null ? item.getLabel() + ": " + item.text : answer;
            }
        }
        return reason;
    }

    private static byte[] join(final byte[] head, final byte[] tail, final int offset, final int length) {
        final byte[] result = new byte[head.length + length];
        System.arraycopy(head, 0, result, 0, head.length);
        if (length > 0) {
            System.arraycopy(tail, offset, result, head.length, length);
        }
        return result;
    }
}
