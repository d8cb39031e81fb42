/*
 * Runs the radon-record download from device memory as a task, passing both status listeners to
 * the communication call so another thread can watch progress. The result is stored in a field and
 * read afterwards through getRecords, keyed by a byte.
 */
package cz.pellero.communication.eeprom;

import cz.pellero.communication.Communication;
import cz.pellero.model.radon.Record;
import cz.pellero.utility.logging.Level;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

public class GetRadonRecordsStatusRunnable implements Runnable {
    Communication communication;
    MapEEPROMStatusListener mapStatus;
    GetRecordsStatusListener radonStatus;
    
    Map<Byte, ArrayList<Record>> records;
    
    public GetRadonRecordsStatusRunnable(Communication communication, 
            MapEEPROMStatusListener mapStatus, GetRecordsStatusListener radonStatus) {
        this.communication = communication;
        this.mapStatus = mapStatus;
        this.radonStatus = radonStatus;
    }
    
    @Override
    public void run() {
        try {
            records = communication.getRadonRecordsFromEEPROM(mapStatus, radonStatus);
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            mapStatus.setError(ex);
            radonStatus.setError(ex);
        }
    }

    public Map<Byte, ArrayList<Record>> getRecords() {
        return records;
    }

}
