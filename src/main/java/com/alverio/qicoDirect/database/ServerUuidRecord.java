/*
 * Stores a UUID as its two 64-bit halves plus a server size value as plain long fields. Both
 * constructors fill these fields, and getters and setters expose each one.
 */
package com.alverio.qicoDirect.database;

import java.util.UUID;

public class ServerUuidRecord {
    private long uuidMsb;
    private long uuidLsb;
    private long serverSize;

    /**
     * Both UUID halves are 0, and serverSize is left at Java's default of 0.
     */
    public ServerUuidRecord(){
        uuidMsb = 0L;
        uuidLsb = 0L;
    }

    /**
     * Splits the UUID into two longs; new UUID(getUuidMsb(), getUuidLsb()) rebuilds the same UUID.
     * A null uuid throws NullPointerException.
     */
    public ServerUuidRecord(UUID uuid, long serverSize) {
        this.uuidMsb = uuid.getMostSignificantBits();
        this.uuidLsb = uuid.getLeastSignificantBits();
        this.serverSize = serverSize;
    }

    public long getUuidMsb() {
        return uuidMsb;
    }

    public void setUuidMsb(long uuidMsb) {
        this.uuidMsb = uuidMsb;
    }

    public long getUuidLsb() {
        return uuidLsb;
    }

    public void setUuidLsb(long uuidLsb) {
        this.uuidLsb = uuidLsb;
    }

    public long getServerSize() {
        return serverSize;
    }

    public void setServerSize(long serverSize) {
        this.serverSize = serverSize;
    }
}
