/*
 * Shared socket constants: a block count, the end-of-stream marker, preamble words for the
 * protocol and for the handshake init, OK and fail replies, and server ports. Also defines two
 * unchecked exceptions for an invalid or a failed preamble.
 */
package com.alverio.qicoDirect.socket;

public class SocketDef {

    public final static int IO_BLOCK_NUMBER = 8;
    public final static int END_OF_STREAM = -1;
    public final static int PREAMBLE_PROTOCOL = 0x36374154;
    public final static int PREAMBLE_HANDSHAKE_INIT = 0x21272314;
    public final static int PREAMBLE_HANDSHAKE_OK = 0x21272316;
    public final static int PREAMBLE_HANDSHAKE_FAIL = 0x21272317;
    /**
     * SERVER_PORT and SERVER_PORT_A hold the same value.
     */
    public final static int SERVER_PORT = 0x41B8;
    public final static int SERVER_PORT_A = 0x41B8;
    public final static int SERVER_PORT_P = 0x2fb7;

    public static class InvalidPreambleException extends RuntimeException {
        public InvalidPreambleException() { super("Invalid preamble"); }
    }

    public static class FailPreambleException extends RuntimeException {
        public FailPreambleException() {super("Fail preamble"); }
    }

}
