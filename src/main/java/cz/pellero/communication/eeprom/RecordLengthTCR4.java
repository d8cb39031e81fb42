package cz.pellero.communication.eeprom;

/**
 * Třída s konstantami jednotlivých délek záznamů.
 */
public class RecordLengthTCR4 {
    public static final byte RADON = 19;
    public static final byte CENTRAL_UNIT = 9;
    public static final byte SPECTRUM = 105;
    public static final byte DIAGNOSTICS = 6;
}
