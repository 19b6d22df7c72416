package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Stand-in for an Aerospike server: one in-memory node on a port, which the real Java client talks
 * to unchanged over the wire protocol. It answers the info commands of the client's cluster tending
 * (node, features, partition-generation, peers-generation, peers-clear-std, and replicas with all
 * 4096 partitions of each namespace on this node) and truncate, and the record messages for a
 * write (merging bins, with the policy's expiration), a read and a delete. Bins are kept as the
 * client sent them, by namespace, set and digest; a missing or expired record answers not-found.
 *
 * <p>Start: {@code AerospikeServer <port> <namespace>...}
 */
public class AerospikeServer {

    private static final int INFO = 1;
    private static final int OK = 0;
    private static final int KEY_NOT_FOUND = 2;
    private static final int PARAMETER_ERROR = 4;
    private static final long EPOCH_2010 = 1262304000L;
    private static final String ALL_PARTITIONS = allPartitions();

    private final ServerSocket socket;
    private final List<String> namespaces;
    /**
     * Records by namespace and set, then by the hex of their digest.
     */
    private final Map<String, Map<String, StoredRecord>> sets = new HashMap<>();

    private static class StoredRecord {
        /**
         * Each bin's particle type followed by its value bytes.
         */
        final Map<String, byte[]> bins = new LinkedHashMap<>();
        long expiresAtMillis;
        int generation;
    }

    public AerospikeServer(int port, List<String> namespaces) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.namespaces = namespaces;
    }

    public static void main(String[] args) throws IOException {
        AerospikeServer server = new AerospikeServer(Integer.parseInt(args[0]), List.of(args).subList(1, args.length));
        System.out.println("Aerospike stand-in on port " + server.getPort() + " for " + server.namespaces);
        server.acceptConnections();
    }

    /**
     * Serves on a daemon thread, for a program that starts the stand-in beside its own work.
     */
    public AerospikeServer start() {
        daemon(this::acceptConnections);
        return this;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket connection = socket.accept();
                daemon(() -> serve(connection));
            }
        } catch (IOException closed) {
            // the server socket was closed
        }
    }

    /**
     * Each message is an 8-byte header (version 2, type, 6-byte length) and its body; the answer
     * has the same form and type.
     */
    private void serve(Socket connection) {
        try (connection;
             DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()))) {
            while (true) {
                long proto = in.readLong();
                long type = (proto >> 48) & 0xff;
                byte[] body = new byte[(int) (proto & 0xFFFFFFFFFFFFL)];
                in.readFully(body);
                byte[] answer = type == INFO
                        ? info(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)
                        : message(ByteBuffer.wrap(body));
                out.writeLong(answer.length | (2L << 56) | (type << 48));
                out.write(answer);
                out.flush();
            }
        } catch (IOException closed) {
            // the client closed the connection
        }
    }

    /**
     * Answers each requested name as name, tab, value, newline.
     */
    private String info(String request) {
        StringBuilder answer = new StringBuilder();
        for (String name : request.split("\n")) {
            if (!name.isEmpty()) {
                answer.append(name).append('\t').append(infoValue(name)).append('\n');
            }
        }
        return answer.toString();
    }

    private String infoValue(String name) {
        switch (name) {
            case "node":
                return "BB9" + getPort();
            case "features":
                return "pscans";
            case "partition-generation":
            case "peers-generation":
                return "1";
            case "peers-clear-std":
                return "1," + getPort() + ",[]";
            case "replicas":
                StringJoiner replicas = new StringJoiner(";");
                namespaces.forEach(namespace -> replicas.add(namespace + ":0,1," + ALL_PARTITIONS));
                return replicas.toString();
            default:
                return name.startsWith("truncate") ? truncate(name) : "";
        }
    }

    /**
     * truncate:namespace=NS;set=SET empties one set, truncate-namespace:namespace=NS all of them.
     */
    private synchronized String truncate(String command) {
        Map<String, String> params = new HashMap<>();
        for (String param : command.substring(command.indexOf(':') + 1).split(";")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        String prefix = params.get("namespace") + "\0";
        if (params.containsKey("set")) {
            sets.remove(prefix + params.get("set"));
        } else {
            sets.keySet().removeIf(key -> key.startsWith(prefix));
        }
        return "ok";
    }

    /**
     * A record message: a 22-byte header, then its fields (size, type, data) and its operations
     * (size, operation, particle type, version, name length, name, value).
     */
    private synchronized byte[] message(ByteBuffer body) throws IOException {
        int info1 = body.get(1);
        int info2 = body.get(2);
        int info3 = body.get(3);
        int expiration = body.getInt(10);
        int fieldCount = body.getShort(18);
        int opCount = body.getShort(20);
        body.position(body.get(0));
        String namespace = "";
        String set = "";
        String digest = "";
        for (int i = 0; i < fieldCount; i++) {
            byte[] data = new byte[body.getInt() - 1];
            int type = body.get();
            body.get(data);
            if (type == 0) {
                namespace = new String(data, StandardCharsets.UTF_8);
            } else if (type == 1) {
                set = new String(data, StandardCharsets.UTF_8);
            } else if (type == 4) {
                digest = HexFormat.of().formatHex(data);
            }
        }
        Map<String, byte[]> bins = new LinkedHashMap<>();
        for (int i = 0; i < opCount; i++) {
            int size = body.getInt();
            body.get();
            byte particleType = body.get();
            body.get();
            byte[] name = new byte[body.get()];
            body.get(name);
            byte[] bin = new byte[size - 3 - name.length];
            bin[0] = particleType;
            body.get(bin, 1, bin.length - 1);
            bins.put(new String(name, StandardCharsets.UTF_8), bin);
        }

        Map<String, StoredRecord> records = sets.computeIfAbsent(namespace + "\0" + set, key -> new HashMap<>());
        StoredRecord record = records.get(digest);
        long now = System.currentTimeMillis();
        if (record != null && record.expiresAtMillis != 0 && record.expiresAtMillis <= now) {
            records.remove(digest);
            record = null;
        }
        if ((info2 & 2) != 0) {
            records.remove(digest);
            return reply(record == null ? KEY_NOT_FOUND : OK, null, Map.of());
        }
        if ((info2 & 1) != 0) {
            // Bins are merged into the record, unless the policy asks to replace it (info3 0x30).
            if (record == null || (info3 & 0x30) != 0) {
                record = new StoredRecord();
                records.put(digest, record);
            }
            record.bins.putAll(bins);
            record.generation++;
            record.expiresAtMillis = expiration > 0 ? now + expiration * 1000L : 0;
            return reply(OK, record, Map.of());
        }
        if ((info1 & 1) != 0) {
            if (record == null) {
                return reply(KEY_NOT_FOUND, null, Map.of());
            }
            Map<String, byte[]> read = new LinkedHashMap<>(record.bins);
            if ((info1 & 2) == 0 && !bins.isEmpty()) {
                read.keySet().retainAll(bins.keySet());
            }
            return reply(OK, record, read);
        }
        return reply(PARAMETER_ERROR, null, Map.of());
    }

    private static byte[] reply(int resultCode, StoredRecord record, Map<String, byte[]> bins) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.write(new byte[] {22, 0, 0, 0, 0, (byte) resultCode});
        out.writeInt(record == null ? 0 : record.generation);
        out.writeInt(record == null || record.expiresAtMillis == 0 ? 0 : (int) (record.expiresAtMillis / 1000 - EPOCH_2010));
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(bins.size());
        for (Map.Entry<String, byte[]> bin : bins.entrySet()) {
            byte[] name = bin.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] value = bin.getValue();
            out.writeInt(3 + name.length + value.length);
            out.write(new byte[] {1, value[0], 0, (byte) name.length});
            out.write(name);
            out.write(value, 1, value.length - 1);
        }
        return buffer.toByteArray();
    }

    /**
     * Base64 of a 4096-bit map with every partition set.
     */
    private static String allPartitions() {
        byte[] bitmap = new byte[4096 / 8];
        Arrays.fill(bitmap, (byte) 0xff);
        return Base64.getEncoder().encodeToString(bitmap);
    }
}
