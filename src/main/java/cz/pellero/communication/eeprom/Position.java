package cz.pellero.communication.eeprom;

/**
 * Třída odpovídající pozici v EEPROM paměti. Skládá se z adresy, velikosti 
 * bloku pro aktuální verzi programů TCR a velikosti bloku vzhledem k aktuálnímu
 * bloku pro předchozí verze programů TCR.
 */
public class Position {
    /** Proměnná uchovávající adresu (offset). */
    public Address address;
    /** Proměnná uchovávající délku pro určitou verzi programů v TCR. */
    public byte length;
    /** Proměnná uchovávající délku o jinak velkém bloku pro předchozí verze programů v TCR. */
    public byte lengthPrevious;
    
    /**
     * Konstruktor, prázdný konstruktor.
     */
    public Position() {
    
    }
    
    /**
     * Konstruktor, kopíruje Position.
     */
    public Position(Position position) {
        address = new Address(position.address);
        length = position.length;
        lengthPrevious = position.lengthPrevious;
    }
}
