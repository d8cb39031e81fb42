/*
 * Adapts a jssc serial port to the program's SerialPort interface. Each call forwards to the
 * wrapped jssc port and rethrows jssc's exception as the program's SerialPortException, keeping
 * port name, method name and exception type. Port names come from jssc's static port list, not
 * from the wrapped port.
 */
package cz.pellero.communication.serial;

import jssc.SerialPortList;

public class JSSCSerialPort implements SerialPort {
    jssc.SerialPort port;
    
    /**
     * Leaves port null, so only getPortNames can be used on an instance made this way.
     */
    public JSSCSerialPort() {
        
    }
    
    public JSSCSerialPort(String name) {
        port = new jssc.SerialPort(name);
    }
    
    @Override
    public void openPort() throws SerialPortException {
        try {
            port.openPort();
        } catch (jssc.SerialPortException ex) {
            throw new SerialPortException
                (ex.getPortName(), ex.getMethodName(), ex.getExceptionType());
        }
    }
    
    @Override
    public String getName() {
        return port.getPortName();
    }
    
    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
            throws SerialPortException {
        try {
            // Values pass to jssc in the same order: baud rate, data bits, stop bits, parity,
            // using jssc's encodings.
            port.setParams(baudRate, dataBits, stopBits, parity);
        } catch (jssc.SerialPortException ex) {
            throw new SerialPortException
                (ex.getPortName(), ex.getMethodName(), ex.getExceptionType());
        }
    }
    
    @Override
    public byte[] readBytes() throws SerialPortException {
        try {
            // Returns what is already waiting in jssc's input buffer.
            return port.readBytes();
        } catch (jssc.SerialPortException ex) {
            throw new SerialPortException
                (ex.getPortName(), ex.getMethodName(), ex.getExceptionType());
        }
    }
    
    @Override
    public void writeBytes(byte[] buffer) throws SerialPortException {
        try {
            port.writeBytes(buffer);
        } catch (jssc.SerialPortException ex) {
            throw new SerialPortException
                (ex.getPortName(), ex.getMethodName(), ex.getExceptionType());
        }
    }
    
    @Override
    public void closePort() throws SerialPortException {
        try {
            port.closePort();
        } catch (jssc.SerialPortException ex) {
            throw new SerialPortException
                (ex.getPortName(), ex.getMethodName(), ex.getExceptionType());
        }
    }
    
    @Override
    public String[] getPortNames() {
        return SerialPortList.getPortNames();
    }

}
