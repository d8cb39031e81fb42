/*
 * Holds the progress of one record read: a counter the reader raises, a finished flag, and the
 * last error that was set.
 */
package cz.pellero.communication.eeprom;

public class GetRecordsStatusListener {
    private int readCounter = 0;
    private boolean isReadingFinished = false;
    private Exception exception = null;
    
    public GetRecordsStatusListener() {
        
    }
    
    public int getReadingCounter() {
        return readCounter;
    }
    
    public void increaseReadingCounter() {
        readCounter++;
    }
    
    public void setReadingFinished(boolean state) {
        isReadingFinished = state;
    }
    
    public boolean isReadingFinished() {
        return isReadingFinished;
    }
    
    public void setError(Exception ex) {
        exception = ex;
    }
    
    public boolean isError() {
        // True once any exception has been set; calling setError with null clears it again.
        return !(exception == null);
    }
}
