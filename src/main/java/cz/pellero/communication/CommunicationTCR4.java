/*
 * Drives a central unit over a serial port using a framed byte protocol, and reads its measurement
 * records out of the unit's EEPROM. Outgoing frames are built by convertLevel4FrameToLevel2: a
 * channel/length header, a CRC byte, 7-bit packing with collector bytes, and an end byte that
 * alternates on every frame. Replies are unpacked and CRC-checked by convertLevel2FrameToLevel4.
 * The EEPROM holds a chain of length-framed records that the shared EEPROM cursor walks.
 * setPointerToFirstRecordInEEPROM must place the cursor before the move methods are used, which
 * mapEEPROM does itself. mapEEPROM lists the chain's positions, and the get...RecordsFromEEPROM
 * methods then decode the radon or spectrum records and group them by probe key.
 */
package cz.pellero.communication;

import cz.pellero.communication.eeprom.Address;
import cz.pellero.communication.eeprom.GetRecordsStatusListener;
import cz.pellero.communication.eeprom.MapEEPROMStatusListener;
import cz.pellero.communication.eeprom.Position;
import cz.pellero.communication.eeprom.RecordLengthTCR4;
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

public final class CommunicationTCR4 implements Communication {

    /**
     * Cursor over the EEPROM record chain, shared by setPointerToFirstRecordInEEPROM, the two move
     * methods, mapEEPROM and readCurrentEEPROMRecord: address is where the record's length byte
     * sits, length is that byte, and lengthPrevious is the byte just before it.
     */
    private Position EEPROM = new Position();
    public static final byte LAST_ANSWER = (byte)0b11101000;
    /**
     * Each sent frame is WAKE_UP, START_OF_FRAME, the packed block, then FRAME0_END or FRAME1_END.
     * Received frames may end with FRAME0_OK or FRAME1_OK instead, or start with PROTOCOL_ERROR.
     */
    public static final byte START_OF_FRAME = (byte)0b11010001;
    public static final byte FRAME0_END = (byte)0b10011010;
    public static final byte FRAME1_END = (byte)0b10100011;
    public static final byte FRAME0_OK = (byte)0xAE;
    public static final byte FRAME1_OK = (byte)0x97;
    public static final byte PROTOCOL_ERROR = (byte)0xDC;
    public static final byte NOT_ACCEPTED = (byte)0xE5;
    public static final byte WAKE_UP = (byte)0xFF;

    /**
     * XOR of FRAME0_END and FRAME1_END, so XOR-ing either one with it gives the other.
     */
    public static final byte FRAME_END_XOR = 0b00111001;
    /**
     * Starts at FRAME1_END so that the first getFrameEnd call, in the constructor handshake,
     * yields FRAME0_END.
     */
    private byte lastFrameEnd = FRAME1_END;

    /**
     * 2^17 bytes of address space, so a 16-bit address alone cannot reach the top half.
     * readFromEEPROM puts bit 16 in the header instead.
     */
    public static final int EEMAXLEN = 131072;
    /**
     * Largest chunk per read command; 29 - 1 = 28 still fits in the header's low five length bits.
     */
    public static final byte STEP_MAX_DATA_LENGTH = 29;
    /**
     * Capacity of the working array in mapEEPROM, and so the most records one map can hold.
     */
    public static final int EEMAXBLK = 26215;

    SerialPort port;

    /**
     * Handshake: send a bare wake-up/SOF/end frame, retrying up to ten times 50 ms apart, then
     * wait for a reply whose last byte is FRAME0_OK. Either phase failing ten times aborts
     * construction.
     */
    public CommunicationTCR4(SerialPort port) throws SerialPortException, Exception {
        this.port = port;
        // Try to connect to the central unit.
        boolean success = false;
        for (int i = 0; i < 10; i++) {
            try {
                port.writeBytes(new byte[] {WAKE_UP, START_OF_FRAME, getFrameEnd()});
                success = true;
                break;
            } catch (SerialPortException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                Thread.sleep(50);
            }
        }
        if (!success)
            throw new Exception("Can't connect to the central unit.");

        // Read results of the connection try.
        success = false;
        // Each readFromCOM call returns at least one byte but may return a whole chunk, so only
        // the chunk's final byte is tested. A read timeout counts as a failed attempt.
        for(int attempt = 0; attempt < 10; attempt++) {
            try {
                byte[] result = readFromCOM(1);
                if (result[result.length - 1] == FRAME0_OK) {
                    success = true;
                    break;
                }
            } catch (SerialPortException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, null, ex);
            }
        }
        if(!success)
            throw new Exception("Can't connect to the central unit.");
    }

    private byte getFrameEnd() {
        // Toggles and returns the stored end byte: FRAME1_END ^ FRAME_END_XOR = FRAME0_END, and
        // the next call gives FRAME1_END again, so consecutive frames alternate.
        return lastFrameEnd ^= FRAME_END_XOR;
    }

    @Override
    public SerialPort getSerialPort() {
        return port;
    }

    public byte[] readFromCOM(int numberOfBytes) throws SerialPortException{
        return readFromCOM(numberOfBytes, 50);
    }

    /**
     * Collects whole chunks from the port until at least numberOfBytes have arrived. The result
     * can be longer than asked, because a chunk is never split.
     */
    public byte[] readFromCOM(int numberOfBytes, int timeout) throws SerialPortException{
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        long firstNullTime = -1;

        while (numberOfBytes > 0){
            byte[] result = port.readBytes();
            // A null read starts the timeout clock, and any data resets it. Only a continuous run
            // of null reads longer than timeout ms raises the "Port busy" exception.
            if (result == null) {
                if (firstNullTime == -1)
                    firstNullTime = System.currentTimeMillis();
                else if (System.currentTimeMillis() - firstNullTime > timeout) {
                    throw new SerialPortException(port.getName(), "readFromCOM()", "Port busy");
                }
                continue;
            } else {firstNullTime = -1;}
            try {
                buffer.write(result);
            } catch (IOException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            }
            numberOfBytes -= result.length;
        }
        return buffer.toByteArray();
    }

    /**
     * Bit 7 of a record length byte marks a chain end (see mapEEPROM); clearing it leaves the real
     * length, 0 to 127.
     */
    private byte removeGAPFlag(byte b) {
        return (byte)(b & 0x7F);
    }

    /**
     * Reads the byte at EEPROM address 0 and uses it as the low byte of an address. It then reads
     * the two bytes that end there and loads them into the cursor as lengthPrevious and length.
     */
    public void setPointerToFirstRecordInEEPROM() throws SerialPortException, Exception {
        // Header 0xC0 with length bits 0 asks for one byte at address 0x0000 (same encoding as
        // readFromEEPROM).
        port.writeBytes(convertLevel4FrameToLevel2(1, new byte[]{(byte)0xC0, 0x00, 0x00}));
        byte[] result = readFromCOM(7);

        byte[] convertedFrame = convertLevel2FrameToLevel4(result);
        FrameTCR4 zeroAddressFrame = new FrameTCR4(convertedFrame);

        if (!zeroAddressFrame.isValid())
            throw new Exception("Error: Frame data length is 1.");

        Address address = new Address((byte)0, zeroAddressFrame.getData()[0]);
        address.decrease(1);

        // Header 0xC1 asks for two bytes starting one below the target, so the reply holds the
        // previous record's trailing length copy followed by the current length byte.
        port.writeBytes(convertLevel4FrameToLevel2(1, new byte[]{(byte)0xc1, address.toBytes()[0], address.toBytes()[1]}));

        address.increase(1);    // Address returned from RDBLK and the address specified in read command differs.

        result = readFromCOM(7);

        convertedFrame = convertLevel2FrameToLevel4(result);
        FrameTCR4 headerFrame = new FrameTCR4(convertedFrame);

        if (!headerFrame.isValid())
            throw new Exception("Error: Frame data length is 1.");

        EEPROM.address = address;
        EEPROM.lengthPrevious = headerFrame.getData()[0];
        EEPROM.length = headerFrame.getData()[1];
    }

    @Override
    public byte readRSSI(byte meshID) throws SerialPortException, Exception {
        port.writeBytes(convertLevel4FrameToLevel2(2, new byte[]{(byte)0x80, meshID,  0x50, (byte)0xC3}));
        readFromCOM(6);
        for (;;) {
            FrameTCR4 frame = readAllDataFromIQRF();
            byte count = (byte)(frame.getData()[1] & 0x3F);
            if (count != 2)
                continue;
            // Data byte 3 below 0xF0 (unsigned) is accepted and the RSSI is data byte 2 without
            // its top bit. Anything higher is reported as an error code.
            if ((frame.getData()[3] & 0xFF) < 0xF0)
                return (byte)(frame.getData()[2] & 0x7F);
            else
                throw new Exception("RSSI Error: " + frame.getData()[3]);
        }
    }

    byte[] readUntilOK() throws SerialPortException, IOException {
        return readUntilOK(50);
    }

    /**
     * Reads chunk by chunk until a chunk ends with FRAME0_OK or FRAME1_OK, and returns everything
     * received including that byte. A pause longer than timeout ms throws from readFromCOM.
     */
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
     * Polls with a one-byte channel-2 request every 50 ms until the decoded frame has bit 7 clear
     * and bit 6 set in its byte 2. It then rejects a 6-bit count of 0 or 63.
     */
    public FrameTCR4 readAllDataFromIQRF() throws SerialPortException, Exception {
        FrameTCR4 frame = null;        
        byte[] convertedFrame;
        // Each poll allows 2500 ms for the reply. A CRC or framing problem throws from the
        // decoder, and an invalid frame throws here rather than retrying.
        do {
            Thread.sleep(50);
            port.writeBytes(convertLevel4FrameToLevel2(2, new byte[]{(byte)0xc0}));

            byte[] result = readUntilOK(2500);

            convertedFrame = convertLevel2FrameToLevel4(result);
            frame = new FrameTCR4(convertedFrame);
            if (!frame.isValid())
                throw new Exception();
        }
        while((convertedFrame[2] & 0x80) == 0x80 || (convertedFrame[2] & 0x40) != 0x40);

        // Low six bits are the payload count; 0 and 63 both end in an exception.
        byte count = (byte)(convertedFrame[2] & 0x3F);
        if (count == 0) {
            throw new Exception();
        } else if (count == 63) {
            throw new Exception();
        }
        return frame;
    }

    /**
     * Sends the query, skips its acknowledgement, then takes the answer from readAllDataFromIQRF.
     * Data byte 3 gives the number of addresses and bytes 4 to 6 form a little-endian presence
     * bitmap.
     */
    @Override
    public byte[] getAllMeshAddresses() throws SerialPortException, Exception {
        port.writeBytes(convertLevel4FrameToLevel2(2, new byte[]{(byte)0x80, 0x00, (byte)0xA0, (byte)0xB1}));

        readUntilOK();

        FrameTCR4 frame = readAllDataFromIQRF();
        byte[] result = new byte[frame.getData()[3]];
        int bitmap = (frame.getData()[4] & 0xFF) + ((frame.getData()[5] & 0xFF) << 8) + ((frame.getData()[6] & 0xFF) << 16);
        // Shifting drops bit 0, so loop bit i stands for address i + 1. Example: byte 4 = 0x06
        // gives bitmap 0x03 and result {1, 2}. Only the original bits 1 to 16 are examined.
        bitmap >>= 1;
        int maska = 0x01;
        int resultIndex = 0;
        for (int i = 0; i < 16; i++, maska <<= 1)
            if ((bitmap & maska) == maska)
                result[resultIndex++] = (byte)(i + 1);
        return result;
    }

    /**
     * Reads up to 127 bytes in chunks of at most 29, one command and reply per chunk, and appends
     * each chunk's data to the buffer. The caller's address argument is not advanced; the loop
     * works on a new Address built from it.
     */
    public byte[] readFromEEPROM(Address address, int length) throws SerialPortException, Exception{
        address = new Address(address);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // The length is cast to byte and the gap flag cleared, so lengths passed in straight from
        // a record length byte work directly.
        byte lengthLeft = removeGAPFlag((byte)length);

        while (lengthLeft > 0) {
            byte currentLength = STEP_MAX_DATA_LENGTH;
            if (currentLength > lengthLeft) {
                currentLength = lengthLeft;
            }
            // Chunks never cross the top of the address space. Example: 40 bytes from 0x1FFF0 give
            // a 16-byte chunk, then the address wraps to 1 and the remaining 24 are read there.
            if (address.toInteger() + currentLength > EEMAXLEN) {
                currentLength = (byte) (EEMAXLEN - address.toInteger());
            }
            
            // Header bits: 0xC0 marks a read, the low five bits hold chunk length minus one, and
            // 0x20 carries address bit 16. Example: 16 bytes at 0x1FFF0 give 0xCF | 0x20 = 0xEF.
            byte header = (byte)(0xC0 | (currentLength - 1));
            if ((address.toInteger() & 0x10000) == 0x10000)
                header |= 0x20;

            port.writeBytes(convertLevel4FrameToLevel2(1, new byte[]{header, address.toBytes()[0], address.toBytes()[1]}));

            // Expected reply size = SOF + packed block + end byte. For 29 data bytes: block 31,
            // collectors ceil(31/7) = 5, total 1 + 31 + 5 + 1 = 38.
            int dataBlockLength = 1 + currentLength + 1; // One header byte, currentLength for data, one for CRC8.
            int numberOfMostSignificantBitBytes = (int) Math.ceil(dataBlockLength / 7.0);

            byte[] result = readFromCOM(1 + dataBlockLength + numberOfMostSignificantBitBytes + 1);
            FrameTCR4 frame = new FrameTCR4(convertLevel2FrameToLevel4(result));

            if (!frame.isValid()) {
                throw new Exception("Error while reading EEPROM!");
            }

            // For a one-byte chunk only data byte 0 is kept; longer chunks are appended whole.
            if (currentLength == 1)
                buffer.write(new byte[]{frame.getData()[0]});
            else
                buffer.write(frame.getData());

            address.increase(currentLength);
            if (address.toInteger() >= EEMAXLEN) {
                address = new Address(1);    // Skip 1st block!
            }

            lengthLeft -= currentLength;
        }

        return buffer.toByteArray();
    }

    /**
     * Big-endian: bytes 12 34 56 78 at offset give 0x12345678.
     */
    private static int fourBytesToInteger(byte[] data, int offset) {
        int result = 0;
        result += (data[offset + 0] & 0xFF) << 24;
        result += (data[offset + 1] & 0xFF) << 16;
        result += (data[offset + 2] & 0xFF) << 8;
        result += (data[offset + 3] & 0xFF);
        return result;
    }

    private static int twoBytesToInteger(byte[] data, int offset) {
        int result = 0;
        result += (data[offset + 0] & 0xFF) << 8;
        result += (data[offset + 1] & 0xFF);
        return result;
    }

    /**
     * This method is used for converting SEX to unsigned integer.
     * m = ((SEX & 0x07FF) | 0x0800); // Add 12th bit with 1
     * E = ((SEX >> 11) & 0x0F) + 4;
     * U = m << E;
     */
    public int convertSEXToUnsignedInteger(byte high, byte low) {
        // With bit 15 clear the 16-bit value is returned as is, so plain values below 0x8000 pass
        // through unchanged.
        int sex = ((high & 0xFF) << 8) + (low & 0xFF);
        if ((sex & 0x8000) == 0)
            return sex;

        // Example: 0x8800 has exponent field 1, so E = 5 and 0x0800 << 5 = 65536. The largest
        // input, 0xFFFF, gives 0x0FFF << 19 = 2146959360, which still fits in an int.
        int exp = ((sex >> 11) & 0xF) + 4;
        int ul = (sex & 0x07FF) | 0x0800;
        while(exp-- != 0)
            ul <<= 1;

        return ul;
    }

    /**
     * Records are stored as length byte, data, then a trailing copy of the length. Skipping one
     * byte past position.address starts the read at the data, and the gap flag is stripped inside
     * readFromEEPROM.
     */
    public byte[] readEEPROMRecord(Position position) throws SerialPortException, Exception{
        final Address address = new Address(position.address) {{
            increase(1); // Add 1 to skip the length in EEPROM.
        }};
        return readFromEEPROM(address, position.length);
    }
    
    Date stupkaToDate(int stupka) {
        // Adds stupka seconds to a fixed epoch-seconds base and converts to milliseconds. The long
        // cast keeps both the sum and the * 1000 from overflowing int.
        return new Date((946677600 + (long)stupka) * 1000);
    }

    public byte[] readCurrentEEPROMRecord() throws SerialPortException, Exception{
        return readEEPROMRecord(EEPROM);
    }

    /**
     * Radon layout: byte 0 is the key minus one, 1 to 4 the stupka time, 5 and 6 the radon value,
     * 7 signed temperature, 8 humidity with a format flag in bit 7, 9 to 16 four summations, 17
     * high voltage, and 18 the algorithm.
     */
    public Map.Entry<Byte, Record> readRadonEEPROMRecord(Position position) throws SerialPortException, Exception {
        if (position.length != RecordLengthTCR4.RADON)
            throw new Exception("Not reading a radon record (length mismatch).");
        final byte[] data = readEEPROMRecord(position);

        Record record = new Record() {{
            setTime(stupkaToDate(fourBytesToInteger(data, 1)));
            setTemperature(data[7]);
            setHumidity(data[8] & 0x7F);
            setHighVoltage(data[17]);
        }};

        int radon;
        // Bit 7 of byte 8 selects the compressed SEX form for radon and all four summations;
        // otherwise they are plain big-endian 16-bit values.
        if (((data[8] & 0xFF) & 0x80) != 0) {
            radon = convertSEXToUnsignedInteger(data[5], data[6]);
            record.setSummation(1, convertSEXToUnsignedInteger(data[9], data[10]));
            record.setSummation(2, convertSEXToUnsignedInteger(data[11], data[12]));
            record.setSummation(3, convertSEXToUnsignedInteger(data[13], data[14]));
            record.setSummation(4, convertSEXToUnsignedInteger(data[15], data[16]));
        } else {
            radon = twoBytesToInteger(data, 5);
            record.setSummation(1, twoBytesToInteger(data, 9));
            record.setSummation(2, twoBytesToInteger(data, 11));
            record.setSummation(3, twoBytesToInteger(data, 13));
            record.setSummation(4, twoBytesToInteger(data, 15));
        }

        // Algorithm 1 stores the value with setRadonAC; any other value uses setRadon.
        int algorithm = data[18] & 0xFF;
        if (algorithm == 1) {
            record.setRadonAC(radon);
        } else {
            record.setRadon(radon);
        }

        // The key is byte 0 plus one, computed in byte arithmetic, so 0x7F wraps to -128.
        return new AbstractMap.SimpleEntry<>(((byte)(data[0] + 1)), record);
    }

    /**
     * Spectrum layout: byte 0 is the probe id minus one, 1 to 4 the stupka time, and 5 and 6 a
     * 16-bit value. Bytes 9 to 104 are 96 unsigned one-byte channels; bytes 7 and 8 are not read.
     */
    public SpectrumRecord readSpectrumEEPROMRecord(Position position) throws SerialPortException, Exception {
        if (position.length != RecordLengthTCR4.SPECTRUM)
            throw new Exception("Not reading a spectrum record (length mismatch).");
        final byte[] data = readEEPROMRecord(position);

        int[] spectrum = new int[96];

        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = data[i + 9] & 0xFF;
        }

        return new SpectrumRecord(
                        (data[0] & 0xFF) + 1,
                        stupkaToDate(fourBytesToInteger(data, 1)),
                        twoBytesToInteger(data, 5),
                        spectrum);
    }

    /**
     * Walks forward from the first record until a length byte with bit 7 set, filling the array
     * from its top index down. It then walks backward from the start until a lengthPrevious with
     * bit 7 set. The result runs from the furthest forward record back to the furthest backward
     * one, and the listener is told of each position and kind.
     */
    public Position[] mapEEPROM(MapEEPROMStatusListener listener) throws SerialPortException, Exception{
        Position[] EEPROMMap = new Position[EEMAXBLK];
        setPointerToFirstRecordInEEPROM();
        int mapIndex = EEMAXBLK-1;
        while(true){
            EEPROMMap[mapIndex] = new Position(EEPROM);
            if (listener != null) {
                listener.increaseScanningCounter();
                switch (EEPROMMap[mapIndex].length) {
                    case RecordLengthTCR4.RADON:
                        listener.increaseNumberOfRadonRecords();
                        break;
                    case RecordLengthTCR4.SPECTRUM:
                        listener.increaseNumberOfSpectrumRecords();
                        break;
                    default:
                        break;
                }
            }
            // The record that carries the end flag is already stored, so it is included. Stopping
            // at mapIndex 0 also ends the forward walk when the array is full.
            if((EEPROM.length & 0x80) == 0x80 || mapIndex == 0){
                int lastRecordIndex = 0;
                // Moves the forward entries to the front: index 0 gets the last record reached and
                // the starting record lands at lastRecordIndex - 1.
                while(mapIndex < EEMAXBLK)
                    EEPROMMap[lastRecordIndex++] = EEPROMMap[mapIndex++];
                // The cursor is reset to the starting record so that the backward walk begins
                // there rather than at the forward end.
                EEPROM = new Position(EEPROMMap[--lastRecordIndex]);
                // Backward records are appended after the starting record. If the forward walk
                // already filled the array, the guard prevents any backward step.
                while(lastRecordIndex < (EEMAXBLK-1) && (EEPROMMap[lastRecordIndex].lengthPrevious & 0x80) != 0x80){
                    moveEEPROMPointerBackward();
                    EEPROMMap[++lastRecordIndex] = new Position(EEPROM);
                    
                    if (listener != null) {
                        listener.increaseScanningCounter();
                        switch (EEPROMMap[lastRecordIndex].length) {
                            case RecordLengthTCR4.RADON:
                                listener.increaseNumberOfRadonRecords();
                                break;
                            case RecordLengthTCR4.SPECTRUM:
                                listener.increaseNumberOfSpectrumRecords();
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (listener != null) {
                    listener.setScanningFinished(true);
                }
                // Turns the index of the last stored entry into a count for the trimmed copy.
                lastRecordIndex++;
                Position[] trimmedEEPROMMap = new Position[lastRecordIndex];

                System.arraycopy(EEPROMMap, 0, trimmedEEPROMMap, 0, lastRecordIndex);
                return trimmedEEPROMMap;
            }
            moveEEPROMPointerForward();
            --mapIndex;
        }
    }

    /**
     * Maps the EEPROM, then reads only the entries whose length equals RecordLengthTCR4.SPECTRUM,
     * grouping them by probe id in map order. The reading counter is bumped before each read.
     */
    @Override
    public Map<Integer, ArrayList<SpectrumRecord>> getSpectrumRecordsFromEEPROM(MapEEPROMStatusListener mapListener, GetRecordsStatusListener spectraListener) throws SerialPortException, Exception{
        Position[] EEPROMMap = mapEEPROM(mapListener);
        Map<Integer, ArrayList<SpectrumRecord>> spectrumRecords = new HashMap<>();
        for (int i = 0; i < EEPROMMap.length; i++) {
            Position position = EEPROMMap[i];
            if (position.length == RecordLengthTCR4.SPECTRUM) { // Spectrum record
                if (spectraListener != null) {
                    spectraListener.increaseReadingCounter();
                }
                SpectrumRecord record = readSpectrumEEPROMRecord(position);
                if (!spectrumRecords.containsKey(record.getProbeID())) {
                    spectrumRecords.put(record.getProbeID(), new ArrayList<SpectrumRecord>());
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
     * Same as the listener form with no progress reporting.
     */
    public Map<Byte, ArrayList<Record>> getRadonRecordsFromEEPROM() throws SerialPortException, Exception{
        return getRadonRecordsFromEEPROM(null, null);
    }
    
    /**
     * Same flow as the spectrum version but for RecordLengthTCR4.RADON entries, keyed by the byte
     * key from readRadonEEPROMRecord.
     */
    @Override
    public Map<Byte, ArrayList<Record>> getRadonRecordsFromEEPROM(MapEEPROMStatusListener mapListener, GetRecordsStatusListener radonListener) throws SerialPortException, Exception{
        Position[] EEPROMMap = mapEEPROM(mapListener);
        Map<Byte, ArrayList<Record>> result = new HashMap<Byte, ArrayList<Record>>();
        for (int i = 0; i < EEPROMMap.length; i++) {
            Position position = EEPROMMap[i];
            if (position.length == RecordLengthTCR4.RADON) { // Radon record
                if (radonListener != null) {
                    radonListener.increaseReadingCounter();
                }
                Map.Entry<Byte, Record> record = readRadonEEPROMRecord(position);
                if (!result.containsKey(record.getKey())) {
                    result.put(record.getKey(), new ArrayList<Record>());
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
     * A lengthPrevious of 0xFF means no earlier record. Example: cursor at 200 with lengthPrevious
     * 18 reads bytes 179 and 180. Byte 180 must equal 18 (the earlier record's leading length),
     * byte 179 becomes the new lengthPrevious, and the cursor ends at 180.
     */
    public void moveEEPROMPointerBackward() throws SerialPortException, Exception{
        if (EEPROM.lengthPrevious == (byte)0xFF) {
            throw new Exception("Moved to END.");
        }
        
        EEPROM.address.decrease(removeGAPFlag(EEPROM.lengthPrevious) + 3);
        byte[] result = readFromEEPROM(EEPROM.address, 2);
        if (result[1] != EEPROM.lengthPrevious)
            throw new Exception("Backward/forward length does not match.");
        EEPROM.length = EEPROM.lengthPrevious;
        EEPROM.lengthPrevious = result[0];
        EEPROM.address.increase(1);    // Address returned from RDBLK and the address specified in read command differs.
    }

    /**
     * A length of 0xFF means no later record. Example: cursor at 100 with length 18 reads bytes
     * 119 and 120. Byte 119 must equal 18 (the trailing copy), byte 120 becomes the new length,
     * and the cursor ends at 120.
     */
    public void moveEEPROMPointerForward() throws SerialPortException, Exception{
        if (EEPROM.length == (byte)0xFF) {
            throw new Exception("Moved to END.");
        }
        EEPROM.address.increase(removeGAPFlag(EEPROM.length) + 1);
        byte[] result = readFromEEPROM(EEPROM.address, 2);
        if (result[0] != EEPROM.length)
            throw new Exception("Backward/forward length does not match.");
        EEPROM.lengthPrevious = EEPROM.length;
        EEPROM.length = result[1];
        EEPROM.address.increase(1);    // Address returned from RDBLK and the address specified in read command differs.
    }

    /**
     * Builds a level-2 frame: header (channel in bits 7 and 6, data length ORed into the low
     * bits), data, and a CRC8 of header plus data. The block is packed so that every byte on the
     * wire has bit 7 clear, then wrapped as WAKE_UP, SOF, body, end byte.
     */
    public byte[] convertLevel4FrameToLevel2(int channel, byte[] data) throws Exception {
        if (channel < 0 || channel > 3)
            throw new Exception("Only channels 0, 1, 2 and 3 are supported.");

        byte[] dataBlock = new byte[1 + data.length + 1];    // Header byte + Data bytes + CRC byte
        // Set channel number to the first two bits of the header byte, data length to the rest
        dataBlock[0] = (byte)((channel << 6) | data.length);
        // Copy data
        for (int i = 0; i < data.length; i++)
            dataBlock[i + 1] = data[i];
        // Generate CRC byte
        dataBlock[dataBlock.length - 1] = CRC8.generate(Arrays.copyOf(dataBlock, 1 + data.length));
        // One collector byte per started group of seven. Example: 3 data bytes on channel 1 give a
        // 5-byte block with header 0x43, a packed length of 5 + 1 = 6, and a 9-byte frame.
        int convertedDataBlockLength = dataBlock.length + (int) Math.ceil(dataBlock.length / 7.0);
        byte[] result = new byte[2 + convertedDataBlockLength + 1];    // Wake up byte + SOF byte + Converted Data Block Length + FRAMEx_END byte
        result[0] = WAKE_UP;
        result[1] = START_OF_FRAME;
        // Convert data
        for (int i = 0; i < convertedDataBlockLength; i++) {
            int dataBodyPosition = i + 2;    // Add 2 to skip wake-up byte and start-of-frame byte
            // Wire positions that are multiples of 8 are collectors, so block index = i -
            // ceil(i/8). i = 1 maps to 0, 7 to 6, and 9 to 7.
            int dataBlockPosition = i - (int) Math.ceil(i / 8.0);    // Skip the most significant bit bytes
            int mostSignificantBitIndex = ((int) Math.floor(i / 8.0) * 8) + 2;    // Add 2 to skip wake-up byte and start-of-frame byte
            // Byte k of a group (k = i % 8) sends its bit 7 to collector bit k - 1: (b & 0x80) >>
            // 7 for k = 1, >> 1 for k = 7.
            int mostSignificantBitPosition = 8 - (i % 8);

            // Collector slots are never written directly; they start at zero and only receive ORed
            // bits.
            if ((i % 8) != 0) {
                result[mostSignificantBitIndex] |= (byte) ((dataBlock[dataBlockPosition] & 0x80) >> mostSignificantBitPosition);
                result[dataBodyPosition] = (byte) (dataBlock[dataBlockPosition] & 0x7F);
            }
        }
        // Taking the end byte toggles the shared state, so building a frame that is never sent
        // still shifts the EF0/EF1 alternation.
        result[result.length - 1] = getFrameEnd();  // Append EFx
        return result;
    }

    /**
     * Reverses the packing: checks for a protocol-error start, optional wake-up, SOF and an
     * EFx/OKx end byte. It then rebuilds each byte's bit 7 from its group collector and returns
     * the block with the header and CRC still included, after checking the CRC.
     */
    public static byte[] convertLevel2FrameToLevel4(byte[] frame) throws Exception {
        int start = 0;
        // Check if the received frame is protocol error frame.
        if (frame[start] == PROTOCOL_ERROR)
            throw new Exception("Protocol error.");
        // Check for wake up byte. Some USB transmitters skip it.
        if (frame[start] == WAKE_UP)
            start++;
        // Check for START_OF_FRAME
        if (frame[start++] != START_OF_FRAME)
            throw new Exception("Frame without SOF.");
        // Check for EFx/OKx
        if (frame[frame.length - 1] != FRAME0_END && frame[frame.length - 1] != FRAME1_END && frame[frame.length - 1] != FRAME0_OK && frame[frame.length - 1] != FRAME1_OK)
            throw new Exception("Frame without EFx/OKx.");

        // Convert data
        int bodyLength = frame.length - start - 1;    // - 1 for EFx/OKx byte
        // Every started group of eight wire bytes holds one collector, so 6 body bytes give 5
        // block bytes.
        int finalLength = bodyLength - (int) Math.ceil(bodyLength / 8.0);
        byte[] result = new byte[finalLength];
        for (int i = start; i < frame.length - 1; i++) {
            // Collectors are checked too; any wire byte with bit 7 set aborts the decode.
            if ((frame[i] & 0x80) == 0x80) {
                throw new Exception("Data byte starting with 1.");
            }
            int dataBodyPosition = i - start;
            int mostSignificantBitIndex = (dataBodyPosition / 8 * 8) + start;
            int mostSignificantBitPosition = 8 - (dataBodyPosition % 8);

            if ((dataBodyPosition % 8) != 0) {
                // Collector bit k - 1 is shifted up into bit 7 for the k-th byte of its group,
                // undoing the encoder's right shift.
                byte mostSignificantBitMask = (byte) ((frame[mostSignificantBitIndex] << mostSignificantBitPosition) & 0x80);
                result[dataBodyPosition - (int) Math.ceil(dataBodyPosition / 8.0)] = (byte)(mostSignificantBitMask | frame[i]);
            }
        }
        // The last block byte must equal CRC8 of all the bytes before it, which covers the header
        // and data as in the encoder.
        if (result[result.length - 1] != CRC8.generate(Arrays.copyOfRange(result, 0, result.length - 1)))
            throw new Exception("Corrupted data (CRC8 mismatch).");
        return result;
    }
}
