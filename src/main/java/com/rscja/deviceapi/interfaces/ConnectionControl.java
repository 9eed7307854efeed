/*
 * Start, stop and running-state query for a reader; BleReader sends codec commands for these.
 */
package com.rscja.deviceapi.interfaces;

public interface ConnectionControl {
    boolean stop();

    boolean start();

    boolean isRunning();
}
