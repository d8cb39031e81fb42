/*
 * Bytes that frame STEP messages: a frame start, end and acknowledgment bytes for frames 0 and 1,
 * protocol-error and refusal answers, a last-answer mark and a wake-up byte.
 */
package cz.pellero.communication.step;

/**
 * Třída s kontrolními znaky komunikačního protokolu STEP.
 */
public class ControlCharacters {
    public static final byte LAST_ANSWER =      (byte) 0xe8;
    public static final byte START_OF_FRAME =   (byte) 0xd1;
    public static final byte FRAME0_END =       (byte) 0x9a;
    public static final byte FRAME1_END =       (byte) 0xa3;
    public static final byte FRAME0_OK =        (byte) 0xae;
    public static final byte FRAME1_OK =        (byte) 0x97;
    public static final byte PROTOCOL_ERROR =   (byte) 0xdc;
    public static final byte NOT_ACCEPTED =     (byte) 0xe5;
    public static final byte WAKE_UP =          (byte) 0xff;
}
