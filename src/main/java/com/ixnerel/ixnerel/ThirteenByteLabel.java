/*
 * Assembles thirteen bytes from hard-coded ints, each shifted right without sign and cast to byte,
 * and returns them as a String in the platform default charset, so every call yields the same
 * text.
 */
package com.ixnerel.ixnerel;

class ThirteenByteLabel {
    int seed;
    final MainActivity.CameraFragment owner;

    ThirteenByteLabel(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        final byte[] bytes = new byte[13];
        seed = -620816183;
        bytes[0] = (byte) (seed >>> 6);
        seed = -442054411;
        bytes[1] = (byte) (seed >>> 12);
        seed = -868181381;
        bytes[2] = (byte) (seed >>> 6);
        seed = 686581114;
        bytes[3] = (byte) (seed >>> 8);
        seed = -2051396270;
        bytes[4] = (byte) (seed >>> 18);
        seed = -709766189;
        bytes[5] = (byte) (seed >>> 10);
        seed = 1555381438;
        bytes[6] = (byte) (seed >>> 18);
        seed = 1937935717;
        // With a shift of 24 the byte is exactly the constant's top eight bits, because nothing is
        // left above them for the cast to drop.
        bytes[7] = (byte) (seed >>> 24);
        seed = -411936402;
        bytes[8] = (byte) (seed >>> 6);
        seed = -1255755387;
        bytes[9] = (byte) (seed >>> 7);
        seed = 1555412995;
        bytes[10] = (byte) (seed >>> 22);
        seed = 1694874831;
        bytes[11] = (byte) (seed >>> 24);
        seed = 1560669830;
        bytes[12] = (byte) (seed >>> 22);
        return new String(bytes);
    }
}
