/*
 * Returns a thirty-two-byte string built anew on each toString call: every element is a hard-coded
 * int shifted right without sign and narrowed to byte, and the array is decoded with the platform
 * default charset.
 */
package com.ixnerel.ixnerel;

class ThirtyTwoByteLabel {
    /**
     * Scratch field that holds one constant at a time and keeps the last one after each call;
     * concurrent calls share it.
     */
    int seed;
    final MainActivity.CameraFragment owner;

    ThirtyTwoByteLabel(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        final byte[] bytes = new byte[32];
        seed = 239819597;
        // Every shift here is at most 24, so the bits filled in from the left never reach the low
        // byte and >> would give the same byte; e.g. (byte)(0xF0000000 >>> 4) is 0 either way.
        bytes[0] = (byte) (seed >>> 11);
        seed = -546650053;
        bytes[1] = (byte) (seed >>> 16);
        seed = 1306362138;
        bytes[2] = (byte) (seed >>> 22);
        seed = -828211053;
        bytes[3] = (byte) (seed >>> 17);
        seed = 375762354;
        bytes[4] = (byte) (seed >>> 10);
        seed = 1661527671;
        bytes[5] = (byte) (seed >>> 9);
        seed = -1234321752;
        bytes[6] = (byte) (seed >>> 20);
        seed = -1354070355;
        bytes[7] = (byte) (seed >>> 1);
        seed = -1564882688;
        bytes[8] = (byte) (seed >>> 15);
        seed = -1910949204;
        bytes[9] = (byte) (seed >>> 15);
        seed = 1098629106;
        bytes[10] = (byte) (seed >>> 24);
        seed = 876581582;
        bytes[11] = (byte) (seed >>> 1);
        seed = 1164038126;
        bytes[12] = (byte) (seed >>> 10);
        seed = -570767774;
        bytes[13] = (byte) (seed >>> 9);
        seed = 203116000;
        bytes[14] = (byte) (seed >>> 15);
        seed = 1698760446;
        bytes[15] = (byte) (seed >>> 4);
        seed = 1607978324;
        bytes[16] = (byte) (seed >>> 5);
        seed = 1344951626;
        bytes[17] = (byte) (seed >>> 8);
        seed = -1166443748;
        bytes[18] = (byte) (seed >>> 16);
        seed = -2074324699;
        bytes[19] = (byte) (seed >>> 2);
        seed = 779321232;
        bytes[20] = (byte) (seed >>> 17);
        seed = -1054524061;
        bytes[21] = (byte) (seed >>> 2);
        seed = -1353475666;
        bytes[22] = (byte) (seed >>> 3);
        seed = -1515396211;
        bytes[23] = (byte) (seed >>> 4);
        seed = -1395870909;
        bytes[24] = (byte) (seed >>> 21);
        seed = -737570795;
        bytes[25] = (byte) (seed >>> 11);
        seed = -1932630015;
        bytes[26] = (byte) (seed >>> 9);
        seed = -1810670690;
        bytes[27] = (byte) (seed >>> 3);
        seed = -1355993883;
        bytes[28] = (byte) (seed >>> 1);
        seed = -1279337078;
        bytes[29] = (byte) (seed >>> 19);
        seed = -1251521965;
        bytes[30] = (byte) (seed >>> 16);
        seed = -1480663820;
        bytes[31] = (byte) (seed >>> 6);
        // Bytes of 0x80 or more go through the charset, so under UTF-8 an invalid sequence becomes
        // a replacement character and the length can differ from 32.
        return new String(bytes);
    }
}
