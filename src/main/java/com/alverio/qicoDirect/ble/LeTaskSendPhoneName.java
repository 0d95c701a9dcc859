/*
 * Splits a phone name into fixed 18-byte BLE packets and sends them one at a time, waiting for a
 * matching acknowledgement before each next packet. loadPhoneName builds the packets into
 * cachedCommandQueue, and onConnect copies them into commandQueue, the working list that a send
 * consumes and onDisconnect empties. A notification with signature 0xFE on the A4 dispatcher
 * submits leCommand, whose submit writes the head packet. Each reply on the A5 dispatcher is
 * checked against the head's ack code; a match pops the head and writes the next packet, and after
 * the last one the command is completed. init registers both handlers and release removes them.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;

import com.alverio.qicoDirect.utility.DataUtility;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class LeTaskSendPhoneName implements ILeTaskSendPhoneName {

    /**
     * First byte of the header packet; each data packet starts with this value plus its 1-based
     * block number, so block 1 starts with 0x81.
     */
    private static final byte COMMAND_PHONE_NAME_BLOCK_INFO = (byte) 0x80;

    /**
     * Ack code expected for the header packet; data packet n expects this value plus n, e.g. 0xC2
     * for block 2.
     */
    private static final byte COMMAND_PC_NOTIFY_REQUEST_PHONE_NAME_LOOP = (byte) 0xC0;

    /**
     * Name bytes carried by one data packet; the two-byte prefix on each packet gives
     * MAX_PACKET_SIZE of 18.
     */
    private static final int MAX_PAYLOAD_LENGTH = 16;

    private static final int MAX_PACKET_SIZE = MAX_PAYLOAD_LENGTH + 2;

    /**
     * Packets built by the latest loadPhoneName call, kept across connections so that each new
     * connection can copy them.
     */
    private final List<NameBlock> cachedCommandQueue = new ArrayList<>();
    /**
     * Packets not yet acknowledged on this connection; during a send the head is the packet last
     * written and awaiting its ack.
     */
    private final List<NameBlock> commandQueue = new ArrayList<>();

    private final Context context;
    private final ILeCommandDispatcher commandDispatcher;

    private final ILeTaskCallbackSendPhoneName taskCallback;

    /**
     * Last name passed to loadPhoneName, used to skip rebuilding when the same name arrives again.
     */
    private String cachedPhoneName;

    public LeTaskSendPhoneName(Context context, ILeCommandDispatcher commandDispatcher, ILeTaskCallbackSendPhoneName taskCallback) {
        this.context = context;
        this.commandDispatcher = commandDispatcher;
        this.taskCallback = taskCallback;
    }

    @Override
    public synchronized void onConnect() {
        if (!commandQueue.isEmpty()) {
            Timber.d("Phone name command queue not empty");
            commandQueue.clear();
        }
        commandQueue.addAll(cachedCommandQueue);
    }

    @Override
    public synchronized void onDisconnect() {
        commandQueue.clear();
    }

    @Override
    public void loadPhoneName(String phoneName) {
        Timber.d("loadPhoneName, %s", phoneName);
        if (phoneName.isEmpty()) {
            return;
        }
        if (phoneName.equals(cachedPhoneName)) {
            return;
        }
        cachedPhoneName = phoneName;

        cachedCommandQueue.clear();

        byte[] phoneNameBytes = phoneName.getBytes(StandardCharsets.UTF_8);
        // Ceiling division: a 20-byte name gives 20 / 16 = 1, plus 1 for the remainder, so 2 data
        // blocks.
        int phoneNameTotalBlockNoHeaderBlock = phoneNameBytes.length / MAX_PAYLOAD_LENGTH;
        if (phoneNameBytes.length % MAX_PAYLOAD_LENGTH != 0) {
            phoneNameTotalBlockNoHeaderBlock++;
        }
        Timber.d("Phone name length: %d, block(s) without header block: %d",
                phoneNameBytes.length,
                phoneNameTotalBlockNoHeaderBlock);

        // Header layout is header code, fixed 0x03, data block count, and the name length as two
        // big-endian bytes; the remaining bytes stay zero from allocation.
        byte[] headerBlock = new byte[MAX_PACKET_SIZE];
        ByteBuffer headerBlockBuffer = ByteBuffer.wrap(headerBlock);
        {
            headerBlockBuffer.put(COMMAND_PHONE_NAME_BLOCK_INFO);

            headerBlockBuffer.put((byte) 0x03);

            headerBlockBuffer.put((byte) phoneNameTotalBlockNoHeaderBlock);

            short phoneNameLength = (short) phoneNameBytes.length;
            // For a 20-byte name these two bytes are 0x00 and 0x14.
            headerBlockBuffer.put((byte) (phoneNameLength >> 8));
            headerBlockBuffer.put((byte) (phoneNameLength & 0xFF));
        }
        cachedCommandQueue.add(new NameBlock(headerBlock, COMMAND_PC_NOTIFY_REQUEST_PHONE_NAME_LOOP));

        int index = 0;
        short phoneNameLength = (short) phoneNameBytes.length;
        // Each pass emits one data packet and advances index by its payload size. A 20-byte name
        // gives block 1 with 16 bytes (0x81, ack 0xC1), then block 2 with 4 bytes (0x82, ack
        // 0xC2).
        while (index < phoneNameLength) {
            int block = Math.min(phoneNameLength - index, MAX_PAYLOAD_LENGTH);
            // index is a multiple of 16 at the start of every pass, so index 16 yields block 2.
            int blockNo = 1 + index / MAX_PAYLOAD_LENGTH;

            byte[] nameBlock = new byte[MAX_PACKET_SIZE];
            ByteBuffer nameBlockBuffer = ByteBuffer.wrap(nameBlock);
            while (nameBlockBuffer.hasRemaining()) {
                nameBlockBuffer.put((byte) 0);
            }
            ((Buffer) nameBlockBuffer).clear();
            {
                nameBlockBuffer.put((byte) (COMMAND_PHONE_NAME_BLOCK_INFO + blockNo));
                // The payload size lets the receiver ignore the zero padding after a short final
                // block.
                nameBlockBuffer.put((byte) block);
                nameBlockBuffer.put(phoneNameBytes, index, block);
            }
            cachedCommandQueue.add(new NameBlock(nameBlock, (byte) (COMMAND_PC_NOTIFY_REQUEST_PHONE_NAME_LOOP + blockNo)));

            index += block;
        }

        for (NameBlock nameBlock : cachedCommandQueue) {
            Timber.d("block: %s", DataUtility.encodeUsingBigIntegerStringFormat(nameBlock.getValue()));
        }
    }

    @Override
    public void init() {
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4Command);
        commandDispatcher.getCommandDispatcherA5().registerTask(ia5Command);
    }

    @Override
    public void release() {
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4Command);
        commandDispatcher.getCommandDispatcherA5().unregisterTask(ia5Command);
    }

    /**
     * Sends only the head of the queue; later blocks go out one per ack from handlePhoneNameLoop.
     * When the model flag is set, the queue is refilled here from the cached blocks.
     */
    private void requestPhoneNameBlockLength(IBtGatt btGatt) {
        Timber.d("requestPhoneNameBlockLength");
        // Without the flag, a second request after a finished send finds the queue empty and sends
        // nothing until the next onConnect.
        boolean isMac = PreferenceUtility.checkModelMacFlag(context);
        Timber.d("isMac, %s", isMac);
        if (isMac) {
            commandQueue.clear();
            commandQueue.addAll(cachedCommandQueue);
        }
        if (commandQueue.isEmpty()) {
            Timber.d("Not COMMAND_PC_NOTIFY_REQUEST_PHONE_NAME_LOOP error");
            return;
        }
        btGatt.writeCharacteristic(BleUtility.UUID_CHAR_20_BYTE_WRITE, commandQueue.get(0).getValue());
    }

    /**
     * Returns true only when the acknowledged packet was the last one. It returns false for an
     * empty queue, for a first reply byte that differs from the head's ack code, and after writing
     * the next packet.
     */
    private boolean handlePhoneNameLoop(byte[] data, IBtGatt btGatt) {
        Timber.d("handlePhoneNameLoop");
        if (commandQueue.isEmpty()) {
            Timber.d("Not COMMAND_PC_NOTIFY_REQUEST_PHONE_NAME_LOOP error");
            return false;
        }
        if (data[0] != commandQueue.get(0).getAckCode()) {
            Timber.d("Not COMMAND_PC_NOTIFY_REQUEST_PHONE_NAME_LOOP error");
            return false;
        }
        Timber.d("COMMAND_PC_NOTIFY_REQUEST_PHONE_NAME_LOOP");
        commandQueue.remove(0);
        if (!commandQueue.isEmpty()) {
            btGatt.writeCharacteristic(BleUtility.UUID_CHAR_20_BYTE_WRITE, commandQueue.get(0).getValue());
            return false;
        }
        return true;
    }

    /**
     * Pairs the bytes written for one packet with the first reply byte that confirms them.
     */
    private class NameBlock {

        private final byte[] value;
        private final byte ackCode;

        NameBlock(byte[] value, byte ackCode) {
            this.value = value;
            this.ackCode = ackCode;
        }

        byte[] getValue() {
            return value;
        }

        byte getAckCode() {
            return ackCode;
        }

    }

    /**
     * Unit of work run through the dispatcher: submit reports the start and writes the first
     * packet. The callback's onComplete reports the end and requests an RSSI read.
     */
    private final ILeCommand leCommand = new ILeCommand() {
        @Override
        public void submit() {
            taskCallback.onReportSendPhoneNameLoopBegin();
            requestPhoneNameBlockLength(commandDispatcher.getBtGatt());
        }
        private final ILeCommandCallback leCommandCallback = new ILeCommandCallback() {
            @Override
            public void onComplete() {
                IBtGatt btGatt = commandDispatcher.getBtGatt();
                taskCallback.onReportSendPhoneNameLoopEnd();
                btGatt.readRemoteRssi();
            }

            @Override
            public void onDisconnect() {
            }
        };

        @Override
        public ILeCommand.ILeCommandCallback getCallback() {
            return leCommandCallback;
        }
    };

    /**
     * Signature -2, 0xFE as a byte, selects the name request; the payload is not read, and
     * leCommand is submitted to the dispatcher.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4Command = new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
        @Override
        public byte getSignature() {
            // COMMAND_PC_NOTIFY_REQUEST_PHONE_NAME
            return -2;
        }

        @Override
        public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
            return ia4CommandCallback;
        }

        private final IA4CommandCallback ia4CommandCallback = new IA4CommandCallback() {
            @Override
            public void onDispatch(byte[] value) {
                Timber.d("COMMAND_PC_NOTIFY_REQUEST_PHONE_NAME");
                commandDispatcher.submitCommand(leCommand);
            }
        };
    };

    private final LeDispatcher.AttrA5TaskCommandDispatcher.IA5Command ia5Command = new LeDispatcher.AttrA5TaskCommandDispatcher.IA5Command() {

        @Override
        public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
            return ia5CommandCallback;
        }

        private final IA5CommandCallback ia5CommandCallback = new IA5CommandCallback() {
            @Override
            public void onDispatch(byte[] value) {
                IBtGatt btGatt = commandDispatcher.getBtGatt();
                // A false result, including one from a mismatched ack, is reported as a continue
                // rather than an error.
                if (handlePhoneNameLoop(value, btGatt)) {
                    Timber.d("Send complete");
                    commandDispatcher.completeCommand(leCommand);
                } else {
                    taskCallback.onReportSendPhoneNameLoopContinue();
                }
            }
        };
    };

}
