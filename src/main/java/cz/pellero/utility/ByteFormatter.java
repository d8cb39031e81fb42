/*
 * Formats bytes as two-digit hex plus eight-bit binary, one byte per line for arrays. For example,
 * (byte) -1 gives "FF 11111111".
 */
package cz.pellero.utility;

public class ByteFormatter {

    public static String toBinary(byte value) {

        return String.format("%8s", Integer.toBinaryString(value & 0xFF)).replace(' ', '0');
    }

    public static String toString(byte value) {

        return String.format("%02X", value) + " " + toBinary(value);
    }

    public static String arrayToString(byte[] data) {

        StringBuilder hex = new StringBuilder();

        for (byte b : data) {

            hex.append(toString(b)).append('\n');
        }

        // Drops the trailing newline. Math.max keeps an empty array at length zero, giving "".
        hex.setLength(Math.max(0, hex.length() - 1));

        return hex.toString();
    }

}
