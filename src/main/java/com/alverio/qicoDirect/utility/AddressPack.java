/*
 * Holds an ordered list of IP addresses and carries it across Android Parcels. writeToParcel
 * writes a count and then each address as its byte length plus its raw bytes, and the Parcel
 * constructor reads that same layout back, so the two must change together. Addresses whose bytes
 * cannot be rebuilt are logged and dropped, so a read pack can hold fewer entries than the count
 * that was written. Equality and hashing follow the list contents in order.
 */
package com.alverio.qicoDirect.utility;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AddressPack implements Parcelable {
    public static final String BUNDLE_KEY="key_address_pack";
    /**
     * One shared instance. addAddress, clear and the list returned by getAddressList all act on
     * the same list, so any change to it is seen everywhere EMPTY is used.
     */
    public static final AddressPack EMPTY=new AddressPack();
    private final List<InetAddress> addressList=new ArrayList<>();

    public AddressPack() {
    }

    protected AddressPack(Parcel in) {
        int numAddress=in.readInt();
        for (int index=0; index<numAddress; index++){
            // The length is read for each address so that both 4-byte and 16-byte addresses can be
            // rebuilt. readByteArray needs an array of exactly the written length.
            int rawLen=in.readInt();
            byte[] rawAddress=new byte[rawLen];
            in.readByteArray(rawAddress);
            try {
                // getByAddress accepts only 4 or 16 bytes. Any other length throws
                // UnknownHostException, and that entry is skipped.
                InetAddress tmpAddress=InetAddress.getByAddress(rawAddress);
                addressList.add(tmpAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
    }

    public static final Creator<AddressPack> CREATOR=new Creator<AddressPack>() {
        @Override
        public AddressPack createFromParcel(Parcel in) {
            return new AddressPack(in);
        }

        @Override
        public AddressPack[] newArray(int size) {
            return new AddressPack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(addressList.size());
        for (InetAddress tmpAddress : addressList){
            byte[] rawAddress=tmpAddress.getAddress();
            dest.writeInt(rawAddress.length);
            dest.writeByteArray(rawAddress);
        }
    }

    public void addAddress(InetAddress inetAddress){
        addressList.add(inetAddress);
    }

    /**
     * Returns the internal list itself, not a copy, so callers can change the pack through it.
     */
    public List<InetAddress> getAddressList() {
        return addressList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this==obj){
            return true;
        }
        if (obj==null || getClass()!=obj.getClass()){
            return false;
        }
        AddressPack that=(AddressPack) obj;
        return Objects.equals(addressList, that.addressList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(addressList);
    }

    @Override
    public String toString() {
        return "AddressPack{" +
            "addressList=" + addressList +
            '}';
    }

    public void clear(){
        addressList.clear();
    }
}
