package cz.pellero.utility;

public class CRC8 {

    public static byte generate(byte[] data) {

        byte crc = 0;
        byte extract;

        for (int i = 0; i < data.length; i++) {

            extract = data[i];

            for (int tempI = 8; tempI > 0; tempI--) {

                byte sum = (byte) ((crc & 0xFF) ^ (extract & 0xFF));
                sum = (byte) (sum & 0x01);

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
