/*
 * Gathers the server's IP addresses from a sequence of BLE callbacks and hands them to the
 * session. Calls are expected in the order begin, any number of receives, end. Begin clears all
 * state, and each receive switches on the opcode at info[1]. End turns the collected IPv6 byte
 * arrays into addresses and passes the whole AddressPack to onServerIpReceived. IPv4 addresses are
 * added as they arrive and IPv6 ones only at end, so IPv4 entries come first in the pack.
 */
package com.alverio.qicoDirect;

import com.alverio.qicoDirect.ble.ILeTaskRequestIp;
import com.alverio.qicoDirect.utility.AddressPack;
import com.alverio.qicoDirect.utility.DataUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

class PscLeTaskCallbackRequestIp implements ILeTaskRequestIp.ILeTaskCallbackRequestIp {

    private final IPscSession pscSession;
    private final AddressPack ipListStr = new AddressPack();


    private final byte[] ipV6= new byte[16];

    /**
     * The position tracks how many of the 16 bytes are filled; clear() resets it to 0 so the next
     * chunk lands at byte 0.
     */
    private final ByteBuffer buffer = ByteBuffer.wrap(this.ipV6);//let buffer to modify this.ipV6
    private final List<byte[]> v6List = new ArrayList<>();

    PscLeTaskCallbackRequestIp(IPscSession pscSession) {
        this.pscSession = pscSession;
    }

    @Override
    public void onReceiveIpBegin() {
        Timber.d("onReceiveIpBegin");

        ipListStr.clear();
        v6List.clear();
        Arrays.fill(this.ipV6, (byte)0);
        ((Buffer) buffer).clear();
    }

    @Override
    public void onReceiveIp(byte[] info) {
        Timber.d("onReceiveIp, %s", info[1]);
        // TODO handle error when info.length < 2

        switch (info[1]) {
            case (byte) 0x82:
                // IPv4
                handleReceiveIpV4(info);
                break;

            // Opcodes 0x83 to 0x86 each append info[2..5] in arrival order, not by opcode, so the
            // four chunks must come in sequence and each frame needs at least 6 bytes; a fifth
            // chunk before 0x86 overflows the 16-byte buffer and throws BufferOverflowException.
            case (byte) 0x83:
                // v6 1
                buffer.put(info, 2, 4);
                break;

            case (byte) 0x84:
                // v6 2
                buffer.put(info, 2, 4);
                break;

            case (byte) 0x85:
                // v6 3
                buffer.put(info, 2, 4);
                break;

            case (byte) 0x86:
                // v6 4
                buffer.put(info, 2, 4);
                //completed and put into v6List
                byte[] v6Address = Arrays.copyOf(this.ipV6, this.ipV6.length);
                v6List.add(v6Address);
                //complete data for a v6 address, clear to fill again
                Arrays.fill(this.ipV6, (byte)0);
                ((Buffer) buffer).clear();
                break;

            default:
                break;
        }
    }

    @Override
    public void onReceiveIpEnd() {
        Timber.d("onReceiveIpEnd, IP List  : %s", ipListStr);
        // show each v6
        if (!v6List.isEmpty()) {
            for (byte[] v6Address : v6List) {
                try {
                    Timber.d("v6, %s", DataUtility.encodeUsingBigIntegerToString(v6Address));
                    InetAddress address = InetAddress.getByAddress(v6Address);
                    Timber.d("v6 address: %s", address.getHostAddress());

                    ipListStr.addAddress(address);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    Timber.d("error v6, %s", DataUtility.encodeUsingBigIntegerToString(v6Address));
                }
            }
        } else {
            Timber.d("no v6");
        }

        pscSession.onServerIpReceived(ipListStr);
    }

    private void handleReceiveIpV4(byte[] info) {
        // Bytes 2 to 5 form the IPv4 address; an info of at least 2 but fewer than 6 bytes is
        // padded with zeros by copyOfRange.
        byte[] ipv4AddressBytes = Arrays.copyOfRange(info, 2, 6);
        InetAddress address = null;
        try {
            address = InetAddress.getByAddress(ipv4AddressBytes);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        if (address != null) {
            Timber.d("address: %s", address.getHostAddress());

            ipListStr.addAddress(address);
        }
    }
}
