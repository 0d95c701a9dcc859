/*
 * Serializable record of a box: numeric id, name, MAC address string and a model flag. equals and
 * hashCode both use all four fields. Two entities with the same id but different names are
 * therefore unequal.
 */
package com.alverio.qicoDirect.database;

import java.io.Serializable;
import java.util.Objects;

public class BoxDataEntity implements Serializable {
    private int id;
    private String boxName;
    private String macAddress;
    private boolean modelQi;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isModelQi() {
        return modelQi;
    }

    public void setModelQi(boolean modelQi) {
        this.modelQi = modelQi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain BoxDataEntity.
        if (o == null || getClass() != o.getClass()) return false;
        BoxDataEntity that = (BoxDataEntity) o;
        // Objects.equals treats two null names or addresses as equal instead of throwing.
        return id == that.id &&
                modelQi == that.modelQi &&
                Objects.equals(boxName, that.boxName) &&
                Objects.equals(macAddress, that.macAddress);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares. Changing any of them after the entity is
        // placed in a hash-based set changes its hash.
        return Objects.hash(id, boxName, macAddress, modelQi);
    }

    @Override
    public String toString() {
        return "BoxDataEntity{" +
                "id=" + id +
                ", boxName='" + boxName + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", modelQi=" + modelQi +
                '}';
    }
}
