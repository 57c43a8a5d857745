package com.dalleria.mvaccine.crypto;

/**
 * Deserializes a key structure from a raw byte array.
 *
 * <p>The expected layout is a sequence holding a version integer followed by
 * eight integers, in order: modulus, prime P, prime Q, exponent P,
 * exponent Q, CRT coefficient, spare field 1 and spare field 2. Each integer
 * may hold at most {@link #MAX_WORDS} words.</p>
 */
public final class KeyData {

    /** Maximum number of 32-bit words allowed for a single integer. */
    public static final int MAX_WORDS = 64;

    /** Number of 32-bit words in the modulus. */
    public int sizeModulus;

    /** Number of 32-bit words in prime P. */
    public int sizePrimeP;

    /** Number of 32-bit words in prime Q. */
    public int sizePrimeQ;

    /** Number of 32-bit words in exponent P. */
    public int sizeExpDP;

    /** Number of 32-bit words in exponent Q. */
    public int sizeExpDQ;

    /** Number of 32-bit words in the CRT coefficient. */
    public int sizeCrtCoeff;

    /** Number of 32-bit words in spare field 1. */
    public int sizeSpare1;

    /** Number of 32-bit words in spare field 2. */
    public int sizeSpare2;

    /** Working temporary word count used during field parsing. */
    int wordCount;

    /** Working temporary byte offset used to advance through the buffer. */
    int chunkLength;

    /** Modulus stored as 32-bit words. */
    public int[] modulusWords = new int[MAX_WORDS + 1];

    /** Prime P stored as 32-bit words. */
    public int[] primeP = new int[(MAX_WORDS / 2) + 1];

    /** Prime Q stored as 32-bit words. */
    public int[] primeQ = new int[MAX_WORDS + 1];

    /** Exponent P stored as 32-bit words. */
    public int[] expDP = new int[(MAX_WORDS / 2) + 1];

    /** Exponent Q stored as 32-bit words. */
    public int[] expDQ = new int[(MAX_WORDS / 2) + 1];

    /** CRT coefficient stored as 32-bit words. */
    public int[] crtCoeff = new int[(MAX_WORDS / 2) + 1];

    /** Spare field 1 stored as 32-bit words. */
    public int[] spare1 = new int[(MAX_WORDS / 2) + 1];

    /** Spare field 2 stored as 32-bit words. */
    public int[] spare2 = new int[(MAX_WORDS / 2) + 1];

    /**
     * Parameterless constructor that initialises all arrays with default
     * sizes but leaves all fields as zero.
     */
    public KeyData() {
    }

    /**
     * Parses the key structure from the given byte array immediately.
     *
     * @param data the byte array containing the encoded key data
     * @throws CryptoException if parsing fails
     */
    public KeyData(byte[] data) throws CryptoException {
        parse(data);
    }

    /**
     * Parses the key fields from the given byte array.
     *
     * @param data the byte array containing the encoded key data
     * @throws CryptoException if parsing fails
     */
    public void parse(byte[] data) throws CryptoException {
        DerCodec codec = new DerCodec();
        if (data == null) {
            throw new CryptoException(ErrorMessages.decode(""));
        }
        ParsedField seq = codec.decodeSequence(data, 0);
        int contentEnd = seq.contentLength + seq.headerLength;
        if (contentEnd != data.length) {
            throw new CryptoException(ErrorMessages.decode(""));
        }
        int cursor = seq.headerLength;
        // Skip the version integer
        ParsedField version = codec.decodeInteger(data, cursor);
        cursor += version.headerLength;
        modulusWords = readWords(data, cursor);
        sizeModulus = wordCount;
        cursor += chunkLength;
        primeP = readWords(data, cursor);
        sizePrimeP = wordCount;
        cursor += chunkLength;
        primeQ = readWords(data, cursor);
        sizePrimeQ = wordCount;
        cursor += chunkLength;
        expDP = readWords(data, cursor);
        sizeExpDP = wordCount;
        cursor += chunkLength;
        expDQ = readWords(data, cursor);
        sizeExpDQ = wordCount;
        cursor += chunkLength;
        crtCoeff = readWords(data, cursor);
        sizeCrtCoeff = wordCount;
        cursor += chunkLength;
        spare1 = readWords(data, cursor);
        sizeSpare1 = wordCount;
        cursor += chunkLength;
        spare2 = readWords(data, cursor);
        sizeSpare2 = wordCount;
    }

    /**
     * Parses a single big-integer field from the given byte array and
     * converts it to a 32-bit word array.
     *
     * @param data the byte array
     * @param offset the offset of the INTEGER field within {@code data}
     * @return a word array representing the integer
     * @throws CryptoException if the field exceeds {@link #MAX_WORDS} words
     */
    public int[] readWords(byte[] data, int offset) throws CryptoException {
        DerCodec codec = new DerCodec();
        ParsedField parsed = codec.decodeInteger(data, offset);
        int afterHeader = parsed.headerLength + offset;

        int leadingZeros = 0;
        byte[] value = parsed.value;
        while (value[leadingZeros] == 0) {
            leadingZeros++;
        }

        wordCount = (parsed.contentLength - leadingZeros + 3) / 4;
        if (wordCount > MAX_WORDS) {
            throw new CryptoException(
                new StringBuilder(ErrorMessages.decode("")).append(wordCount).toString()
            );
        }

        chunkLength = afterHeader - offset;
        int[] words = ByteWords.toWords(parsed.value, leadingZeros);
        return words;
    }
}
