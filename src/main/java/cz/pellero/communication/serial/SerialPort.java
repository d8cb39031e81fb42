package cz.pellero.communication.serial;

/**
 * Serial port used to talk to the central unit.
 */
public interface SerialPort {

    public void openPort() throws SerialPortException;

    public String getName();

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws SerialPortException;

    /**
     * Reads the bytes that have arrived.
     *
     * @return the bytes, or null when nothing has arrived
     * @throws SerialPortException
     */
    public byte[] readBytes() throws SerialPortException;

    public void writeBytes(byte[] buffer) throws SerialPortException;

    public void closePort() throws SerialPortException;

    public String[] getPortNames();
}
