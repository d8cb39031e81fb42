package cz.pellero.communication.eeprom;

/**
 * Třída s konstantami jednotlivých délek záznamů.
 */
public class RecordLengthTCR3 {
    public static final byte RADON = 18;
    public static final byte CENTRAL_UNIT = 12;
    public static final byte SPECTRUM = 97;
    public static final byte DIAGNOSTICS = 3;
}
