package cz.pellero.communication;

import cz.pellero.communication.eeprom.Address;
import cz.pellero.communication.eeprom.GetRecordsStatusListener;
import cz.pellero.communication.eeprom.MapEEPROMStatusListener;
import cz.pellero.communication.eeprom.Position;
import cz.pellero.communication.eeprom.RecordLengthTCR3;
import cz.pellero.communication.eeprom.SpectrumRecord;
import cz.pellero.communication.serial.SerialPort;
import cz.pellero.communication.serial.SerialPortException;
import cz.pellero.model.radon.Record;
import cz.pellero.utility.CRC8;
import cz.pellero.utility.logging.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Implements communication protocol TCR3 over a serial port.
 * <pre>
 * Level 4 frame: [channel &lt;&lt; 6 | data length] [data ...] [CRC8]
 * Level 2 frame: WAKE_UP SOF [encoded level 4 frame] EFx
 * </pre>
 * In the level 2 frame every data byte has its highest bit cleared. The
 * highest bits of seven consecutive bytes are collected in the byte which
 * precedes them.
 *
 * @see Communication
 * @see Position
 */
public final class CommunicationTCR3 implements Communication {

    /**
     * SerialPort for the USB slave device.
     */
    SerialPort port;
    /**
     * Last position within the TRC3 EEPROM.
     */
    private Position EEPROM = new Position();

    public static final byte LAST_ANSWER = (byte) 0xE8;
    /**
     * Start of Frame.
     */
    public static final byte START_OF_FRAME = (byte) 0xD1;
    /**
     * Frame end 0.
     */
    public static final byte FRAME0_END = (byte) 0x9A;
    /**
     * Frame end 1.
     */
    public static final byte FRAME1_END = (byte) 0xA3;
    /**
     * Frame 0 ok.
     */
    public static final byte FRAME0_OK = (byte) 0xAE;
    /**
     * Frame 1 ok.
     */
    public static final byte FRAME1_OK = (byte) 0x97;
    /**
     * Protocol error.
     */
    public static final byte PROTOCOL_ERROR = (byte) 0xDC;
    /**
     * Not accepted.
     */
    public static final byte NOT_ACCEPTED = (byte) 0xE5;
    /**
     * Wake up byte.
     */
    public static final byte WAKE_UP = (byte) 0xFF;
    /**
     * XOR mask which alternates the frame end byte.
     */
    public static final byte FRAME_END_XOR = (byte) 0x39;
    /**
     * frame end flag
     */
    private byte lastFrameEnd = FRAME1_END;
    /**
     * HW_PROFILE_3: Total EEPROM size
     */
    public static final int EEMAXLEN = 0x020000;
    /**
     * HW_PROFILE_3: Steps: 1 Address + 26 Data + 2 CRC16 bytes
     */
    public static final byte STEP_MAX_DATA_LENGTH = 29;
    /**
     * HW_PROFILE_3: Steps from 0 to 26214
     */
    public static final int EEMAXBLK = 26215;

    /**
     * Creates a TCR3 object from the serial port. Writes the wake up byte, SOF
     * and frame end (up to 10 attempts), then waits for the FRAME0_OK answer.
     * Throws exception if no FRAME0_OK could be read.
     *
     * @throws SerialPortException
     * @throws Exception
     * @param port SerialPort for the USB slave device.
     */
    public CommunicationTCR3(SerialPort port) throws SerialPortException, Exception {
        this.port = port;

        boolean success = false;

        // write module border
        for (int i = 0; i < 10; i++) {
            try {
                // The frame end is taken anew on each attempt, so a retry after a failed write
                // sends the other end byte.
                port.writeBytes(new byte[]{WAKE_UP, START_OF_FRAME, getFrameEnd()});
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

        // wait for end of frame
        success = false;
        // Up to ten reads, each giving up after 50 ms without data; those timeouts are only logged
        // at DEBUG.
        for (int i = 0; i < 10; i++) {
            try {
                byte[] result = readFromCOM(1);
                // Only the last byte of each chunk is compared; the empty frame ended with
                // FRAME0_END expects FRAME0_OK.
                if (result[result.length - 1] == FRAME0_OK) {
                    success = true;
                    break;
                }
            } catch (SerialPortException exception) {
                Logger.getLogger(getClass().getName()).log(Level.DEBUG, null, exception);
            }
        }
        if (!success) {
            throw new Exception("Can't connect to the central unit.");
        }
    }

    /**
     * Alternates end flag. The first call returns FRAME0_END.
     *
     * @return Frame end constant
     * @see CommunicationTCR3#FRAME1_END
     * @see CommunicationTCR3#FRAME0_END
     */
    private byte getFrameEnd() {
        // XOR with 0x39 toggles between FRAME1_END and FRAME0_END: 0xA3 ^ 0x39 = 0x9A.
        lastFrameEnd ^= FRAME_END_XOR;
        return lastFrameEnd;
    }

    /**
     * SerialPort getter.
     *
     * @return The serial port.
     */
    @Override
    public SerialPort getSerialPort() {
        return port;
    }

    /**
     * Read the defined number of bytes from port.
     *
     * @param numberOfBytes Number of bytes to read.
     * @return Array of bytes obtained from port.
     * @throws SerialPortException
     *
     * @see SerialPortException
     * @see CommunicationTCR3#readFromCOM(int, int)
     */
    public byte[] readFromCOM(int numberOfBytes) throws SerialPortException {
        return readFromCOM(numberOfBytes, 50);
    }

    /**
     * Read the defined number of bytes from port (waiting for until timeout).
     *
     * @param numberOfBytes Number of bytes to read.
     * @param timeout Timeout to wait for reading of all bytes.
     * @return Array of bytes obtained from port.
     * @throws SerialPortException Port was unable to read all data within the
     * timeout.
     */
    public byte[] readFromCOM(int numberOfBytes, int timeout) throws SerialPortException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        long firstNullTime = -1;
        // Whole chunks are appended, so the result can be longer than numberOfBytes; zero or less
        // returns an empty array without reading.
        while (numberOfBytes > 0) {
            byte[] result = port.readBytes();
            if (result == null) {
                if (firstNullTime == -1) {
                    firstNullTime = System.currentTimeMillis();
                } else {
                    // The timeout runs only across consecutive empty reads; any data restarts it,
                    // so there is no overall deadline.
                    if (System.currentTimeMillis() - firstNullTime > timeout) {
                        throw new SerialPortException(port.getName(), "readFromCOM()", "Port busy");
                    }
                }
                continue;
            } else {
                firstNullTime = -1;
            }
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
     * Removes first bit (highest 7th bit) in byte. This means negative numbers
     * are transformed to positive.
     *
     * @param b Modified byte.
     * @return Modified byte.
     */
    private byte removeGAPFlag(byte b) {
        return (byte) (b & 0x7F);
    }

    /**
     * Sets the pointer to first record in EEPROM. Reads the byte stored at
     * address zero, which points to the first record, then reads the header of
     * that record and stores its address and lengths as the current EEPROM
     * position.
     *
     * @throws SerialPortException Unable to write/read to/from port.
     * @throws Exception Protocol or communication exception
     * @see Position
     * @see Position#length
     * @see Position#lengthPrevious
     */
    public void setPointerToFirstRecordInEEPROM() throws SerialPortException, Exception {

        // Read one byte at the address 0x0000.
        port.writeBytes(convertLevel4FrameToLevel2(1, new byte[]{(byte) 0xC0, (byte) 0x00, (byte) 0x00}));
        byte[] result = readFromCOM(7);

        byte[] convertedFrame = convertLevel2FrameToLevel4(result);

        Frame zeroAddressFrame = new Frame(convertedFrame);
        if (zeroAddressFrame.getData()[0] != (byte) 0x85) {
            // ERROR: Frame does not start with 0x85.
            throw new Exception("Error: Frame does not start with 0x85.");
        }
        // The byte at address 0 is the low byte of the first record's address; the high byte is
        // taken as zero.
        Address address = new Address((byte) 0, zeroAddressFrame.getData()[1]);
        // One byte back, a single two-byte read (header 0xC1) returns the previous record's
        // trailing length and this record's length.
        address.decrease(1);

        port.writeBytes(convertLevel4FrameToLevel2(1, new byte[]{(byte) 0xC1, address.toBytes()[0], address.toBytes()[1]}));
        address.increase(1);
        result = readFromCOM(8);

        convertedFrame = convertLevel2FrameToLevel4(result);
        Frame headerFrame = new Frame(convertedFrame);
        // The position points at the record's length byte; lengthPrevious is the byte just before
        // it.
        EEPROM.address = address;
        EEPROM.lengthPrevious = headerFrame.getData()[1];
        EEPROM.length = headerFrame.getData()[2];
    }

    /**
     * Reads RSSI.
     *
     * @param meshID Mesh ID
     * @return Return value
     * @throws SerialPortException
     * @throws Exception
     */
    @Override
    public byte readRSSI(byte meshID) throws SerialPortException, Exception {

        port.writeBytes(convertLevel4FrameToLevel2(2, new byte[]{(byte) 0x80, meshID, (byte) 0x50, (byte) 0xC3}));
        // Consumes the answer to the request before the module's data are polled.
        readFromCOM(6);

        Frame frame;
        byte count;
        do {
            frame = readAllDataFromIQRF();
            count = (byte) (frame.getData()[1] & 63);
        } while (count != 2);
        // data[3] is compared unsigned; 240 and above is reported as an error.
        if ((frame.getData()[3] & 0xFF) < 240) {
            return (byte) (frame.getData()[2] & 127);
        }
        throw new Exception("RSSI Error: " + frame.getData()[3]);
    }

    /**
     * Reads all data from the port and writes them to buffer until is one of
     * read data equals FRAME0_OK or FRAME1_OK byte; then stops.
     *
     * @return Array with all data bytes from port.
     * @throws SerialPortException Unable to read from port.
     * @throws IOException Buffer problems.
     * @see ByteArrayOutputStream
     * @see #FRAME1_OK
     * @see #FRAME0_OK
     */
    byte[] readUntilOK() throws SerialPortException, IOException {
        return readUntilOK(50);
    }

    byte[] readUntilOK(int timeout) throws SerialPortException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] result;
        do {
            result = readFromCOM(1, timeout);
            buffer.write(result);

        } while (result[result.length - 1] != FRAME0_OK && result[result.length - 1] != FRAME1_OK);
        return buffer.toByteArray();
    }

    /**
     * Reads all data from the port until first real data arrives.
     *
     * @return All data from the port.
     * @throws SerialPortException Unable to read/write to/from port.
     * @throws Exception Protocol error
     */
    public Frame readAllDataFromIQRF() throws SerialPortException, Exception {
        Frame frame = null;
        byte[] convertedFrame;
        do {
            Thread.sleep(50);

            port.writeBytes(convertLevel4FrameToLevel2(2, new byte[]{(byte) 0xC0}));
            byte[] result = readUntilOK(2500);
            convertedFrame = convertLevel2FrameToLevel4(result);
            frame = new Frame(convertedFrame);
            if (frame.getData()[0] != (byte) 0x85) {
                throw new Exception();
            }
        } while ((convertedFrame[2] & 0x80) == 128 || (convertedFrame[2] & 0x40) != 64);

        // The low six bits give the count; 0 and 63 are rejected.
        byte count = (byte) (convertedFrame[2] & 0x3F);
        if (count == 0) {
            throw new Exception();
        } else if (count == 63) {
            throw new Exception();
        }
        return frame;
    }

    /**
     * Gets list of all mesh of IQRF modules.
     *
     * @return List of all mesh ID.
     * @throws SerialPortException Unable to read/write to/from port.
     * @throws Exception Protocol error
     */
    @Override
    public byte[] getAllMeshAddresses() throws SerialPortException, Exception {
        port.writeBytes(convertLevel4FrameToLevel2(2, new byte[]{(byte) 0x80, (byte) 0x00, (byte) 0xA0, (byte) 0xB1}));

        readUntilOK();

        Frame frame = readAllDataFromIQRF();
        // The size comes from data[3]; more set bits than that throw
        // ArrayIndexOutOfBoundsException, fewer leave zeros at the end.
        byte[] result = new byte[frame.getData()[3]];
        int bitmap = (frame.getData()[4] & 0xFF) + ((frame.getData()[5] & 0xFF) << 8) + ((frame.getData()[6] & 0xFF) << 16);

        // Bit 0 is dropped, then bits for IDs 1..16 are tested and higher bits ignored. Example:
        // bytes 0x06 0x00 0x00 leave 3 after the shift, so IDs 1 and 2.
        bitmap = bitmap >> 1;
        int maska = 0x1;
        int resultIndex = 0;
        for (int i = 0; i < 16; i++) {
            if ((bitmap & maska) == maska) {
                result[resultIndex++] = (byte) (i + 1);
            }
            maska = maska << 1;
        }
        return result;
    }

    /**
     * Reads data from the EEPROM starting at the given address. Data are read
     * in blocks of at most 28 bytes; reading past the end of the EEPROM
     * continues at address 1.
     *
     * @param address Address of the first byte.
     * @param length Number of bytes to read (the GAP flag is ignored).
     * @return Data read from the EEPROM.
     * @throws SerialPortException Unable to read/write to/from port.
     * @throws Exception Protocol error
     */
    public byte[] readFromEEPROM(Address address, int length) throws SerialPortException, Exception {
        // The loop advances its own Address; the pointer move methods rely on the argument still
        // pointing at the start after the call.
        address = new Address(address);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // The length is taken as a byte without the GAP flag, so 0..127; larger values keep only
        // their low seven bits.
        byte lengthLeft = removeGAPFlag((byte) length);
        while (lengthLeft > 0) {
            byte currentLength = 28;

            if (currentLength > lengthLeft) {
                currentLength = lengthLeft;
            }
            // A block never crosses the end of the EEPROM; it is cut to end exactly at EEMAXLEN
            // and the rest is read after the wrap.
            if ((address.toInteger() + currentLength) > EEMAXLEN) { // maximum EEPROM address
                currentLength = (byte) (EEMAXLEN - address.toInteger());
            }

            // The low five bits carry the block length minus one, 0..27 for 1..28 bytes.
            byte header = (byte) (0xC0 | (currentLength - 1));

            // Only two address bytes follow, so address bit 16 travels in header bit 0x20;
            // EEMAXLEN 0x20000 needs 17 bits.
            if ((address.toInteger() & 0x10000) == 0x10000) {
                header |= 0x20;
            }

            port.writeBytes(convertLevel4FrameToLevel2(1, new byte[]{header, address.toBytes()[0], address.toBytes()[1]}));

            int dataBlockLength = 2 + currentLength + 1; // 2 = [Address]
            int numberOfMostSignificantBitBytes = (int) Math.ceil(dataBlockLength / 7.0);

            // Expected bytes are SOF, the encoded block with its collectors, and the end byte.
            // Example: 28 data bytes give 31 + ceil(31/7) = 5 collectors, 38 bytes in all; one
            // byte gives 1 + 4 + 1 + 1 = 7, as read in setPointerToFirstRecordInEEPROM.
            byte[] result = readFromCOM(1 + dataBlockLength + numberOfMostSignificantBitBytes + 1);

            Frame frame = new Frame(convertLevel2FrameToLevel4(result));
            // The first data byte of each response is skipped; only EEPROM contents are collected.
            buffer.write(frame.getData(), 1, frame.getData().length - 1);
            address.increase(currentLength);
            // Wrapping goes to address 1, not 0, because address 0 holds the pointer to the first
            // record.
            if (address.toInteger() >= EEMAXLEN) {
                address = new Address(1);
            }
            lengthLeft -= currentLength;
        }

        return buffer.toByteArray();
    }

    /**
     * Converts 4 bytes to Integer. This function uses 4 bytes from byte array
     * to convert them into Integer.
     *
     * @param data Data where function looks for four consecutive bytes.
     * @param offset Offset of the first four consecutive bytes in the data
     * array.
     * @return Integer.
     */
    private static int fourBytesToInteger(byte[] data, int offset) {
        int result = 0;
        // Big-endian; a top byte of 0x80 or more yields a negative int.
        result += (data[offset + 0] & 0x000000FF) << 24;
        result += (data[offset + 1] & 0x000000FF) << 16;
        result += (data[offset + 2] & 0x000000FF) << 8;
        result += (data[offset + 3] & 0x000000FF);
        return result;
    }

    /**
     * Converts 2 bytes to Integer. This function uses 2 bytes from byte array
     * to convert them into Integer.
     *
     * @param data Data where function looks for two consecutive bytes.
     * @param offset Offset of the first two consecutive bytes in the data array.
     * @return Integer.
     */
    private static int twoBytesToInteger(byte[] data, int offset) {
        int result = 0;
        result += (data[offset + 0] & 0x000000FF) << 8;
        result += data[offset + 1] & 0x000000FF;
        return result;
    }

    /**
     * Converts Short Float (SEX) to unsigned Integer.
     *
     * @param high
     * @param low
     * @return The SEX converted to unsigned Interger
     */
    public int convertSEXToUnsignedInteger(byte high, byte low) {
        int sex = ((high & 0xFF) << 8) + (low & 0xFF);
        if ((sex & 0x8000) == 0) {
            return sex;
        } else {
            // Bit 15 set: four exponent bits plus 4, and eleven mantissa bits with an implicit bit
            // 0x800. Example: 0x8000 gives 0x800 << 4 = 32768, right after the plain maximum
            // 32767; 0xFFFF gives 0xFFF << 19 = 2146959360, still a positive int.
            int exp = ((sex >> 11) & 0xF) + 4;
            int ul = sex & 0x7FF | 0x800;
            while (exp-- != 0) {
                ul <<= 1;
            }
            return ul;
        }
    }

    /**
     * Reads data defined in the EEPROM record position.
     *
     * @param position Position of the record in the EEPROM.
     * @return Data from the record.
     * @throws SerialPortException Unable to read/write to/from port.
     * @throws Exception Protocol error
     * @see Position
     */
    public byte[] readEEPROMRecord(Position position) throws SerialPortException, Exception {
        Address address = new Address(position.address) {
            {
                increase(1); // Skip length of previous record (for checking validity).
            }
        };
        return readFromEEPROM(address, position.length);
    }

    /**
     * Converts Stupka time to UNIX time.
     *
     * @param stupka
     * @return Date
     */
    Date stupkaToDate(int stupka) {
        // Seconds after an offset of 946677600 s from the UNIX epoch, turned into milliseconds;
        // long arithmetic keeps the product from overflowing int. A value with the top bit set
        // arrives negative and gives a time before the offset.
        return new Date((946677600L + stupka) * 1000);
    }

    /**
     * Reads data from last position within the EEPROM.
     *
     * @return Data from last position within the EEPROM.
     * @throws SerialPortException
     * @throws Exception
     */
    public byte[] readCurrentEEPROMRecord() throws SerialPortException, Exception {
        return readEEPROMRecord(EEPROM);
    }

    /**
     * Reads data from defined position within the EEPROM as the radon record.
     *
     * @param position Position within the EEPROM from where function read.
     * @return Radon record.
     * @throws SerialPortException
     * @throws Exception
     * @see AbstractMap.SimpleEntry
     * @see Position
     */
    public Map.Entry<Byte, Record> readRadonEEPROMRecord(Position position) throws SerialPortException, Exception {
        // The length is compared as stored, GAP flag included.
        if (position.length != RecordLengthTCR3.RADON) {
            throw new Exception("Not reading a radon record (length mismatch).");
        }

        final byte[] data = readEEPROMRecord(position);

        Record record = new Record() {
            {
                setTime(stupkaToDate(fourBytesToInteger(data, 1)));
                setTemperature(data[7]);
                setHumidity(data[8] & 0x7F);
                setHighVoltage(data[17]);
            }
        };

        // Bit 7 of data[8] selects SEX encoding for radon and summations; its low seven bits are
        // the humidity.
        if (((data[8] & 0xFF) & 0x80) != 0) { // SEX values
            record.setRadon(convertSEXToUnsignedInteger(data[5], data[6]));
            record.setSummation(1, convertSEXToUnsignedInteger(data[9], data[10]));
            record.setSummation(2, convertSEXToUnsignedInteger(data[11], data[12]));
            record.setSummation(3, convertSEXToUnsignedInteger(data[13], data[14]));
            record.setSummation(4, convertSEXToUnsignedInteger(data[15], data[16]));
        } else {
            record.setRadon(twoBytesToInteger(data, 5));
            record.setSummation(1, twoBytesToInteger(data, 9));
            record.setSummation(2, twoBytesToInteger(data, 11));
            record.setSummation(3, twoBytesToInteger(data, 13));
            record.setSummation(4, twoBytesToInteger(data, 15));
        }
        // The key is data[0] + 1 as a byte, so 127 wraps to -128.
        return new AbstractMap.SimpleEntry<>((byte) (data[0] + 1), record);
    }

    /**
     * Reads data from defined position within the EEPROM as the spectrum
     * record.
     *
     * @param position Position within the EEPROM from where function read.
     * @return Spectrum record.
     * @throws SerialPortException
     * @throws Exception
     * @see Position
     */
    public SpectrumRecord readSpectrumEEPROMRecord(Position position) throws SerialPortException, Exception {
        if (position.length != RecordLengthTCR3.SPECTRUM) {
            throw new Exception("Not reading a spectrum record (length mismatch).");
        }

        final byte[] data = readEEPROMRecord(position);

        int[] spectrum = new int[96];
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = (data[i + 1] & 0xFF);
        }
        // Unsigned here, so probe IDs range over 1..256.
        return new SpectrumRecord((data[0] & 0xFF) + 1, spectrum);
    }

    /**
     * ** HW_PROFILE_3 function **** Finds positions of all records within the
     * EEPROM memory. Starting at the first record it moves forward until a
     * record length with the GAP flag is found, then moves backward from the
     * starting record until a previous record length with the GAP flag is
     * found.
     *
     * @param listener Listener which handles the map status. The listener
     * could be null.
     * @return Positions of all found records.
     * @throws SerialPortException
     * @throws Exception
     * @see Position
     */
    public Position[] mapEEPROM(MapEEPROMStatusListener listener) throws SerialPortException, Exception {
        Position[] EEPROMMap = new Position[EEMAXBLK];

        // Records found moving forward fill the array from its end downwards, so the furthest one
        // gets the lowest index.
        int mapIndex = EEMAXBLK - 1;
        setPointerToFirstRecordInEEPROM();
        int lastRecordIndex;

        while (true) {
            // The move methods change EEPROM and its address in place, so every entry must be kept
            // apart from them.
            EEPROMMap[mapIndex] = new Position(EEPROM);
            if (listener != null) {
                listener.increaseScanningCounter();
                switch (EEPROMMap[mapIndex].length) {
                    case RecordLengthTCR3.RADON:
                        listener.increaseNumberOfRadonRecords();
                        break;
                    case RecordLengthTCR3.SPECTRUM:
                        listener.increaseNumberOfSpectrumRecords();
                        break;
                }
            }

            // A GAP flag in the length marks the last record forward; mapIndex 0 means the array
            // is full.
            if ((EEPROM.length & 0x80) == 128 || mapIndex == 0) {
                lastRecordIndex = 0;
                while (mapIndex < EEMAXBLK) {
                    // Shifts the forward run to the front. Example: the start record and two more
                    // forward sit at 26214, 26213, 26212; they move to 0, 1, 2 and lastRecordIndex
                    // ends at 2, the start record.
                    EEPROMMap[lastRecordIndex++] = EEPROMMap[mapIndex++];
                }
                lastRecordIndex--;
                // The backward walk must begin at the start record, not at the furthest forward
                // one where EEPROM stands now.
                EEPROM = new Position(EEPROMMap[lastRecordIndex]);
                break;
            }

            moveEEPROMPointerForward();
            mapIndex--;
        }
        // A GAP flag in lengthPrevious marks the last record backward, and the bound keeps the
        // walk inside the array. The result runs in reverse of the forward order.
        while (lastRecordIndex < EEMAXBLK - 1 && (EEPROMMap[lastRecordIndex].lengthPrevious & 128) != 128) {
            moveEEPROMPointerBackward();
            EEPROMMap[++lastRecordIndex] = new Position(EEPROM);
            if (listener != null) {
                listener.increaseScanningCounter();
                switch (EEPROMMap[lastRecordIndex].length) {
                    case RecordLengthTCR3.RADON:
                        listener.increaseNumberOfRadonRecords();
                        break;
                    case RecordLengthTCR3.SPECTRUM:
                        listener.increaseNumberOfSpectrumRecords();
                        break;
                }
            }
        }

        if (listener != null) {
            listener.setScanningFinished(true);
        }

        // The index of the last entry becomes the count.
        lastRecordIndex++;

        Position[] trimmedEEPROMMap = new Position[lastRecordIndex];
        System.arraycopy(EEPROMMap, 0, trimmedEEPROMMap, 0, lastRecordIndex);

        return trimmedEEPROMMap;
    }

    /**
     * Gets all spectrum records in the EEPROM memory.
     *
     * @param mapListener Listener which handles the mapping status. The
     * listener could be null.
     * @param spectraListener Listener which handles the reading status. The
     * listener could be null.
     * @return Spectrum records grouped by probe ID.
     * @throws SerialPortException
     * @throws Exception
     * @see Position
     */
    @Override
    public Map<Integer, ArrayList<SpectrumRecord>> getSpectrumRecordsFromEEPROM(MapEEPROMStatusListener mapListener, GetRecordsStatusListener spectraListener) throws SerialPortException, Exception {
        Position[] EEPROMMap = mapEEPROM(mapListener);
        HashMap<Integer, ArrayList<SpectrumRecord>> spectrumRecords = new HashMap<>();

        for (int i = 0; i < EEPROMMap.length; i++) {
            Position position = EEPROMMap[i];
            if (position.length == RecordLengthTCR3.SPECTRUM) {
                if (spectraListener != null) {
                    spectraListener.increaseReadingCounter();
                }
                SpectrumRecord record = readSpectrumEEPROMRecord(position);
                if (!spectrumRecords.containsKey(record.getProbeID())) {
                    spectrumRecords.put(record.getProbeID(), new ArrayList<>());
                }
                spectrumRecords.get(record.getProbeID()).add(record);
            }
        }
        if (spectraListener != null) {
            spectraListener.setReadingFinished(true);
        }

        return spectrumRecords;
    }

    /**
     * Wrapper of
     * {@link #getRadonRecordsFromEEPROM(MapEEPROMStatusListener, GetRecordsStatusListener) }.
     *
     * @return Radon records grouped by probe ID.
     * @throws SerialPortException
     * @throws Exception
     * @see Position
     */
    public Map<Byte, ArrayList<Record>> getRadonRecordsFromEEPROM() throws SerialPortException, Exception {
        return getRadonRecordsFromEEPROM(null, null);
    }

    /**
     * Gets all radon records in the EEPROM memory.
     *
     * @param mapListener Listener which handles the mapping status. The
     * listener could be null.
     * @param radonListener Listener which handles the reading status. The
     * listener could be null.
     * @return Radon records grouped by probe ID.
     * @throws SerialPortException
     * @throws Exception
     * @see Position
     */
    @Override
    public Map<Byte, ArrayList<Record>> getRadonRecordsFromEEPROM(MapEEPROMStatusListener mapListener, GetRecordsStatusListener radonListener) throws SerialPortException, Exception {
        Position[] EEPROMMap = mapEEPROM(mapListener);
        HashMap<Byte, ArrayList<Record>> result = new HashMap<>();

        for (int i = 0; i < EEPROMMap.length; i++) {
            Position position = EEPROMMap[i];
            if (position.length == RecordLengthTCR3.RADON) { // it is a radon record
                if (radonListener != null) {
                    radonListener.increaseReadingCounter();
                }

                Map.Entry<Byte, Record> record = readRadonEEPROMRecord(position);
                if (!result.containsKey(record.getKey())) {
                    result.put(record.getKey(), new ArrayList<>());
                }
                result.get(record.getKey()).add(record.getValue());
            }
        }

        if (radonListener != null) {
            radonListener.setReadingFinished(true);
        }

        return result;
    }

    /**
     * Moves the EEPROM pointer to the previous record.
     *
     * @throws SerialPortException
     * @throws Exception
     * @see Position#lengthPrevious
     * @see Position#length
     * @see Position#address
     */
    public void moveEEPROMPointerBackward() throws SerialPortException, Exception {
        if (EEPROM.lengthPrevious == (byte) 0xFF) {
            throw new Exception("Moved to END.");
        }

        // Example: with lengthPrevious 20 at A, the previous record's length is at A-22, so
        // reading from A-23 gets the byte before it and that length together.
        EEPROM.address.decrease(removeGAPFlag(EEPROM.lengthPrevious) + 3);

        byte[] result;
        result = readFromEEPROM(EEPROM.address, 2);

        // result[1] is the previous record's leading length and must match the trailing copy
        // already known.
        if (result[1] != EEPROM.lengthPrevious) {
            throw new Exception("Backward/forward length does not match.");
        }

        EEPROM.length = EEPROM.lengthPrevious;
        EEPROM.lengthPrevious = result[0];
        // Back to the length byte, as Position.address expects.
        EEPROM.address.increase(1);
    }

    /**
     * Moves the EEPROM pointer to the next record.
     *
     * @throws SerialPortException
     * @throws Exception
     * @see Position#lengthPrevious
     * @see Position#length
     * @see Position#address
     */
    public void moveEEPROMPointerForward() throws SerialPortException, Exception {
        if (EEPROM.length == (byte) 0xFF) {
            throw new Exception("Moved to END.");
        }

        // A record is stored as [length][length bytes of data][length again], directly followed by
        // the next record's length. Example: length 20 at address A puts the copy at A+21 and the
        // next length at A+22.
        EEPROM.address.increase(removeGAPFlag(EEPROM.length) + 1);

        byte[] result;
        result = readFromEEPROM(EEPROM.address, 2);

        // The trailing copy must equal the leading length, otherwise the chain is broken.
        if (result[0] != EEPROM.length) {
            throw new Exception("Backward/forward length does not match.");
        }

        EEPROM.lengthPrevious = EEPROM.length;
        EEPROM.length = result[1];

        EEPROM.address.increase(1);
    }

    /**
     * Converts level 4 frame to level 2 frame.
     *
     * @param channel Channel index.
     * @param data Data to be converted.
     * @return Converted frame.
     * @throws Exception Invalid channel.
     * @see CRC8
     */
    public byte[] convertLevel4FrameToLevel2(final int channel, final byte[] data) throws Exception {
        if (channel < 0 || channel > 3) {
            throw new Exception("Only channels 0, 1, 2 and 3 are supported.");
        }

        byte[] dataBlock = new byte[data.length + 2];

        // The data length must fit the six low bits (0..63); the channel takes the top two.
        dataBlock[0] = (byte) ((channel << 6) | data.length);

        for (int i = 0; i < data.length; i++) {
            dataBlock[i + 1] = data[i];
        }

        dataBlock[dataBlock.length - 1] = CRC8.generate(Arrays.copyOf(dataBlock, data.length + 1));

        // One collector is needed per seven bytes. Example: a three-byte request gives a five-byte
        // block, 5 + ceil(5/7) = 6 encoded bytes, and a nine-byte frame with wake-up, SOF and
        // frame end.
        int convertedDataBlockLength = (dataBlock.length + (int) Math.ceil(dataBlock.length / 7.0));

        byte[] result = new byte[2 + convertedDataBlockLength + 1];
        result[0] = WAKE_UP; //wake up
        result[1] = START_OF_FRAME; // SOF
        for (int i = 0; i < convertedDataBlockLength; i++) {
            int dataBodyPosition = i + 2; //without wake up
            // Every eighth output byte (i = 0, 8, 16, ...) collects high bits, so the data index
            // is i minus the collectors so far: i = 1..7 maps to 0..6 and i = 9..15 maps to 7..13.
            int dataBlockPosition = i - (int) Math.ceil(i / 8.0);

            int mostSignificantBitIndex = (int) (Math.floor(i / 8.0) * 8) + 2; //without wake up
            // The high bit of the first byte in a group lands in bit 0 of its collector, that of
            // the seventh in bit 6. Collectors start at zero in the new array and are filled by
            // OR.
            int mostSignificantBitPosition = (8 - i % 8);

            if (i % 8 != 0) { // this byte is not most significant bit
                result[mostSignificantBitIndex] |= (byte) ((dataBlock[dataBlockPosition] & 0x80) >> mostSignificantBitPosition);
                result[dataBodyPosition] = (byte) (dataBlock[dataBlockPosition] & 0x7F);
            }
        }

        // Each sent frame consumes one alternation of the frame end, so the order of sends decides
        // which end byte goes out.
        result[result.length - 1] = getFrameEnd();

        return result;
    }

    /**
     * Converts level 2 frame to level 4.
     *
     * @param frame Level 2 frame.
     * @return Level 4 frame including its CRC8.
     * @throws Exception Malformed frame or CRC8 mismatch.
     * @see CRC8
     */
    public static byte[] convertLevel2FrameToLevel4(final byte[] frame) throws Exception {
        int start = 0;
        if (frame[start] == PROTOCOL_ERROR) {
            throw new Exception("Protocol error.");
        }
        // The wake-up byte is optional on input and SOF is mandatory; PROTOCOL_ERROR is recognised
        // only as the first byte.
        if (frame[start] == WAKE_UP) {
            start++;
        }
        if (frame[start++] != START_OF_FRAME) { // Start of frame
            throw new Exception("Frame without SOF.");
        }

        // Only the last byte is checked as terminator; any earlier byte with its high bit set
        // fails the frame below.
        if (frame[frame.length - 1] != FRAME0_END && frame[frame.length - 1] != FRAME1_END && frame[frame.length - 1] != FRAME0_OK && frame[frame.length - 1] != FRAME1_OK) {
            throw new Exception("Frame without EFx/OKx.");
        }

        int bodyLength = frame.length - start - 1; // real data length (without END)
        // One of every eight body bytes is a collector. Example: six body bytes decode to 6 - 1 =
        // 5 bytes, the last of which is the CRC8.
        int finalLength = bodyLength - (int) Math.ceil(bodyLength / 8.0);
        byte result[] = new byte[finalLength];

        for (int i = start; i < frame.length - 1; i++) {
            if ((frame[i] & 0x80) == 128) {
                throw new Exception("Data byte starting with 1.");
            }
            int dataBodyPosition = i - start;
            int mostSignificantBitIndex = (int) ((dataBodyPosition / 8) * 8) + start;
            int mostSignificantBitPosition = (8 - (dataBodyPosition % 8));

            if (dataBodyPosition % 8 != 0) { // this byte is not most significant bit
                // Shifting left by 8 - position moves collector bit k-1 into bit 7 for the k-th
                // byte of a group, mirroring the encoder.
                byte mostSignificantBitMask = (byte) ((frame[mostSignificantBitIndex] << mostSignificantBitPosition) & 0x80);
                result[dataBodyPosition - (int) Math.ceil(dataBodyPosition / 8.0)] = (byte) (mostSignificantBitMask | frame[i]);
            }
        }

        if (result[result.length - 1] != CRC8.generate(Arrays.copyOfRange(result, 0, result.length - 1))) {
            throw new Exception("Corrupted data (CRC8 mismatch).");
        }

        return result;
    }
}
