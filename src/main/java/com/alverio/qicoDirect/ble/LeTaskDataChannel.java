/*
 * Runs the phone's side of a BLE data channel with a PC over the A7 characteristic. Outgoing
 * requests for the PC name, orientation, resolution, file-server-not-ready and share link are
 * wrapped as ILeCommand objects and submitted to the shared command dispatcher. Each command does
 * its work and calls completeCommand inside its own submit. Incoming payloads reach the callback
 * registered in init and are routed by first byte into server key, clipboard or PC name sessions
 * held in fields. Each session gathers chunks until a 0xFF marker, then stores a shared secret and
 * replies with the phone key, hands over clipboard text, or saves a PC name.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;
import android.net.Uri;

import com.alverio.qicoDirect.constant.BleCommand;
import com.alverio.qicoDirect.socket.SocketKey;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.utility.DataUtility;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * Holds at most one receiving session of each kind at a time. A non-null session field means that
 * kind of transfer is in progress.
 */
public class LeTaskDataChannel implements ILeTaskDataChannel {
    private final Context context;

    private final ILeCommandDispatcher commandDispatcher;
    private final ShareLink shareLink;
    /**
     * An open clipboard or key session takes every payload except the 0xFF marker, so the other
     * first-byte cases are not reached while one is set. The name session only gets payloads whose
     * first byte matches no other case.
     */
    private ReceivingClipboardSession session = null;
    private ReceivingServerKeySession receivingServerKeySession = null;
    private ReceivingPcNameSession receivingPcNameSession = null;

    /**
     * Each command adds itself to its list in submit and removes itself in its callback's
     * onComplete, so the lists only hold commands between those two points.
     */
    private final List<LeCommandShareLink> shareLinkCommands = new LinkedList<>();
    private final List<LeCommandRequestPcName> mRequestPcNameCommandList = new LinkedList<>();
    private final List<LeCommandOrientationInfo> mOrientationInfo = new LinkedList<>();
    private final List<LeCommandResolutionInfo> mResolutionInfo = new LinkedList<>();
    private final List<LeCommandPcFileServerNotReady> mPcFileServerNotReadyCommandList = new LinkedList<>();

    /**
     * Registered with the A7 task dispatcher in init; getCallback hands the routing callback below
     * to that dispatcher.
     */
    private final LeDispatcher.AttrA7TaskCommandDispatcher.IA7Command ia7Command = new LeDispatcher.AttrA7TaskCommandDispatcher.IA7Command() {
        private final LeDispatcher.AttrA7TaskCommandDispatcher.IA7Command.IA7CommandCallback ia7CommandCallback = payload -> {
            // Payloads are routed by their first byte: 5 is a cancel, 7 starts a name, 4 starts the
            // server key, 0 starts PC clipboard text, -1 (0xFF) ends the open key, clipboard or
            // name session and -2 (0xFE) is only logged. While a key or clipboard session is open,
            // every payload but the end marker is its data, whatever its first byte (key chunks
            // are raw bytes). Any other first byte is taken as name data.
            if (payload == null || payload.length == 0) {
                Timber.d("[Morgan] %s", "empty payload");
                return;
            }
            if (receivingServerKeySession != null && payload[0] != -1) {
                receivingServerKeySession.onReceiveChunkData(payload);
            } else if (session != null && payload[0] != -1) {
                session.onReceiveChunkData(payload);
            } else if (payload[0] == 5) {
                Timber.d("[Morgan] %s", "cancel from PC");
                new ReceivingCancelCommandFromPc().onReceivingCancelCommandFromPc();
            } else if (payload[0] == 7) {
                Timber.d("[Morgan] %s", "pcName start");
                // Byte 1 holds the name length, so a start shorter than three bytes is refused and
                // any name session already open is dropped with it.
                if (payload.length < 3) {
                    Timber.d("[Morgan] %s", "pcName start payload too short");
                    receivingPcNameSession = null;
                    return;
                }
                // A new start replaces any unfinished name session, and its gathered bytes are
                // lost.
                receivingPcNameSession = new ReceivingPcNameSession();
                receivingPcNameSession.onReceiveInitChunkData(payload);
                // Byte 1 is read as an unsigned byte, giving 0 to 255.
                pcNameLength = payload[1] & 0xFF;
                Timber.d("[Morgan] pcNameLength = %s",pcNameLength);
            } else if (payload[0] == BleCommand.COMMAND_SERVER_KEY_START) {
                Timber.d("[Morgan] %s", "serverKey start");
                // Reached only when neither a key nor a clipboard session is open, because those
                // take every non-marker payload first.
                receivingServerKeySession = new ReceivingServerKeySession();
                receivingServerKeySession.onReceiveInitChunkData(payload);
            } else if (payload[0] == BleCommand.COMMAND_PC_NOTIFY_CLIPBOARD_START) {
                Timber.d("[Morgan] %s", "pcClipboard start");
                session = new ReceivingClipboardSession();
                session.onReceiveInitChunkData(payload);
            } else if (payload[0] == -1) {
                // The end marker completes the open key, clipboard or name session, in that order;
                // with none open it is ignored.
                if (receivingServerKeySession != null) {
                    receivingServerKeySession.onComplete();
                    receivingServerKeySession = null;
                } else if (session != null) {
                    session.onComplete();
                    session = null;
                } else if ( receivingPcNameSession != null){
                    Timber.d("[Morgan] %s", "pcName end");
                    // The length saved from the start chunk is passed in here so the end can cut
                    // off padding bytes.
                    receivingPcNameSession.onComplete(pcNameLength);
                    receivingPcNameSession = null;
                }
            } else if (payload[0] == -2) {
                Timber.d("[Morgan] %s", "ResultOfReceiveData ");
            } else {
                Timber.d("[Morgan] %s", "pcName payload data");
                if (receivingPcNameSession != null) {
                    receivingPcNameSession.onReceiveChunkData(payload);
                }
            }
        };

        @Override
        public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
            return ia7CommandCallback;
        }
    };

    /**
     * Name length announced by the latest name start chunk, held here rather than in the session.
     * Each start overwrites it.
     */
    private int pcNameLength;


    private final ILeTaskCallbackDataChannel iLeTaskCallbackDataChannel;


    /**
     * Builds the ShareLink helper, but neither starts it nor registers for payloads until init.
     */
    public LeTaskDataChannel(Context context, ILeCommandDispatcher commandDispatcher, ILeTaskCallbackDataChannel iLeTaskCallbackDataChannel) {
        this.context = context;

        this.commandDispatcher = commandDispatcher;
        shareLink = new ShareLink(context);
        this.iLeTaskCallbackDataChannel = iLeTaskCallbackDataChannel;
    }

    @Override
    public void init() {
        // Registering is what lets incoming A7 payloads reach the routing callback; without it no
        // session is ever started.
        commandDispatcher.getCommandDispatcherA7().registerTask(ia7Command);
        shareLink.init();
    }

    @Override
    public void release() {
        // Stops the share link helper, then unregisters so no further payloads are routed into
        // sessions.
        shareLink.release();
        commandDispatcher.getCommandDispatcherA7().unregisterTask(ia7Command);
    }

    @Override
    public void onConnect() {
        // Clears queued share link work and the clipboard session; the key and name session fields
        // are cleared by onDisconnect.
        shareLink.clearQueue();
        session = null;
    }

    @Override
    public void onDisconnect() {
        // Dropping every session means a transfer cut off by the link loss is discarded rather
        // than continued by payloads from a later connection.
        shareLink.clearQueue();
        if (session != null) {
            session = null;
        }
        receivingServerKeySession = null;
        receivingPcNameSession = null;
    }

    @Override
    public void requestPcName() {
        Timber.d("[Morgan] requestPcName");
        // Only submits the command; the frame is written by the command's submit, not here.
        ILeCommand iLeCommand = new LeCommandRequestPcName();
        commandDispatcher.submitCommand(iLeCommand);
    }

    @Override
    public void responsePcFileServerNotReady() {
        Timber.d("[Morgan] responsePcFileServerNotReady");
        ILeCommand iLeCommand = new LeCommandPcFileServerNotReady();
        commandDispatcher.submitCommand(iLeCommand);
    }

    @Override
    public void shareLink(ITaskWrapper taskWrapper, Uri uri) {
        // The task wrapper is completed from the command's callback, after ShareLink has been
        // given the stored value.
        ILeCommand iLeCommand = new LeCommandShareLink(taskWrapper, uri);
        commandDispatcher.submitCommand(iLeCommand);
    }

    @Override
    public void orientationInfo(int orientation) {
        // The orientation goes out as a single byte, so only its low eight bits are sent; 270
        // (0x10E) would go out as 14 (0x0E).
        ILeCommand iLeCommand = new LeCommandOrientationInfo(orientation);
        commandDispatcher.submitCommand(iLeCommand);
    }

    @Override
    public void resolutionInfo(int width, int height) {
        // Width and height go out as two bytes each; sendResolutionInfo shows how they are packed.
        ILeCommand iLeCommand = new LeCommandResolutionInfo(width,height);
        commandDispatcher.submitCommand(iLeCommand);
    }

    private void onShareLinkComplete(byte[] value) {
        if (!shareLinkCommands.isEmpty()) {
            LeCommandShareLink command = shareLinkCommands.get(0);
            command.onComplete(value);
            commandDispatcher.completeCommand(command);
        }
    }



    /**
     * Only sends the request; a PC name is stored by ReceivingPcNameSession when name payloads
     * arrive.
     */
    private class LeCommandRequestPcName implements ILeCommand {
        private final ILeCommandCallback iLeCommandCallback = new ILeCommandCallback() {
            @Override
            public void onComplete() {
                Timber.d("LeCommandRequestPcName");
                mRequestPcNameCommandList.remove(LeCommandRequestPcName.this);
            }

            @Override
            public void onDisconnect() {
            }
        };

        @Override
        public void submit() {
            mRequestPcNameCommandList.add(this);
            sendRequestPcName(commandDispatcher.getBtGatt());
            // Completes right after the write is issued, without waiting for any reply from the
            // PC.
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        private void sendRequestPcName(IBtGatt btGatt) {
            Timber.d("%s","sendRequestPcName");
            // In every frame built in this class, byte 0 is 0xE0 and byte 1 equals the number of
            // bytes that follow it; here that is 2, for 0xFF and 0x06.
            byte[] orientationInfoCommand = new byte[4];
            java.util.Arrays.fill(orientationInfoCommand, (byte) 0);
            ByteBuffer buffer = ByteBuffer.wrap(orientationInfoCommand);
            buffer.put((byte) 0xE0);
            buffer.put((byte) 0x02);
            buffer.put( (byte) 0xFF);
            buffer.put((byte) 0x06);
            btGatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, orientationInfoCommand);

        }
    }

    /**
     * Sends the current screen orientation to the PC as a one-shot command.
     */
    private class LeCommandOrientationInfo implements ILeCommand {
        private final int orientation;
        private final ILeCommandCallback iLeCommandCallback = new ILeCommandCallback() {
            @Override
            public void onComplete() {
                Timber.d("LeCommandOrientationInfo");
                mOrientationInfo.remove(LeCommandOrientationInfo.this);
            }

            @Override
            public void onDisconnect() {
            }
        };
        LeCommandOrientationInfo(int orientation) {
            this.orientation = orientation;
        }

        @Override
        public void submit() {
            mOrientationInfo.add(this);
            sendOrientationInfo(commandDispatcher.getBtGatt(), orientation);
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        private void sendOrientationInfo(IBtGatt btGatt, int orientation) {
            Timber.d("%s","sendOrientationInfo");
            // Five bytes: 0xE0, count 3, then 0x09, 0x01 and the orientation byte.
            byte[] orientationInfoCommand = new byte[5];
            java.util.Arrays.fill(orientationInfoCommand, (byte) 0);
            ByteBuffer buffer = ByteBuffer.wrap(orientationInfoCommand);
            buffer.put((byte) 0xE0);
            buffer.put((byte) 0x03);
            buffer.put( (byte) 0x09);
            buffer.put((byte) 0x01);
            buffer.put( (byte) orientation);
            // With no GATT object the frame is not written, yet submit still completes the
            // command.
            if (btGatt != null){
                btGatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, orientationInfoCommand);
            }
        }
    }

    /**
     * Sends the screen width and height to the PC, each packed into two bytes with the low byte
     * first.
     */
    private class LeCommandResolutionInfo implements ILeCommand {
        private final int width;
        private final int height;
        private final ILeCommandCallback iLeCommandCallback = new ILeCommandCallback() {
            @Override
            public void onComplete() {
                Timber.d("LeCommandResolutionInfo");
                mResolutionInfo.remove(LeCommandResolutionInfo.this);
            }

            @Override
            public void onDisconnect() {
            }
        };
        LeCommandResolutionInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void submit() {
            mResolutionInfo.add(this);
            sendResolutionInfo(commandDispatcher.getBtGatt(), width, height);
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        private void sendResolutionInfo(IBtGatt btGatt, int width, int height) {
            Timber.d("sendResolutionInfo");
            // Eight bytes: 0xE0, count 6, then 0x08 and 0x04, then two bytes for the width and two
            // for the height.
            byte[] resolutionInfo = new byte[8];
            java.util.Arrays.fill(resolutionInfo, (byte) 0);
            ByteBuffer buffer = ByteBuffer.wrap(resolutionInfo);
            buffer.put((byte) 0xE0);
            buffer.put((byte) 0x06);
            buffer.put( (byte) 0x08);
            buffer.put((byte) 0x04);
            // putShort writes big-endian, so the hex digits are padded and their byte pairs
            // swapped first. For 1920, hex 780 becomes 0780 and flips to 8007, and 0x8007 is
            // written as 0x80 0x07, which is 1920 with the low byte first. For 4096, hex 1000
            // already has four digits and flips to 0010, written as 0x00 0x10.
            if (Integer.toHexString(width).length() < 4){
                buffer.putShort( (short) Integer.parseInt(flip("0"+ Integer.toHexString(width)),16));
            }else{
                buffer.putShort( (short) Integer.parseInt(flip(Integer.toHexString(width)),16));
            }

            // Height uses the same packing: 1080 is hex 438, padded to 0438, flipped to 3804 and
            // written as 0x38 0x04.
            if (Integer.toHexString(height).length() < 4){
                buffer.putShort( (short) Integer.parseInt(flip("0"+ Integer.toHexString(height)),16));
            }else{
                buffer.putShort( (short) Integer.parseInt(flip(Integer.toHexString(height)),16));
            }
            if (btGatt != null){
                btGatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, resolutionInfo);
            }
        }
        // Reverses the order of the two-character pairs in a hex string (swaps byte order).
        public String flip(String str) {
            // Walks from the end two characters at a time, so "0780" yields "80" then "07". With
            // an odd length the first character is left out, because the loop stops once fewer
            // than two remain.
            StringBuilder builder = new StringBuilder(str.length());
            for(int i = str.length(); i > 1; i = i - 2) {
                String s = str.substring(i-2, i);
                builder.append(s);
            }
            return builder.toString();
        }
    }

    /**
     * Tells the PC that the phone's file server is not ready by writing two frames. When its
     * callback's onComplete runs, it reports the end of that report to the channel callback.
     */
    private class LeCommandPcFileServerNotReady implements ILeCommand {
        private final ILeCommandCallback iLeCommandCallback = new ILeCommandCallback() {
            @Override
            public void onComplete() {
                Timber.d("LeCommandPcFileServerNotReady");
                mPcFileServerNotReadyCommandList.remove(LeCommandPcFileServerNotReady.this);
                iLeTaskCallbackDataChannel.onReportPcFileServerNotReadyEnd();
            }

            @Override
            public void onDisconnect() {
            }
        };

        @Override
        public void submit() {
            mPcFileServerNotReadyCommandList.add(this);
            sendPcFileServerNotReady(commandDispatcher.getBtGatt());
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        private void sendPcFileServerNotReady(IBtGatt btGatt) {
            Timber.d("sendPcFileServerNotReady");
            // First frame: 0xE0, count 3, then 0xEE, 0x01 and 0x01.
            byte[] iOSFlag = new byte[5];
            java.util.Arrays.fill(iOSFlag, (byte) 0);
            ByteBuffer buffer = ByteBuffer.wrap(iOSFlag);
            buffer.put( (byte) 0xE0);
            buffer.put(  (byte) 0x03);
            buffer.put(  (byte) 0xEE);
            buffer.put( (byte) 0x01);
            buffer.put(  (byte) 0x01);
            btGatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, iOSFlag);

            // Second frame, written after the first: 0xE0, count 4, then 0xFF, 0xEE and two zero
            // bytes.
            byte[] serverKeyNotReadyTrigger = new byte[6];
            java.util.Arrays.fill(serverKeyNotReadyTrigger, (byte) 0);
            ByteBuffer buffer2 = ByteBuffer.wrap(serverKeyNotReadyTrigger);
            buffer2.put( (byte) 0xE0);
            buffer2.put(  (byte) 0x04);
            buffer2.put(  (byte) 0xFF);
            buffer2.put( (byte) 0xEE);
            buffer2.put(  (byte) 0x00);
            buffer2.put( (byte) 0x00);
            btGatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, serverKeyNotReadyTrigger);
        }
    }

    /**
     * Hands a URI to ShareLink. When its callback completes, it passes the stored value to
     * ShareLink and finishes the task wrapper.
     */
    private class LeCommandShareLink implements ILeCommand {
        private final ITaskWrapper taskWrapper;
        private final Uri uri;
        private byte[] value;
        private final ILeCommandCallback iLeCommandCallback = new ILeCommandCallback() {
            @Override
            public void onComplete() {
                Timber.d("share link complete");
                shareLink.onComplete(value);
                shareLinkCommands.remove(LeCommandShareLink.this);
                taskWrapper.onComplete();
            }

            @Override
            public void onDisconnect() {
            }
        };

        LeCommandShareLink(ITaskWrapper taskWrapper, Uri uri) {
            this.taskWrapper = taskWrapper;
            this.uri = uri;
        }

        @Override
        public void submit() {
            // If ShareLink refuses the URI, it is aborted and the command leaves the list at once.
            // On success an empty value is recorded for the callback, and the command stays listed
            // until the callback removes it. Both paths complete the command.
            shareLinkCommands.add(this);
            if (!shareLink.submit(uri, commandDispatcher.getBtGatt())){
                shareLink.abort(uri);
                shareLinkCommands.remove(this);
                commandDispatcher.completeCommand(this);
            } else {
                onComplete(new byte[0]);
                commandDispatcher.completeCommand(this);
            }
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        private void onComplete(byte[] value) {
            this.value = value;
        }
    }

    /**
     * Forwards a cancel from the PC (first byte 5) to the channel callback and keeps no state.
     */
    private class ReceivingCancelCommandFromPc {
        void onReceivingCancelCommandFromPc() {
            iLeTaskCallbackDataChannel.onCancelFromPc();
        }
    }

    /**
     * Rebuilds PC clipboard text from a start chunk and continuation chunks, then decodes it as
     * UTF-8 when the end marker arrives.
     */
    private class ReceivingClipboardSession {
        private final ByteArrayOutputStream baos=new ByteArrayOutputStream();
        /**
         * Bytes still expected. It counts down as chunks are copied and stops at 0.
         */
        private long pcClipboardLength;
        /**
         * False until the start chunk has been read, and set back to false at the end so the same
         * object could read a new start.
         */
        private boolean isGetPCClipboardData = false;

        void onReceiveInitChunkData(byte[] payload) {
            receiveClipboardData(payload);
        }

        void onReceiveChunkData(byte[] payload) {
            receiveClipboardData(payload);
        }

        void onComplete() {
            receiveClipboardDataEnd();
        }

        private void receiveClipboardData(byte[] value){
            if ( ! isGetPCClipboardData) {
                // The length is parsed in base 16 from the hex text of byte 2 followed by that of
                // byte 1, so byte 2 is the high part. The buffer is reset so nothing from earlier
                // text is kept.
                pcClipboardLength = Integer.parseInt(DataUtility.toHex(value[2]) + DataUtility.toHex(value[1]), 16);
                Timber.d(" Initial length : %s", pcClipboardLength);
                baos.reset();
            }
            // The start chunk carries text in bytes 3 to 19, at most 17 bytes, so short text fits
            // in it whole. Arrays.copyOfRange pads with zeros if the chunk is shorter than the
            // length implies.
            if (! isGetPCClipboardData && (pcClipboardLength < 17)){
                try {
                    baos.write(Arrays.copyOfRange(value, 3, (int) (pcClipboardLength + 3)));
                    baos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                pcClipboardLength = 0;
            }else if (! isGetPCClipboardData && (pcClipboardLength >= 17)){
                try {
                    baos.write(Arrays.copyOfRange(value, 3, 3+16+1));
                    baos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                pcClipboardLength = pcClipboardLength - 16 -1;
            }else{
                // Continuation chunks carry up to 20 bytes from offset 0. For 40 bytes of text,
                // the start gives 17 (23 left), the next chunk 20 (3 left) and the next 3 (0
                // left). Any chunk after that adds nothing, since the copy length is 0.
                if (pcClipboardLength < 20){
                    try {
                        baos.write(Arrays.copyOfRange(value, 0, (int) pcClipboardLength));
                        baos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pcClipboardLength = 0;
                }else{
                    try {
                        baos.write(Arrays.copyOfRange(value, 0, 20));
                        baos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pcClipboardLength = pcClipboardLength - 20;
                }
            }
            // Set after every chunk, so only the first call reads a length.
            isGetPCClipboardData = true;
        }

        /**
         * Runs on the end marker whatever the remaining count says, so the buffered bytes are
         * delivered as they stand.
         */
        private void receiveClipboardDataEnd(){
            byte[] strByteArray =  baos.toByteArray();
            Timber.d("strByteArray, %s", strByteArray.length);
            String pcClipboardStr = new String(strByteArray, StandardCharsets.UTF_8);
            Timber.d("pcClipboardStr : %s", pcClipboardStr);
            iLeTaskCallbackDataChannel.onReceiveData(pcClipboardStr);
            isGetPCClipboardData = false;
        }
    }

    /**
     * Collects the PC's server key from raw chunks, stores it as the shared secret in SocketKey,
     * then replies with the phone's public key.
     */
    private class ReceivingServerKeySession {
        final static String HEXES = "0123456789ABCDEF";
        private long serverKeyLength;
        /**
         * True until the start chunk is read and again after each end, so the next chunk is
         * treated as a new start.
         */
        private boolean isGetFirstServerKeyData = true;
        /**
         * Records whether the latest continuation chunk had a zero sixth byte; it is read only at
         * the end.
         */
        private boolean lastChunkPadded = false;
        private final ByteArrayOutputStream tempByteArray=new ByteArrayOutputStream();

        void onReceiveInitChunkData(byte[] payload) {
            receiveServerKeyData(payload);
        }

        void onReceiveChunkData(byte[] payload) {
            receiveServerKeyData(payload);
        }

        void onComplete() {
            receiveServerKeyDataEnd();
        }

        private void receiveServerKeyData(byte[] value){
            // The start chunk contributes bytes 3 to 5, and each later chunk its first 6 bytes. A
            // 32-byte key arrives as 3 bytes plus five chunks of 6, 33 in all, and the zero sixth
            // byte of the last chunk is trimmed to leave 32.
            if ( isGetFirstServerKeyData) {
                try {
                    tempByteArray.write(Arrays.copyOfRange(value, 3, 6));
                    tempByteArray.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    // A zero sixth byte is dropped as padding when this chunk turns out to be the
                    // last. A chunk shorter than 6 bytes makes this index throw.
                    lastChunkPadded = value[5] == 0x00;
                    tempByteArray.write(Arrays.copyOfRange(value,0,6));
                    tempByteArray.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            isGetFirstServerKeyData = false;
        }

        private void receiveServerKeyDataEnd(){
            byte[] serverKeyByteArray =  tempByteArray.toByteArray();
            if (lastChunkPadded) {
                serverKeyByteArray = Arrays.copyOf(serverKeyByteArray, serverKeyByteArray.length - 1);
            }
            // A 32-byte key gives 64 hex characters and is logged under the key label; any other
            // size is logged in full under the other label.
            if (getHex(serverKeyByteArray).length() == 64){
                Timber.d("[Morgan] serverKeyStr = %s",  getHex(serverKeyByteArray).subSequence(0,64));
            }else{
                Timber.d("[Morgan] crash = %s",  getHex(serverKeyByteArray).subSequence(0,serverKeyByteArray.length*2));
            }
            Timber.d("[Morgan] serverKeyStr.length = %d", serverKeyByteArray.length);
            // The key is stored before the reply is sent, and both flags are reset so the next
            // start chunk begins a new key.
            SocketKey.getInstance().updateSharedSecret(serverKeyByteArray);
            isGetFirstServerKeyData = true;
            lastChunkPadded = false;
            // The phone's key is sent only after a complete server key has been taken in.
            sendPhoneKey(commandDispatcher.getBtGatt());
        }

        /**
         * Builds upper-case hex, two characters per byte with the high nibble first; 0x3C becomes
         * "3C".
         */
        private String getHex(byte[] raw) {
            if (raw == null) {
                return null;
            }
            final StringBuilder hex = new StringBuilder(2 * raw.length);
            for (final byte b : raw) {
                hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
            }
            return hex.toString();
        }

        private void sendPhoneKey(IBtGatt btGatt) {
            Timber.d("sendPhoneKey");
            SocketKey sk = SocketKey.getInstance();
            // Fixed 64-byte frame: the command byte at 0, zeros at 1 to 4, the public key from
            // byte 5, and zeros after it. The public key must be at most 59 bytes, or the copy
            // loop runs past the array and throws.
            byte[] sendPhoneKeyCommand = new byte[64];
            ByteBuffer buffer = ByteBuffer.wrap(sendPhoneKeyCommand);
            buffer.put( BleCommand.COMMAND_SEND_PHONE_KEY);
            for (int i = 0; i< sk.getPublicKey().length ; i++){
                sendPhoneKeyCommand[i+5] = sk.getPublicKey()[i];
            }
            Timber.d("[Morgan] command = %s", getHex(sendPhoneKeyCommand));
            List<byte[]> list = new ArrayList<>();
            list.add(sendPhoneKeyCommand);

            // Sent as a one-element list through the list form of writeCharacteristic.
            btGatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, list, false);
        }
    }

    /**
     * Gathers the PC name in chunks and saves it to preferences when the end marker arrives, cut
     * to the length from the start chunk.
     */
    private class ReceivingPcNameSession {
        private final ByteArrayOutputStream tempByteArray=new ByteArrayOutputStream();
        /**
         * Chooses which slice the next chunk contributes, and is reset at the end like the other
         * sessions.
         */
        private boolean isGetFirstPcNameData = true;

        void onReceiveInitChunkData(byte[] payload) {
            receivePcNameData(payload);
        }

        void onReceiveChunkData(byte[] payload) {
            receivePcNameData(payload);
        }

        void onComplete(int pcNameLength) {
            receivePcNameDataEnd(pcNameLength);
        }

        private void receivePcNameData(byte[] value){
            if ( isGetFirstPcNameData) {
                try {
                    // The first name chunk contributes bytes 3 to 5, and later ones 6 bytes from
                    // offset 0. Short chunks are padded with zero bytes by Arrays.copyOfRange, and
                    // the end cuts them off.
                    tempByteArray.write(Arrays.copyOfRange(value, 3, 6));
                    tempByteArray.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    tempByteArray.write(Arrays.copyOfRange(value,0,6));
                    tempByteArray.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Every chunk after the first is read from offset 0. For the name "Desk" (length 4),
            // the start gives D, e and s, and a one-byte continuation gives k plus five zero
            // bytes. The end keeps 4 of the 9 buffered bytes.
            isGetFirstPcNameData = false;
        }

        private void receivePcNameDataEnd(int pcNameLength){
            // The bytes are decoded with the platform default charset, up to the length the start
            // chunk gave. The caller discards each session after its end marker, so the buffer
            // only ever holds one name.
            Timber.d("[Morgan] pcNameStr = %s", tempByteArray.toString());
            String pcNameStr = new String(tempByteArray.toByteArray(), 0, Math.min(pcNameLength, tempByteArray.size()));
            PreferenceUtility.setPcName(context, pcNameStr);
            // Reset so a reused session would treat its next chunk as a start chunk.
            isGetFirstPcNameData = true;
        }
    }
}
