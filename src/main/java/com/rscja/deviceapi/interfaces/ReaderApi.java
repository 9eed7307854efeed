/*
 * Combines start/stop control with tag reading; BleReader is the implementation shown here.
 */
package com.rscja.deviceapi.interfaces;

public interface ReaderApi extends ConnectionControl, TagSource {
}
