package com.prinevia.zips;

/**
 * CRC-16/CCITT (polynomial 0x1021), continued over successive buffers.
 */
public final class zCRC16 {
    private zCRC16() {
    }

    /**
     * Folds the first len bytes of buf into crc (0 to start) and returns the new value.
     */
    public static int crc16(byte[] buf, int len, int crc) {
        for (int i = 0; i < len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
