package com.alverio.qicoDirect.fragment;

import java.util.Objects;

/**
 * The phone storage's size and used bytes, shown by BigBannerFragment.
 */
public class PhoneStorageData {
    private final long capacity;
    private final long used;

    public PhoneStorageData(long capacity, long used) {
        this.capacity = capacity;
        this.used = used;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getUsed() {
        return used;
    }

    /**
     * Equal sizes make equal data, so BigBannerViewModel skips an unchanged update.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhoneStorageData that = (PhoneStorageData) o;
        return capacity == that.capacity && used == that.used;
    }

    @Override
    public int hashCode() {
        return Objects.hash(capacity, used);
    }
}
