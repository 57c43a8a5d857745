package com.dalleria.mvaccine.crypto;

/**
 * Parses a sequence of TLV (Tag-Length-Value) encoded key/value extensions.
 */
public final class TlvParser {

    /** The DER codec instance used internally. */
    public DerCodec reader;

    /** Parsed session key, or {@code null} if not present. */
    SessionKey sessionKey;

    /** Raw bytes of the modulus field. */
    public byte[] modulus;

    /** Raw bytes of the exponent field. */
    public byte[] exponent;

    /** Raw bytes of the signature field. */
    public byte[] signature;

    /** Raw bytes of the random field. */
    public byte[] random;

    /** Raw bytes of the nonce field. */
    public byte[] nonce;

    /** Raw bytes of the cipher text field. */
    public byte[] cipherText;

    /** Raw bytes of the padding field. */
    public byte[] padding;

    /** Boolean flag read before the signature field, if present. */
    boolean signatureFlag;

    /** Boolean flag read before the session key field, if present. */
    boolean sessionKeyFlag;

    /** Total number of bytes consumed when all fields were parsed. */
    int parsedLength;

    /**
     * Constructs a {@code TlvParser} and immediately parses all fields.
     *
     * @param data the byte array containing the TLV data
     * @param offset the starting offset within {@code data}
     * @throws CryptoException if parsing fails
     */
    public TlvParser(byte[] data, int offset) throws CryptoException {
        reader = new DerCodec();
        sessionKey = null;
        modulus = null;
        exponent = null;
        signature = null;
        random = null;
        nonce = null;
        cipherText = null;
        padding = null;
        signatureFlag = false;
        sessionKeyFlag = false;
        parsedLength = parseAll(data, offset);
    }

    /**
     * Parses the outer sequence and iterates over all contained fields.
     *
     * @param data the byte array containing the TLV data
     * @param offset the starting offset within {@code data}
     * @return the total number of bytes consumed
     * @throws CryptoException if parsing fails or the field position is invalid
     */
    public int parseAll(byte[] data, int offset) throws CryptoException {
        DerCodec codec = reader;
        ParsedField firstField = codec.decodeSequence(data, offset);
        int contentEnd = firstField.contentLength;
        int position = firstField.headerLength + offset;
        int cursor;
        do {
            position += parseField(data, position);
            if (position < 0) {
                throw new CryptoException(DerCodec.decode(""));
            }
            cursor = position - offset;
        } while (cursor < firstField.headerLength + contentEnd);

        return cursor;
    }

    /**
     * Parses a single TLV field at the given offset.
     *
     * @param data the byte array
     * @param offset the field start offset within {@code data}
     * @return the number of bytes consumed by this field
     * @throws CryptoException if parsing fails
     */
    public int parseField(byte[] data, int offset) throws CryptoException {
        DerCodec codec = reader;
        ParsedField headerResult = codec.decodeSequence(data, offset);
        int dataStart = headerResult.headerLength + offset;
        int cursor;

        if (codec.matchBytes(FieldTags.MODULUS_TAG, 0, data, dataStart, FieldTags.MODULUS_TAG.length) == 0) {
            cursor = dataStart + FieldTags.MODULUS_TAG.length;
            ParsedField octetResult = codec.decodeOctetString(data, cursor);
            cursor += octetResult.headerLength;
            modulus = new byte[octetResult.value.length];
            byte[] src = octetResult.value;
            byte[] dst = modulus;
            System.arraycopy(src, 0, dst, 0, src.length);
        } else if (codec.matchBytes(FieldTags.EXPONENT_TAG, 0, data, dataStart, FieldTags.EXPONENT_TAG.length) == 0) {
            cursor = dataStart + FieldTags.EXPONENT_TAG.length;
            ParsedField octetResult = codec.decodeOctetString(data, cursor);
            cursor += octetResult.headerLength;
            exponent = new byte[octetResult.value.length];
            byte[] src = octetResult.value;
            byte[] dst = exponent;
            System.arraycopy(src, 0, dst, 0, src.length);
        } else if (codec.matchBytes(FieldTags.SIGNATURE_TAG, 0, data, dataStart, FieldTags.SIGNATURE_TAG.length) == 0) {
            cursor = dataStart + FieldTags.SIGNATURE_TAG.length;
            int next = data[cursor];
            if (next == 0x01) {
                ParsedField boolResult = codec.decodeBoolean(data, cursor);
                signatureFlag = boolResult.flag;
                cursor += boolResult.headerLength;
            }
            ParsedField octetResult = codec.decodeOctetString(data, cursor);
            cursor += octetResult.headerLength;
            signature = new byte[octetResult.value.length];
            byte[] src = octetResult.value;
            byte[] dst = signature;
            System.arraycopy(src, 0, dst, 0, src.length);
        } else if (codec.matchBytes(FieldTags.SESSION_KEY_TAG, 0, data, dataStart, FieldTags.SESSION_KEY_TAG.length) == 0) {
            cursor = dataStart + FieldTags.SESSION_KEY_TAG.length;
            int next = data[cursor];
            if (next == 0x01) {
                ParsedField boolResult = codec.decodeBoolean(data, cursor);
                sessionKeyFlag = boolResult.flag;
                cursor += boolResult.headerLength;
            }
            ParsedField octetResult = codec.decodeOctetString(data, cursor);
            cursor += octetResult.headerLength;
            sessionKey = new SessionKey(octetResult.value);
        } else if (codec.matchBytes(FieldTags.RANDOM_TAG, 0, data, dataStart, FieldTags.RANDOM_TAG.length) == 0) {
            cursor = dataStart;
            int next = data[cursor];
            if (next == 0x01) {
                ParsedField boolResult = codec.decodeBoolean(data, cursor);
                cursor += boolResult.headerLength;
            }
            cursor += FieldTags.RANDOM_TAG.length;
            ParsedField octetResult = codec.decodeOctetString(data, cursor);
            cursor += octetResult.headerLength;
            random = new byte[octetResult.value.length];
            byte[] src = octetResult.value;
            byte[] dst = random;
            System.arraycopy(src, 0, dst, 0, src.length);
        } else if (codec.matchBytes(FieldTags.NONCE_TAG, 0, data, dataStart, FieldTags.NONCE_TAG.length) == 0) {
            cursor = dataStart;
            int next = data[cursor];
            if (next == 0x01) {
                ParsedField boolResult = codec.decodeBoolean(data, cursor);
                cursor += boolResult.headerLength;
            }
            cursor += FieldTags.NONCE_TAG.length;
            ParsedField octetResult = codec.decodeOctetString(data, cursor);
            cursor += octetResult.headerLength;
            nonce = new byte[octetResult.value.length];
            byte[] src = octetResult.value;
            byte[] dst = nonce;
            System.arraycopy(src, 0, dst, 0, src.length);
        } else if (codec.matchBytes(FieldTags.CIPHER_TEXT_TAG, 0, data, dataStart, FieldTags.CIPHER_TEXT_TAG.length) == 0) {
            cursor = dataStart;
            int next = data[cursor];
            if (next == 0x01) {
                ParsedField boolResult = codec.decodeBoolean(data, cursor);
                cursor += boolResult.headerLength;
            }
            cursor += FieldTags.CIPHER_TEXT_TAG.length;
            ParsedField octetResult = codec.decodeOctetString(data, cursor);
            cursor += octetResult.headerLength;
            cipherText = new byte[octetResult.value.length];
            byte[] src = octetResult.value;
            byte[] dst = cipherText;
            System.arraycopy(src, 0, dst, 0, src.length);
        } else if (codec.matchBytes(FieldTags.PADDING_TAG, 0, data, dataStart, FieldTags.PADDING_TAG.length) != 0) {
            // Unknown field: skip its content
            int contentLen = headerResult.contentLength;
            cursor = dataStart + contentLen;
        } else {
            cursor = dataStart;
            int next = data[cursor];
            if (next == 0x01) {
                ParsedField boolResult = codec.decodeBoolean(data, cursor);
                cursor += boolResult.headerLength;
            }
            cursor += FieldTags.PADDING_TAG.length;
            ParsedField octetResult = codec.decodeOctetString(data, cursor);
            cursor += octetResult.headerLength;
            padding = new byte[octetResult.value.length];
            byte[] src = octetResult.value;
            byte[] dst = padding;
            System.arraycopy(src, 0, dst, 0, src.length);
        }

        return cursor - offset;
    }
}
