/*
 * Unchecked read-timeout error; LoadContactsConfig.receive maps it to TaskResultCode.Network.
 */
package com.alverio.qicoDirect.task.socket;

public class IoTimeoutException extends RuntimeException {
    IoTimeoutException() {
        super("Socket read timeout");
    }
}
