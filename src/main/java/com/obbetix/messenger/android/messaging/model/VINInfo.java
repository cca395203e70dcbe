/*
 * Plain holder for a VIN and a manufacturer string; both stay null until set, and nothing checks
 * their format.
 */
package com.obbetix.messenger.android.messaging.model;

// Holds the VIN and manufacturer
public class VINInfo {
    private String vin;
    private String manufacturer;

    public String getManufacturer() {
        return manufacturer;
    }

    public String getVin() {
        return vin;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }
}
