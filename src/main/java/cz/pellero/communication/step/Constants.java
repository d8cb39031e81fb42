package cz.pellero.communication.step;

/**
 * Třída pro udržování konstant.
 */
public class Constants {
    /** Konstanta s hodnotou XOR pro konec rámce. */
    public static final byte FRAME_END_XOR = (byte) 0x39;
    /** Konstanta definující maximální velikost dat. */
    public static final byte STEP_MAXIMUM_DATA_LENGTH = 29;
}
