/*
 * Runs a PcServer over temporary folders and drives one ServerConnection session against it on the
 * loopback address. The session opens a backup session, checks free space, sends an encoded scan
 * header and uploads one file in two chunks. It then reports an error, lists and downloads the
 * server's one outbox file, sends completion notices and receives the clipboard. roundTrip runs
 * the whole session once with an empty secret and once with a 32-byte one. Afterwards it compares
 * files on both sides and the server's event log.
 */
package com.alverio.qicoDirect.task.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.JsonWriter;
import android.util.Pair;

import com.alverio.qicoDirect.database.FetchFileEntity;
import com.alverio.qicoDirect.socket.SocketJson;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pcserver.PcServer;

/**
 * ServerConnection's wire (handshake, framing, the scan header stream, chunked Backup, GetFile
 * responses, the clipboard payload) in plain text and, with a shared secret, in AES-256-CBC,
 * against the PC stand-in (stubs/pc). The secret is handed in here; PcJobsTest runs the key exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PcServer server;

    @After
    public void tearDown() {
        // server is still null if roundTrip failed before creating it.
        if (server != null) server.stop();
    }

    @Test
    public void plainText() throws Exception {
        roundTrip(new byte[0]);
    }

    @Test
    public void sharedSecret() throws Exception {
        // A fixed 32-byte secret, given to both the server and the connection so their ciphers
        // match.
        byte[] secret = new byte[32];
        Arrays.fill(secret, (byte) 7);
        roundTrip(secret);
    }

    private void roundTrip(byte[] secret) throws Exception {
        File store = tmp.newFolder("store"), outbox = tmp.newFolder("outbox"), clip = tmp.newFile("clip.txt");
        Files.write(clip.toPath(), "hello pc".getBytes(StandardCharsets.UTF_8));
        // 1,500,000 seeded random bytes, so the download is repeatable and far larger than the
        // 10-byte upload chunks.
        byte[] big = new byte[1500000];
        new java.util.Random(1).nextBytes(big);
        Files.write(new File(outbox, "a.bin").toPath(), big);
        // held.jpg already exists with 10 bytes, so of the two files in the scan only part.jpg
        // should come back as needed.
        Files.write(new File(store, "held.jpg").toPath(), new byte[10]);
        server = new PcServer(store, outbox, clip);
        // The secret is set before start, so the first connection is already handled with it.
        server.setSharedSecret(secret);
        server.start();

        ServerConnection c = new ServerConnection(new InetSocketAddress("127.0.0.1", 16824), "313233343536", secret);
        assertTrue(c.connect());
        ServerConnection.Backup backup = c.getBackup();
        backup.init("1");
        // The session start is logged by the server as "Sync start", the first expected event.
        assertEquals(TaskResultCode.None, backup.sendSessionStart(false, 0, 0));
        Pair<TaskResultCode, SocketJson.GetServerInfo.ResponseHeader> info = backup.checkAvailableSpace();
        assertEquals(TaskResultCode.None, info.first);
        assertTrue(info.second.getAvailableFreeSpace() > 0);

        // scan header
        File header = tmp.newFile("scan.json");
        // The header is encoded through a cipher from this connection, so it is in the form the
        // server expects. The resources close in reverse order: writer, stream writer, encoder,
        // file.
        try (FileOutputStream fos = new FileOutputStream(header);
             EncoderOutputStream eos = new EncoderOutputStream(fos, c.allocEncryptCipher());
             OutputStreamWriter osw = new OutputStreamWriter(eos);
             JsonWriter w = new JsonWriter(osw)) {
            // The calls must nest in this order: outer object, Info, two Uuid entries, then
            // completeObject for Info and then for the outer object.
            SocketJson.FileExistQuery.RequestHeader.writeObject(w, "5");
            SocketJson.FileExistQuery.RequestHeader.Info.writeObject(w, "313233343536", true, false, "");
            SocketJson.FileExistQuery.RequestHeader.Info.Uuid.write(w, "00000000-0000-0001-0000-000000000001", "held.jpg", 10, 1, 0);
            SocketJson.FileExistQuery.RequestHeader.Info.Uuid.write(w, "00000000-0000-0001-0000-000000000002", "part.jpg", 20, 1, 0);
            SocketJson.FileExistQuery.RequestHeader.Info.completeObject(w);
            SocketJson.FileExistQuery.RequestHeader.completeObject(w);
            w.flush();
        }
        List<SocketJson.FileExistQuery.ResponseHeader.Uuid> got = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(header); FileChannel ch = fis.getChannel()) {
            // The length passed is that of the encoded file on disk, which is read after the
            // writer has closed.
            Pair<TaskResultCode, SocketJson.FileExistQuery.ResponseHeader> r = backup.sendScanFile(ch, header.length(), new IScanResponseCallback() {
                public void onWaitResponse() {}
                public void onItemUuid(SocketJson.FileExistQuery.ResponseHeader.Uuid u) { got.add(u); }
                public void onComplete() {}
            });
            assertEquals(TaskResultCode.None, r.first);
            assertEquals(1, r.second.getCode());
        }
        assertEquals(1, got.size());
        assertEquals("00000000-0000-0001-0000-000000000002", got.get(0).getUuid());

        byte[] chunk = "0123456789".getBytes(StandardCharsets.UTF_8);
        IEncryptCipher e = c.allocEncryptCipher();
        ByteBuffer p1 = ByteBuffer.wrap(e.encodeFinal(ByteBuffer.wrap(chunk)));
        // Each chunk is encoded with its own encodeFinal, so each payload is a complete encoded
        // unit. The cipher is released once both are made.
        ByteBuffer p2 = ByteBuffer.wrap(e.encodeFinal(ByteBuffer.wrap(chunk)));
        e.release();
        // The ranges 0–9 and 10–19 are inclusive, ten bytes each, which together fill the declared
        // size of 20.
        assertEquals(TaskResultCode.None, backup.sendFile("00000000-0000-0001-0000-000000000002", "part.jpg", 20, 1, 2, 0, 9, p1, 0));
        assertEquals(TaskResultCode.None, backup.sendFile("00000000-0000-0001-0000-000000000002", "part.jpg", 20, 1, 2, 10, 19, p2, 0));
        assertEquals("01234567890123456789", new String(Files.readAllBytes(new File(store, "part.jpg").toPath()), StandardCharsets.UTF_8));
        // This report appears in the server log as "ReportError 4".
        assertEquals(TaskResultCode.None, backup.sendClientErrorReport(4));

        List<SocketJson.GetFileList.ResponseHeader.FileInfo> files = new ArrayList<>();
        assertEquals(TaskResultCode.None, c.getPcFile().fetchFileList(new FetchFileListResponse.IFetchFileCallback() {
            public void onFileInfo(SocketJson.GetFileList.ResponseHeader.FileInfo item) { files.add(item); }
            public void onComplete() {}
        }));
        // a.bin is the only file in the outbox, so one entry is listed.
        assertEquals(1, files.size());
        FetchFileEntity entity = new FetchFileEntity(files.get(0).getUuid(), files.get(0).getName(), files.get(0).getSize(), 0, 0);
        File dl = tmp.newFile("dl.bin");
        try (FileOutputStream fos = new FileOutputStream(dl); FileChannel ch = fos.getChannel()) {
            Pair<TaskResultCode, Long> r = c.getPcFile().receiveFile(entity, ch, len -> {});
            assertEquals(TaskResultCode.None, r.first);
            // The returned count is the total number of bytes written, which matches the whole
            // file.
            assertEquals(Long.valueOf(big.length), r.second);
        }
        assertTrue(Arrays.equals(big, Files.readAllBytes(dl.toPath())));
        assertEquals(TaskResultCode.None, c.getPcFile().notifyServerFileComplete(entity));
        // notifyServerFileComplete leads the server to remove the file from its outbox.
        assertEquals(0, outbox.listFiles().length);
        // The JSON passed here appears in the log as the CustomMsg event.
        assertEquals(TaskResultCode.None, c.getPcFile().notifyTransferComplete("t", "{\"Total\":1}"));

        File cb = tmp.newFile("cb.txt");
        try (FileOutputStream fos = new FileOutputStream(cb); FileChannel ch = fos.getChannel()) {
            assertEquals(TaskResultCode.None, c.getClipboard().receiveClipboard(ch));
        }
        // The clipboard bytes received are exactly the contents of clip.txt.
        assertEquals("hello pc", new String(Files.readAllBytes(cb.toPath()), StandardCharsets.UTF_8));
        c.close();
        // A short pause before reading the events gives the server time to handle the closed
        // connection.
        Thread.sleep(200);
        // Exactly three events are logged, in this order, with both runs expecting the same list.
        assertEquals(Arrays.asList("Sync start", "ReportError 4", "CustomMsg {\"Total\":1}"), server.events());
    }
}
