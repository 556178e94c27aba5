// Stand-in for the upload host (setting 0): a small HTTP server on this machine that takes the
// program's uploads and keeps each one as files, as the web services would.
package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Speaks the program's upload protocol (see the README). Each POST is a run of fields
 * [tag][length, 2 bytes little-endian][bytes]; chunks are kept by client and upload id until the
 * last, whose content goes to folder/&lt;service id&gt;/&lt;login&gt;/&lt;n&gt;.&lt;txt|jpg|png&gt;
 * (feedback to folder/0/). A login's first password is kept; another one is refused.
 */
public final class UploadHost {
    private final File folder;
    private final List<String> messages;
    private final String blocked;
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private final Set<String> told = new HashSet<>();
    private final HttpServer server;

    /**
     * Serves on localhost:port (0 for a free port); messages go once to each client, and version
     * blocked, when not null, is told it is blocked.
     */
    public UploadHost(final int port, final File folder, final List<String> messages, final String blocked) throws IOException {
        this.folder = folder;
        this.messages = messages;
        this.blocked = blocked;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(final HttpExchange exchange) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            reply = take(fields(in.readAllBytes()));
        } catch (final RuntimeException e) {
            reply = "ERR " + e;
        }
        final byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The fields of a body in order, each as its tag and bytes.
     */
    private static List<Object[]> fields(final byte[] body) {
        final List<Object[]> fields = new ArrayList<>();
        for (int at = 0; at + 3 <= body.length;) {
            final int length = (body[at + 1] & 0xFF) | (body[at + 2] & 0xFF) << 8;
            fields.add(new Object[] { body[at], Arrays.copyOfRange(body, at + 3, at + 3 + length) });
            at += 3 + length;
        }
        return fields;
    }

    private static String text(final Object[] field) {
        return new String((byte[]) field[1], StandardCharsets.UTF_8);
    }

    private String take(final List<Object[]> fields) throws IOException {
        final Map<Byte, String> head = new HashMap<>();
        byte[] chunk = new byte[0];
        for (final Object[] field : fields) {
            if ((Byte) field[0] == 9) {
                chunk = (byte[]) field[1];
            } else if (!head.containsKey(field[0])) {
                head.put((Byte) field[0], text(field));
            }
        }
        final String client = head.get((byte) 1);
        final String key = client + "/" + head.get((byte) 6);
        final ByteArrayOutputStream held = uploads.computeIfAbsent(key, k -> new ByteArrayOutputStream());
        if (Integer.parseInt(head.get((byte) 8)) != held.size()) {
            return "ERR offset, " + held.size() + " bytes held";
        }
        held.write(chunk);
        final int total = Integer.parseInt(head.get((byte) 7));
        if (held.size() < total) {
            return "OK " + held.size();
        }
        uploads.remove(key);
        final StringBuilder reply = new StringBuilder();
        final int module = Integer.parseInt(head.get((byte) 4));
        // Each service is field 5, its id, followed by its login fields up to the next field 5.
        for (int i = 0; i < fields.size(); ++i) {
            if ((Byte) fields.get(i)[0] != 5) {
                continue;
            }
            final String id = text(fields.get(i));
            final Map<Byte, String> login = new HashMap<>();
            for (int j = i + 1; j < fields.size() && (Byte) fields.get(j)[0] != 5; ++j) {
                login.put((Byte) fields.get(j)[0], text(fields.get(j)));
            }
            reply.append(id).append(' ').append(store(id, login, module, held.toByteArray())).append('\n');
        }
        for (final String message : messages) {
            if (told.add(client + "\n" + message)) {
                reply.append("M ").append(message).append('\n');
            }
        }
        if (head.get((byte) 10).equals(blocked)) {
            reply.append("B\n");
        }
        return reply.toString();
    }

    /**
     * Stores the content for one service; returns "&lt;state&gt; &lt;text&gt;", 1 sent or 2 failed.
     */
    private String store(final String id, final Map<Byte, String> login, final int module, final byte[] content) throws IOException {
        File place = new File(folder, id);
        if (!login.containsKey((byte) 12)) {
            final String name = login.getOrDefault((byte) 2, "");
            final String password = login.getOrDefault((byte) 3, "");
            if (name.isEmpty() || password.isEmpty()) {
                return "2 login or password is empty";
            }
            place = new File(place, name);
            final File kept = new File(place, ".password");
            place.mkdirs();
            if (!kept.exists()) {
                Files.write(kept.toPath(), password.getBytes(StandardCharsets.UTF_8));
            } else if (!new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8).equals(password)) {
                return "2 wrong password for " + name;
            }
        }
        place.mkdirs();
        byte[] file = content;
        String type = "txt";
        if (module == 1) {
            // modified UTF-8, as DataOutputStream.writeUTF writes it without its length
            final byte[] utf = new byte[content.length + 2];
            utf[0] = (byte) (content.length >> 8);
            utf[1] = (byte) content.length;
            System.arraycopy(content, 0, utf, 2, content.length);
            file = new DataInputStream(new ByteArrayInputStream(utf)).readUTF().getBytes(StandardCharsets.UTF_8);
        } else if (module == 0) {
            // two bytes a char, low byte first
            file = new String(content, StandardCharsets.UTF_16LE).getBytes(StandardCharsets.UTF_8);
        } else {
            type = content.length > 1 && content[0] == (byte) 0x89 && content[1] == 'P' ? "png" : "jpg";
        }
        final File stored = new File(place, (place.list((dir, name) -> !name.startsWith(".")).length + 1) + "." + type);
        try (FileOutputStream out = new FileOutputStream(stored)) {
            out.write(file);
        }
        return "1 stored as " + stored.getName();
    }

    /**
     * port folder [--message TEXT]... [--block VERSION] [-- MicroEmulator's arguments]: serves, and
     * starts the phone in MicroEmulator's window when its arguments follow.
     */
    public static void main(final String[] args) throws Exception {
        final List<String> messages = new ArrayList<>();
        String blocked = null;
        int at = 2;
        for (; at < args.length && !args[at].equals("--"); at += 2) {
            if (args[at].equals("--message")) {
                messages.add(args[at + 1]);
            } else {
                blocked = args[at + 1];
            }
        }
        final UploadHost host = new UploadHost(Integer.parseInt(args[0]), new File(args[1]), messages, blocked);
        System.out.println("upload host on localhost:" + host.port() + ", files under " + new File(args[1]).getAbsolutePath());
        if (at < args.length) {
            org.microemu.app.Main.main(Arrays.copyOfRange(args, at + 1, args.length));
        }
    }
}
