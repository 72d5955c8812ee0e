// Stand-in for the native cipher library behind NativeDCipher, which no registry serves and whose
// algorithm is unknown: it fails as a missing cipher does, so callers take their error paths.
package com.milerel.kclientlibv40;

class NativeDCipher {

    static boolean Encrypt(String key, byte[] data, int dataLen, byte[] output, int[] outLen, boolean crc, boolean tryV23) {
        return false;
    }

    static boolean Decrypt(String key, byte[] data, int dataLen, byte[] output, int[] outLen, boolean crc, boolean tryV23) {
        return false;
    }
}
