package cz.pellero.communication.eeprom;

/**
 * Třída pro udržování konstant.
 */
public class Constants {
    /** Konstanta s maximální adresou v EEPROM paměti. */
    public static final int EEPROM_MAXIMUM_ADDRESS = 131072;
    
    /** Konstanta nastavující maximální počet bloků v EEPROM paměti. */
    public static final int EEPROM_MAXIMUM_NUMBER_OF_BLOCKS = 26215;
}
