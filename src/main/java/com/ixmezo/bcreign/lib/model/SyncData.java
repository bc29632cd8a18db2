package com.ixmezo.bcreign.lib.model;

import java.util.Date;

/***
 * Represents all sync data we receive from a POD
 * during a data sync.
 */
public class SyncData {
    public Date eraStartTime; //< The start timestamp of this era
    public int eraFlags; //< Flags of this era
    public StrideData strideData; //< Stride counts of this era
    public EpochData[] epochData; //< Epochs of this era

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(String.format("t = %s, f = 0x%02X, ", eraStartTime, eraFlags)).append(strideData);
        // epochData and each of its elements must be non-null or this throws NullPointerException.
        // A null strideData is printed as "null".
        str.append(", ").append(epochData.length).append(" epochs: [");

        for(int i=0; i<epochData.length; i++) {
            if (i > 0) str.append(", ");
            str.append(epochData[i].toString());
        }
        str.append(']');
        return str.toString();
    }
}
