/*
 * Tests which of several candidate addresses accepts a TCP connection on the ping server port.
 * checkConnectivity opens a selector, then a worker thread starts non-blocking connects to every
 * address, waits on the selector, and reports through the callback either the first address that
 * connects or not-connected. The method returns true at once, so results arrive later on that
 * worker thread, which also cancels keys and closes the channels and the selector when done. The
 * class also hands out a SocketTaskManager, builds a content URI from a socket address, and scans
 * system ping output in a private helper.
 */
package com.alverio.qicoDirect.task;

import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.alverio.qicoDirect.PscNetworkInfo;
import com.alverio.qicoDirect.task.socket.SocketTaskManager;
import com.alverio.qicoDirect.task.socket.TcpPingServerCallable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class HostTaskManager implements IHostTask {
    private final SocketTaskManager socketTaskWrapper;
    private Uri destUrl;
    private Thread mNetThread;

    public HostTaskManager(final Context context) {
        socketTaskWrapper = new SocketTaskManager();
    }

    @Override
    public ITaskManager getTaskManager() {
        return socketTaskWrapper;
    }

    @Override
    public boolean checkConnectivity(final ITaskWrapper taskWrapper, final List<InetAddress> addressList, final Network network, final ITestConnectivityCallback callback) {
        // A selector is opened for each call. If opening fails, not-connected is
        // reported synchronously and true is still returned.
        final Selector selector;
        try {
            selector = Selector.open();
        } catch (IOException e) {
            Timber.e("unable to open selector");
            callback.reportNotConnect(taskWrapper);

            return true;
        }

        mNetThread = new Thread(() -> {
            // Every channel opened is added here before it is configured or connected, so the
            // finally block can close it whatever fails later.
            final List<SocketChannel> socketChannelList = new ArrayList<>();
            try {
                boolean isConnect = false;
                Throwable throwable = null;

                try {
                    for (int i = 0; i < addressList.size(); i++) {
                        final InetAddress inetAddress = addressList.get(i);
                        final InetSocketAddress addrRemote = new InetSocketAddress(inetAddress, TcpPingServerCallable.SERVER_TCP_PORT);
                        Timber.i("check address, %s", addrRemote);
                        final SocketChannel socketChannel = SocketChannel.open();
                        socketChannelList.add(socketChannel);
                        socketChannel.configureBlocking(false);

                        // A non-blocking connect returns true only when the connection completes
                        // immediately. That address is then reported at once, and the return skips
                        // the wait loop while the finally block closes the channels already
                        // pending. Otherwise the channel itself is attached to its OP_CONNECT key
                        // so the loop can get it back.
                        if (!socketChannel.connect(addrRemote)) {
                            socketChannel.register(selector, SelectionKey.OP_CONNECT, socketChannel);
                        } else {
                            socketChannel.finishConnect();
                            socketChannel.close();
                            Timber.i("address, %s", inetAddress);
                            callback.reportConnect(taskWrapper, null, inetAddress);
                            return;
                        }
                    }

                    final long startTime = System.currentTimeMillis();
                    long currentTime = startTime;

                    // The loop repeats while the last round had ready keys, under 5000 ms have
                    // passed since the loop began, and nothing has connected. The time is only
                    // re-read in rounds with ready keys. Cancelled keys leave the selected set at
                    // the next select, so a timed-out select finds it empty and ends the loop.
                    // Example: with three addresses, the first refused at 200 ms and the second
                    // accepted at 300 ms, the second is reported once and the loop exits.
                    do {
                        // Blocks up to 5000 ms and returns the number of keys that became ready;
                        // zero means it timed out.
                        final int result = selector.select(5000);
                        if (result > 0) {
                            final Set<SelectionKey> selectionKeySet = selector.selectedKeys();
                            currentTime = System.currentTimeMillis();

                            // A refused or failed connect also shows as connectable: finishConnect
                            // then throws, the error is logged, and the channel is dropped like
                            // any other.
                            for (final SelectionKey selectionKey : selectionKeySet) {
                                if (selectionKey.isConnectable()) {
                                    final Object obj = selectionKey.attachment();
                                    if (obj instanceof SocketChannel) {
                                        final SocketChannel socketChannel = (SocketChannel) obj;

                                        try {
                                            if (socketChannel.finishConnect()) {
                                                final SocketAddress socketAddress;
                                                // SocketChannel.getRemoteAddress exists only from
                                                // API level 24 (N); older versions read the address
                                                // through the wrapped Socket.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    socketAddress = socketChannel.getRemoteAddress();
                                                } else {
                                                    socketAddress = socketChannel.socket().getRemoteSocketAddress();
                                                }

                                                if (socketAddress instanceof InetSocketAddress) {
                                                    final InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
                                                    Timber.i("address, %s", inetAddress);
                                                    // Several keys can be ready in one round, so this
                                                    // flag limits the callback to the first connected
                                                    // address.
                                                    if (!isConnect) {
                                                        callback.reportConnect(taskWrapper, null, inetAddress);
                                                        isConnect = true;
                                                    }
                                                }
                                            }
                                        } catch(Exception e) {
                                            Timber.e("[James] %s", e.toString());
                                        }

                                        // Each ready key is cancelled and its channel closed and
                                        // removed from the list, whether it connected or not, so
                                        // every address is settled at most once.
                                        selectionKey.cancel();
                                        socketChannel.close();
                                        socketChannelList.remove(socketChannel);
                                    }
                                }
                            }
                        }
                    } while (currentTime < (startTime + 5000) && selector.selectedKeys().size() > 0 && !isConnect);

                    // Reached when the loop ends without a connect, either by a timed-out select
                    // or after the 5000 ms window.
                    if (!isConnect) {
                        Timber.e("unable to connect to server");
                        callback.reportNotConnect(taskWrapper);
                    }
                } catch (final Exception e) {
                    throwable = e;
                }

                // An exception that aborts the test before a connect reports not-connected.
                if (throwable != null && !isConnect) {
                    Timber.e("abort connection test, %s", throwable.toString());
                    callback.reportNotConnect(taskWrapper);
                }
            } finally {
                // Cancels every key on this call's selector, closes channels still pending, and
                // closes the selector.
                if(selector != null) {
                    for (final SelectionKey selectionKey : selector.keys()) {
                        selectionKey.cancel();
                    }

                    for (final SocketChannel socketChannel : socketChannelList) {
                        try {
                            socketChannel.close();
                        } catch (final IOException t) {
                            Timber.i(t);
                        }
                    }

                    try {
                        selector.close();
                    } catch (final IOException t) {
                        Timber.i(t);
                    }
                }
            }
        });
        // Each call starts a new thread and overwrites mNetThread; nothing here joins or
        // interrupts it.
        mNetThread.start();

        return true;
    }

    @Override
    public void cancelPingServerTask() {
    }

    public void configNetwork(final PscNetworkInfo info, final InetSocketAddress address, final Uri url) {
        // The URI is built from the socket address alone: its toString form becomes the encoded
        // authority of a content-scheme URI, which getUrl then returns. getUrl returns null before
        // the first call.
        destUrl = new Uri.Builder().scheme("content").encodedAuthority(address.toString()).build();
    }

    public Uri getUrl() {
        return destUrl;
    }

    /**
     * Runs /system/bin/ping with five packets and reads its standard output line by line. It
     * returns true at the first line that shows either a reply from the same address or a summary
     * with a positive received count, and false at end of output or on any exception.
     */
    private boolean systemPing(final String address) {
        final String cmd = "/system/bin/ping" + " -c 5" + " " + address;

        //ping results patterns
        final List<Pair<Pattern, CheckPingResult>> patternList = Arrays.asList(
                //received
                //64 bytes from 203.0.113.10: icmp_seq=1 ttl=49 time=39.9 ms
                new Pair<>(
                        Pattern.compile("[\\d]+ bytes from ([\\d]+\\.[\\d]+\\.[\\d]+\\.[\\d]+): icmp_seq=[\\d]+ ttl=[\\d]+ time=[\\d]+\\.[\\d]+ ms"), new CheckPingResult() {
                    @Override
                    boolean check(final Matcher matcher) {
                        final String replyAddress = matcher.group(1);
                        // The reply address is compared to the argument as a string, so a hostname
                        // argument never matches here and only the summary line can give true.
                        return replyAddress != null && !replyAddress.isEmpty() && replyAddress.equals(address);
                    }
                }),
                //success
                //5 packets transmitted, 5 received, 0% packet loss, time 4006ms
                new Pair<>(
                        Pattern.compile("([\\d]+) received"), new CheckPingResult() {
                    @Override
                    boolean check(final Matcher matcher) {
                        final String received = matcher.group(1);
                        // Example: "5 packets transmitted, 0 received" yields 0, which is not a
                        // success, so reading continues. A count too large for int throws, and the
                        // outer catch turns that into false.
                        return received != null &&
                                !received.isEmpty() &&
                                Integer.parseInt(received) > 0;
                    }
                })
        );

        try {
            final Process process = Runtime.getRuntime().exec(cmd);
            try(final InputStream inputStream = process.getInputStream()) {
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = bufferedReader.readLine();

                while (line != null) {
                    Timber.d("o: %s", line);

                    for (final Pair<Pattern, CheckPingResult> item : patternList) {
                        final Pattern pattern = item.first;
                        final CheckPingResult checkPingResult = item.second;
                        final Matcher matcher = pattern.matcher(line);
                        // find searches anywhere in the line, so leading or trailing text does not
                        // stop a match; the patterns are tried in list order.
                        if (matcher.find() && checkPingResult.check(matcher)) {
                            return true;
                        }
                    }

                    line = bufferedReader.readLine();
                }

                return false;
            }
        }
        catch (Exception e) {
            Timber.d(e);
            return false;
        }
    }

    /**
     * Predicate run on a successful match to decide whether that ping line counts as success.
     */
    private abstract static class CheckPingResult {
        abstract boolean check(final Matcher matcher);
    }

}
