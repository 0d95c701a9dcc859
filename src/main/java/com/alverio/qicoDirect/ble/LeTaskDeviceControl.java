/*
 * Drives two device commands over BLE, forgetting the device and setting up its LED, by wrapping
 * each one as an ILeCommand and submitting it to the shared dispatcher. init must run before a
 * forget request, because it registers ia4Command with the A4 dispatcher. The callback of
 * ia4Command hands each dispatched value to the oldest entry in requests. That entry stores the
 * bytes, completes itself and reports them through iLeTaskCallbackDeviceControl.onForgetDevice.
 * LED setup waits for no response: it writes one 8-byte packet and completes at once.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;

import com.alverio.qicoDirect.constant.BleCommand;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class LeTaskDeviceControl implements ILeTaskDeviceControl {
    /**
     * Forget commands still waiting for a response, oldest first; each one adds itself on submit
     * and leaves when its callback's onComplete runs.
     */
    private final List<LeCommandForgetDevice> requests = new LinkedList<>();
    /**
     * LED commands that have been written; each one adds itself on submit and is removed by its
     * callback's onComplete.
     */
    private final List<LeCommandLedSetup> mLedSetupCommandList = new LinkedList<>();
    private final Context context;
    private final ILeCommandDispatcher commandDispatcher;
    private final ILeTaskCallbackDeviceControl iLeTaskCallbackDeviceControl;

    public LeTaskDeviceControl(Context context, ILeCommandDispatcher commandDispatcher, ILeTaskCallbackDeviceControl iLeTaskCallbackDeviceControl) {
        this.context = context;
        this.commandDispatcher = commandDispatcher;
        this.iLeTaskCallbackDeviceControl = iLeTaskCallbackDeviceControl;
    }

    @Override
    public void init(){
        commandDispatcher.getCommandDispatcherA4().registerTask(ia4Command);

    }
    @Override
    public void release(){
        commandDispatcher.getCommandDispatcherA4().unregisterTask(ia4Command);

    }
    @Override
    public void onConnect(){}
    @Override
    public void onDisconnect(){}
    @Override
    public void forgetDeviceFromPc() {
        byte[] value = new byte[1];
        value[0] = (byte)0x00;
        iLeTaskCallbackDeviceControl.onForgetDevice(value);
    }

    @Override
    public void ledSetup(int type, int red, int green, int blue) {
        commandDispatcher.submitCommand(new LeCommandLedSetup(type, red, green, blue));
    }

    @Override
    public void forgetDevice() {
        commandDispatcher.submitCommand(new LeCommandForgetDevice());
    }
    /**
     * One forget request: submit writes COMMAND_FORGET_DEVICE, and the command stays in requests
     * until its callback runs, so that a response can be matched to it.
     */
    private class LeCommandForgetDevice implements ILeCommand{

        /**
         * Holds eight zero bytes until onComplete(byte[]) replaces them with the response; the
         * callback forwards whatever is stored here.
         */
        private byte[] value = new byte[8];
        private final ILeCommandCallback iLeCommandCallback = new ILeCommandCallback() {
            @Override
            public void onComplete() {
                Timber.d("forget device request sent");
                // Removed before reporting, so that requests.get(0) in the A4 callback then points
                // at the next pending request.
                requests.remove(LeCommandForgetDevice.this);
                iLeTaskCallbackDeviceControl.onForgetDevice(value);
            }

            @Override
            public void onDisconnect(){}
        };
        @Override
        public void submit() {
            requests.add(this);
            commandDispatcher.getBtGatt().writeCharacteristic(BleUtility.UUID_CHAR_WRITE, BleCommand.COMMAND_FORGET_DEVICE);
        }

        @Override
        public ILeCommandCallback getCallback() {
            return iLeCommandCallback;
        }

        public void onComplete(byte[] value) {
            // Stored first, so that the callback's onComplete, which reads value, reports these
            // response bytes rather than the initial zeros.
            this.value = value;
            commandDispatcher.completeCommand(this);
        }
    }

    private class LeCommandLedSetup implements ILeCommand{
            private final ILeCommandCallback iLeCommandCallback = new ILeCommandCallback() {
                @Override
                public void onComplete() {
                    Timber.d("led setup sent");
                    mLedSetupCommandList.remove(LeCommandLedSetup.this);
                }
                @Override
                public void onDisconnect(){}
            };

            private final int mType;
            private final int mR;
            private final int mG;
            private final int mB;

            private LeCommandLedSetup(int type, int r, int g, int b){
                this.mType = type;
                this.mR = r;
                this.mG = g;
                this.mB = b;
            }

            @Override
            public void submit() {
                mLedSetupCommandList.add(this);
                final IBtGatt btGatt = commandDispatcher.getBtGatt();
                sendLedSetupCommand(btGatt);
                // Completes right after the write, so no response from the device is awaited.
                commandDispatcher.completeCommand(this);
            }
            @Override
            public ILeCommand.ILeCommandCallback getCallback() {
                return iLeCommandCallback;
            }
            private void sendLedSetupCommand(IBtGatt btGatt) {
                // Packet layout: bytes 0-1 are a fixed prefix, byte 2 is the mode, bytes 3-5 are
                // red, green and blue, and bytes 6-7 stay zero; for example, type 0 with (255,
                // 128, 0) gives b6 c0 03 ff 80 00 00 00.
                byte[] command = new byte[8];
                Arrays.fill(command, (byte) 0);

                ByteBuffer buf = ByteBuffer.wrap(command);
                buf.put((byte) 0xb6);
                buf.put((byte) 0xc0);

                // map the LED type to the device's mode byte
                if (mType == 1) {
                    buf.put((byte) 0x01);
                } else if (mType == 2) {
                    buf.put((byte) 0x02);
                } else if (mType == 0) {
                    // Type 0 is sent as mode 0x03 and type 3 as 0x00, while types 1, 2, 4 and 5
                    // pass through unchanged.
                    buf.put((byte) 0x03);
                } else if (mType == 4) {
                    buf.put((byte) 0x04);
                } else if (mType == 5) {
                    buf.put((byte) 0x05);
                } else if (mType == 3) {
                    buf.put((byte) 0x00);
                }
                // A type outside 0-5 writes no mode byte, so red lands at byte 2 and the last
                // three bytes stay zero; each cast keeps only the low 8 bits, so 300 becomes 0x2C.
                buf.put((byte) mR);
                buf.put((byte) mG);
                buf.put((byte) mB);
                btGatt.writeCharacteristic(BleUtility.UUID_CHAR_WRITE, command);
            }

    }

    /**
     * Registered in init and unregistered in release; getSignature returns -9, which is the byte
     * 0xF7.
     */
    private final LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command ia4Command = new LeDispatcher.AttrA4TaskCommandDispatcher.IA4Command() {
        @Override
        public byte getSignature() {
            return -9;
        }

        @Override
        public ILeTaskDispatcher.ILeTaskDispatcherCallback getCallback() {
            return ia4CommandCallback;
        }

        private final IA4CommandCallback ia4CommandCallback = new IA4CommandCallback() {
            @Override
            public void onDispatch(byte[] value) {
                    Timber.d("COMMAND_FORGET_DEVICE_RESPONSE");
                    // Each dispatched value completes only the oldest pending forget request; if
                    // none is pending, the value is logged and dropped.
                    if (!requests.isEmpty()) {
                        requests.get(0).onComplete(value);
                    }
            }
        };

    };



}
