/*
 * Produces a fixed string from eleven bytes on each toString call: each byte is the low eight bits
 * of a hard-coded int shifted right without sign, and the array becomes a String through the
 * platform default charset.
 */
package com.ixnerel.ixnerel;

class ElevenByteLabel {
    int seed;
    final MainActivity.CameraFragment owner;

    ElevenByteLabel(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        final byte[] bytes = new byte[11];
        // seed holds one constant at a time and ends up holding the last one after the call
        // returns.
        seed = -1405134884;
        bytes[0] = (byte) (seed >>> 21);
        seed = 1103128220;
        bytes[1] = (byte) (seed >>> 18);
        seed = 1831974241;
        bytes[2] = (byte) (seed >>> 21);
        seed = -2066556147;
        bytes[3] = (byte) (seed >>> 12);
        seed = 2113858572;
        bytes[4] = (byte) (seed >>> 9);
        seed = 1460446504;
        bytes[5] = (byte) (seed >>> 13);
        seed = -1667816297;
        bytes[6] = (byte) (seed >>> 12);
        seed = 124989029;
        bytes[7] = (byte) (seed >>> 16);
        seed = 757713327;
        bytes[8] = (byte) (seed >>> 21);
        seed = -1216297402;
        bytes[9] = (byte) (seed >>> 23);
        seed = -368643213;
        bytes[10] = (byte) (seed >>> 3);
        return new String(bytes);
    }
}
