/*
 * Package-private base for tasks with init and release; ILeTaskCallback is an empty marker.
 */
package com.alverio.qicoDirect.ble;

interface ILeTask {
    void init();
    void release();

    interface ILeTaskCallback {

    }
}
