package com.zalrafen.biometrics;

/**
 * Small helpers used by the manager.
 */
class Utils {

    /**
     * The text up to the first zero byte, or the whole array when it has none.
     */
    static String nullTerminatedByteArrayToString(byte[] data) {
        int length = 0;
        while(length < data.length && data[length] != 0) {
            length++;
        }
        return new String(data, 0, length);
    }
}
