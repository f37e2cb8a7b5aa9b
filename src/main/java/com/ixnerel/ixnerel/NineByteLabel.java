/*
 * Rebuilds the same nine-byte string on every toString call by taking the low byte of each
 * hard-coded int after an unsigned right shift, then decoding the array with the default charset.
 */
package com.ixnerel.ixnerel;

class NineByteLabel {
    int seed;
    final MainActivity.CameraFragment owner;

    NineByteLabel(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        final byte[] bytes = new byte[9];
        seed = -374290818;
        // The cast keeps only bits 0 to 7 of the shifted value; for instance (byte)(0x12345678 >>>
        // 8) is 0x56.
        bytes[0] = (byte) (seed >>> 9);
        seed = -619791862;
        bytes[1] = (byte) (seed >>> 22);
        seed = -852995112;
        bytes[2] = (byte) (seed >>> 21);
        seed = -2041433017;
        bytes[3] = (byte) (seed >>> 20);
        seed = -469111353;
        bytes[4] = (byte) (seed >>> 5);
        seed = 1581836764;
        bytes[5] = (byte) (seed >>> 9);
        seed = -1751200905;
        bytes[6] = (byte) (seed >>> 6);
        seed = 1544767645;
        bytes[7] = (byte) (seed >>> 11);
        seed = -1308160640;
        bytes[8] = (byte) (seed >>> 23);
        return new String(bytes);
    }
}
