/*
 * Frame that counts as valid only when its payload has at least two bytes.
 */
package cz.pellero.communication;

public class FrameTCR4 extends Frame {
    
    public FrameTCR4(byte[] frame) {
        super(frame);
    }

    public boolean isValid() {
        return data.length > 1;
    }
}
