/*
 * Declares the operations every communication protocol version offers: access to the serial port,
 * listing mesh addresses, reading RSSI for one mesh address, and reading radon and spectrum
 * records from EEPROM.
 */
package cz.pellero.communication;

import cz.pellero.communication.eeprom.GetRecordsStatusListener;
import cz.pellero.communication.eeprom.MapEEPROMStatusListener;
import cz.pellero.communication.eeprom.SpectrumRecord;
import cz.pellero.communication.serial.SerialPort;
import cz.pellero.communication.serial.SerialPortException;
import cz.pellero.model.radon.Record;

import java.util.ArrayList;
import java.util.Map;

/**
 * This interface contain some useful methods used in all versions 
 * of communication protocol.
 */
public interface Communication {

    public SerialPort getSerialPort();

    /**
     * Every method except getSerialPort also declares plain Exception, so callers must catch the
     * general type.
     */
    public byte[] getAllMeshAddresses() throws SerialPortException, Exception;

    public byte readRSSI(byte meshAddress) throws SerialPortException, Exception;
    
    /**
     * Reports progress through two listeners, one while mapping the EEPROM and one while
     * retrieving records.
     */
    public Map<Byte, ArrayList<Record>> getRadonRecordsFromEEPROM(
            MapEEPROMStatusListener mapStatusListener,
            GetRecordsStatusListener recordsStatusListener)
            throws SerialPortException, Exception;
    
    public Map<Integer, ArrayList<SpectrumRecord>> getSpectrumRecordsFromEEPROM(
            MapEEPROMStatusListener mapStatusListener,
            GetRecordsStatusListener recordsStatusListener)
            throws SerialPortException, Exception;
}
