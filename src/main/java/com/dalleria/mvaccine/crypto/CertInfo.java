package com.dalleria.mvaccine.crypto;

/**
 * Encapsulates the fields parsed from a DER-encoded sequence of name
 * attribute sets.
 *
 * <p>Supports up to {@link #MAX_EXTENSIONS} extensions.  Each extension
 * is stored as a raw byte array.</p>
 */
public final class CertInfo {

    /** Maximum number of extensions supported. */
    public static final int MAX_EXTENSIONS = 10;

    /** The DER codec instance used internally. */
    DerCodec reader;

    /** Concatenated encoded form of (serial, extensions, issuer, subject). */
    byte[] encoded;

    /** Raw bytes of the serial number field. */
    byte[] serial;

    /** Array of raw extension byte arrays. */
    byte[][] extensions;

    /** Raw bytes of the issuer field. */
    byte[] issuer;

    /** Raw bytes of the subject field. */
    byte[] subject;

    /** Number of extensions found during parsing. */
    int count;

    /** Number of bytes consumed from the start offset. */
    int status;

    /**
     * Constructs a {@code CertInfo} by parsing the outer sequence at the
     * given offset.
     *
     * @param data the byte array containing the encoded data
     * @param offset the starting offset within {@code data}
     * @throws CryptoException if parsing fails
     */
    public CertInfo(byte[] data, int offset) throws CryptoException {
        reader = new DerCodec();
        encoded = null;
        serial = null;
        extensions = new byte[MAX_EXTENSIONS][];
        issuer = null;
        subject = null;
        count = 0;
        DerCodec codec = reader;
        ParsedField result = codec.decodeSequence(data, offset);
        int contentEnd = result.contentLength;
        int cursor = result.headerLength + offset;
        setStatus(cursor + parseFields(data, cursor, contentEnd) - offset);
        encode();
    }

    /**
     * Encodes the parsed fields into a single byte array
     * stored as {@link #encoded}.
     */
    public void encode() {
        StringBuffer buf = new StringBuffer();
        buf.append(LabelText.decode(""));
        buf.append(serial == null ? null : new String(serial));
        buf.append(',');
        for (int i = 0; i < count; i++) {
            buf.append(DerCodec.decode(""));
            buf.append(extensions[i] == null ? null : new String(extensions[i]));
            buf.append(',');
        }
        buf.append(LabelText.decode(""));
        buf.append(issuer == null ? null : new String(issuer));
        buf.append(',');
        buf.append(DerCodec.decode(""));
        buf.append(subject == null ? null : new String(subject));
        encoded = buf.toString().getBytes();
    }

    /**
     * Returns the internal parsing status.
     *
     * @return the status code set by {@link #setStatus(int)}
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns the encoded bytes produced by {@link #encode()}.
     *
     * @return the encoded byte array
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * Parses a single field (SET item) from the given byte array.
     *
     * @param data the byte array
     * @param offset the starting offset of the SET field
     * @return the total number of bytes consumed
     * @throws CryptoException if parsing fails
     */
    public int parseField(byte[] data, int offset) throws CryptoException {
        DerCodec codec = reader;
        ParsedField setResult = codec.decodeSet(data, offset);
        int setStart = offset + setResult.headerLength;
        int setLength = setResult.headerLength + setResult.contentLength;
        int seqOffset = codec.decodeSequence(data, setStart).headerLength;
        int dataOffset = setStart + seqOffset;
        int cursor = 0;

        if (codec.matchBytes(FieldTags.SUBJECT_TAG, 0, data, dataOffset, FieldTags.SUBJECT_TAG.length) == 0) {
            cursor = dataOffset - setStart;
            cursor += FieldTags.SUBJECT_TAG.length;
            subject = readBytes(data, setStart + cursor);
            cursor += subject.length + 2;
        } else if (codec.matchBytes(FieldTags.ISSUER_TAG, 0, data, dataOffset, FieldTags.ISSUER_TAG.length) == 0) {
            cursor = dataOffset - setStart;
            cursor += FieldTags.ISSUER_TAG.length;
            issuer = readBytes(data, setStart + cursor);
            cursor += issuer.length + 2;
        } else if (codec.matchBytes(FieldTags.EXTENSIONS_TAG, 0, data, dataOffset, FieldTags.EXTENSIONS_TAG.length) == 0) {
            cursor = dataOffset - setStart;
            cursor += FieldTags.EXTENSIONS_TAG.length;
            extensions[count] = readBytes(data, setStart + cursor);
            cursor += extensions[count].length + 2;
            count++;
            if (count >= MAX_EXTENSIONS) {
                throw new CryptoException(DerCodec.decode(""));
            }
        } else if (codec.matchBytes(FieldTags.SERIAL_TAG, 0, data, dataOffset, FieldTags.SERIAL_TAG.length) == 0) {
            cursor = dataOffset - setStart;
            cursor += FieldTags.SERIAL_TAG.length;
            serial = readBytes(data, setStart + cursor);
            cursor += serial.length + 2;
        } else {
            // Unknown field: skip the whole SET
            return setLength;
        }
        cursor += setStart;
        return cursor - offset;
    }

    /**
     * Iterates over {@code length} bytes of the region starting at
     * {@code data[offset]}, parsing one field per iteration.
     *
     * @param data the byte array
     * @param offset starting offset within {@code data}
     * @param length total length to process
     * @return the number of bytes consumed
     * @throws CryptoException if a field cannot be parsed
     */
    public int parseFields(byte[] data, int offset, int length) throws CryptoException {
        int consumed = 0;
        do {
            consumed += parseField(data, offset + consumed);
        } while (consumed < length && consumed >= 0);
        return consumed;
    }

    /**
     * Sets the internal status value.
     *
     * @param value the status code to store
     */
    public void setStatus(int value) {
        status = value;
    }

    /**
     * Returns the array of parsed extension byte arrays.
     *
     * @return the extensions array
     */
    public byte[][] getExtensions() {
        return extensions;
    }

    /**
     * Returns the raw bytes of the issuer field.
     *
     * @return the issuer bytes
     */
    public byte[] getIssuer() {
        return issuer;
    }

    /**
     * Reads a string field ({@code 0x13} or {@code 0x0C} tag) from the
     * given byte array.
     *
     * @param data the byte array
     * @param offset the starting offset
     * @return a byte array copy of the string value bytes
     * @throws CryptoException if the tag is not a recognised string type
     */
    public byte[] readBytes(byte[] data, int offset) throws CryptoException {
        if (offset < 0 || offset + 2 > data.length) {
            throw new CryptoException(LabelText.decode(""));
        }
        byte tag = data[offset];
        if (tag != 0x13 && tag != 0x0C) {
            throw new CryptoException(LabelText.decode(""));
        }
        int position = offset;
        ++position;
        byte lengthVal = data[position];
        int valueLen = lengthVal;
        ++position;
        if (valueLen < 0 || valueLen > data.length - position) {
            throw new CryptoException(LabelText.decode(""));
        }
        byte[] valueBuf = new byte[valueLen];
        System.arraycopy(data, position, valueBuf, 0, valueBuf.length);
        return valueBuf;
    }

    /**
     * Returns the raw bytes of the serial number field.
     *
     * @return the serial number bytes
     */
    public byte[] getSerial() {
        return serial;
    }

    /**
     * Returns the raw bytes of the subject field.
     *
     * @return the subject bytes
     */
    public byte[] getSubject() {
        return subject;
    }
}
