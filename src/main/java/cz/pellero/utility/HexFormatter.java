package cz.pellero.utility;

public class HexFormatter {

    /**
     * Writes the value in hexadecimal.
     *
     * @param value value to be written
     * @param upperCase uses the upper case letters A to F
     * @return hexadecimal digits of the value
     */
    public static String toHexFromInt(int value, boolean upperCase) {

        String hex = Integer.toHexString(value);

        return upperCase ? hex.toUpperCase() : hex;
    }

}
