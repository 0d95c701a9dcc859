/*
 * Runs a UDP request and reply on an AsyncTask worker thread and hands the reply text to a
 * callback on the main thread. config must be called before execute, because it stores the host,
 * the hex token and the callback that doInBackground and onPostExecute read. pingServer sends the
 * decoded token to a fixed port, waits five seconds for up to 36 bytes, and returns them as UTF-8
 * text. It gives null for a timeout or an empty reply, and doInBackground also gives null for any
 * exception.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

public class UdpPingServerTask extends AsyncTask<Void, Void, String> {
    private static final int SERVER_UDP_PORT = 9999;
    private InetAddress serverAddress;
    private String encryptUuid;
    private Callback callback;

    /**
     * Runs off the main thread; exceptions from pingServer are logged and reported as a null
     * result.
     */
    @Override
    protected String doInBackground(Void... voids) {
        try {
            String result = pingServer(this.serverAddress, this.encryptUuid);
            return result;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the main thread with the value from doInBackground; when there is no callback, the
     * result is only logged.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (this.callback != null) {
            this.callback.onResult(s);
        } else {
            Timber.d("result, %s", s);
        }
    }

    public static String pingServer(InetAddress serverAddress, String encryptUuid) throws Exception {
        DatagramSocket socket = null;
        Timber.d("Client: Start connecting, %s", serverAddress);
        try {
            socket = new DatagramSocket();
            socket.connect(serverAddress, SERVER_UDP_PORT);
            byte[] message = fromHexString(encryptUuid).getBytes();
            DatagramPacket sendPacket = new DatagramPacket(message, message.length, serverAddress, SERVER_UDP_PORT);
            Timber.d("[Robin] Client: Sending %s", new String(message));
            socket.send(sendPacket);
            Timber.d("Client: Message sent");
            Timber.d("Client: Succeed!");

            Timber.d("Read udp response...");
            byte[] receiveData = new byte[36];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            // receive waits at most 5000 ms and then throws SocketTimeoutException, which the
            // block below turns into null.
            socket.setSoTimeout(5000);
            try {
                socket.receive(receivePacket);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            String modifiedSentence = new String(receivePacket.getData());
            Timber.d("Server: Message received: %s", modifiedSentence);
            Timber.d("Server: IP %s", receivePacket.getAddress());
            Timber.d("receive response with length, %s", receivePacket.getLength());
            // A zero-length datagram is reported as null rather than as empty text.
            if (receivePacket.getLength() > 0) {
                Timber.d("response: %s", new String(receivePacket.getData(), StandardCharsets.UTF_8));
            } else {
                return null;
            }

            // Decodes only the received bytes, so a 10-byte reply gives the text of those 10
            // bytes, not of the whole 36-byte buffer.
            return new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8);
        } finally {
            if (null != socket) {
                socket.disconnect();
                socket.close();
            }
        }
    }

    /**
     * Turns each two hex digits into one char, so "4a" becomes 74, which is 'J'. An odd-length
     * string or a non-hex pair throws.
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

    /**
     * Stores the inputs that doInBackground and onPostExecute read; it must run before execute, or
     * those fields stay null.
     */
    public void config(InetAddress serverAddress, String encryptUuid, Callback callback) {
        this.serverAddress = serverAddress;
        this.encryptUuid = encryptUuid;
        this.callback = callback;
    }

    /**
     * Receives the reply text on the main thread, or null for a timeout, an empty reply or a
     * failure.
     */
    public interface Callback {
        void onResult(String s);
    }
}
