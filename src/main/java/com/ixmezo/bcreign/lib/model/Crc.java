package com.ixmezo.bcreign.lib.model;

/**
 * CRC-16 (CCITT: polynomial 0x1021, initial value 0xFFFF) of the OTAU configuration words.
 */
public class Crc {

    /**
     * @return the 16-bit CRC of the bytes, in the low half of the int
     */
    public static int of(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
