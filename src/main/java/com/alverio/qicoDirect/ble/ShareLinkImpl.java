/*
 * Splits a URI's UTF-8 bytes into packets sized by ShareLink's current settings and appends a
 * fixed footer packet. Each packet starts with 0xE0 and a length byte. The first packet also
 * carries a command byte and the total content length, low byte first. In debug-protocol mode
 * every data packet carries one extra size byte. Packets are trimmed to the bytes actually
 * written, so only completely filled chunks reach the configured size.
 */
package com.alverio.qicoDirect.ble;

import android.net.Uri;

import com.alverio.qicoDirect.utility.DataUtility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

class ShareLinkImpl extends ShareLink.ShareLinkBase {

    private final ShareLink shareLink;

    ShareLinkImpl(ShareLink shareLink) {
        this.shareLink = shareLink;
    }

    @Override
    boolean isEnableReliableWrite() {
        return shareLink.isEnableReliableWriteForPacket();
    }

    @Override
    public List<byte[]> requestShareLink(Uri uri) {
        Timber.d("shareLink : %s", uri);

        Timber.d("Enable reliable write for 64 bytes packet, true");
        Timber.d("Use debug protocol, %s", shareLink.useDebugProtocol());
        Timber.d("Reliable write packet size %d", shareLink.getPacketSize());

        // At the default size of 64, MAX_SPP_PAYLOAD is 62, which is the largest value the length
        // byte takes.
        int MAX_SHARE_LINK_PACKET_SIZE = shareLink.getPacketSize();
        int MAX_SPP_PAYLOAD = MAX_SHARE_LINK_PACKET_SIZE - 2;

        List<byte[]> packets = new ArrayList<>();

        String shareLinkString = uri.toString();
        ByteBuffer shareLinkInfo = ByteBuffer.wrap(shareLinkString.getBytes(StandardCharsets.UTF_8));
        shareLinkInfo.order(ByteOrder.LITTLE_ENDIAN);

        // Each pass builds one packet. Position 0 means no content has been consumed yet, so only
        // the first pass writes the longer header.
        while (shareLinkInfo.hasRemaining()) {

            int index = shareLinkInfo.position();

            ByteBuffer data = ByteBuffer.wrap(new byte[MAX_SHARE_LINK_PACKET_SIZE]);

            if (index == 0) {
                /* Header */
                data.put((byte) 0xE0);
                if (shareLink.useDebugProtocol()) {
                    // The length byte counts the command byte, the two length bytes, the debug
                    // size byte when present, and the content, and it is capped at MAX_SPP_PAYLOAD
                    // when the rest won't fit.
                    if (shareLinkInfo.remaining() + 3 + 1 <= MAX_SPP_PAYLOAD) {
                        data.put((byte) (shareLinkInfo.remaining() + 3 + 1));
                    } else {
                        data.put((byte) MAX_SPP_PAYLOAD);
                    }
                } else {
                    if (shareLinkInfo.remaining() + 3 <= MAX_SPP_PAYLOAD) {
                        data.put((byte) (shareLinkInfo.remaining() + 3));
                    } else {
                        data.put((byte) MAX_SPP_PAYLOAD);
                    }
                }

                /* Command */

                data.put((byte) 1);

                /* Data length */
                short contentLength = (short) shareLinkInfo.remaining();
                // Example in non-debug mode at size 64 with a 100-byte URI: the first packet is
                // E0, 62, 1, 100, 0 followed by 59 content bytes, 64 bytes in all. Debug mode
                // leaves room for 58 content bytes.
                data.put((byte) (contentLength & 0xFF));
                data.put((byte) ((contentLength >> 8) & 0xFF));

                if (shareLink.useDebugProtocol()) {
                    data.put((byte) (MAX_SPP_PAYLOAD - 1 - 3)); // payload size of the first packet
                }

                /* Data */
                while (data.hasRemaining() && shareLinkInfo.hasRemaining()) {
                    data.put(shareLinkInfo.get());
                }
                ((Buffer) data).limit(data.position());
                ((Buffer) data).rewind();
            } else {
                data.put((byte) 0xE0);
                if (shareLink.useDebugProtocol()) {
                    // Continuation packets hold 62 content bytes at size 64, or 61 in debug mode
                    // because of the second size byte. Continuing the 100-byte example, the second
                    // packet is E0, 41 and the last 41 bytes.
                    if (shareLinkInfo.remaining() + 1 <= MAX_SPP_PAYLOAD) {
                        data.put((byte) (shareLinkInfo.remaining() + 1));
                        data.put((byte) (shareLinkInfo.remaining()));
                    } else {
                        data.put((byte) MAX_SPP_PAYLOAD);
                        data.put((byte) (MAX_SPP_PAYLOAD - 1));
                    }
                } else {
                    if (shareLinkInfo.remaining() <= MAX_SPP_PAYLOAD) {
                        data.put((byte) (shareLinkInfo.remaining()));
                    } else {
                        data.put((byte) MAX_SPP_PAYLOAD);
                    }
                }

                while (data.hasRemaining() && shareLinkInfo.hasRemaining()) {
                    data.put(shareLinkInfo.get());
                }
                ((Buffer) data).limit(data.position());
                ((Buffer) data).rewind();
            }

            // Only the bytes between the rewound position and the limit are copied, so a short
            // final chunk yields a short packet.
            byte[] packet = new byte[data.remaining()];
            data.get(packet);
            Timber.d(DataUtility.encodeUsingBigIntegerStringFormat(packet));
            packets.add(packet);

        }

        /*
         * footer
         */
        ByteBuffer data = ByteBuffer.wrap(new byte[MAX_SHARE_LINK_PACKET_SIZE]);
        // The footer is always appended, so an empty URI produces just this packet. It is always
        // the five bytes E0, 3, FF, 1, 0.
        data.put((byte) 0xE0);

        // SPP length
        data.put((byte) 3);

        // SPP payload
        data.put((byte) 0xFF);

        data.put((byte) 1);
        data.put((byte) 0);

        ((Buffer) data).limit(data.position());
        ((Buffer) data).rewind();

        byte[] packet = new byte[data.remaining()];
        data.get(packet);
        Timber.d(DataUtility.encodeUsingBigIntegerStringFormat(packet));
        packets.add(packet);

        return packets;

    }

}
