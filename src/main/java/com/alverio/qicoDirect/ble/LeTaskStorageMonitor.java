/*
 * Carries storage-related traffic over BLE between the task layer and the command dispatcher. init
 * registers two A4 handlers: storage-change notifications (signature 0xFD) go straight to
 * StorageControl, and status responses (0xFB) complete the oldest pending status request. Each
 * public send method wraps a fixed-layout characteristic write in an ILeCommand and submits it to
 * the dispatcher, which calls submit. The status request stays pending until its response arrives;
 * every other command writes and calls completeCommand inside submit. Per-command lists hold each
 * submitted command until its completion callback removes it.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;

import com.alverio.qicoDirect.task.ITaskWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class LeTaskStorageMonitor implements ILeTaskStorageMonitor {

    private final Context context;
    private final ILeCommandDispatcher commandDispatcher;
    private final ILeTaskCallbackStorageMonitor iLeTaskCallbackStorageMonitor;

    private final StorageControl storageControl;

    /**
     * Handles unsolicited storage status change notifications, matched by signature byte 0xFD; the
     * raw payload goes unchanged to StorageControl, which reports through the shared
     * storage-monitor callback.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandStorageStatusChange =
            new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
                @Override
                public byte getSignature() {
                    return (byte) 0xFD;
                }

                @Override
                public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
                    return ia4CommandCallback;
                }

                private final IA4CommandCallback ia4CommandCallback =
                        new IA4CommandCallback() {
                            @Override
                            public void onDispatch(byte[] commandData) {
                                Timber.d("COMMAND_PC_NOTIFY_STORAGE_STATUS_CHANGE");
                                storageControl.receiveStorageStatusChange(commandData);
                            }
                        };
            };

    /**
     * Handles replies to a storage status request, matched by signature 0xFB. A reply is always
     * paired with the head of storageStatusRequests, so replies are taken to arrive in the order
     * requests were submitted.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandStorageStatusResponse =
            new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
                @Override
                public byte getSignature() {
                    return (byte) 0xFB;
                }

                @Override
                public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
                    return ia4CommandCallback;
                }

                private final IA4CommandCallback ia4CommandCallback =
                        new IA4CommandCallback() {
                            @Override
                            public void onDispatch(byte[] commandData) {
                                Timber.d("COMMAND_STORAGE_STATUS_RESPONSE");
                                // A reply that arrives with no pending request is logged and
                                // dropped instead of failing on get(0).
                                if (!storageStatusRequests.isEmpty()) {
                                    storageStatusRequests.get(0).onComplete(commandData);
                                }
                            }
                        };
            };

    /**
     * Both handlers must be registered before a status request is submitted, or its 0xFB reply has
     * no handler and the request is never completed.
     */
    @Override
    public void init() {
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandStorageStatusChange);
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandStorageStatusResponse);
        storageControl.init();
    }

    @Override
    public void release() {
        // Teardown runs in the reverse order of init: StorageControl stops first, then the two
        // handlers are unregistered.
        storageControl.release();
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandStorageStatusChange);
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandStorageStatusResponse);
    }

    public LeTaskStorageMonitor(
            Context context,
            ILeCommandDispatcher commandDispatcher,
            ILeTaskCallbackStorageMonitor iLeTaskCallbackStorageMonitor) {

        this.context = context;
        this.commandDispatcher = commandDispatcher;
        this.iLeTaskCallbackStorageMonitor = iLeTaskCallbackStorageMonitor;

        // StorageControl gets the same callback object, so status-change reports reach the task
        // layer without passing back through this class.
        storageControl = new StorageControl(context, iLeTaskCallbackStorageMonitor);
    }

    /**
     * Requests waiting for a 0xFB reply, oldest first. Each is added in submit and removed only
     * after its result has been reported.
     */
    private final List<LeCommandRequestStorageStatus> storageStatusRequests = new LinkedList<>();

    @Override
    public void requestStorageStatus(ITaskWrapper taskWrapper,boolean isStartTaskCallbackPcReady) {
        commandDispatcher.submitCommand(new LeCommandRequestStorageStatus(taskWrapper,isStartTaskCallbackPcReady));
    }

    /**
     * Holds clear-up commands between submit and their completion callback; the size is logged
     * when each one completes.
     */
    private final List<LeCommandClearUpResource> clearUpResourceRequests = new LinkedList<>();

    @Override
    public void sendClearUpResource() {
        Timber.d("sendClearUpResource");
        commandDispatcher.submitCommand(new LeCommandClearUpResource());
    }
    private final List<LeCommandClearUpResourceForMac> clearUpResourceRequestsForMac = new LinkedList<>();

    @Override
    public void sendClearUpResourceForMac(String action) {
        Timber.d("sendClearUpResourceForMac, action = %s",action);
        commandDispatcher.submitCommand(new LeCommandClearUpResourceForMac(action));
    }

    /**
     * Each list below holds its command type between submit and onComplete, following the same
     * pattern as the clear-up list.
     */
    private final List<LeCommandCancelFromPcResponse> mCancelFromPcResponseList = new LinkedList<>();
    @Override
    public void sendCancelFromPcResponse() {
        Timber.d("[Robin] sendCancelFromPcResponse");
        commandDispatcher.submitCommand(new LeCommandCancelFromPcResponse());
    }

    private final List<LeCommandFileTransferStart> mFileTransferStartList = new LinkedList<>();
    @Override
    public void sendFileTransferStart() {
        Timber.d("sendFileTransferStart");
        commandDispatcher.submitCommand(new LeCommandFileTransferStart());
    }

    private final List<LeCommandFileTransferStop> mFileTransferStopList = new LinkedList<>();
    @Override
    public void sendFileTransferStop() {
        Timber.d("sendFileTransferStop");
        commandDispatcher.submitCommand(new LeCommandFileTransferStop());
    }


    private final List<LeCommandReplyGetClipBoardFromPc> mReplyGetClipBoardFromPcList = new LinkedList<>();
    @Override
    public void sendReplyGetClipBoardFromPc(int mIsServerAlive) {
        Timber.d("sendReplyGetClipBoardFromPc");
        commandDispatcher.submitCommand(new LeCommandReplyGetClipBoardFromPc(mIsServerAlive));
    }

    /**
     * The only command here whose completion is deferred: submit sends the request, and completion
     * waits for the matching 0xFB reply.
     */
    private class LeCommandRequestStorageStatus implements ILeCommand {
        private final ITaskWrapper taskWrapper;
        LeCommandRequestStorageStatus(ITaskWrapper taskWrapper,boolean isStartTaskCallbackPcReady) {
            this.taskWrapper = taskWrapper;
            this.isStartTaskCallbackPcReady =isStartTaskCallbackPcReady ;
        }
        @Override
        public void submit() {

            // The request joins the queue before the write, so a reply that comes back at once
            // still finds it at the head.
            storageStatusRequests.add(this);
            IBtGatt btGatt = commandDispatcher.getBtGatt();
            storageControl.requestStorageStatusLE(btGatt);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        private byte[] value;
        private boolean isStartTaskCallbackPcReady;
        /**
         * Called by the 0xFB handler with the reply payload. The payload is kept in value so the
         * dispatcher-driven callback can parse it after completeCommand.
         */
        public void onComplete(byte[] value) {
            this.value = value;

            commandDispatcher.completeCommand(this);
        }

        private final ILeCommandCallback iLeCommandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        Timber.d("complete request storage status");
                        // value holds the payload saved by onComplete(byte[]), so this parse reads
                        // the reply that completed this particular request.
                        StorageStatus storageStatus = storageControl.receiveStorageStatusResponse(value);
                        if(!isStartTaskCallbackPcReady){
                            iLeTaskCallbackStorageMonitor.onReportStorageStatus(taskWrapper, storageStatus);
                        }else{
                            // The reply carries a not-ready option, so readiness is its negation:
                            // a set not-ready flag reports false.
                            boolean pcFileServerReady = !storageStatus.isOptionEnablePcFileServerNotReady();
                            iLeTaskCallbackStorageMonitor.onReportPcFileServerStatus(taskWrapper,pcFileServerReady);
                        }
                        // Removal comes last and is by identity, because this class does not
                        // override equals. The next queued request then becomes the head for the
                        // next reply.
                        storageStatusRequests.remove(LeCommandRequestStorageStatus.this);
                    }

                    @Override
                    public void onDisconnect() {

                    }
                };


    }

    /**
     * Sends the four-byte E0 02 FF 02 packet, then completes at once, because no reply is awaited.
     */
    private class LeCommandClearUpResource implements ILeCommand {
        @Override
        public void submit() {
            clearUpResourceRequests.add(this);
            IBtGatt btGatt = commandDispatcher.getBtGatt();
            clearUpResource(btGatt);
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }


        private final ILeCommandCallback iLeCommandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        Timber.d("clear up resource request sent, remains %d", clearUpResourceRequests.size());
                        clearUpResourceRequests.remove(LeCommandClearUpResource.this);
                    }

                    @Override
                    public void onDisconnect() {

                    }
                };

        /**
         * Fills a 64-byte packet: the first four bytes are E0 02 FF 02 and the remaining 60 stay
         * zero. It goes to the UUID_CHAR7_BYTE_WRITE characteristic.
         */
        private void clearUpResource(IBtGatt gatt){
            byte[] data = new byte[64];
            Arrays.fill(data, (byte) 0);
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);

            byteBuffer.put((byte) 0xE0);
            byteBuffer.put((byte) 0x02);
            byteBuffer.put((byte) 0xFF);
            byteBuffer.put((byte) 0x02);

            gatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, data);
        }

    }

    /**
     * Writes the same packet as LeCommandClearUpResource. On completion it also passes the
     * caller's action string to onReportCancelFromPhoneForMac.
     */
    private class LeCommandClearUpResourceForMac implements ILeCommand {
            private final String mAction;
            LeCommandClearUpResourceForMac(String action){
                mAction = action;
            }
        @Override
        public void submit() {
            clearUpResourceRequestsForMac.add(this);
            IBtGatt btGatt = commandDispatcher.getBtGatt();
            clearUpResource(btGatt);
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }


        private final ILeCommandCallback iLeCommandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        Timber.d("clear up resource request for Mac sent, remains %d", clearUpResourceRequestsForMac.size());
                        // The action is reported before the command leaves its list, so the
                        // callback sees the request still counted.
                        iLeTaskCallbackStorageMonitor.onReportCancelFromPhoneForMac(mAction);
                        clearUpResourceRequestsForMac.remove(LeCommandClearUpResourceForMac.this);
                    }

                    @Override
                    public void onDisconnect() {

                    }
                };

        private void clearUpResource(IBtGatt gatt){
            byte[] data = new byte[64];
            Arrays.fill(data, (byte) 0);
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);

            byteBuffer.put((byte) 0xE0);
            byteBuffer.put((byte) 0x02);
            byteBuffer.put((byte) 0xFF);
            byteBuffer.put((byte) 0x02);

            gatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, data);
        }

    }

    /**
     * Writes the same E0 02 FF 02 header as the clear-up commands and completes immediately,
     * without waiting for a reply.
     */
    private class LeCommandCancelFromPcResponse implements ILeCommand {
        @Override
        public void submit() {
            mCancelFromPcResponseList.add(this);
            IBtGatt btGatt = commandDispatcher.getBtGatt();
            cancelFromPcResponse(btGatt);
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }


        private final ILeCommandCallback iLeCommandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        Timber.d("LeCommandCancelFromPcResponse");

                        mCancelFromPcResponseList.remove(LeCommandCancelFromPcResponse.this);
                    }

                    @Override
                    public void onDisconnect() {

                    }
                };

        private void cancelFromPcResponse(IBtGatt gatt){
            Timber.d("[Robin] cancelFromPcResponse");
            byte[] data = new byte[64];
            Arrays.fill(data, (byte) 0);
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);

            byteBuffer.put((byte) 0xE0);
            byteBuffer.put((byte) 0x02);
            byteBuffer.put((byte) 0xFF);
            byteBuffer.put((byte) 0x02);
            gatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, data);
        }

    }

    /**
     * Signals the start of a file transfer on UUID_CHAR_WRITE, a different characteristic from the
     * 64-byte commands.
     */
    private class LeCommandFileTransferStart implements ILeCommand {
        @Override
        public void submit() {
            mFileTransferStartList.add(this);
            IBtGatt btGatt = commandDispatcher.getBtGatt();
            fileTransferStart(btGatt);
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }


        private final ILeCommandCallback iLeCommandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        Timber.d("LeCommandFileTransferStart");
                        mFileTransferStartList.remove(LeCommandFileTransferStart.this);
                    }

                    @Override
                    public void onDisconnect() {

                    }
                };

        /**
         * An 8-byte packet, B6 C2 01, followed by five zero bytes. The stop command differs only
         * in its third byte.
         */
        private void fileTransferStart(IBtGatt gatt){
            Timber.d("fileTransferStart");
            byte[] data = new byte[8];
            Arrays.fill(data, (byte) 0);
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);

            byteBuffer.put((byte) 0xB6);
            byteBuffer.put((byte) 0xC2);
            byteBuffer.put((byte) 0x01);
            gatt.writeCharacteristic(BleUtility.UUID_CHAR_WRITE, data);
        }

    }

    private class LeCommandFileTransferStop implements ILeCommand {
        @Override
        public void submit() {
            mFileTransferStopList.add(this);
            IBtGatt btGatt = commandDispatcher.getBtGatt();
            fileTransferStop(btGatt);
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }


        private final ILeCommandCallback iLeCommandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        Timber.d("LeCommandFileTransferStop");
                        mFileTransferStopList.remove(LeCommandFileTransferStop.this);
                    }

                    @Override
                    public void onDisconnect() {

                    }
                };

        /**
         * Same layout as fileTransferStart, but the third byte is 00, giving B6 C2 00 followed by
         * five zeros.
         */
        private void fileTransferStop(IBtGatt gatt){
            Timber.d("fileTransferStop");
            byte[] data = new byte[8];
            Arrays.fill(data, (byte) 0);
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);

            byteBuffer.put((byte) 0xB6);
            byteBuffer.put((byte) 0xC2);
            byteBuffer.put((byte) 0x00);
            gatt.writeCharacteristic(BleUtility.UUID_CHAR_WRITE, data);
        }

    }

    /**
     * Answers a clipboard request from the PC. The single int argument decides the fourth byte of
     * the reply.
     */
    private class LeCommandReplyGetClipBoardFromPc implements ILeCommand {

        private final int mIsServerAlive;

        LeCommandReplyGetClipBoardFromPc(int isServerAlive){
            mIsServerAlive = isServerAlive;
        }

        @Override
        public void submit() {
            mReplyGetClipBoardFromPcList.add(this);
            IBtGatt btGatt = commandDispatcher.getBtGatt();
            replyGetClipboardFromPc(btGatt);
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }


        private final ILeCommandCallback iLeCommandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        Timber.d("LeCommandReplyGetClipBoardFromPc");
                        mReplyGetClipBoardFromPcList.remove(LeCommandReplyGetClipBoardFromPc.this);
                    }

                    @Override
                    public void onDisconnect() {

                    }
                };

        /**
         * The header is E0 02 03. The fourth byte inverts mIsServerAlive: 0 writes 01 and 1 writes
         * 00. Any other value writes nothing, so the byte stays 0, the same as for 1.
         */
        private void replyGetClipboardFromPc(IBtGatt gatt){
            Timber.d("replyGetClipboardFromPc");
            byte[] data = new byte[64];
            Arrays.fill(data, (byte) 0);
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);

            byteBuffer.put((byte) 0xE0);
            byteBuffer.put((byte) 0x02);
            byteBuffer.put((byte) 0x03);
            if(mIsServerAlive == 0){
                byteBuffer.put((byte) 0x01);
            }else if(mIsServerAlive == 1){
                byteBuffer.put((byte) 0x00);
            }

            gatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, data);
        }

    }

}
