package cz.pellero.communication;

import cz.pellero.communication.serial.SerialPort;
import cz.pellero.communication.serial.SerialPortException;
import cz.pellero.communication.step.Constants;
import cz.pellero.communication.step.ControlCharacters;
import cz.pellero.utility.CRC8;
import cz.pellero.utility.logging.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Communication dispatcher decide to which central unit connect to and 
 * returns object for appropriate version of communication protocol.
 */
public class CommunicationDispatcher {

    /**
     * The same port instance is passed on to the returned Communication object.
     */
    SerialPort port;
    
    private byte lastFrameEnd = ControlCharacters.FRAME1_END;

    /**
     * Initializes new instance of communication dispatcher.
     * @param port selected port
     * @throws SerialPortException
     * @throws Exception 
     */
    public CommunicationDispatcher(SerialPort port) throws SerialPortException, Exception {
        this.port = port;
        
        boolean success = false;

        // Up to 10 write attempts, 50 ms apart, before giving up.
        for (int retry = 0; retry < 10; retry++) {
            try {
                this.port.writeBytes(new byte[]{ControlCharacters.WAKE_UP, ControlCharacters.START_OF_FRAME, getFrameEnd()});
                success = true;
                break;
            } catch (SerialPortException exception) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, exception);
                Thread.sleep(50);
            }
        }
        if (!success) {
            throw new Exception("Can't connect to the central unit.");
        }
        success = false;
        
        for(int attempt = 0; attempt < 10; attempt++) {
            try {
                byte[] result = readFromCOM(1);
                // result always holds at least one byte, and only its last byte is checked.
                if(result[result.length - 1] == ControlCharacters.FRAME0_OK) {
                    success = true;
                    break;
                }
            } catch (SerialPortException exception) {
                Logger.getLogger(getClass().getName()).log(Level.DEBUG, null, exception);
            }
            Thread.sleep(50);
        }
        if(!success) {
            throw new Exception("Can't connect to the central unit.");
        }
    }
    
    /**
     * Return end of frame character: EFA or EFB
     * @return end of frame
     */
    private byte getFrameEnd() {
        // The toggle is a side effect. Every call flips lastFrameEnd, so two consecutive frames
        // always end with different end characters. Building a frame without sending it shifts the
        // alternation for every later frame.
        return lastFrameEnd ^= Constants.FRAME_END_XOR;  // switching between 0xA3 and 0x9A
    }
    
    /**
     * Wrapper for readFromCOM(int, int): 
     * In the COM port buffer is supposed to be to many bytes then {numberOfBytes}.
     * Max. time to receive {numberOfBytes} is 50 milliseconds.
     * @param numberOfBytes number of bytes to be read from COM port.
     * @return array of read bytes
     * @throws SerialPortException 
     */
    private byte[] readFromCOM(int numberOfBytes) throws SerialPortException {
        return readFromCOM(numberOfBytes, 50);
    }

    /**
     * In the COM port buffer is supposed to be to many bytes then {numberOfBytes}.
     * @param numberOfBytes number of bytes to be read from COM port.
     * @param timeout max. time to receive {numberOfBytes}
     * @return array of read bytes
     * @throws SerialPortException 
     */
    private byte[] readFromCOM(int numberOfBytes, int timeout) throws SerialPortException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        long firstNullTime = -1;

        // Whole chunks from readBytes are appended, so more bytes than requested can be returned.
        // The timeout measures one gap without data, restarting whenever data arrives, and does
        // not cover the whole read.
        while (numberOfBytes > 0) {
            byte[] result = port.readBytes();
            if (result == null) {
                if (firstNullTime == -1) {
                    firstNullTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - firstNullTime > timeout) {
                        throw new SerialPortException(port.getName(), "readFromCOM()", "Port busy");
                    }
                }
                continue;
            }
            firstNullTime = -1;
            try {
                buffer.write(result);
            } catch (IOException exception) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, exception);
            }
            numberOfBytes -= result.length;
        }
        return buffer.toByteArray();
    }
    
    /**
     * Wrapper for readUntilOK(int):
     * Max. time to receive each byte is 50 milliseconds.
     * @return array of read bytes
     * @throws SerialPortException
     * @throws IOException 
     */
    private byte[] readUntilOK() throws SerialPortException, IOException {
        return readUntilOK(50);
    }
    
    /**
     * Read from the COM port until OKx byte received.
     * @param timeout max. time to receive each byte
     * @return array of read bytes
     * @throws SerialPortException
     * @throws IOException 
     */
    private byte[] readUntilOK(int timeout) throws SerialPortException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] result;
        do {
            result = readFromCOM(1, timeout);
            buffer.write(result);
        } while(result[result.length - 1] != ControlCharacters.FRAME0_OK && result[result.length - 1] != ControlCharacters.FRAME1_OK);
        return buffer.toByteArray();
    }

    /**
     * Converts level 4 frame (used in application) to level 2 frame.
     * @param channel Radio module channel.
     * @param data Frame body.
     * @return 7-bit frame ready to be send directly to the central unit.
     * @throws Exception thrown if {channel} is not valid
     */
    private byte[] convertLevel4FrameToLevel2(int channel, byte[] data) throws Exception {
        if (channel < 0 || channel > 3) {
            throw new Exception("Only channels 0, 1, 2 and 3 are supported.");
        }
        byte[] dataBlock = new byte[data.length + 2];
        // The channel goes in the top two bits and the length in the low six. data.length is
        // assumed to fit in 6 bits.
        dataBlock[0] = (byte) ((channel << 6) | data.length);  // DLC and channel
        for (int i = 0; i < data.length; i++) {  // data bytes
            dataBlock[i + 1] = data[i];
        }
        // The CRC covers the DLC/channel byte and the data bytes, and is stored as the last byte.
        dataBlock[dataBlock.length - 1] = CRC8.generate(Arrays.copyOf(dataBlock, data.length + 1));
        // One byte is added for each started group of 8 output positions to carry the high bits.
        // For example, 3 data bytes give a 5-byte dataBlock (DLC, 3 data, CRC), so 5 + ceil(5/8) =
        // 6, and the whole frame is 2 + 6 + 1 = 9 bytes.
        int convertedDataBlockLength = dataBlock.length + (int) Math.ceil(dataBlock.length / 8.0);
        byte[] result = new byte[2 + convertedDataBlockLength + 1];
        result[0] = ControlCharacters.WAKE_UP;  // SO0
        result[1] = ControlCharacters.START_OF_FRAME;  // SO1
        // Position 0 of each 8-byte group collects bit 7 of the bytes at offsets 1..7. Offset k
        // shifts 0x80 right by 8 - k, so offset 1 lands in bit 0 and offset 7 in bit 6. All output
        // bytes therefore keep bit 7 clear.
        for (int i = 0; i < convertedDataBlockLength; i++) {

            // Position of data byte in result frame
            int dataBodyPosition = i + 2;  // SO0, SO1

            // Position of original data byte in dataBlock
            int dataBlockPosition = i - (int) Math.ceil(i / 8.0);

            // Position of 8'th bit in 8-byte block in result frame
            int mostSignificantBitIndex = (int) Math.floor(i / 8.0) * 8 + 2;  // SO0, SO1

            // Position of most significant bit in mostSignificantBitIndex
            int mostSignificantBitPosition = 8 - (i % 8);

            // Every 8th byte holds the most significant bits of the following bytes
            if (i % 8 != 0) {
                // Bit 7 from original byte is added to it's position in mostSignificantBit
                result[mostSignificantBitIndex] |= (byte) ((dataBlock[dataBlockPosition] & 0x80) >> mostSignificantBitPosition);

                // Rest of byte at it's origin position, but bit 7 is ingored
                result[dataBodyPosition] = (byte) (dataBlock[dataBlockPosition] & 0x7F);
            }
        }
        // Consumes one frame-end toggle, so each converted frame must actually be sent.
        result[result.length - 1] = getFrameEnd();
        return result;
    }

    /**
     * Converts level 2 frame to level 4 frame.
     * @param frame Frame received directly from the central unit.
     * @return 8-bit frame ready to be used in application.
     * @throws Exception thrown if the {frame} is invalid.
     */
    private static byte[] convertLevel2FrameToLevel4(byte[] frame) throws Exception {
        int start = 0;
        
        // Protocol error byte
        if (frame[start] == ControlCharacters.PROTOCOL_ERROR) {
            throw new Exception("Protocol error.");
        } 
        
        // Skip SO0.
        if(frame[start] == ControlCharacters.WAKE_UP) {
            start++;
        }
        
        // SO1
        if(frame[start++] != ControlCharacters.START_OF_FRAME) {
            throw new Exception("Frame without SOF.");
        }
        
        // EFx/OKx
        if (frame[frame.length - 1] != ControlCharacters.FRAME0_END && frame[frame.length - 1] != ControlCharacters.FRAME1_END &&
                frame[frame.length-1] != ControlCharacters.FRAME0_OK && frame[frame.length-1] != ControlCharacters.FRAME1_OK) {
            throw new Exception("Frame without EFx/OKx.");
        }
        int bodyLength = frame.length - start - 1;
        // bodyLength excludes SO1 and the trailing EFx/OKx. For example, a 6-byte body yields 6 -
        // ceil(6/8) = 5 bytes.
        int finalLength = bodyLength - (int) Math.ceil(bodyLength / 8.0);  // skip MBx
        
        byte[] result = new byte[finalLength];
        
        for (int i = start; i < frame.length - 1; i++) {
            if ((frame[i] & 0x80) == 0x80) {
                throw new Exception("Data byte starting with 1.");
            } else {

                // Position of original byte in result frame
                int dataBodyPosition = i - start;

                // Position of mostSignificantBit
                int mostSignificantBitIndex = (dataBodyPosition / 8) * 8 + start;

                // Position of most significant bit in mostSignificantBitIndex
                int mostSignificantBitPosition = 8 - (dataBodyPosition % 8);

                // Offsets that are multiples of 8 are MSB bytes. They are only read through
                // mostSignificantBitIndex.
                if (dataBodyPosition % 8 != 0) {
                    // Move one bit from mostSignificantByte to it's position
                    byte mostSignificantBitMask = (byte) ((frame[mostSignificantBitIndex] << mostSignificantBitPosition) & 0x80);
                    // Drops one MSB position per started group. For example, body position 1 maps
                    // to result 0, and position 9 maps to result 7.
                    result[dataBodyPosition - (int) Math.ceil(dataBodyPosition / 8.0)] = (byte) (mostSignificantBitMask | frame[i]);
                }
            }
        }

        // The last decoded byte must equal the CRC8 of all preceding bytes. A body of one byte
        // leaves result empty, and this index throws ArrayIndexOutOfBoundsException.
        if (result[result.length - 1] != CRC8.generate(Arrays.copyOfRange(result, 0, result.length - 1))) {
            throw new Exception("Corrupted data (CRC8 mismatch).");
        }

        return result;
    }

    /**
     * Send request for identify LLR to find out what version of communication
     * protocol should be used to communicate with central unit. In case of
     * success instance of communication protocol is returned, else 
     * null is returned.
     * @return instance of communication protocol
     * @throws SerialPortException
     * @throws Exception 
     */
    public Communication getCommunication() throws SerialPortException, Exception {
        port.writeBytes(convertLevel4FrameToLevel2(1, new byte[]{(byte) 0xC1, 0x00, 0x00}));
        byte[] result = readUntilOK();
        byte[] convertedFrame = convertLevel2FrameToLevel4(result);
        Frame zeroAddressFrame = new Frame(convertedFrame);
        // 3 data bytes starting with 0x85 select TCR3. 2 data bytes whose first is not 0x01 select
        // TCR4.
        if(zeroAddressFrame.getData().length == 3 && zeroAddressFrame.getData()[0] == (byte)0x85) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "Selected TCR3 central unit.");
            return new CommunicationTCR3(port);
        } else if(zeroAddressFrame.getData().length == 2 && zeroAddressFrame.getData()[0] != 0x01) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "Selected TCR4 central unit.");
            return new CommunicationTCR4(port);
        } else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can't decide to which central unit we're connecting to.");
            // Callers must handle null when neither rule matches.
            return null;
        }
    }
}
