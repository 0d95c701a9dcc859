/*
 * Asks the BLE peer for an IP list and gathers the reply, which arrives over several packets.
 * requestIp wraps the caller's callback in a command and submits it. When the dispatcher runs the
 * command, submit appends it to the shared requests list and writes a request stamped with today's
 * date. The begin, data and end handlers registered in init act on the head of that list: data
 * packets are stored, and the end packet hands the command to completeCommand. Its onComplete
 * callback removes it from the list and replays the stored packets to the caller. onDisconnect
 * cancels and clears every pending request.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;

import com.alverio.qicoDirect.constant.BleCommand;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class LeTaskRequestBoxIp implements ILeTaskRequestIp {
    /**
     * Pending commands in submit order; incoming reply packets are always credited to index 0.
     */
    private final List<LeCommandRequestBoxIp> requests = new LinkedList<>();
    private final Context context;
    private final ILeCommandDispatcher commandDispatcher;

    public LeTaskRequestBoxIp(Context context, ILeCommandDispatcher commandDispatcher) {
        this.context = context;
        this.commandDispatcher = commandDispatcher;
    }

    @Override
    public void init() {
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandResponseCheck);
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandResponseBegin);
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandResponse);
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4CommandResponseEnd);
    }

    @Override
    public void release() {
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandResponseCheck);
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandResponseBegin);
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandResponse);
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4CommandResponseEnd);
    }

    @Override
    public void onDisconnect() {
        // Every pending request is cancelled before the list is cleared, so no stale head is left
        // to collect packets after a reconnect.
        for (LeCommandRequestBoxIp request : requests) {
            commandDispatcher.cancelCommand(request);
        }
        requests.clear();
    }

    @Override
    public void requestIp(ILeTaskCallbackRequestIp callback) {
        // The command joins requests only in submit, so a command the dispatcher never runs is
        // never credited with reply packets.
        LeCommandRequestBoxIp lcRBIp = new LeCommandRequestBoxIp(callback);
        commandDispatcher.submitCommand(lcRBIp);
    }

    @Override
    public void onConnect() {

    }

    /**
     * Copies COMMAND_REQUEST_IP, then overwrites bytes 2, 3 and 4 with the two-digit year, the
     * month and the day as plain numbers. For example, month 03 is sent as the byte 3, not as the
     * text digits. The template must be at least five bytes long.
     */
    private static void requestIp(IBtGatt btGatt) {
        Timber.d("request pc ip list");
        // A fixed locale keeps the yyyyMMdd text, and so the substring offsets below, the same on
        // every device.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String date = sdf.format(new Date());

        byte[] value = new byte[BleCommand.COMMAND_REQUEST_IP.length];
        ByteBuffer buf = ByteBuffer.wrap(value);
        buf.put(BleCommand.COMMAND_REQUEST_IP);
        value[2] = (byte) Integer.parseInt(date.substring(2, 4), 10);
        value[3] = (byte) Integer.parseInt(date.substring(4, 6), 10);
        value[4] = (byte) Integer.parseInt(date.substring(6, 8), 10);
        Timber.d("dateInfo = " + value[2] + value[3] + value[4]);
        btGatt.writeCharacteristic(BleUtility.UUID_CHAR_WRITE, value);
    }

    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandResponseCheck =
            new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
                private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command.IA4CommandCallback ia4CommandCallback =
                        data -> Timber.d("COMMAND_IP_RESPONSE_CHECK");

                @Override
                public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
                    return ia4CommandCallback;
                }

                @Override
                public byte getSignature() {
                    return -15;
                }
            };

    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandResponseBegin =
            new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
                private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command.IA4CommandCallback ia4CommandCallback =
                        data -> {
                            Timber.d("COMMAND_IP_RESPONSE_BEGIN");
                            // Begin, data and end packets that arrive with no pending request,
                            // such as after onDisconnect has cleared the list, are logged and
                            // dropped.
                            if (requests.isEmpty()) {
                                Timber.d("COMMAND_IP_RESPONSE_BEGIN queue empty");
                                return;
                            }
                            LeCommandRequestBoxIp lcRBIp = requests.get(0);
                            lcRBIp.onRawDataBegin();
                        };

                @Override
                public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
                    return ia4CommandCallback;
                }

                @Override
                public byte getSignature() {
                    return -127;
                }
            };

    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandResponse =
            new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
                private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command.IA4CommandCallback ia4CommandCallback =
                        data -> {
                            Timber.d("COMMAND_IP_RESPONSE");
                            if (requests.isEmpty()) {
                                Timber.d("COMMAND_IP_RESPONSE queue empty");
                                return;
                            }
                            LeCommandRequestBoxIp lcRBIp = requests.get(0);
                            // Each data packet is appended to the head request's rawData as it was
                            // given, in arrival order.
                            lcRBIp.onRawData(data);
                        };

                @Override
                public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
                    return ia4CommandCallback;
                }

                @Override
                public byte getSignature() {
                    return -126;
                }
            };

    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4CommandResponseEnd =
            new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
                private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command.IA4CommandCallback ia4CommandCallback =
                        data -> {
                            Timber.d("COMMAND_IP_RESPONSE_END");
                            if (requests.isEmpty()) {
                                Timber.d("COMMAND_IP_RESPONSE_END queue empty");
                                return;
                            }
                            LeCommandRequestBoxIp lcRBIp =
                                    requests.get(0);
                            // The end packet is what completes the request; nothing else in this
                            // class calls completeCommand for it.
                            lcRBIp.onRawDataEnd();
                        };

                @Override
                public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
                    return ia4CommandCallback;
                }

                @Override
                public byte getSignature() {
                    return -121;
                }
            };

    /**
     * One IP request: the caller's callback plus the data packets collected for it between the
     * begin and end packets.
     */
    private class LeCommandRequestBoxIp implements ILeCommand {
        private final ILeCommandCallback commandCallback =
                new ILeCommandCallback() {
                    @Override
                    public void onComplete() {
                        // The command removes itself before calling the caller back, so the next
                        // pending request becomes the head for any later packets.
                        requests.remove(LeCommandRequestBoxIp.this);
                        // Replays the stored packets in arrival order between begin and end. If no
                        // data packets came in, the caller still gets begin followed at once by
                        // end.
                        callback.onReceiveIpBegin();
                        for (byte[] value : rawData) {
                            callback.onReceiveIp(value);
                        }
                        callback.onReceiveIpEnd();
                    }

                    @Override
                    public void onDisconnect() {
                    }
                };
        private final List<byte[]> rawData = new LinkedList<>();
        private final ILeTaskCallbackRequestIp callback;

        LeCommandRequestBoxIp(ILeTaskCallbackRequestIp callback) {
            this.callback = callback;
        }

        @Override
        public void submit() {
            // The command is added before the request is written, so it is already the list entry
            // that reply packets are credited to when they arrive.
            requests.add(this);
            LeTaskRequestBoxIp.requestIp(commandDispatcher.getBtGatt());
        }

        @Override
        public ILeCommandCallback getCallback() {
            return commandCallback;
        }

        private void onRawDataBegin() {
            Timber.d("onRawDataBegin");
        }

        private void onRawData(byte[] data) {
            rawData.add(data);
        }

        /**
         * Unlike the status commands, completion here waits for the end packet instead of
         * happening inside submit.
         */
        private void onRawDataEnd() {
            commandDispatcher.completeCommand(this);
        }
    }
}
