/*
 * Carries status between the phone and the BLE peer in both directions. Outgoing charging, battery
 * and network status are packed into eight-byte command objects and submitted to the shared
 * command dispatcher. Four handlers registered on the dispatcher's A4 attribute dispatcher turn
 * incoming packets into calls on the report-status callback. init puts those handlers in place and
 * release removes the same four instances, so the two calls should be paired. Every command calls
 * completeCommand on itself inside submit, so none of them waits for a reply packet.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;

import com.alverio.qicoDirect.constant.BleCommand;
import com.alverio.qicoDirect.database.NetworkStatusCode;
import com.alverio.qicoDirect.utility.BatteryUtility;
import com.alverio.qicoDirect.utility.PowerStatus;

import java.nio.ByteBuffer;

import timber.log.Timber;

public class LeTaskReportStatus implements ILeTaskReportStatus {
    private final Context context;
    private final ILeCommandDispatcher commandDispatcher;
    /**
     * Receives the decoded dock-charging, PC-connection, bond and network-change reports; it is
     * called only from the A4 handlers' onDispatch methods below.
     */
    private final ILeTaskReportStatus.ILeTaskCallbackReportStatus iLeTaskCallbackReportStatus;

    public LeTaskReportStatus(Context context,
                       ILeCommandDispatcher commandDispatcher,
                       ILeTaskReportStatus.ILeTaskCallbackReportStatus iLeTaskCallbackReportStatus) {
        this.context = context;
        this.commandDispatcher = commandDispatcher;
        this.iLeTaskCallbackReportStatus = iLeTaskCallbackReportStatus;
    }

    @Override
    public void init() {
        // The handlers reach the A4 dispatcher only here, so incoming status packets cannot reach
        // this class before init has run.
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandDockChargingStatus);
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandNetworkChange);
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandNetworkOnOff);
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandFileTransferStartStopResponse);
    }

    @Override
    public void release() {
        // Passes the same final handler instances that init registered, so each registration is
        // matched by an unregistration.
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandDockChargingStatus);
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandNetworkChange);
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandNetworkOnOff);
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandFileTransferStartStopResponse);
    }

    @Override
    public void sendPhoneChargingStatus(PowerStatus status) {
        // The constructor fills the packet buffer at once, so the PowerStatus is read when this
        // method is called, not later when the dispatcher calls submit.
        commandDispatcher.submitCommand(new LeCommandSendChargingStatus(status));
    }

    @Override
    public void sendBatteryStatus(BatteryUtility.BatteryInfo batteryInfo) {
        commandDispatcher.submitCommand(new LeCommandSendBatteryStatus(batteryInfo));
    }

    @Override
    public void sendNetworkStatus(int status) {
        Timber.d("sendNetworkStatus, %s", NetworkStatusCode.getNetworkStatusString(status));
        commandDispatcher.submitCommand(new LeCommandSendNetworkStatus(status));
    }

    /**
     * Reads three flag bytes at indexes 3, 4 and 5. Each is reported as 1 only when it equals
     * exactly 0x01, so any other value, for example 0x02 or 0xFF, is reported as 0. A packet
     * shorter than six bytes makes the read of data[5] throw.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandDockChargingStatus =
            new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
                private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command.IA4CommandCallback ia4CommandCallback =
                        new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command.IA4CommandCallback() {
                            @Override
                            public void onDispatch(byte[] data) {
                                if (data[3] == 0x01) {
                                    iLeTaskCallbackReportStatus.onReportDockCharging(1);
                                } else {
                                    iLeTaskCallbackReportStatus.onReportDockCharging(0);
                                }

                                if (data[4] == 0x01) {
                                    iLeTaskCallbackReportStatus.onReceiveConnectionBetweenPcAndBoard(1);
                                } else {
                                    iLeTaskCallbackReportStatus.onReceiveConnectionBetweenPcAndBoard(0);
                                }

                                if (data[5] == 0x01) {
                                    iLeTaskCallbackReportStatus.onReceiveBondedOrNot(1);
                                } else {
                                    iLeTaskCallbackReportStatus.onReceiveBondedOrNot(0);
                                }
                            }
                        };

                @Override
                public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
                    return ia4CommandCallback;
                }

                @Override
                public byte getSignature() {
                    // Fixed signature byte that sets this handler apart from the other three
                    // registered by init.
                    return 85;
                }
            };

    /**
     * Treats byte 2 as a boolean: any nonzero value, such as 0x01 or 0xFF, reports true, and only
     * 0x00 reports false.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandNetworkChange =
            new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
                private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command.IA4CommandCallback ia4CommandCallback =
                        new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command.IA4CommandCallback() {
                            @Override
                            public void onDispatch(byte[] data) {
                                Timber.d("COMMAND_NETWORK_CHANGE_RESPONSE");
                                if (data[2] != 0) {
                                    iLeTaskCallbackReportStatus.onReceiveNetworkChange(true);
                                } else {
                                    iLeTaskCallbackReportStatus.onReceiveNetworkChange(false);
                                }
                            }
                        };

                @Override
                public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
                    return ia4CommandCallback;
                }

                @Override
                public byte getSignature() {
                    return -115;
                }
            };

    /**
     * Only logs the response and passes nothing on to the report-status callback.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandNetworkOnOff =
            new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
                private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command.IA4CommandCallback ia4CommandCallback =
                        data -> Timber.d("COMMAND_NETWORK_ON_OFF_RESPONSE");

                @Override
                public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
                    return ia4CommandCallback;
                }

                @Override
                public byte getSignature() {
                    return -7;
                }
            };

    /**
     * Like the on/off handler, it only logs and makes no callback.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandFileTransferStartStopResponse =
            new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
                private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command.IA4CommandCallback ia4CommandCallback =
                        data -> Timber.d("COMMAND_FILE_TRANSFER_START_STOP_RESPONSE");

                @Override
                public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
                    return ia4CommandCallback;
                }

                @Override
                public byte getSignature() {
                    return -75;
                }
            };

    /**
     * Eight-byte packet: the first two bytes of COMMAND_NETWORK_CHANGE, a one-byte status flag,
     * then five zero bytes.
     */
    private class LeCommandSendNetworkStatus implements ILeCommand {
        private final byte[] value = new byte[8];
        private final ILeCommandCallback iLeCommandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        Timber.d("network status sent");
                    }

                    @Override
                    public void onDisconnect() {

                    }
                };

        LeCommandSendNetworkStatus(int status) {
            loadCommand(status);
        }

        @Override
        public void submit() {
            // Writes the buffer built in the constructor, then completes itself at once instead of
            // waiting for a response packet from the peer.
            commandDispatcher.getBtGatt().writeCharacteristic(BleUtility.UUID_CHAR_WRITE, value);
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        private void loadCommand(int status) {
            Timber.d("Network Connected : %s", status);
            ByteBuffer buf = ByteBuffer.wrap(value);
            buf.put(BleCommand.COMMAND_NETWORK_CHANGE[0]);
            buf.put(BleCommand.COMMAND_NETWORK_CHANGE[1]);
            // Only status 1 is sent as 0x01; every other int, such as 0, 2 or -1, is sent as 0x00.
            if (status == 1) {
                buf.put((byte) 0x01);
            } else {
                buf.put((byte) 0x00);
            }
            // The five explicit zeros fill the rest of the eight bytes, matching the zero default
            // of the new array and leaving the buffer position at 8.
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
        }
    }

    /**
     * Eight-byte packet: the first byte of COMMAND_REPORT_BATTERY, the battery level and the
     * temperature as one byte each, then five zero bytes.
     */
    private class LeCommandSendBatteryStatus implements ILeCommand {
        private final byte[] value = new byte[8];
        private final ILeCommandCallback iLeCommandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        Timber.d("battery status sent");
                    }

                    @Override
                    public void onDisconnect() {
                    }
                };

        LeCommandSendBatteryStatus(BatteryUtility.BatteryInfo batteryInfo) {
            loadCommand(batteryInfo);
        }

        @Override
        public void submit() {
            // Calls completeCommand on itself straight away so the dispatcher can move on to the
            // next command.
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        private void loadCommand(BatteryUtility.BatteryInfo batteryInfo) {
            Timber.d("Battery level: %d, temp: %d", batteryInfo.getLevel(), batteryInfo.getTemp());
            ByteBuffer buf = ByteBuffer.wrap(value);
            buf.put(BleCommand.COMMAND_REPORT_BATTERY[0]);
            // Each cast keeps only the low eight bits. A level of 100 stays 100, but a temperature
            // of 300 becomes 44, because 300 - 256 = 44, and a value of 200 reads back as -56 in a
            // Java byte.
            buf.put((byte) batteryInfo.getLevel());
            buf.put((byte) batteryInfo.getTemp());
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
        }
    }

    private class LeCommandSendChargingStatus implements ILeCommand {
        private final byte[] value = new byte[8];
        private final ILeCommandCallback iLeCommandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        Timber.d("charging status sent");
                    }

                    @Override
                    public void onDisconnect() {

                    }
                };

        LeCommandSendChargingStatus(PowerStatus status) {
            // Reduces the PowerStatus to a single 1 or 0 byte before it is packed.
            byte charging = 0;
            if (status.isPhoneChargingStatus())
                charging = 1;
            loadCommand(charging);
        }

        @Override
        public void submit() {
            // Goes through a separate GATT write method used only for this packet, not through
            // writeCharacteristic.
            commandDispatcher.getBtGatt()
                    .writeCharacteristicForChargingStatus(BleUtility.UUID_CHAR_WRITE, value);
            commandDispatcher.completeCommand(this);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        private void loadCommand(byte status) {
            ByteBuffer buf = ByteBuffer.wrap(value);
            // Fixed three-byte header, then the charging flag at index 3, then four zero bytes to
            // fill all eight.
            buf.put((byte) 0xff);
            buf.put((byte) 0xaa);
            buf.put((byte) 0x55);
            buf.put(status);
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
        }
    }
}
