/*
 * Tracks a scan of device memory: a scan counter, a finished flag, counts of radon and spectrum
 * records found, and the last error. Each runnable task gets one instance together with its own
 * record listener, and sets its error on both.
 */
package cz.pellero.communication.eeprom;

public class MapEEPROMStatusListener {
    private int scanningCounter = 0;
    private boolean isScanningFinished = false;
    
    private int numberOfRadonRecords = 0;
    private int numberOfSpectrumRecords = 0;
    
    private Exception exception = null;
    
    public MapEEPROMStatusListener() {
        
    }
    
    public int getScanningCounter() {
        return scanningCounter;
    }
    
    public void increaseScanningCounter() {
        scanningCounter++;
    }
    
    public void setScanningFinished(boolean state) {
        isScanningFinished = state;
    }
    
    public boolean isScanningFinished() {
        return isScanningFinished;
    }
    
    public int getNumberOfRadonRecords() {
        return numberOfRadonRecords;
    }
    
    public void increaseNumberOfRadonRecords() {
        numberOfRadonRecords++;
    }
    
    public int getNumberOfSpectrumRecords() {
        return numberOfSpectrumRecords;
    }
    
    public void increaseNumberOfSpectrumRecords() {
        numberOfSpectrumRecords++;
    }
    
    public void setError(Exception ex) {
        exception = ex;
    }
    
    public boolean isError() {
        // True once any exception has been stored, so a poller can stop waiting even if the
        // finished flag is never set.
        return !(exception == null);
    }
}
