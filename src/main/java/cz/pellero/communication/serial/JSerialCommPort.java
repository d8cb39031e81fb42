/*
 * Adapts a jSerialComm port to the SerialPort interface. Each failed library call, reported as
 * false or -1, becomes a SerialPortException naming the port and the operation. Use the name
 * constructor first: the no-argument one leaves port null, so every method except getPortNames
 * would then fail. Call openPort before setParameters.
 */
package cz.pellero.communication.serial;

public class JSerialCommPort implements SerialPort {
    com.fazecast.jSerialComm.SerialPort port;
    
    public JSerialCommPort() {
        
    }
    public JSerialCommPort(String name) {
        port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        // Turns on RTS/CTS hardware flow control as soon as the port object is made, before it is
        // opened.
        port.setFlowControl(com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED
                | com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED);
    }
    
    @Override
    public void openPort() throws SerialPortException {
        if (!port.openPort()) {
            throw new SerialPortException
                (port.getDescriptivePortName(), "openPort()", "Can't open mask");
        }
    }

    @Override
    public String getName() {
        return port.getDescriptivePortName();
    }
    
    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
            throws SerialPortException {
        if (!port.isOpen()) {
            throw new SerialPortException
                (port.getDescriptivePortName(), "setParameters()", "Port not opened");
        }
        port.setComPortParameters(baudRate, dataBits, stopBits, parity);
    }
    
    @Override
    public byte[] readBytes() throws SerialPortException {
        int available = port.bytesAvailable();
        // bytesAvailable gives -1 on error, so the size is clamped at zero and the array can be
        // made before that error is checked.
        byte[] buffer = new byte[Math.max(available, 0)];
        if (available == -1 || port.readBytes(buffer, buffer.length) == -1) {
            throw new SerialPortException
                (port.getDescriptivePortName(), "readBytes()", "Can't read from the port");
        }
        // When no bytes were waiting, callers get null instead of an empty array, so they must
        // check for null.
        return buffer.length == 0 ? null : buffer;
    }
    
    @Override
    public void writeBytes(byte[] buffer) throws SerialPortException {
        if (port.writeBytes(buffer, buffer.length) == -1) {
            throw new SerialPortException
                (port.getDescriptivePortName(), "writeBytes()", "Can't write to the port");
        }
    }
    
    @Override
    public void closePort() throws SerialPortException {
        if (!port.closePort()) {
            throw new SerialPortException
                (port.getDescriptivePortName(), "closePort()", "Can't close port");
        }
    }
    
    @Override
    public String[] getPortNames() {
        com.fazecast.jSerialComm.SerialPort[] commPorts = 
            com.fazecast.jSerialComm.SerialPort.getCommPorts();
        String[] names = new String[commPorts.length];
        // These are system port names, the form the name constructor is given, while getName
        // returns descriptive names.
        for(int i=0; i < commPorts.length ; i++)
            names[i] = commPorts[i].getSystemPortName();
        return names;
    }

}
