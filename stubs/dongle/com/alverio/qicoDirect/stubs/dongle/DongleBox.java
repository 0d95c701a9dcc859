/*
 * Stand-in for the box (the "dongle") that is plugged into the PC and talks to the phone over
 * Bluetooth LE (GATT service DBAB). It advertises the service, accepts one GATT connection, offers
 * DBA3/DBA4/DBA5/DBA7 (+ CCCD 2902) and 180A/2A24, completes descriptor writes, writes and
 * reliable writes, and answers each command the phone writes as the app expects. It records what
 * it is sent, and can send what the PC side starts. The Robolectric shadows beside it hand the
 * Bluetooth calls over to this class; callbacks come from one box thread, like a binder thread.
 *
 * Linked to the PC program (linkPc, the PC stand-in), it runs the key exchange: on each connect it
 * hands the PC's public key to the phone on DBA7 and passes the phone's key back to the PC.
 *
 * Settings (system properties): dongle.pc.address (the PC address it reports, default 127.0.0.1),
 * dongle.pc ("pc", "qi" or "mac"), dongle.pc.name, dongle.model (2A24 model number).
 */
package com.alverio.qicoDirect.stubs.dongle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pcserver.PcServer;

import static org.robolectric.Shadows.shadowOf;

public class DongleBox {
    public static final UUID SERVICE = uuid("DBAB");
    public static final UUID WRITE = uuid("DBA3");
    public static final UUID NOTIFY = uuid("DBA4");
    public static final UUID NAME = uuid("DBA5");
    public static final UUID DATA = uuid("DBA7");
    public static final UUID CCCD = uuid("2902");
    public static final UUID DEVICE_INFORMATION = uuid("180A");
    public static final UUID MODEL_NUMBER = uuid("2A24");

    public static final String ADDRESS = "D0:0B:1E:5C:00:01";
    public static final String BOX_NAME = "qico box";

    private static DongleBox current;

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> new Thread(r, "dongle"));
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService deviceInformation = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final String pcAddress = System.getProperty("dongle.pc.address", "127.0.0.1");
    private final String pcKind = System.getProperty("dongle.pc", "pc");
    private final String pcName = System.getProperty("dongle.pc.name", "DESKTOP-QICO");
    private final String model = System.getProperty("dongle.model", "qicoDevice");
    /** Storage present, target valid, photo, video and contacts enabled, PC file server ready (bit 6 clear). */
    private final int storageFlags = 0x3D;
    private final int capacity = 0x100000;

    private final List<UUID> receivedUuids = new ArrayList<>();
    private final List<byte[]> receivedValues = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final Set<BluetoothGatt> closed = new HashSet<>();
    private final List<byte[]> staged = new ArrayList<>();
    private UUID stagedUuid;
    private final List<String> sharedLinks = new ArrayList<>();
    private final ByteArrayOutputStream phoneName = new ByteArrayOutputStream();
    private ByteArrayOutputStream link;
    private int linkLength;

    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private boolean connected;
    private boolean reliable;
    private boolean nameRequestHeld;
    private String phoneToken;
    private volatile PcServer pc;

    public static synchronized DongleBox get() {
        if (current == null) {
            current = new DongleBox();
        }
        return current;
    }

    /** A fresh box for the next run: the old one stops answering. */
    public static synchronized void reset() {
        if (current != null) {
            current.radio.shutdownNow();
            current = null;
        }
    }

    private DongleBox() {
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(write);
        for (UUID uuid : new UUID[]{NOTIFY, NAME, DATA}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        deviceInformation.addCharacteristic(new BluetoothGattCharacteristic(MODEL_NUMBER,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
    }

    // ---- what tests set and read ----

    /**
     * While held, the box answers a connect command without asking for the phone's name (FE), so
     * the phone's LE handshake stays open; releasing sends the request.
     */
    public void holdNameRequest(boolean hold) {
        synchronized (this) {
            nameRequestHeld = hold;
        }
        if (!hold) {
            notifyPhone(NOTIFY, frame(0xFE));
        }
    }

    /** The 6 token characters of the latest connect or reconnect command. */
    public synchronized String getPhoneToken() {
        return phoneToken;
    }

    public synchronized String getPhoneName() {
        return new String(phoneName.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Every value written to the characteristic whose first bytes are the given ones. */
    public synchronized List<byte[]> received(UUID characteristic, int... prefix) {
        List<byte[]> result = new ArrayList<>();
        for (int i = 0; i < receivedValues.size(); i++) {
            byte[] value = receivedValues.get(i);
            if (receivedUuids.get(i).equals(characteristic) && startsWith(value, prefix)) {
                result.add(value);
            }
        }
        return result;
    }

    /** Links that came as complete share-link frames on DBA7. */
    public synchronized List<String> getSharedLinks() {
        return new ArrayList<>(sharedLinks);
    }

    /** The PC program the box is plugged into; with none the box hands no key (plain text). */
    public void linkPc(PcServer pc) {
        this.pc = pc;
    }

    // ---- what the PC side starts ----

    public void sendDockStatus(int dockCharging, int pcLink, int bonded) {
        notifyPhone(NOTIFY, frame(0x55, 0, dockCharging, pcLink, bonded));
    }

    public void sendFilesWaiting() {
        notifyPhone(NOTIFY, frame(0x91));
    }

    public void sendForceBackup() {
        notifyPhone(NOTIFY, frame(0x93));
    }

    public void sendClipboardWaiting() {
        notifyPhone(NOTIFY, frame(0x95));
    }

    /** accepted 0 rejects the connection; forget 1 forgets the phone from the PC. */
    public void sendPhoneStatus(int accepted, int forget) {
        notifyPhone(NOTIFY, frame(0xFF, accepted, forget));
    }

    public void sendCancel() {
        notifyPhone(DATA, new byte[]{0x05, 0, 0, 0, 0, 0});
    }

    /** PC clipboard text on DBA7: [00, lenLo, lenHi, 17 bytes], then 20-byte chunks, then [FF]. */
    public synchronized void sendClipboardText(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(data, 17 + ((Math.max(data.length - 17, 0) + 19) / 20) * 20);
        byte[] first = new byte[20];
        first[1] = (byte) data.length;
        first[2] = (byte) (data.length >> 8);
        System.arraycopy(padded, 0, first, 3, 17);
        notifyPhone(DATA, first);
        for (int i = 17; i < padded.length; i += 20) {
            notifyPhone(DATA, Arrays.copyOfRange(padded, i, i + 20));
        }
        notifyPhone(DATA, new byte[]{(byte) 0xFF, 0, 0, 0, 0, 0});
    }

    // ---- the radio: called by the shadows ----

    synchronized void advertiseTo(List<ScanFilter> filters, ScanCallback scanCallback) {
        BluetoothDevice device = device();
        byte[] nameBytes = BOX_NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[7 + 2 + nameBytes.length + 4];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAB, (byte) 0xDB, (byte) (nameBytes.length + 1), 0x09};
        System.arraycopy(head, 0, advertisement, 0, head.length);
        System.arraycopy(nameBytes, 0, advertisement, head.length, nameBytes.length);
        advertisement[head.length + nameBytes.length] = 0x03; // manufacturer data
        advertisement[head.length + nameBytes.length + 1] = (byte) 0xFF;
        advertisement[head.length + nameBytes.length + 2] = (byte) 0xDB;
        advertisement[head.length + nameBytes.length + 3] = 0x01;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -45, System.nanoTime());
        for (ScanFilter filter : filters) {
            if (!filter.matches(result)) {
                return;
            }
        }
        radio.execute(() -> scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
    }

    synchronized void onConnectGatt(BluetoothDevice device, BluetoothGatt newGatt, BluetoothGattCallback newCallback) {
        if (!ADDRESS.equals(device.getAddress())) {
            return;
        }
        gatt = newGatt;
        callback = newCallback;
        connected = true;
        notifying.clear();
        link = null;
        deliver(newGatt, () -> newCallback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    synchronized boolean discoverServices(BluetoothGatt from) {
        if (!isLink(from)) {
            return false;
        }
        BluetoothGattCallback to = callback;
        deliver(from, () -> to.onServicesDiscovered(from, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    synchronized BluetoothGattService getService(BluetoothGatt from, UUID uuid) {
        if (!isLink(from)) {
            return null;
        }
        return SERVICE.equals(uuid) ? service : DEVICE_INFORMATION.equals(uuid) ? deviceInformation : null;
    }

    synchronized boolean writeDescriptor(BluetoothGatt from, BluetoothGattDescriptor descriptor) {
        if (!isLink(from)) {
            return false;
        }
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifying.add(descriptor.getCharacteristic().getUuid());
        }
        BluetoothGattCallback to = callback;
        deliver(from, () -> to.onDescriptorWrite(from, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    synchronized boolean beginReliableWrite(BluetoothGatt from) {
        if (!isLink(from)) {
            return false;
        }
        reliable = true;
        staged.clear();
        return true;
    }

    synchronized void abortReliableWrite(BluetoothGatt from) {
        reliable = false;
        staged.clear();
    }

    synchronized boolean writeCharacteristic(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
        if (!isLink(from)) {
            return false;
        }
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue().clone();
        BluetoothGattCallback to = callback;
        if (reliable) {
            staged.add(value);
            stagedUuid = uuid;
            deliver(from, () -> to.onCharacteristicWrite(from, characteristic, BluetoothGatt.GATT_SUCCESS));
        } else {
            deliver(from, () -> {
                to.onCharacteristicWrite(from, characteristic, BluetoothGatt.GATT_SUCCESS);
                onWritten(uuid, value);
            });
        }
        return true;
    }

    synchronized boolean executeReliableWrite(BluetoothGatt from) {
        if (!isLink(from) || !reliable) {
            return false;
        }
        reliable = false;
        List<byte[]> values = new ArrayList<>(staged);
        UUID uuid = stagedUuid;
        staged.clear();
        BluetoothGattCallback to = callback;
        deliver(from, () -> {
            to.onReliableWriteCompleted(from, BluetoothGatt.GATT_SUCCESS);
            for (byte[] value : values) {
                onWritten(uuid, value);
            }
        });
        return true;
    }

    synchronized boolean readCharacteristic(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
        if (!isLink(from) || !MODEL_NUMBER.equals(characteristic.getUuid())) {
            return false;
        }
        characteristic.setValue(model);
        BluetoothGattCallback to = callback;
        deliver(from, () -> to.onCharacteristicRead(from, characteristic, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    synchronized boolean readRemoteRssi(BluetoothGatt from) {
        if (!isLink(from)) {
            return false;
        }
        BluetoothGattCallback to = callback;
        deliver(from, () -> to.onReadRemoteRssi(from, -45, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    synchronized void disconnect(BluetoothGatt from) {
        if (!isLink(from)) {
            return;
        }
        connected = false;
        BluetoothGattCallback to = callback;
        deliver(from, () -> to.onConnectionStateChange(from, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    synchronized void close(BluetoothGatt from) {
        closed.add(from);
        if (from == gatt) {
            connected = false;
            gatt = null;
            callback = null;
        }
    }

    synchronized void onBondChanged(BluetoothDevice device, boolean bonded) {
        Set<BluetoothDevice> bondedDevices = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bondedDevices.removeIf(d -> d.getAddress().equals(device.getAddress()));
        if (bonded) {
            bondedDevices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bondedDevices);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
    }

    // ---- the box's answers (box thread) ----

    private void onWritten(UUID uuid, byte[] value) {
        synchronized (this) {
            receivedUuids.add(uuid);
            receivedValues.add(value);
        }
        if (WRITE.equals(uuid)) {
            onCommand(value);
        } else if (NAME.equals(uuid)) {
            onNameBlock(value);
        } else if (DATA.equals(uuid)) {
            onDataFrame(value);
        }
    }

    private void onCommand(byte[] value) {
        if (value.length < 2 || value[0] != (byte) 0xB6) {
            return; // FF AA 55 charging status and the rest are only recorded
        }
        switch (value[1] & 0xFF) {
            case 0xF2:
            case 0xF4: {
                synchronized (this) {
                    phoneToken = new String(value, 2, 6, StandardCharsets.US_ASCII);
                    phoneName.reset();
                }
                int kind = "mac".equals(pcKind) ? 0x80 : "qi".equals(pcKind) ? 0x01 : 0x00;
                notifyPhone(NOTIFY, frame(value[1] == (byte) 0xF2 ? 0xF3 : 0xF5, 0, 0, 0, 0, 0, kind));
                if (!nameRequestHeld) {
                    notifyPhone(NOTIFY, frame(0xFE));
                }
                PcServer linked = pc;
                if (linked != null) {
                    sendServerKey(linked);
                }
                break;
            }
            case 0xF0: {
                notifyPhone(NOTIFY, frame(0x81));
                byte[] ip = pcAddressBytes();
                notifyPhone(NOTIFY, frame(0x82, ip[0], ip[1], ip[2], ip[3]));
                notifyPhone(NOTIFY, frame(0x87));
                break;
            }
            case 0xFA: {
                notifyPhone(NOTIFY, frame(0xFB, 0x01, storageFlags, capacity, capacity >> 8, capacity >> 16));
                break;
            }
            case 0xF6:
                notifyPhone(NOTIFY, frame(0xF7));
                break;
            default:
                break; // F8 network status, C0 LED, C2 transfer start/stop: recorded
        }
    }

    /** 80 03 n lenHi lenLo is acked with C0, name block 80+k with C0+k. */
    private void onNameBlock(byte[] value) {
        int block = (value[0] & 0xFF) - 0x80;
        if (block < 0 || block > 0x3F) {
            return;
        }
        if (block > 0) {
            synchronized (this) {
                phoneName.write(value, 2, Math.min(value[1], value.length - 2));
            }
        }
        notifyPhone(NAME, new byte[]{(byte) (0xC0 + block)});
    }

    private void onDataFrame(byte[] value) {
        if (value.length < 2 || value[0] != (byte) 0xE0) {
            return;
        }
        if (value.length >= 4 && value[2] == (byte) 0xFF && value[3] == 0x06) {
            sendPcName();
            return;
        }
        PcServer linked = pc;
        if (linked != null && value.length >= 37 && value[1] == 0x23 && value[2] == 0x04) {
            linked.keyFromPhone(Arrays.copyOfRange(value, 5, 37)); // E0 23 04 20 00, the phone's key
            return;
        }
        synchronized (this) {
            if (link == null && value.length >= 5 && value[2] == 0x01) {
                // share link: E0 len 01 lenLo lenHi data..., then E0 len data..., footer E0 03 FF 01 00
                linkLength = (value[3] & 0xFF) | (value[4] & 0xFF) << 8;
                link = new ByteArrayOutputStream();
                link.write(value, 5, value.length - 5);
            } else if (link != null && link.size() < linkLength) {
                link.write(value, 2, value.length - 2);
            } else if (link != null && value.length >= 5 && value[2] == (byte) 0xFF && value[3] == 0x01) {
                sharedLinks.add(new String(link.toByteArray(), 0, linkLength, StandardCharsets.UTF_8));
                link = null;
            }
        }
    }

    /** DBA7: [07, len, 0, c0, c1, c2], then 6-byte chunks, then [FF]. */
    private void sendPcName() {
        byte[] name = pcName.getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(name, 3 + ((Math.max(name.length - 3, 0) + 5) / 6) * 6);
        notifyPhone(DATA, new byte[]{0x07, (byte) name.length, 0, padded[0], padded[1], padded[2]});
        for (int i = 3; i < padded.length; i += 6) {
            notifyPhone(DATA, Arrays.copyOfRange(padded, i, i + 6));
        }
        notifyPhone(DATA, new byte[]{(byte) 0xFF, 0, 0, 0, 0, 0});
    }

    /**
     * DBA7: the PC's public key as the phone's key session reads it: [04, 20, 00, k0, k1, k2],
     * 6-byte chunks, the last of 5 bytes and a zero, then [FF]. The phone ends an open session on
     * a chunk starting FF, so a key that would put FF there can't be carried: the PC then draws
     * another.
     */
    private void sendServerKey(PcServer linked) {
        byte[] key = linked.publicKey();
        while (!carried(key)) {
            key = linked.newKey();
        }
        notifyPhone(DATA, new byte[]{0x04, 0x20, 0x00, key[0], key[1], key[2]});
        for (int i = 3; i < key.length; i += 6) {
            notifyPhone(DATA, Arrays.copyOfRange(key, i, i + 6));
        }
        notifyPhone(DATA, new byte[]{(byte) 0xFF, 0, 0, 0, 0, 0});
    }

    private static boolean carried(byte[] key) {
        for (int i = 3; i < key.length; i += 6) {
            if (key[i] == (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    private synchronized void notifyPhone(UUID uuid, byte[] value) {
        if (!connected || !notifying.contains(uuid)) {
            return;
        }
        BluetoothGatt to = gatt;
        BluetoothGattCallback toCallback = callback;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(value);
        deliver(to, () -> toCallback.onCharacteristicChanged(to, characteristic));
    }

    // ---- helpers ----

    /** Runs a callback on the box thread; a closed connection gets no more callbacks. */
    private void deliver(BluetoothGatt to, Runnable callback) {
        radio.execute(() -> {
            synchronized (this) {
                if (closed.contains(to)) {
                    return;
                }
            }
            callback.run();
        });
    }

    BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(BOX_NAME);
        return device;
    }

    private boolean isLink(BluetoothGatt from) {
        return connected && from == gatt;
    }

    private byte[] pcAddressBytes() {
        try {
            return InetAddress.getByName(pcAddress).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("dongle.pc.address: " + pcAddress, e);
        }
    }

    private static byte[] frame(int code, int... data) {
        byte[] frame = new byte[8];
        frame[1] = (byte) code;
        for (int i = 0; i < data.length; i++) {
            frame[2 + i] = (byte) data[i];
        }
        return frame;
    }

    private static boolean startsWith(byte[] value, int... prefix) {
        if (value.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (value[i] != (byte) prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static UUID uuid(String shortCode) {
        return UUID.fromString("0000" + shortCode + "-0000-1000-8000-00805F9B34FB");
    }
}
