/*
 * Runs one session over a small record format. buildHello sends a hello that can carry
 * handshakeSeed, encoded by KeyEncryptor with the public key that CertificateParser reads from
 * payload. processHandshake then accepts a type-10 message, whose body it stores in payload and
 * checks with CertificateChecker, or a type-2 message, from which it derives MAC keys, encryption
 * keys and IVs. encryptRecord and decryptRecord frame, MAC and encrypt data with those keys. All
 * state lives in mutable instance fields, so one instance is one session, and the key fields stay
 * null until a type-2 message has been processed.
 */
package com.dalleria.mvaccine.crypto;

public final class SecureChannel {

    /**
     * Set only from a type-2 handshake message; encryptRecord writes it into every record, and
     * decryptRecord requires an exact match.
     */
    byte[] identity;
    byte[] payload = null;
    byte[] payloadHash = null;
    /**
     * Holds 48 random bytes created by buildHello only when payload is set; the type-2 handshake
     * uses it as the HMAC key for the master secret.
     */
    byte[] handshakeSeed = null;
    /**
     * The hello body as sent, without its 5-byte header; the type-2 handshake hashes it ahead of
     * the peer's reply.
     */
    byte[] localHello = null;
    byte[] sendMacKey = null;
    byte[] recvMacKey = null;
    byte[] sendEncKey = null;
    byte[] recvEncKey;
    byte[] sendIv = null;
    byte[] recvIv = null;
    /**
     * sendSequence is incremented before each record, so the first record carries 1. recvSequence
     * holds the last accepted number. The type-2 handshake resets both to 0.
     */
    int sendSequence = 0;
    int recvSequence = 0;

    public SecureChannel() {
    }

    public SecureChannel(byte[] identity) {
        // The bytes are copied into payload, not identity; buildHello later hashes them and passes
        // them to CertificateParser.
        this.payload = new byte[identity.length];
        System.arraycopy(identity, 0, this.payload, 0, identity.length);
    }

    public byte[] decryptText(String encoded) throws CryptoException {
        return decryptRecord(TextCodec.decode(encoded));
    }

    public String encryptToString(byte[] data) throws CryptoException {
        return new String(TextCodec.encode(encryptRecord(data)));
    }

    public byte[] encryptRecord(byte[] data) throws CryptoException {
        if (data == null || data.length == 0) {
            throw new CryptoException(unmask(""));
        }
        // The limit keeps the length within the 15 bits below the sign bit of the two-byte length
        // field.
        if (data.length >= 32768) {
            throw new CryptoException(TextMask.text(""));
        }

        int blockSize = 16;
        // This is the pad length, always 1 to 16. It makes the 4-byte sequence, the 2-byte length,
        // the data and the padding a whole number of 16-byte blocks: 10 data bytes give 16 - 16 %
        // 16 = 16, a 32-byte frame, and 5 data bytes give 16 - 11 = 5, a 16-byte frame.
        int dataLen = blockSize - (data.length + 2 + 4) % blockSize;

        byte[] frame = new byte[data.length + 6 + dataLen];
        this.sendSequence++;
        frame[0] = (byte) ((this.sendSequence >> 24) & 0xFF);
        frame[1] = (byte) ((this.sendSequence >> 16) & 0xFF);
        frame[2] = (byte) ((this.sendSequence >> 8) & 0xFF);
        frame[3] = (byte) (this.sendSequence & 0xFF);
        frame[4] = (byte) ((data.length >> 8) & 0xFF);
        frame[5] = (byte) (data.length & 0xFF);
        System.arraycopy(data, 0, frame, 6, data.length);

        // Each pad byte holds the pad length, which is the value decryptRecord reads from the last
        // byte.
        for (int k = 0; k < dataLen; k++) {
            frame[6 + data.length + k] = (byte) dataLen;
        }

        RecordCipher engine = new RecordCipher();
        byte[] encrypted = engine.encrypt(frame, this.sendIv, this.sendEncKey);

        // For a 16-byte identity and a 32-byte ciphertext: headerLen = 24, macInputLen = 56, a
        // 76-byte packet, and a length field of 71.
        int headerLen = 6 + this.identity.length + 2;
        int macInputLen = headerLen + encrypted.length;
        int packetLen = macInputLen + 20;
        byte[] output = new byte[packetLen];

        output[5] = (byte) identity.length;
        System.arraycopy(identity, 0, output, 6, identity.length);
        output[6 + identity.length] = (byte) ((encrypted.length >> 8) & 0xFF);
        output[6 + identity.length + 1] = (byte) (encrypted.length & 0xFF);
        System.arraycopy(encrypted, 0, output, 6 + 2 + identity.length, encrypted.length);

        // The MAC covers everything from the identity-length byte through the ciphertext. The
        // 5-byte header is outside it, which is why the header can be written after the digest.
        byte[] macInput = new byte[identity.length + 2 + 1 + encrypted.length];
        System.arraycopy(output, 5, macInput, 0, macInput.length);
        byte[] digest = hmac(this.sendMacKey, macInput);
        System.arraycopy(digest, 0, output, macInputLen, 20);

        output[0] = 3;
        output[1] = 2;
        output[2] = 0;
        output[3] = (byte) (((macInputLen + 20 - 5) >> 8) & 0xFF);
        output[4] = (byte) ((macInputLen + 20 - 5) & 0xFF);

        return output;
    }

    public byte[] decryptRecord(byte[] payload) throws CryptoException {
        if (payload == null || payload.length == 0) {
            throw new CryptoException(TextMask.text(""));
        }
        // Needs at least the 5 header bytes plus the identity-length byte before any fixed offset
        // is read.
        requireAvailable(payload, 0, 6);

        int offset = 0;
        if (payload[offset++] != 3) {
            throw new CryptoException(unmask(""));
        }
        if (payload[offset++] != 2) {
            throw new CryptoException(TextMask.text(""));
        }

        // skip the reserved byte
        offset++;
        int recordLen = ((payload[offset++] & 0xFF) << 8) | (payload[offset++] & 0xFF);
        // The packet must be exactly one record; trailing or missing bytes are rejected.
        if (recordLen + 5 != payload.length) {
            throw new CryptoException(unmask(""));
        }

        int idLen = payload[offset++];
        if (this.identity.length != idLen) {
            throw new CryptoException(TextMask.text(""));
        }
        // Makes sure the identity, the cipher length and the 20-byte MAC fit before they are read.
        requireAvailable(payload, offset, idLen + 2 + 20);

        for (int j = 0; j < idLen; j++) {
            if (payload[offset + j] != this.identity[j]) {
                throw new CryptoException(unmask(""));
            }
        }
        offset += idLen;

        // The MAC is checked over the same span encryptRecord covers, payload[5 .. length-20),
        // before any decryption, so altered ciphertext never reaches RecordCipher.
        byte[] macInput = new byte[recordLen - 20];
        System.arraycopy(payload, 5, macInput, 0, macInput.length);
        byte[] macExpected = hmac(this.recvMacKey, macInput);
        for (int k = 0; k < 20; k++) {
            if (macExpected[k] != payload[5 + macInput.length + k]) {
                throw new CryptoException(TextMask.text(""));
            }
        }

        int cipherLen = (payload[offset++] & 0xFF) << 8;
        cipherLen |= payload[offset++] & 0xFF;
        // The extra 20 keeps the ciphertext from running into the trailing MAC.
        requireAvailable(payload, offset, cipherLen + 20);
        byte[] encrypted = new byte[cipherLen];
        System.arraycopy(payload, offset, encrypted, 0, cipherLen);

        RecordCipher engine = new RecordCipher();
        byte[] decrypted = engine.decrypt(encrypted, this.recvIv, this.recvEncKey);
        requireAvailable(decrypted, 0, 6);

        byte padLen = decrypted[decrypted.length - 1];
        if (padLen > 16) {
            throw new CryptoException(unmask("") + decrypted[decrypted.length - 1]);
        }

        int seq = 0;
        for (int k2 = 0; k2 < 4; k2++) {
            int b = decrypted[k2] & 0xFF;
            seq = (seq << 8) | b;
        }
        // Sequence numbers must strictly increase; a repeated or older record is rejected, and
        // recvSequence moves only after this check passes.
        if (seq <= this.recvSequence) {
            throw new CryptoException(TextMask.text(""));
        }
        this.recvSequence = seq;

        int dataLen = ((decrypted[4] & 0xFF) << 8) | (decrypted[5] & 0xFF);
        requireAvailable(decrypted, 6, dataLen);
        byte[] result = new byte[dataLen];
        System.arraycopy(decrypted, 6, result, 0, dataLen);

        return result;
    }

    public int processHandshakeText(String encoded) throws CryptoException {
        return processHandshake(TextCodec.decode(encoded));
    }

    public int processHandshake(byte[] payload) throws CryptoException {
        // Byte 0 is the message type, byte 1 must be 2, byte 2 is not read, and bytes 3 to 4 give
        // the body length. Trailing bytes beyond that length are allowed.
        requireAvailable(payload, 0, 5);
        int offset = 0;
        int contentType = payload[offset++];
        if (payload[offset++] != 2) {
            throw new CryptoException(unmask(""));
        }

        int handshakeLen = ((payload[offset + 1] & 0xFF) << 8) | (payload[offset + 2] & 0xFF);
        offset += 3;
        if (handshakeLen + 5 > payload.length) {
            throw new CryptoException(TextMask.text(""));
        }

        int negotiatedMode = 0;

        if (contentType == 10) {
            requireAvailable(payload, offset, 1);
            // Skips a one-byte-length field; for example, a length byte of 3 moves the offset from
            // 5 to 9.
            offset += 1 + payload[offset];
            requireAvailable(payload, offset, 3);
            if (payload[offset++] != 1) {
                throw new CryptoException(unmask(""));
            }
            int fullLen = ((payload[offset++] & 0xFF) << 8) | (payload[offset++] & 0xFF);
            requireAvailable(payload, offset, fullLen);

            this.payload = new byte[fullLen];
            System.arraycopy(payload, offset, this.payload, 0, fullLen);
            this.payloadHash = sha1Hash(this.payload);
            CertificateChecker parser = new CertificateChecker(this.payload);
            parser.parse();
            // Only the type-2 branch derives keys, so a caller must follow this result with a
            // type-2 message before sending records.
            negotiatedMode = -100;
        } else if (contentType == 2) {
            requireAvailable(payload, offset, 3);
            if (payload[offset++] != 2) {
                throw new CryptoException(unmask("") + payload[offset - 1]);
            }

            // length byte plus random bytes, then the identity with its length byte
            int helloLen = (payload[7] & 0xFF) + 1;
            offset = helloLen + 7;
            requireAvailable(payload, offset, 1);
            int idLen = payload[offset] & 0xFF;
            requireAvailable(payload, offset + 1, idLen);
            this.identity = new byte[idLen];
            System.arraycopy(payload, offset + 1, this.identity, 0, idLen);
            helloLen += this.identity.length + 1;
            offset += this.identity.length + 1;

            requireAvailable(payload, offset, 3 + 20 + 20);
            if (payload[offset++] != 1 || payload[offset++] != 33) {
                throw new CryptoException(TextMask.text(""));
            }
            if (payload[offset++] != 0) {
                throw new CryptoException(TextMask.text(""));
            }

            // The key-derivation input is the random and identity section followed by the 20 bytes
            // after the marker bytes.
            byte[] helloContent = new byte[helloLen + 20];
            System.arraycopy(payload, 7, helloContent, 0, helloLen);
            System.arraycopy(payload, offset, helloContent, helloLen, 20);
            offset += 20;
            if (payload.length != offset + 20) {
                throw new CryptoException(TextMask.text(""));
            }

            // The transcript is the local hello followed by this message without its header and
            // without its final 20-byte check value.
            byte[] helloBody = new byte[this.localHello.length + offset - 5];
            System.arraycopy(this.localHello, 0, helloBody, 0, this.localHello.length);
            System.arraycopy(payload, 5, helloBody, this.localHello.length, payload.length - 20 - 5);

            byte[] helloDigest = sha1Hash(helloBody);
            byte[] clientSep = new byte[20];
            System.arraycopy(payload, offset, clientSep, 0, clientSep.length);

            byte[] masterSecret = hmac(this.handshakeSeed, helloContent);
            // 104 bytes cover two 20-byte MAC keys, two 16-byte encryption keys and two 16-byte
            // IVs, taken in that order at offsets 0, 20, 40, 56, 72 and 88.
            byte[] keyBlock = expandKey(104, masterSecret, helloContent);

            this.sendMacKey = new byte[20];
            this.recvMacKey = new byte[20];
            this.sendEncKey = new byte[16];
            this.recvEncKey = new byte[16];
            this.sendIv = new byte[16];
            this.recvIv = new byte[16];

            System.arraycopy(keyBlock, 0, this.sendMacKey, 0, 20);
            System.arraycopy(keyBlock, 20, this.recvMacKey, 0, 20);
            System.arraycopy(keyBlock, 40, this.sendEncKey, 0, 16);
            System.arraycopy(keyBlock, 56, this.recvEncKey, 0, 16);
            System.arraycopy(keyBlock, 72, this.sendIv, 0, 16);
            System.arraycopy(keyBlock, 88, this.recvIv, 0, 16);

            // Keys and counters are replaced before the check below runs, so they stay replaced
            // even if that check throws.
            this.sendSequence = 0;
            this.recvSequence = 0;

            // The last 20 bytes of the message must equal an HMAC of the transcript digest keyed
            // with the newly derived recvMacKey.
            byte[] expectedSep = hmac(this.recvMacKey, helloDigest);
            for (int k = 0; k < clientSep.length; k++) {
                if (clientSep[k] != expectedSep[k]) {
                    throw new CryptoException(unmask(""));
                }
            }

            negotiatedMode = 1;
        } else {
            throw new CryptoException(new StringBuilder().append(TextMask.text("")).append(contentType).append(unmask("")).toString());
        }

        return negotiatedMode;
    }

    public byte[] buildHello() throws CryptoException {
        RandomSource random = new RandomSource();
        byte[] encPayload = null;

        // When no payload is held, the hello carries a zero digest and an empty secret, and
        // handshakeSeed is left unset.
        if (this.payload == null) {
            if (this.payloadHash == null) {
                this.payloadHash = new byte[20];
            }
            for (int k = 0; k < 20; k++) {
                this.payloadHash[k] = 0;
            }
        } else {
            this.payloadHash = sha1Hash(this.payload);
            this.handshakeSeed = random.nextBytes(48);
            encPayload = encryptSecret();
        }

        int bodyLen = 48;
        int encPayloadLen = encPayload != null ? encPayload.length : 0;
        int totalLen = 5 + bodyLen + encPayloadLen;

        byte[] message = new byte[totalLen];

        // The body is 3 type bytes, 20 random bytes at 8..27, the marker bytes 1, 1, 33, 0 at
        // 28..31, the payload digest at 32..51, a one-byte secret length at 52 and the secret from
        // 53, which gives 48 bytes plus the secret.
        message[5] = 2;
        message[6] = 0;
        message[7] = 20;

        byte[] clientRandom = random.nextBytes(20);
        System.arraycopy(clientRandom, 0, message, 5 + 3, 20);

        message[5 + 3 + 20] = 1;
        message[5 + 3 + 21] = 1;
        message[5 + 3 + 22] = 33;
        message[5 + 3 + 23] = 0;

        System.arraycopy(this.payloadHash, 0, message, 5 + 3 + 28 - 4, 20);

        if (encPayload != null) {
            // The length is stored in one byte, so only its low 8 bits are kept.
            message[5 + 3 + 48 - 4] = (byte) encPayload.length;
            System.arraycopy(encPayload, 0, message, 5 + 3 + 49 - 4, encPayload.length);
        } else {
            message[5 + 3 + 48 - 4] = 0;
        }

        this.localHello = new byte[bodyLen + encPayloadLen];
        System.arraycopy(message, 5, this.localHello, 0, this.localHello.length);

        // The header is written last; the length excludes these 5 bytes, so a 128-byte secret
        // gives 176.
        message[0] = 1;
        message[1] = 2;
        message[2] = 0;
        message[3] = (byte) ((this.localHello.length >>> 8) & 0xFF);
        message[4] = (byte) (this.localHello.length & 0xFF);

        return message;
    }

    private byte[] encryptSecret() throws CryptoException {
        CertificateParser payloadParser = new CertificateParser(this.payload);
        PublicKeyInfo parsedData = payloadParser.publicKey();
        KeyEncryptor encoder = new KeyEncryptor();
        return encoder.encode(parsedData, this.handshakeSeed);
    }

    /**
     * Does not touch session state; it returns data followed by secret encoded with the given
     * certificate's public key.
     */
    public byte[] appendEncryptedSecret(byte[] data, byte[] secret, byte[] certificate) throws CryptoException {
        CertificateParser certificateParser = new CertificateParser(certificate);
        PublicKeyInfo publicKey = certificateParser.publicKey();
        byte[] encrypted = new KeyEncryptor().encode(publicKey, secret);
        byte[] result = new byte[data.length + encrypted.length];
        System.arraycopy(data, 0, result, 0, data.length);
        System.arraycopy(encrypted, 0, result, data.length + 0, encrypted.length);
        return result;
    }

    private static void requireAvailable(byte[] buf, int offset, int count) throws CryptoException {
        // Comparing offset with buf.length - count avoids the overflow that offset + count could
        // cause. A 10-byte buffer with offset 6 and count 5 fails because 6 > 5.
        if (offset < 0 || count < 0 || offset > buf.length - count) {
            throw new CryptoException(TextMask.text(""));
        }
    }

    private byte[] sha1Hash(byte[] data) {
        HashEngine digestEngine = new HashEngine();
        // The result buffer is 20 bytes, which is the digest length every caller copies and
        // compares.
        byte[] result = new byte[20];
        digestEngine.update(data, 0, data.length);
        digestEngine.digest(result, 0);
        return result;
    }

    public byte[] hmac(byte[] key, byte[] data) {
        HmacEngine mac = new HmacEngine(key);
        mac.update(data);
        return mac.doFinal();
    }

    /**
     * Output length is rounded up to a multiple of 20: a request for 104 gives 120 bytes. The
     * chain value starts as HMAC(key, seed); each block is HMAC(key, chain || seed), and the chain
     * then advances as HMAC(key, chain). For 120 bytes the loop writes blocks at offsets 0 to 100
     * and stops after the block at 100.
     */
    private byte[] expandKey(int length, byte[] key, byte[] seed) {
        byte[] chainValue = hmac(key, seed);
        int remainder = length % 20;
        int keyLen = length + (remainder == 0 ? 0 : 20 - remainder);
        byte[] expandedKey = new byte[keyLen];
        byte[] block = new byte[20 + seed.length];
        int offset = 0;

        while (true) {
            System.arraycopy(chainValue, 0, block, 0, 20);
            System.arraycopy(seed, 0, block, 20, seed.length);
            byte[] derivedValue = hmac(key, block);
            System.arraycopy(derivedValue, 0, expandedKey, offset, 20);
            if (keyLen <= offset + 20) {
                break;
            }
            chainValue = hmac(key, chainValue);
            offset += 20;
        }

        return expandedKey;
    }

    // XOR-decodes a masked string, alternating two keys from the last character backwards.
    public static String unmask(String encoded) {
        int length = encoded.length();
        char[] decoded = new char[length];
        // The key alternates from the end, so for a 5-character input, positions 4, 2 and 0 use 66
        // and positions 3 and 1 use 12. An empty input gives an empty string.
        int index = length - 1;
        while (index >= 0) {
            decoded[index] = (char) (encoded.charAt(index) ^ 66);
            index--;
            if (index < 0) break;
            decoded[index] = (char) (encoded.charAt(index) ^ 12);
            index--;
        }
        return new String(decoded);
    }
}
