/*
 * Turns a URI into BLE write packets and tracks which submitted links still await completion. init
 * loads three settings from the app's private preferences file, and a change listener keeps them
 * current until release. Those settings decide the packet size and whether the write is reliable.
 * submit asks a lazily created ShareLinkImpl for the packet list; that object reads the settings
 * back through the package-private getters. submit then hands the packets to the GATT wrapper and
 * queues the URI, and onComplete, abort and clearQueue drain that queue.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ShareLink implements IShareLink {

    /**
     * StorageControl uses the same file name, so both classes read one shared preferences store.
     */
    public static final String PAC_INTERNAL_PREFERENCE = "psc_internal_pref";

    public static final String PREFERENCE_KEY_ENABLE_RELIABLE_WRITE = "ENABLE_RELIABLE_WRITE_64_BYTES";
    public static final String PREFERENCE_KEY_DEBUG_PROTOCOL = "USE_DEBUG_PROTOCOL";
    public static final String PREFERENCE_KEY_RELIABLE_WRITE_PACKET_SIZE = "RELIABLE_WRITE_PACKET_SIZE";

    static final byte DATA_CHANNEL_RESPONSE = (byte) 0xFE;  // -2

    private static final int MAX_PACKET_SIZE = 64;

    public static final int MIN_PACKET_SIZE = 8;

    private final Context context;

    private SharedPreferences sharedPreferences;

    private boolean isEnableReliableWriteFor64BytePacket = false;
    private boolean isUseDebugProtocol = false;
    /**
     * Used only while reliable write is on. init and the listener set it to the stored value plus
     * MIN_PACKET_SIZE, so a stored 56 gives 64 and a missing key gives 8.
     */
    private int reliableWritePacketSize = 64;

    private ShareLinkBase shareLink;

    public ShareLink(Context context) {
        this.context = context;
    }

    @Override
    public void init() {
        // init must run before release, because release unregisters from the preferences object
        // that is set only here.
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PAC_INTERNAL_PREFERENCE, Context.MODE_PRIVATE);
        isEnableReliableWriteFor64BytePacket = sharedPreferences.getBoolean(PREFERENCE_KEY_ENABLE_RELIABLE_WRITE, false);
        isUseDebugProtocol = sharedPreferences.getBoolean(PREFERENCE_KEY_DEBUG_PROTOCOL, false);
        reliableWritePacketSize = sharedPreferences.getInt(PREFERENCE_KEY_RELIABLE_WRITE_PACKET_SIZE, 0) + MIN_PACKET_SIZE;
        // Add onSharedPreferenceChangeListener
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void release() {
        // remove onSharedPreferenceChangeListener
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Held in a field because SharedPreferences keeps only weak references to registered
     * listeners, and a listener that nothing else references can be collected and stop receiving
     * changes. Other keys in the shared file fall through to default and change nothing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = (sharedPreferences, key) -> {
        switch (key) {
            case PREFERENCE_KEY_ENABLE_RELIABLE_WRITE:
                isEnableReliableWriteFor64BytePacket = sharedPreferences.getBoolean(PREFERENCE_KEY_ENABLE_RELIABLE_WRITE, false);
                Timber.d("PREFERENCE_KEY_ENABLE_RELIABLE_WRITE, %s", isEnableReliableWriteFor64BytePacket);
                break;
            case PREFERENCE_KEY_DEBUG_PROTOCOL:
                isUseDebugProtocol = sharedPreferences.getBoolean(PREFERENCE_KEY_DEBUG_PROTOCOL, false);
                Timber.d("PREFERENCE_KEY_DEBUG_PROTOCOL, %s", isUseDebugProtocol);
                break;
            case PREFERENCE_KEY_RELIABLE_WRITE_PACKET_SIZE:
                reliableWritePacketSize = sharedPreferences.getInt(PREFERENCE_KEY_RELIABLE_WRITE_PACKET_SIZE, 0) + MIN_PACKET_SIZE;
                Timber.d("PREFERENCE_KEY_RELIABLE_WRITE_PACKET_SIZE, %s", reliableWritePacketSize);
                break;
            default:
                break;
        }
    };

    /**
     * Holds URIs that were written but not yet confirmed, oldest first. onComplete pops the head,
     * so confirmations are matched to submits purely by arrival order.
     */
    private final List<Uri> shareLinkQueue = new ArrayList<>();

    @Override
    public boolean submit(Uri uri, IBtGatt btGatt) {
        // Both the packet layout and the reliable-write flag are read from the current settings at
        // call time, so a preference change only affects later submits.
        ShareLinkBase shareLink = getInstance();
        List<byte[]> packets = shareLink.requestShareLink(uri);
        if (packets.isEmpty()) {
            return false;
        }

        btGatt.writeCharacteristic(BleUtility.UUID_CHAR7_BYTE_WRITE, packets, shareLink.isEnableReliableWrite());

        // A URI is queued only after the write call returns, and only when there were packets to
        // send.
        shareLinkQueue.add(uri);

        return true;
    }

    @Override
    public void onComplete(byte[] packet) {
        if (!shareLinkQueue.isEmpty()) {
            Uri uri = shareLinkQueue.remove(0);
            Timber.d("Share link: %s completed", uri);
        } else {
            Timber.d("share link queue error");
        }
    }

    @Override
    public void abort(Uri uri) {
        // Removes only the first equal URI, so a URI submitted twice keeps its later entry.
        shareLinkQueue.remove(uri);
    }

    @Override
    public void clearQueue() {
        shareLinkQueue.clear();
    }

    /**
     * Created on the first submit and then reused; the instance reads settings from this object on
     * every call instead of caching them.
     */
    private ShareLinkBase getInstance() {
        if (shareLink == null) {
            shareLink = new ShareLinkImpl(this);
        }
        return shareLink;
    }

    boolean isEnableReliableWriteForPacket() {
        return isEnableReliableWriteFor64BytePacket;
    }

    boolean useDebugProtocol() {
        return isUseDebugProtocol;
    }

    /**
     * With reliable write on, the size is the stored value plus 8; with it off, the size is always
     * 64.
     */
    int getPacketSize() {
        if (isEnableReliableWriteFor64BytePacket) {
            return reliableWritePacketSize;
        } else {
            return MAX_PACKET_SIZE;
        }
    }

    abstract static class ShareLinkBase {

        abstract List<byte[]> requestShareLink(Uri uri);

        abstract boolean isEnableReliableWrite();

    }

}
