package cz.pellero.communication.eeprom;

/**
 * Třída odpovídající adrese v EEPROM paměti.
 */
public class Address {
    /** Proměnná uchovávající adresu. */
    private int address;
    
    /**
     * Konstruktor, vytvoří adresu ze zadané adresy.
     * 
     * @param address zadaná adresa
     */
    public Address(Address address) {
        this.address = address.toInteger();
    }
    
    /**
     * Konstruktor, vytvoří adresu ze zadané adresy.
     * 
     * @param address zadaná adresa
     */
    public Address(int address) {
        this.address = address;
    }
    
    /**
     * Konstruktor, vytvoří adresu z hodnot zadaných bytů; dochází ke konverzi.
     * 
     * @param highByte vyšší byte adresy
     * @param lowByte nižší byte adresy
     */
    public Address(byte highByte, byte lowByte) {
        address = convertByteAddressToInteger(highByte, lowByte);
    }
    
    /**
     * Metoda rozloží interní reprezentaci adresy v integeru do pole dvou bytů.
     * První prvek obsahuje vyšší byte (bity 8 až 15), druhý nižší byte
     * (bity 0 až 7); bity nad 16. bitem se do výsledku nedostanou.
     * 
     * (např. 0x123456 se rozloží na 0x34 a 0x56)
     * 
     * @return pole s adresou v binární podobě
     */
    public byte[] toBytes() {
        byte[] answer = new byte[2];
        answer[0] = (byte)(address>>8 & 0xff);
        answer[1] = (byte)(address & 0xff);
        return answer;
    }
    /**
     * Metoda pro získání integerové reprezentace adresy.
     * 
     * @return integerová reprezentace adresy
     */
    public int toInteger() {
        return address;
    }
    /**
     * Metoda pro převod zadaných bytů vyšší a nižší adresy do integerové,
     * tedy v adrese 0x1234 je vyšší byte 0x12 a nižší 0x34.
     * Maska 0xff zabraňuje rozšíření znaménka při převodu signed bytu na int.
     * 
     * @param  highByte vyšší byte adresy
     * @param  lowByte nižší byte adresy
     * @return integerová podoba adresy
     */
    private int convertByteAddressToInteger(byte highByte, byte lowByte) {
        return ((highByte & 0xff) << 8) | (lowByte & 0xff);
    }
    /**
     * Metoda zvýší adresu o danou hodnotu. Zároveň adresa kontroluje nepřetečení,
     * pokud přeteče, tak adresa pokračuje od začátku paměti, přičemž se
     * nulová adresa přeskočí.
     *  
     * @param value hodnota, o kterou se zvyšuje adresa
     */
    public void increase(int value) {
        address += value;
        if (Integer.compareUnsigned(address, Constants.EEPROM_MAXIMUM_ADDRESS) >= 0) {
            address -= Constants.EEPROM_MAXIMUM_ADDRESS;
            address++;
        }
    }
    /**
     * Metoda sníží adresu o danou hodnotu. Pokud by adresa klesla na nulu
     * nebo pod ni (porovnání je unsigned), pokračuje od konce paměti, přičemž
     * se nulová adresa přeskočí stejně jako při zvyšování.
     * 
     * @param value hodnota, o kterou se snižuje adresa
     */
    public void decrease(int value) {
        if (Integer.compareUnsigned(address, value) <= 0) {
            address += Constants.EEPROM_MAXIMUM_ADDRESS-1;
        }
        address -= value;
    }
}
