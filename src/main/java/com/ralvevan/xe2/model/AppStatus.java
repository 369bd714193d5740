/*
 * Gson fills these private fields by reflection and maps update_detail and update_address through
 * SerializedName; the getters only read them, and keys absent from the answer leave false, 0 or
 * null.
 */
package com.ralvevan.xe2.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads the answer of /status into this.
 */
public class AppStatus {

    private boolean enabled;

    private int version;

    @SerializedName("update_detail")
    private String updateDetail;

    @SerializedName("update_address")
    private String updateAddress;

    public boolean getEnabled() {
        return enabled;
    }

    public int getVersion() {
        return version;
    }

    public String getUpdateDetail() {
        return updateDetail;
    }

    public String getUpdateAddress() {
        return updateAddress;
    }
}
