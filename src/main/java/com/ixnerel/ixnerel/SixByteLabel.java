/*
 * Returns a string decoded with the default charset from six bytes, each cut from a constant int
 * by an unsigned right shift and a byte cast.
 */
package com.ixnerel.ixnerel;

class SixByteLabel {
    int seed;
    final MainActivity.CameraFragment owner;

    SixByteLabel(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        final byte[] bytes = new byte[6];
        // Each call overwrites seed, so concurrent calls share one field.
        seed = -1341360763;
        bytes[0] = (byte) (seed >>> 13);
        seed = 1020155467;
        bytes[1] = (byte) (seed >>> 23);
        seed = -1468606517;
        bytes[2] = (byte) (seed >>> 12);
        seed = -1856472952;
        bytes[3] = (byte) (seed >>> 14);
        seed = -1919621097;
        bytes[4] = (byte) (seed >>> 9);
        seed = -481881211;
        bytes[5] = (byte) (seed >>> 19);
        return new String(bytes);
    }
}
