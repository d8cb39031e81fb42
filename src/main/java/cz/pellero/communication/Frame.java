/*
 * Splits a raw byte array into a channel taken from the top two bits of the first byte, a payload
 * of the bytes between first and last, and a trailing CRC byte, then renders them as text.
 */
package cz.pellero.communication;

import cz.pellero.utility.ByteFormatter;

import java.util.Arrays;

public class Frame {
    protected int channel;
    protected byte[] data;
    protected byte CRC;
    
    public Frame(byte[] frame) {
        // Masks bits 7 and 6 then shifts, so a first byte of 0x80 gives channel 2.
        channel = (0xC0 & frame[0]) >> 6;
        data = Arrays.copyOfRange(frame, 1, frame.length - 1);
        CRC = frame[frame.length - 1];
    }

    public int getChannel() {
        return channel;
    }
    
    public byte[] getData() {
        return data;
    }
    
    public byte getCRC() {
        return CRC;
    }
    
    @Override
    public String toString() {
        String result = new String();
        result += "Channel: " + channel + '\n';
        result += "Length: " + data.length + '\n';
        result += ByteFormatter.arrayToString(data) + '\n';
        result += "CRC: " + String.format("%02X", CRC) + " " + ByteFormatter.toBinary(CRC);
        return result;
    }
}
