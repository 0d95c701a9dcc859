/*
 * Tests whether a TCP connection to a server address on port 16898 can be opened, and gives back
 * the address when it can or null when it cannot. call wraps pingServer so that any exception also
 * becomes null, which lets callers run many pings through an executor and check each result for
 * null. The channel is closed right after the attempt, so a success only shows the port was
 * reachable.
 */
package com.alverio.qicoDirect.task.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.UUID;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class TcpPingServerCallable implements Callable<InetAddress> {
    /**
     * The port used by pingServer for every connection attempt.
     */
    public static final int SERVER_TCP_PORT = 16898;
    public static final int SERVER_TCP_PORT_A = 16898;
    public static final int SERVER_TCP_PORT_P = 9998;
    private final InetAddress serverAddress;
    private final String encryptUuid;
    private final UUID serverUuid;

    public TcpPingServerCallable(InetAddress address, String encryptUuid, UUID uuidFromString) {
        this.serverAddress = address;
        this.encryptUuid = encryptUuid;
        this.serverUuid = uuidFromString;
    }

    @Override
    public InetAddress call() throws Exception {
        try {
            return TcpPingServerCallable.pingServer(this.serverAddress, this.encryptUuid, this.serverUuid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static InetAddress pingServer(InetAddress serverAddress, String encryptUuid, UUID clientUuid)
            throws Exception {
        Timber.d("Client: Start connecting, %s", serverAddress);
        final SocketChannel channel = SocketChannel.open();
        // In blocking mode connect waits until the connection is made or fails, so a true result
        // means connected; no timeout is set, so the wait is bounded only by the system's connect
        // timeout.
        channel.configureBlocking(true);
        InetSocketAddress address = new InetSocketAddress(serverAddress, TcpPingServerCallable.SERVER_TCP_PORT);
        try {
            if (channel.connect(address)) {
                return serverAddress;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Turns each pair of hex digits into one char; a string of odd length makes substring throw on
     * the last pair.
     */
    private static String fromHexString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }
}
