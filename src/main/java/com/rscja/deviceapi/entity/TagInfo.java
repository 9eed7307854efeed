/*
 * Holds one tag read: its EPC string, raw data bytes and signal strength. RSSI stays -1 until
 * setRssi is called. ProtocolCodec.parseTags returns lists of these, and BleReader checks the
 * first entry's EPC before handing a list back.
 */
package com.rscja.deviceapi.entity;

public class TagInfo {
    private String epc;
    private byte[] data;
    private int rssi = -1;

    public String getEpc() {
        return this.epc;
    }

    public void setTid(String tid) {
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setPower(int power) {
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getRssi() {
        return this.rssi;
    }

    public void setUserData(String userData) {
    }

    public void setAccessPassword(String password) {
    }

    public void setKillPassword(String password) {
    }

    public void setPassword(String password) {
    }
}
