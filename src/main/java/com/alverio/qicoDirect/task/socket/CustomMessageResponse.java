/*
 * Keeps the most recent response header passed to onHeader and logs each one; getHeader returns
 * null until a header arrives.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.socket.SocketJson;

import timber.log.Timber;

class CustomMessageResponse implements SocketJson.CustomMessage.Response {

    private SocketJson.CustomMessage.ResponseHeader header;

    @Override
    public void onHeader(SocketJson.CustomMessage.ResponseHeader header) {

        Timber.d("%s", header);

        this.header = header;
    }

    public SocketJson.CustomMessage.ResponseHeader getHeader() {
        return header;
    }
}
