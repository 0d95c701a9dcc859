/*
 * Receives a client error report's response header through onHeader, logs it, and keeps it for
 * getHeader.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.socket.SocketJson;

import timber.log.Timber;

class ClientErrorReportResponse implements SocketJson.ClientReportError.Response {

    private SocketJson.ClientReportError.ResponseHeader header;

    @Override
    public void onHeader(SocketJson.ClientReportError.ResponseHeader header) {
        Timber.d("%s",header);
        // Each call replaces the previous header.
        this.header = header;
    }

    public SocketJson.ClientReportError.ResponseHeader getHeader() {
        return header;
    }
}
