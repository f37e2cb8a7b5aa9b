/*
 * Decodes a three-byte string with the default charset, each byte being the low eight bits of a
 * hard-coded int after an unsigned right shift.
 */
package com.ixnerel.ixnerel;

class ThreeByteLabel {
    int seed;
    final MainActivity.CameraFragment owner;

    ThreeByteLabel(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        final byte[] bytes = new byte[3];
        seed = 212774980;
        bytes[0] = (byte) (seed >>> 22);
        seed = 350415823;
        bytes[1] = (byte) (seed >>> 12);
        seed = -1508690899;
        bytes[2] = (byte) (seed >>> 21);
        return new String(bytes);
    }
}
