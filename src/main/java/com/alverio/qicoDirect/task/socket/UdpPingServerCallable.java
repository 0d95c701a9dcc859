/*
 * Sends a hex-decoded token as one UDP datagram to a fixed port on the given host, waits up to
 * five seconds for a reply of at most 36 bytes, reads that reply as a UUID, and returns the host
 * only if it equals the expected UUID. call() wraps pingServer so it can run on an executor and
 * turns every exception into a null result. pingServer can also be called directly, and then it
 * throws. Each pingServer call opens, uses and closes its own socket, so calls share no state.
 */
package com.alverio.qicoDirect.task.socket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class UdpPingServerCallable implements Callable<InetAddress> {
    private static final int SERVER_UDP_PORT = 16899;
    private final InetAddress serverAddress;
    private final String encryptUuid;
    private final UUID serverUuid;

    public UdpPingServerCallable(InetAddress serverAddress, String encryptUuid, UUID serverUuid) {
        this.serverAddress = serverAddress;
        this.encryptUuid = encryptUuid;
        this.serverUuid = serverUuid;
    }

    @Override
    public InetAddress call() throws Exception {
        // Any thrown exception, such as a reply that is not UUID text, is logged and becomes null,
        // so the caller gets the same null for an error as for a mismatch.
        try {
            InetAddress result = pingServer(this.serverAddress, this.encryptUuid, this.serverUuid);
            return result;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static InetAddress pingServer(InetAddress serverAddress, String encryptUuid, UUID checkUuid) throws Exception {
        DatagramSocket socket = null;
        Timber.d("Client: Start connecting, %s", serverAddress);
        try {
            socket = new DatagramSocket();
            // Connecting ties the socket to this host and port, so receive gets no datagrams from
            // any other source.
            socket.connect(serverAddress, SERVER_UDP_PORT);
            byte[] message = fromHexString(encryptUuid).getBytes();
            DatagramPacket sendPacket = new DatagramPacket(message, message.length, serverAddress, SERVER_UDP_PORT);
            Timber.d("[Robin] Client: Sending %s", new String(message));
            socket.send(sendPacket);
            Timber.d("Client: Message sent");
            Timber.d("Client: Succeed!");

            Timber.d("Read udp response...");
            // 36 bytes holds the canonical text form of a UUID; a longer datagram is truncated to
            // this size.
            byte[] receiveData = new byte[36];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            socket.setSoTimeout(5000);
            try {
                socket.receive(receivePacket);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String modifiedSentence = new String(receivePacket.getData());
            Timber.d("Server: Message received: %s", modifiedSentence);
            Timber.d("Server: IP %s", receivePacket.getAddress());
            Timber.d("receive response with length, %s", receivePacket.getLength());
            // An empty datagram gives null before any UUID parsing.
            if (receivePacket.getLength() > 0) {
                Timber.d("response: %s", new String(receivePacket.getData(), StandardCharsets.UTF_8));
            } else {
                return null;
            }

            // Only the received length is decoded; text that is not a UUID throws
            // IllegalArgumentException, which call() turns into null.
            UUID cookieUUID = UUID.fromString(new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8));
            if (checkUuid.equals(cookieUUID)) {
                return serverAddress;
            } else {
                return null;
            }
        } finally {
            // socket is null only if the DatagramSocket constructor threw; otherwise it is
            // disconnected and closed on every return or exception path.
            if (null != socket) {
                socket.disconnect();
                socket.close();
            }
        }
    }

    /**
     * Turns each pair of hex digits into one char. For example, "4142" gives "41" = 65 = 'A' and
     * "42" = 66 = 'B', so the result is "AB". An odd length throws
     * StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
     */
    private static String fromHexString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i+=2) {
            String output = hex.substring(i, i + 2);
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
        }
        return sb.toString();
    }

}
