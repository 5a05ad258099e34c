/*
 * Turns raw bytes, read in chunks of any size, into protocol events for an EftEvent listener.
 * processRawData appends each chunk to one fixed buffer and runs a two-state loop. Start expects a
 * DLE followed by ACK, NAK, EOT or STX. FindEnd scans for an unescaped DLE ETB or DLE ETX and then
 * the two checksum bytes after it. Bytes already handled are shifted out of the buffer, and a
 * partial frame waits there for a later call. wasMultipart carries from one frame to the next, so
 * frames after an ETB-ended frame are parsed as data only.
 */
package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.nio.BufferOverflowException;
import java.nio.charset.Charset;

/**
 * EftProtocolProcessor class separates the data received depending on their format and builds frames from it.
 * The framing mechanism provides a recovery mechanism for corrupt data.
 */
final class EftProtocolProcessor {

    /**
     * Parser states held in state; FindEnd persists across calls while a frame's end or checksum
     * has not yet arrived.
     */
    private static final int FindEnd = 1, Start = 0;
    /**
     * MIN_FRAME_SIZE covers the DLE STX prefix, the DLE and end marker, the two checksum bytes and
     * at least one byte of content.
     */
    private static final int MAX_BUFFER_SIZE = 10000, MIN_FRAME_SIZE = 7;

    private Charset encoding;
    private byte[] currentData;
    private int currentSize, state;
    /**
     * Set from the last parsed frame; when true, the next frame is read as continuation data with
     * no CODE, STATUS or LENGTH header.
     */
    private boolean wasMultipart;
    private EftEvent eftEvent;


    /**
     * Creates the EftProtocolProcessor using an {@link EftEvent} and the encoding in which the data will be decoded
     */
    public EftProtocolProcessor(EftEvent eftEvent, Charset encoding) {
        this.eftEvent = eftEvent;
        this.encoding = encoding;
        // Allocated once and reused; consumed bytes are shifted out rather than the array being
        // replaced.
        this.currentData = new byte[MAX_BUFFER_SIZE];
        resetState();
    }

    /**
     * Resets the state
     */
    public void resetState() {
        state = Start;
        // Zeroing currentSize discards any buffered partial frame, and clearing wasMultipart means
        // the next frame must carry a header again.
        currentSize = 0;
        wasMultipart = false;
    }

    /**
     * Stores the raw bytes and sends them to be processed
     */
    public void processRawData(byte[] buffer, int read) {
        int processed;
        boolean moreData;
        if (read > 0) {
            // On overflow nothing is copied, so the buffered bytes stay but this chunk is lost.
            if (currentSize + read > MAX_BUFFER_SIZE) {
                throw new BufferOverflowException();
            }
            System.arraycopy(buffer, 0, currentData, currentSize, read);
            currentSize += read;
        }
        // Each pass handles at most one control sequence or frame, then shifts the processed bytes
        // out; a read of zero or less just re-runs this loop over what is already buffered.
        while (true) {
            //Reading method with the current status of the buffer
            processed = 0;
            moreData = false;
            // Two bytes are needed because both the DLE and the byte after it are inspected.
            if (currentSize > 1) {
                switch (state) {
                    case Start: //First character read must be a DLE
                        if (currentData[0] != Frame.ControlCharacters.DLE.getByte()) {
                            Logger.Log(LogLevel.Debug, "First character read is not a DLE. Message must be corrupt. Attempting to find a valid header.");
                            int result = findPattern(currentData, currentSize, 1,
                                    Frame.ControlCharacters.STX.getByte(),
                                    Frame.ControlCharacters.ACK.getByte(),
                                    Frame.ControlCharacters.NAK.getByte(),
                                    Frame.ControlCharacters.EOT.getByte());

                            // findPattern reports no match as 0, which cannot be a real position
                            // because the search starts at index 1.
                            if (result == 0) {
                                Logger.Log(LogLevel.Debug, "Did not find a valid header. Throwing corrupt message away: "
                                        + Util.bytesToHexString(currentData, 0, currentSize));
                                currentSize = 0;
                                // currentSize is now 0, so the shift at the end of the pass
                                // changes nothing and the loop stops.
                                break; // from case
                            } else {
                                Logger.Log(LogLevel.Debug, "Found a valid header. Fixing buffer. Throwing corrupt message away."
                                        + Util.bytesToHexString(currentData, 0, result - 1));
                                // Moves the DLE just before the found control byte to index 0;
                                // e.g. with X Y DLE ACK the ACK is found at 3, so two bytes are
                                // dropped and DLE ACK remains.
                                currentSize = translateBuffer(currentData, result - 1, currentSize);
                            }
                        }

                        if (currentData[1] == Frame.ControlCharacters.ACK.getByte()) {
                            state = Start;
                            eftEvent.onEftEvent(EftEvent.Type.PositiveACKReceived, null);
                            processed = 2;
                            break; // from case
                        } else if (currentData[1] == Frame.ControlCharacters.NAK.getByte()) {
                            state = Start;
                            eftEvent.onEftEvent(EftEvent.Type.NegativeACKReceived, null);
                            processed = 2;
                            break; // from case
                        } else if (currentData[1] == Frame.ControlCharacters.EOT.getByte()) {
                            state = Start;
                            eftEvent.onEftEvent(EftEvent.Type.EndOfSessionReceived, null);
                            processed = 2;
                            break; // from case
                        }
                        // A DLE STX falls through into FindEnd in the same pass. A DLE before any
                        // other byte is dropped, and the next pass looks for a valid header.
                        if (currentData[1] == Frame.ControlCharacters.STX.getByte()) {
                            state = FindEnd;
                            processed = 0;
                        } else {
                            processed = 1;
                            break; // from case
                        }
                    case FindEnd:

                        // Starting at index 2 keeps the leading DLE STX out of the end search.
                        int offset = 2;
                        int result = findPattern(currentData, currentSize, offset,
                                Frame.ControlCharacters.ETB.getByte(), Frame.ControlCharacters.ETX.getByte());
                        if (result == 0) {
                            Logger.Log(LogLevel.Debug, "end not found");
                            moreData = true;
                            // processed is 0 on this path, so the whole partial frame stays
                            // buffered and the next call rescans it from FindEnd.
                            currentSize = translateBuffer(currentData, processed, currentSize);
                            break;
                        }

                        // findPattern already returns an absolute index, so adding 2 points result
                        // at the second checksum byte; e.g. for DLE STX A B DLE ETX c1 c2 the ETX
                        // is at 5, result becomes 7 and readLength 8.
                        result += offset;

                        // the frame ends with the two checksum bytes that follow the end marker
                        int readLength = result + 1;
                        if (readLength <= currentSize) {
                            processed = readLength;
                            // Whether or not the checksum matches, processed is set to readLength,
                            // so the frame's bytes are consumed and the next pass starts at the
                            // byte after them.
                            if (validateChecksum(currentData, readLength)) {
                                Logger.Log(LogLevel.Full, "checksum valid, will process");
                                Frame frame = createFrameFromBuffer(currentData, readLength, wasMultipart);
                                // A frame that ended with ETB makes the next frame headerless;
                                // EftPostman joins their data.
                                wasMultipart = frame.isMultipart();
                                eftEvent.onEftEvent(EftEvent.Type.FrameReceived, frame);
                            } else {
                                Logger.Log(LogLevel.Full, "Invalid checksum " + Util.bytesToHexString(currentData, 0, readLength));
                                eftEvent.onEftEvent(EftEvent.Type.FaultyFrameReceived, null);
                            }

                            state = Start;
                        } else {
                            // State stays FindEnd and nothing is shifted, so the end search
                            // repeats once more bytes arrive.
                            moreData = true;
                            Logger.Log(LogLevel.Debug, "checksum not yet read");
                        }
                        break;
                    default:
                        Logger.Log(LogLevel.Info, "Invalid case in ProcessRawData.");
                        processed = 0;
                        break;
                }

            } else {
                moreData = true;
            }

            if (processed > 0) {
                Logger.Log(LogLevel.Debug, "Read: " + Util.bytesToHexString(currentData, 0, processed));
            }

            currentSize = translateBuffer(currentData, processed, currentSize);
            // moreData ends the loop even when bytes remain, because they form an incomplete
            // sequence.
            if (currentSize <= 0 || moreData) {
                break;
            }
        }
    }

    /**
     * Tries creating a frame depending on the format of the data. If the frame is too short or malformed, an
     * IllegalArgumentException is thrown
     */
    private Frame createFrameFromBuffer(byte[] data, int length, boolean wasMultipart) {
        Frame frame;
        if (length < MIN_FRAME_SIZE) {
            throw new IllegalArgumentException("The frame read was too small");
        } else {
            // length - 4 is an exclusive end index, so this drops the DLE STX prefix and the DLE,
            // end marker and checksum at the tail; in the 8-byte example above vdata is A B.
            byte[] vdata = cleanData(data, 2, length - 4);
            int offset = 0;
            byte[] code = new byte[4];
            byte[] status = new byte[4];
            byte[] length_bytes = new byte[6];
            byte[] crc_bytes = new byte[2];
            byte[] frameEnd = new byte[2];
            // Only the first frame of a message holds a header: 4 CODE bytes, then 4 STATUS bytes
            // only when the fourth CODE byte equals RES, then 6 ASCII LENGTH bytes, leaving offset
            // at 14 with STATUS or 10 without.
            if (!wasMultipart) {
                if (vdata.length < 4) {
                    throw new IllegalArgumentException("Frame read was too small. Unable to read CODE.");
                }
                offset = 4;
                System.arraycopy(vdata, 0, code, 0, 4);

                if (Frame.Code.getCode(new String(code, encoding)) == Frame.Code.Unknown) {
                    throw new IllegalArgumentException("Illegal CODE. Code was Unknown");
                }

                if (code[3] == Frame.ControlCharacters.RES.getByte()) {
                    if (vdata.length < 8) {
                        throw new IllegalArgumentException("Frame read was too small. Unable to read STATUS.");
                    }
                    System.arraycopy(vdata, 4, status, 0, 4);

                    if (Frame.Status.getStatus(status) == Frame.Status.Unknown) {
                        throw new IllegalArgumentException("Illegal STATUS. Status was Unknown.");
                    }
                    offset = 8;
                }

                if (vdata.length < 6 + offset) {
                    throw new IllegalArgumentException("Frame read was too small. Unable to read LENGTH.");
                }
                System.arraycopy(vdata, offset, length_bytes, 0, 6);
                offset += 6;
            }

            // Everything after the header is payload; for a continuation frame all of vdata is
            // payload and code, status and length_bytes stay unfilled.
            byte[] data_bytes = new byte[vdata.length - offset];
            System.arraycopy(vdata, offset, data_bytes, 0, data_bytes.length);

            // frameEnd holds the DLE and the end marker; an ETB marker makes the frame
            // MultipartBody.
            System.arraycopy(data, length - 4, frameEnd, 0, 2);
            System.arraycopy(data, length - 2, crc_bytes, 0, 2);
            Frame.Type type = Frame.Type.SingleFrame;
            if (frameEnd[1] == Frame.ControlCharacters.ETB.getByte()) {
                type = Frame.Type.MultipartBody;
            }

            // The LENGTH field becomes the validation length that EftPostman checks with
            // validateLength after all parts are joined.
            frame = new Frame(Frame.Code.getCode(new String(code, encoding)), data_bytes, Frame.Status.getStatus(status), type, Util.asciiBytesToInt(length_bytes));
        }
        return frame;
    }

    /**
     * Validates whether te checksum has been read correctly or not
     */
    private boolean validateChecksum(byte[] data, int length) {
        // The CRC covers the raw, still escaped bytes from after DLE STX through the end marker;
        // in the example that is A B DLE ETX, with c1 c2 as the received value.
        byte[] temp = new byte[length - 4];
        System.arraycopy(data, 2, temp, 0, temp.length);
        byte[] crc_raw = new byte[2];
        System.arraycopy(data, length - 2, crc_raw, 0, crc_raw.length);

        return Crypto.getCrc(crc_raw) == Crypto.crc(temp, 0, temp.length);
    }

    /**
     * Used to find a pattern while ignoring the DLEs
     */
    private int findPattern(byte[] data, int length, int offset, byte... patterns) {
        int index = 0;
        int last = 0;
        boolean isControl = false;

        for (int i = offset; i < length; i++) {
            byte current = data[i];

            // Each byte that follows a DLE flips isControl and is compared only when the flip
            // leaves it set; in DLE DLE ETX the second DLE is compared and the ETX is not, so an
            // escaped DLE does not start a control sequence.
            if (last == Frame.ControlCharacters.DLE.getByte()) {
                // a DLE introduces a control character, unless it escapes the DLE before it
                isControl = !isControl;

                if (isControl) {
                    for (byte pattern : patterns) {
                        if (current == pattern) {
                            index = i;
                            break;
                        }
                    }
                }

            }

            if (index > 0) {
                break;
            }
            last = current;
        }

        // Returns the absolute index of the matched byte, or 0 when none is found.
        return index;
    }

    /**
     * As a single read might read more than one package, the buffer is cleaned from the bytes that were already read
     */
    private int translateBuffer(byte[] buffer, int initial, int currentSize) {
        // A shift of 0 leaves the buffer as it is.
        if (initial == 0) {
            return currentSize;
        }

        // E.g. 10 buffered bytes with initial 8 moves the last 2 to indices 0 and 1 and returns 2;
        // when all bytes are consumed, 0 is returned without copying.
        int tmpSize = currentSize - initial;
        if (tmpSize == 0) {
            return tmpSize;
        }
        byte[] tmp = new byte[tmpSize];
        System.arraycopy(buffer, initial, tmp, 0, tmp.length);
        System.arraycopy(tmp, 0, buffer, 0, tmp.length);
        return tmp.length;
    }

    /**
     * Returns a clean data array (not including any double DLE)
     */
    private byte[] cleanData(byte[] data, int start, int length) {
        // length is an exclusive end index; a doubled DLE is written once, so A DLE DLE B becomes
        // A DLE B, while a lone DLE is kept.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean lastDLE = false;
        for (int i = start; i < length; i++) {
            if (data[i] == Frame.ControlCharacters.DLE.getByte()) {
                if (!lastDLE) {
                    lastDLE = true;
                } else {
                    lastDLE = false;
                    continue;
                }
            }
            baos.write(data[i]);
        }
        return baos.toByteArray();
    }

}
