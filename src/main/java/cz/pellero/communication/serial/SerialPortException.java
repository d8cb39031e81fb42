/*
 * Checked failure of a serial port call; its message joins port, method and failure type.
 */
package cz.pellero.communication.serial;

public class SerialPortException extends Exception {

    public SerialPortException(String portName, String methodName, String exceptionType) {
        super("Port name - " + portName + "; Method name - " + methodName + "; Exception type - " + exceptionType + ".");
    }
}
