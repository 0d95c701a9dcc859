/*
 * Stand-in for the program on the PC that the phone moves data to once the box has told it the
 * PC's address (the real program is not available). It listens on 127.0.0.1: port 16898 accepts
 * and closes (the phone's reachability probe), port 16824 speaks the phone's protocol
 * (task/socket/ServerConnection, socket/SocketJson) and does the work on real folders:
 * - store: files backed up or shared (photos, videos, the contacts vCard, clipboard text) are
 *   written under their names, chunk by chunk at the offsets sent; BackupExist answers from what
 *   the folder holds; SrvInfo reports its free space;
 * - outbox: GetFileList lists its files, GetFile sends one, DelFile removes it;
 * - clipboard: GetClipboard returns the text of this file.
 * Sync, ReportError and CustomMsg are recorded (events()). Without a shared secret the headers and
 * payloads go in plain text, as the phone sends them without one; with a secret each header and
 * each payload is one AES-256-CBC message under the connection's IV, as ServerConnection does.
 * The secret comes from the key exchange through the box (publicKey() to the phone, keyFromPhone()
 * back: X25519), or is handed in (setSharedSecret). connections() counts plain and encrypted ones.
 *
 * Standalone: java -cp target/test-classes pcserver.PcServer STORE OUTBOX CLIPBOARD_FILE [SECRET_HEX]
 */
package pcserver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PcServer {
    public static final int PROBE_PORT = 16898;
    public static final int PORT = 16824;
    private static final int HANDSHAKE_INIT = 0x21273144;
    private static final int HANDSHAKE_OK = 0x21273146;
    private static final int PREAMBLE = 0x36374154;
    private static final int FILE_CHUNK = 1024 * 1024;

    private final File store;
    private final File outbox;
    private final File clipboard;
    private volatile byte[] sharedSecret = new byte[0];
    private KeyPair keyPair;
    private final AtomicInteger plainConnections = new AtomicInteger();
    private final AtomicInteger encryptedConnections = new AtomicInteger();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket probeSocket;
    private ServerSocket serverSocket;

    public PcServer(File store, File outbox, File clipboard) {
        this.store = store;
        this.outbox = outbox;
        this.clipboard = clipboard;
    }

    /** The 32-byte secret of the key exchange; empty (the default) means plain text. */
    public void setSharedSecret(byte[] secret) {
        sharedSecret = secret.clone();
    }

    /** The program's X25519 public key (32 bytes, little-endian), which the box hands to the phone. */
    public synchronized byte[] publicKey() {
        if (keyPair == null) {
            newKey();
        }
        byte[] encoded = keyPair.getPublic().getEncoded();
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    /** Draws a new X25519 key pair; returns its public key. */
    public synchronized byte[] newKey() {
        try {
            keyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return publicKey();
    }

    /** The phone's public key, passed on by the box: the shared secret is X25519(ours, the phone's). */
    public synchronized void keyFromPhone(byte[] phoneKey) {
        byte[] encoded = keyPair.getPublic().getEncoded(); // X.509 head, then the 32 key bytes
        System.arraycopy(phoneKey, 0, encoded, encoded.length - 32, 32);
        try {
            // Both keys from one factory, so the agreement's provider takes both.
            KeyFactory factory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(factory.generatePrivate(new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded())));
            agreement.doPhase(factory.generatePublic(new X509EncodedKeySpec(encoded)), true);
            setSharedSecret(agreement.generateSecret());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many connections ran with a shared secret (encrypted) or without one. */
    public int connections(boolean encrypted) {
        return (encrypted ? encryptedConnections : plainConnections).get();
    }

    /** What the phone reported: "Sync start", "Sync end 0", "ReportError 4", "CustomMsg {...}". */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void start() throws IOException {
        store.mkdirs();
        outbox.mkdirs();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        probeSocket = bind(new InetSocketAddress(loopback, PROBE_PORT));
        serverSocket = bind(new InetSocketAddress(loopback, PORT));
        thread("pc-probe", () -> acceptLoop(probeSocket, true));
        thread("pc-server", () -> acceptLoop(serverSocket, false));
    }

    public void stop() {
        close(probeSocket);
        close(serverSocket);
        synchronized (connections) {
            for (Socket socket : connections) {
                close(socket);
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 3) {
            System.err.println("usage: pcserver.PcServer STORE OUTBOX CLIPBOARD_FILE [SECRET_HEX]");
            System.exit(2);
        }
        PcServer server = new PcServer(new File(args[0]), new File(args[1]), new File(args[2]));
        if (args.length > 3) {
            byte[] secret = new byte[args[3].length() / 2];
            for (int i = 0; i < secret.length; i++) {
                secret[i] = (byte) Integer.parseInt(args[3].substring(2 * i, 2 * i + 2), 16);
            }
            server.setSharedSecret(secret);
        }
        server.start();
        System.out.println("PC stand-in on 127.0.0.1:" + PORT + " (probe " + PROBE_PORT + ")");
        Thread.currentThread().join(); // serves until the process is stopped
    }

    private static ServerSocket bind(InetSocketAddress address) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(address);
        return socket;
    }

    private static void thread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignore) {
        }
    }

    private void acceptLoop(ServerSocket listener, boolean probe) {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                if (probe) {
                    socket.close();
                } else {
                    connections.add(socket);
                    thread("pc-connection", () -> serve(socket));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            if (in.readInt() != HANDSHAKE_INIT) {
                return;
            }
            in.readFully(new byte[6]); // the phone token's 6 characters
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            out.write(ByteBuffer.allocate(4).putInt(HANDSHAKE_OK).array());
            out.write(iv);
            out.flush();
            (sharedSecret.length > 0 ? encryptedConnections : plainConnections).incrementAndGet();
            Connection connection = new Connection(in, out, sharedSecret, iv);
            while (connection.handleRequest()) {
                // one request, its responses, then the next
            }
        } catch (IOException | GeneralSecurityException e) {
            // the phone closes the socket after each task
        } finally {
            connections.remove(socket);
        }
    }

    private final class Connection {
        private final DataInputStream in;
        private final OutputStream out;
        private final Cipher decrypt;
        private final Cipher encrypt;

        Connection(DataInputStream in, OutputStream out, byte[] secret, byte[] iv) throws GeneralSecurityException {
            this.in = in;
            this.out = out;
            if (secret.length > 0) {
                SecretKeySpec key = new SecretKeySpec(secret, "AES");
                decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
                decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
                encrypt.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            } else {
                decrypt = null;
                encrypt = null;
            }
        }

        private byte[] readBlock() throws IOException, GeneralSecurityException {
            int length = Integer.reverseBytes(in.readInt());
            if (length <= 0) {
                return new byte[0];
            }
            byte[] block = new byte[length];
            in.readFully(block);
            return decrypt == null ? block : decrypt.doFinal(block);
        }

        boolean handleRequest() throws IOException, GeneralSecurityException {
            int preamble;
            try {
                preamble = in.readInt();
            } catch (java.io.EOFException e) {
                return false;
            }
            if (preamble != PREAMBLE) {
                return false;
            }
            Map<String, Object> request = Json.object(new String(readBlock(), StandardCharsets.UTF_8));
            byte[] payload = readBlock();
            Map<String, Object> info = Json.object(request.get("Info"));
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("Serial", String.valueOf(request.get("Serial")));
            response.put("Code", 0);
            response.put("Message", "");
            String action = String.valueOf(request.get("Action"));
            switch (action) {
                case "SrvInfo":
                    response.put("AvailableFreeSpace", store.getUsableSpace());
                    break;
                case "Sync":
                    events.add("Sync " + info.get("Status") + ("end".equals(info.get("Status")) ? " " + info.get("ErrorCode") : ""));
                    break;
                case "ReportError":
                    events.add("ReportError " + info.get("ErrorCode"));
                    break;
                case "CustomMsg":
                    events.add("CustomMsg " + info.get("Data"));
                    break;
                case "BackupExist":
                    backupExist(info, response);
                    break;
                case "Backup":
                    backup(info, payload);
                    break;
                case "GetFileList": {
                    List<Object> files = new ArrayList<>();
                    for (File file : outboxFiles()) {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("Uuid", file.getName());
                        item.put("Name", file.getName());
                        item.put("Size", file.length());
                        item.put("DateTime", Long.toString(file.lastModified()));
                        item.put("FileType", 0);
                        files.add(item);
                    }
                    response.put("Files", files);
                    break;
                }
                case "GetFile":
                    return sendFile(response, String.valueOf(request.get("Uuid")));
                case "DelFile":
                    if (!new File(outbox, safeName(request.get("Uuid"))).delete()) {
                        response.put("Code", -1);
                    }
                    break;
                case "GetClipboard":
                    if (!clipboard.isFile()) {
                        response.put("Code", -1);
                        break;
                    }
                    respond(response, Files.readAllBytes(clipboard.toPath()));
                    return true;
                default:
                    response.put("Code", -1);
                    response.put("Message", "unknown action " + action);
            }
            respond(response, new byte[0]);
            return true;
        }

        /**
         * Photos and videos (Uuids): lists those the store does not hold whole, each with the bytes
         * it holds (the phone resumes from there); files not listed are not sent. Code 0 none
         * listed, 1 some, 2 all. Contacts (ContactsMd5): the vCard is needed unless a held .vcf
         * has that MD5.
         */
        private void backupExist(Map<String, Object> info, Map<String, Object> response) throws IOException {
            boolean sizeInfo = Boolean.TRUE.equals(info.get("HaveValidSizeInfo"));
            boolean md5Info = Boolean.TRUE.equals(info.get("HaveValidContactsMd5Info"));
            List<Object> needed = new ArrayList<>();
            int total = 0;
            if (sizeInfo && info.get("Uuids") instanceof List) {
                for (Object entry : (List<?>) info.get("Uuids")) {
                    Map<String, Object> file = Json.object(entry);
                    total++;
                    File held = new File(store, safeName(file.get("Name")));
                    long heldSize = held.isFile() ? held.length() : 0;
                    if (heldSize < ((Number) file.get("Size")).longValue()) {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("Uuid", file.get("Uuid"));
                        item.put("Size", heldSize);
                        item.put("Code", heldSize == 0 ? 2 : 1);
                        needed.add(item);
                    }
                }
                response.put("Code", needed.isEmpty() ? 0 : needed.size() == total ? 2 : 1);
            }
            response.put("HaveValidSizeInfo", sizeInfo);
            response.put("HaveValidContactsMd5Info", md5Info);
            response.put("NeedBackupContacts", md5Info && !holdsContacts(String.valueOf(info.get("ContactsMd5"))));
            response.put("Uuids", needed);
        }

        private boolean holdsContacts(String md5) throws IOException {
            File[] files = store.listFiles((dir, name) -> name.toLowerCase().endsWith(".vcf"));
            if (files == null || md5.isEmpty()) {
                return false;
            }
            for (File file : files) {
                try {
                    byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
                    if (new BigInteger(1, digest).equals(new BigInteger(md5, 16))) {
                        return true;
                    }
                } catch (GeneralSecurityException | NumberFormatException e) {
                    return false;
                }
            }
            return false;
        }

        /** One chunk of a backed-up or shared file (or clipboard text): bytes ChunkRangeBegin..End. */
        private void backup(Map<String, Object> info, byte[] payload) throws IOException {
            pauseChunk();
            long begin = ((Number) info.get("ChunkRangeBegin")).longValue();
            try (RandomAccessFile file = new RandomAccessFile(new File(store, safeName(info.get("Name"))), "rw")) {
                if (begin == 0) {
                    file.setLength(0);
                }
                file.seek(begin);
                file.write(payload);
            }
        }

        /** Data responses of up to 1 MiB each, then a last one whose Message is not empty. */
        private boolean sendFile(Map<String, Object> response, String uuid) throws IOException, GeneralSecurityException {
            File file = new File(outbox, safeName(uuid));
            if (!file.isFile()) {
                response.put("Code", -1);
                respond(response, new byte[0]);
                return true;
            }
            long length = file.length();
            int chunks = (int) ((length + FILE_CHUNK - 1) / FILE_CHUNK);
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[FILE_CHUNK];
                int read;
                while ((read = input.readNBytes(buffer, 0, FILE_CHUNK)) > 0) {
                    Map<String, Object> data = new LinkedHashMap<>(response);
                    data.put("Name", file.getName());
                    data.put("ChunkCount", chunks);
                    respond(data, Arrays.copyOf(buffer, read));
                }
            }
            response.put("Message", "done");
            respond(response, new byte[0]);
            return true;
        }

        private void respond(Map<String, Object> header, byte[] payload) throws IOException, GeneralSecurityException {
            byte[] json = Json.write(header).getBytes(StandardCharsets.UTF_8);
            byte[] headerBytes = encrypt == null ? json : encrypt.doFinal(json);
            byte[] payloadBytes = encrypt == null || payload.length == 0 ? payload : encrypt.doFinal(payload);
            ByteBuffer frame = ByteBuffer.allocate(12 + headerBytes.length + payloadBytes.length);
            frame.putInt(PREAMBLE);
            frame.order(ByteOrder.LITTLE_ENDIAN).putInt(headerBytes.length).put(headerBytes);
            frame.putInt(payloadBytes.length).put(payloadBytes);
            out.write(frame.array());
            out.flush();
        }
    }

    // ---- a slow PC: tests act while a transfer still runs ----

    private volatile long chunkPause;

    /** Each backed-up or shared chunk is taken this many milliseconds late (0, the default: at once). */
    public void setChunkPause(long millis) {
        chunkPause = millis;
    }

    private void pauseChunk() throws IOException {
        try {
            Thread.sleep(chunkPause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException();
        }
    }

    private List<File> outboxFiles() {
        File[] files = outbox.listFiles(File::isFile);
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    /** A name the phone sent, kept inside the folder. */
    private static String safeName(Object name) {
        return new File(String.valueOf(name)).getName();
    }

    /** Just enough JSON for the phone's messages: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object value) {
            if (value instanceof String) {
                value = new Json((String) value).value();
            }
            return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
        }

        private Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (close('}')) {
                    return map;
                }
                do {
                    String name = (String) value();
                    skipSpace();
                    pos++; // ':'
                    map.put(name, value());
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (close(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (text.charAt(pos++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder builder = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        switch (ch) {
                            case 'n': ch = '\n'; break;
                            case 't': ch = '\t'; break;
                            case 'r': ch = '\r'; break;
                            case 'b': ch = '\b'; break;
                            case 'f': ch = '\f'; break;
                            case 'u': ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16); pos += 4; break;
                            default: break;
                        }
                    }
                    builder.append(ch);
                }
                pos++;
                return builder.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \n\r\t".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        /** Steps into an object or array; true (and past it) if it closes at once. */
        private boolean close(char end) {
            pos++;
            skipSpace();
            if (text.charAt(pos) == end) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder builder = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    builder.append(builder.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return builder.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder builder = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    builder.append(builder.length() > 1 ? "," : "").append(write(item));
                }
                return builder.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder builder = new StringBuilder("\"");
                for (char ch : ((String) value).toCharArray()) {
                    if (ch == '"' || ch == '\\') {
                        builder.append('\\').append(ch);
                    } else if (ch < 0x20) {
                        builder.append(String.format("\\u%04x", (int) ch));
                    } else {
                        builder.append(ch);
                    }
                }
                return builder.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
