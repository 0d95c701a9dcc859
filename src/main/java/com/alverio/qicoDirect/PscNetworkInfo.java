/*
 * Immutable value bundling an optional Android Network, an optional socket address and a non-null
 * Uri, passed through Parcels and Bundles. The parcel layout is a 0/1 flag then the Network, a 0/1
 * flag then address length, address bytes and port, and finally the Uri. The reading constructor
 * consumes exactly that order, so writer and reader must change together. equals and hashCode
 * cover all three fields.
 */
package com.alverio.qicoDirect;

import android.net.Network;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Objects;

public class PscNetworkInfo implements Parcelable {

    @Nullable
    private final Network network;

    @Nullable
    private final InetSocketAddress inetSocketAddress;

    @NonNull
    private final Uri url;

    /**
     * Placeholder with no network, no address and Uri.EMPTY; after a parcel round trip it comes
     * back as a new, equal object, so compare with equals rather than ==.
     */
    public static final PscNetworkInfo EMPTY = new PscNetworkInfo();

    public static final String BUNDLE_KEY = "key_psc_network_info";

    private PscNetworkInfo() {
        this.network = null;
        this.inetSocketAddress = null;
        this.url = Uri.EMPTY;
    }

    public PscNetworkInfo(@Nullable InetSocketAddress inetSocketAddress, @NonNull Uri url) {
        this.network = null;
        this.inetSocketAddress = inetSocketAddress;
        this.url = url;
    }

    public PscNetworkInfo(@Nullable Network network, @Nullable InetSocketAddress inetSocketAddress, @NonNull Uri url) {
        this.network = network;
        this.inetSocketAddress = inetSocketAddress;
        this.url = url;
    }

    @Nullable
    public Network getNetwork() {
        return network;
    }

    @Nullable
    public InetSocketAddress getInetSocketAddress() {
        return inetSocketAddress;
    }

    @NonNull
    public Uri getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected PscNetworkInfo(@NonNull final Parcel in) {
        int hasNetwork = in.readInt();
        if (hasNetwork == 1) {
            network = in.readParcelable(Network.class.getClassLoader());
        } else {
            network = null;
        }

        int hasInetSocketAddress = in.readInt();
        if (hasInetSocketAddress == 1) {
            // Read address
            final int addressLength = in.readInt();
            byte[] address = new byte[addressLength];
            in.readByteArray(address);

            final int port = in.readInt();
            InetAddress inetAddress = null;
            try {
                inetAddress = InetAddress.getByAddress(address);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // getByAddress rejects lengths other than 4 or 16; then the loopback address stands in
            // and the port is kept.
            if (inetAddress == null) {
                inetAddress = InetAddress.getLoopbackAddress();
            }
            inetSocketAddress = new InetSocketAddress(inetAddress, port);
        } else {
            inetSocketAddress = null;
        }

        url = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        if (network == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeParcelable(network, flags);
        }

        if (inetSocketAddress == null) {
            dest.writeInt(0);
        } else {
            final InetAddress inetAddress = inetSocketAddress.getAddress();
            // An unresolved socket address has no InetAddress and is written as absent, so it
            // reads back as a null inetSocketAddress.
            if (inetAddress == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                final byte[] address = inetAddress.getAddress();
                dest.writeInt(address.length);
                dest.writeByteArray(address);
                dest.writeInt(inetSocketAddress.getPort());
            }
        }

        dest.writeParcelable(url, flags);
    }

    public static final Creator<PscNetworkInfo> CREATOR = new Creator<PscNetworkInfo>() {
        @Override
        public PscNetworkInfo createFromParcel(final Parcel source) {
            return new PscNetworkInfo(source);
        }

        @Override
        public PscNetworkInfo[] newArray(final int size) {
            return new PscNetworkInfo[size];
        }
    };

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain PscNetworkInfo.
        if (o == null || getClass() != o.getClass()) return false;
        PscNetworkInfo that = (PscNetworkInfo) o;
        return Objects.equals(network, that.network)
                && Objects.equals(inetSocketAddress, that.inetSocketAddress)
                && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(network, inetSocketAddress, url);
    }

    @NonNull
    @Override
    public String toString() {
        return "PscNetworkInfo{" +
                "network=" + network +
                ", inetSocketAddress=" + inetSocketAddress +
                ", url=" + url +
                '}';
    }
}
