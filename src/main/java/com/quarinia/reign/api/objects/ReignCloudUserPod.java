/*
 * Holds a paired pod as the cloud API exchanges it: an id, a pairing date kept as an unparsed
 * string, and a MAC address, all marked @Expose for Gson.
 */
package com.quarinia.reign.api.objects;

import com.google.gson.annotations.Expose;

public class ReignCloudUserPod {
    @Expose private int id;
    @Expose private String pairingDate;
    @Expose private String mac;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPairingDate() {
        return pairingDate;
    }

    public void setPairingDate(String pairingDate) {
        this.pairingDate = pairingDate;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
