/*
 * Computes an 8-bit CRC bit by bit, least significant bit first, starting from zero with no final
 * XOR; an empty array yields 0.
 */
package cz.pellero.utility;

public class CRC8 {

    public static byte generate(byte[] data) {

        byte crc = 0;
        byte extract;

        for (int i = 0; i < data.length; i++) {

            extract = data[i];

            for (int bit = 8; bit > 0; bit--) {

                byte sum = (byte) ((crc & 0xFF) ^ (extract & 0xFF));
                sum = (byte) (sum & 0x01);

                // Masking with 0xFF before the unsigned shift stops the sign of a negative byte
                // from being shifted back in.
                crc = (byte) ((crc & 0xFF) >>> 1);

                if (sum != 0) {
                    crc = (byte) ((crc & 0xFF) ^ 0x8C);
                }

                extract = (byte) ((extract & 0xFF) >>> 1);
            }
        }

        return crc;
    }

}
