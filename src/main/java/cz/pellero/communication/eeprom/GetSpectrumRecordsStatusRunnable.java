/*
 * Runs the spectrum-record download from device memory as a task, giving the communication call
 * the shared memory-map listener and this read's listener so another thread can poll both. The
 * result is kept in a field and read through getRecords, keyed by Integer rather than the byte
 * keys of the radon task.
 */
package cz.pellero.communication.eeprom;

import cz.pellero.communication.Communication;
import cz.pellero.utility.logging.Level;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

public class GetSpectrumRecordsStatusRunnable implements Runnable {
    private final Communication communication;
    private final MapEEPROMStatusListener mapStatus;
    private final GetRecordsStatusListener spectraStatus;
    
    private Map<Integer, ArrayList<SpectrumRecord>> records;
    
    public GetSpectrumRecordsStatusRunnable(Communication communication,
            MapEEPROMStatusListener mapStatus, GetRecordsStatusListener spectraStatus) {
        this.communication = communication;
        this.mapStatus = mapStatus;
        this.spectraStatus = spectraStatus;
    }
    
    @Override
    public void run() {
        try {
            records = communication.getSpectrumRecordsFromEEPROM(mapStatus, spectraStatus);
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            mapStatus.setError(ex);
            spectraStatus.setError(ex);
        }
    }

    public Map<Integer, ArrayList<SpectrumRecord>> getRecords() {
        return records;
    }

}
