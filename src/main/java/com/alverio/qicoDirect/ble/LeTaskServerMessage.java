/*
 * Routes notifications from the A4 dispatcher to ILeTaskCallbackServerMessage. Each of the six
 * handler fields matches one signature byte and calls one or two callback methods from onDispatch.
 * Only the phone status handler reads the payload; the others react to the signature alone. init
 * registers all six handlers with the A4 dispatcher and release unregisters the same six objects,
 * so each init needs a matching release for the handlers to stop receiving.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;

import timber.log.Timber;

public class LeTaskServerMessage implements ILeTaskServerMessage {

    private final Context context;

    private final ILeCommandDispatcher commandDispatcher;

    /**
     * Receiver of every event decoded here; each handler calls it directly, on whatever thread
     * delivers the dispatch.
     */
    private final ILeTaskCallbackServerMessage iLeTaskCallbackServerMessage;

    public LeTaskServerMessage(Context context, ILeCommandDispatcher commandDispatcher, ILeTaskCallbackServerMessage iLeTaskCallbackServerMessage) {
        this.context = context;
        this.commandDispatcher = commandDispatcher;
        this.iLeTaskCallbackServerMessage = iLeTaskCallbackServerMessage;
    }

    @Override
    public void init() {
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandSocketOpen);

        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandFileTransfer);

        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandForceBackup);

        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandSendNotification);

        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandPcClipboard);

        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandPhoneStatus);
    }

    @Override
    public void release() {
        // Passes the same field instances that init registered, so unregistration matches the
        // registered objects.
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandSocketOpen);

        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandFileTransfer);

        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandForceBackup);

        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandSendNotification);

        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandPcClipboard);

        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandPhoneStatus);
    }

    /**
     * Signature -1, 0xFF as a byte, selects phone status responses.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandPhoneStatus = new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
        @Override
        public byte getSignature() {
            // COMMAND_PHONE_STATUS_RESPONSE
            return -1;
        }

        @Override
        public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
            return ia4CommandCallback;
        }

        private final IA4CommandCallback ia4CommandCallback = new IA4CommandCallback() {
            @Override
            public void onDispatch(byte[] value) {
                Timber.d("COMMAND_PHONE_STATUS_RESPONSE");
                // A third payload byte of 0 counts as a rejection: onReceiveRejectConnection runs
                // first, then onPhoneStatus still gets the whole array. For example, {x, y, 0}
                // triggers both callbacks and {x, y, 1} only onPhoneStatus. The check needs at
                // least three bytes.
                if (value[2] == 0) {
                    iLeTaskCallbackServerMessage.onReceiveRejectConnection();
                }
                iLeTaskCallbackServerMessage.onPhoneStatus(value);
            }
        };
    };

    /**
     * Signature -117, 0x8B as a byte; any payload triggers onReceiveSocketOpen without any fields
     * being read.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandSocketOpen = new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
        @Override
        public byte getSignature() {
            // COMMAND_SOCKET_STATUS_RESPONSE
            return -117;
        }

        @Override
        public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
            return ia4CommandCallback;
        }

        private final IA4CommandCallback ia4CommandCallback = new IA4CommandCallback() {
            @Override
            public void onDispatch(byte[] value) {
                Timber.d("COMMAND_SOCKET_STATUS_RESPONSE");
                iLeTaskCallbackServerMessage.onReceiveSocketOpen();
            }
        };
    };

    /**
     * Signature -111, 0x91 as a byte; the payload is not read before onFileTransferOpen is called.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandFileTransfer = new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
        @Override
        public byte getSignature() {
            // COMMAND_PC_NOTIFY_TRANSFER_FILE_GO
            return -111;
        }

        @Override
        public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
            return ia4CommandCallback;
        }

        private final IA4CommandCallback ia4CommandCallback = new IA4CommandCallback() {
            @Override
            public void onDispatch(byte[] value) {
                Timber.d("COMMAND_PC_NOTIFY_TRANSFER_FILE_GO");
                iLeTaskCallbackServerMessage.onFileTransferOpen();
            }
        };
    };

    /**
     * Signature -109, 0x93 as a byte; it triggers onReportPCForceBackup with the payload unread.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandForceBackup = new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
        @Override
        public byte getSignature() {
            // COMMAND_PC_NOTIFY_FORCE_BACKUP
            return -109;
        }

        @Override
        public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
            return ia4CommandCallback;
        }

        private final IA4CommandCallback ia4CommandCallback = new IA4CommandCallback() {
            @Override
            public void onDispatch(byte[] value) {
                Timber.d("COMMAND_PC_NOTIFY_FORCE_BACKUP");
                iLeTaskCallbackServerMessage.onReportPCForceBackup();
            }
        };
    };

    /**
     * Signature -48, 0xD0 as a byte; it triggers onReportSendNotification with the payload unread.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandSendNotification = new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
        @Override
        public byte getSignature() {
            // COMMAND_NOTIFY_SEND_NOTIFICATION
            return -48;
        }

        @Override
        public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
            return ia4CommandCallback;
        }

        private final IA4CommandCallback ia4CommandCallback = new IA4CommandCallback() {
            @Override
            public void onDispatch(byte[] value) {
                Timber.d("COMMAND_NOTIFY_SEND_NOTIFICATION");
                iLeTaskCallbackServerMessage.onReportSendNotification();
            }
        };
    };

    /**
     * Signature -107, 0x95 as a byte; it triggers onReportPCClipBoardStart, and no clipboard data
     * is read here.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandPcClipboard = new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
        @Override
        public byte getSignature() {
            // COMMAND_PC_NOTIFY_CLIPBOARD_REPORT
            return -107;
        }

        @Override
        public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
            return ia4CommandCallback;
        }

        private final IA4CommandCallback ia4CommandCallback = new IA4CommandCallback() {
            @Override
            public void onDispatch(byte[] value) {
                Timber.d("COMMAND_PC_NOTIFY_CLIPBOARD_REPORT");
                iLeTaskCallbackServerMessage.onReportPCClipBoardStart();
            }
        };
    };

}
