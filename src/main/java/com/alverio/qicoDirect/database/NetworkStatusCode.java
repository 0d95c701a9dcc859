/*
 * Socket state codes and a lookup that names them; for example 2 gives "SOCKET_REACH", and any
 * other value, such as 5, gives "unknown".
 */
package com.alverio.qicoDirect.database;

public class NetworkStatusCode {
    public static final int SOCKET_CONNECT = 0;
    public static final int SOCKET_DISCONNECT = 1;
    public static final int SOCKET_REACH = 2;

    public static String getNetworkStatusString(int value) {
        if (value == SOCKET_DISCONNECT) {
            return "SOCKET_DISCONNECT";
        } else if (value == SOCKET_CONNECT) {
            return "SOCKET_CONNECT";
        } else if (value == SOCKET_REACH) {
            return "SOCKET_REACH";
        } else {
            return "unknown";
        }
    }
}
