/*
 * Reads and writes the DER structures of a key exchange through one shared DerCodec, and keeps
 * what it learns in public fields that later calls depend on. Incoming data goes from
 * parseResponse into parseCipherSpec, which picks the suite by object identifier and then reads
 * the cookie and length directly or, for suite 13, through parseServerHello, parseVerifyData,
 * parseCookie and parseKeyExchange. decryptPayload then gives the trailing octet string to
 * TlsCipher along with those fields. Outgoing data goes the other way: buildClientHello draws a
 * new cookie, buildHello puts the suite 15 identifier in front of it, and buildFinished appends an
 * encrypted PRF result.
 */
package com.dalleria.mvaccine.crypto;

/**
 * Builds and parses the DER-encoded key exchange messages; the payload itself
 * is handled by {@link TlsCipher}.
 */
public class HandshakeCodec {
   public DerCodec codec = new DerCodec();
   /**
    * Starts at 15. parseCipherSpec or setCipherSuite replaces it, and decryptPayload switches on
    * it to choose between 4, 15 and 13 handling.
    */
   public int cipherSuite = 15;
   public int protocolVersion;
   /**
    * buildClientHello sends it as an INTEGER and parseCookie replaces it with the value it reads.
    * Every TlsCipher call receives it.
    */
   public int maxLength = 1024;
   /**
    * Holds either 8 new random bytes from buildClientHello or the octet string read by
    * parseCookie. The cipher calls use whichever of these ran last.
    */
   public byte[] cookie;
   /**
    * Only parseKeyExchange sets it, and only the suite 13 branch of decryptPayload reads it.
    */
   public byte[] serverKey;
   public int hashAlgorithm;

   /**
    * Returns the number of bytes consumed from offset. The identifier is compared with
    * FINISHED_OID from the constant's third byte onward. After a leaf field the code advances by
    * headerLength, so there it spans the whole field; after a sequence it only steps into the
    * contents.
    */
   public int parseVerifyData(byte[] data, int offset) throws CryptoException {
      int pos = offset + this.codec.decodeSequence(data, offset).headerLength;
      ParsedField oid = this.codec.decodeValue(data, pos);
      pos += oid.headerLength;
      if(this.codec.compareRange(oid.value, 0, HandshakeConstants.FINISHED_OID, 2, oid.value.length) != 0) {
         throw new CryptoException(SecureChannel.decode(""));
      } else {
         this.protocolVersion = 12;
         pos += this.parseCookie(data, pos);
         return pos - offset;
      }
   }

   /**
    * Maps the identifier to hashAlgorithm 4 or 15, and any other identifier throws. It then keeps
    * the following octet string as serverKey and returns the number of bytes consumed.
    */
   public int parseKeyExchange(byte[] data, int offset) throws CryptoException {
      int pos = offset + this.codec.decodeSequence(data, offset).headerLength;
      ParsedField oid = this.codec.decodeValue(data, pos);
      pos += oid.headerLength;
      int algo;
      if(this.codec.compareRange(oid.value, 0, HandshakeConstants.SUITE_4_OID, 2, oid.value.length) == 0) {
         algo = 4;
      } else {
         if(this.codec.compareRange(oid.value, 0, HandshakeConstants.SUITE_15_OID, 2, oid.value.length) != 0) {
            throw new CryptoException(SecureChannel.decode(""));
         }

         algo = 15;
      }

      this.hashAlgorithm = algo;
      ParsedField key = this.codec.decodeOctetString(data, pos);
      this.serverKey = key.value;
      pos += key.headerLength;
      return pos - offset;
   }

   /**
    * Emits SEQUENCE { OCTET STRING cookie, INTEGER maxLength }, which is the layout parseCookie
    * reads back.
    */
   public byte[] buildClientHello() {
      this.cookie = (new SecureRandomSource()).generate(8);
      byte[] cookieField = this.codec.wrapOctetString(this.cookie);
      byte[] lengthField = this.codec.encodeInteger(this.maxLength);
      byte[] body = new byte[cookieField.length + lengthField.length];
      System.arraycopy(cookieField, 0, body, 0, cookieField.length);
      System.arraycopy(lengthField, 0, body, cookieField.length, lengthField.length);
      return this.codec.wrapSequence(body);
   }

   public int parseCookie(byte[] data, int offset) throws CryptoException {
      int pos = offset + this.codec.decodeSequence(data, offset).headerLength;
      ParsedField oldCookie = this.codec.decodeOctetString(data, pos);
      this.cookie = oldCookie.value;
      pos += oldCookie.headerLength;
      ParsedField length = this.codec.decodeInteger(data, pos);
      this.maxLength = length.intValue;
      pos += length.headerLength;
      return pos - offset;
   }

   public void setCipherSuite(int cipherSuite) {
      this.cipherSuite = cipherSuite;
   }

   /**
    * Always uses SUITE_15_OID whatever cipherSuite holds, and copies the constant's bytes
    * unchanged in front of a new client hello.
    */
   public byte[] buildHello() {
      byte[] suite = HandshakeConstants.SUITE_15_OID;
      byte[] clientHello = this.buildClientHello();
      byte[] body = new byte[suite.length + clientHello.length];
      System.arraycopy(suite, 0, body, 0, suite.length);
      System.arraycopy(clientHello, 0, body, suite.length, clientHello.length);
      return this.codec.wrapSequence(body);
   }

   /**
    * Suites 4 and 15 decrypt with a block cipher configured by the suite. Suite 13 needs serverKey
    * and hashAlgorithm, which parseCipherSpec fills through parseServerHello before it sets suite
    * 13. Any other value throws.
    */
   public byte[] decryptPayload(byte[] data, int offset, byte[] key) throws CryptoException {
      ParsedField payload = this.codec.decodeOctetString(data, offset);
      byte[] encrypted = payload.value;
      offset += payload.headerLength;
      switch (this.cipherSuite) {
         case 4:
         case 15: {
            Log2.log(SecureChannel.decode(""), SecureChannel.decode(""));
            TlsCipher blockCipher = new TlsCipher();
            blockCipher.configure(this.cipherSuite);
            return blockCipher.decryptBlock(encrypted, key, this.cookie, this.maxLength);
         }
         case 13: {
            Log2.log(SecureChannel.decode(""), SecureChannel.decode(""));
            TlsCipher recordCipher = new TlsCipher(this.serverKey);
            recordCipher.configure(this.hashAlgorithm);
            return recordCipher.decryptRecord(encrypted, key, this.cookie, this.maxLength);
         }
         default:
            throw new CryptoException(SecureChannel.decode(""));
      }
   }

   /**
    * Always uses encryptBlock whatever cipherSuite holds. It wraps the result in the octet string
    * form that decryptPayload unwraps.
    */
   public byte[] encryptPayload(byte[] data, byte[] key) throws CryptoException {
      byte[] encrypted = new TlsCipher().encryptBlock(data, key, this.cookie, this.maxLength);
      return this.codec.wrapOctetString(encrypted);
   }

   /**
    * buildHello must run first because it replaces cookie, and encryptPayload has to use the same
    * new cookie that the hello carries. Swapping the two steps would encrypt under the previous
    * cookie.
    */
   public byte[] buildFinished(byte[] masterSecret, byte[] key, byte[] seed) throws CryptoException {
      byte[] hello = this.buildHello();
      byte[] verifyData = new LabelText().prf(masterSecret, seed);
      byte[] encPayload = this.encryptPayload(verifyData, key);
      byte[] body = new byte[hello.length + encPayload.length];
      System.arraycopy(hello, 0, body, 0, hello.length);
      System.arraycopy(encPayload, 0, body, hello.length, encPayload.length);
      return this.codec.wrapSequence(body);
   }

   public int getCipherSuite() {
      return this.cipherSuite;
   }

   /**
    * Expects SEQUENCE { verify data part, key exchange part }. It fills cookie and maxLength
    * through parseVerifyData, then serverKey and hashAlgorithm.
    */
   public int parseServerHello(byte[] data, int offset) throws CryptoException {
      int pos = offset + this.codec.decodeSequence(data, offset).headerLength;
      pos += this.parseVerifyData(data, pos);
      pos += this.parseKeyExchange(data, pos);
      return pos - offset;
   }

   /**
    * The record must begin at index 0 with its outer sequence. A null decryption result is logged
    * and returned as null instead of thrown.
    */
   public LabelText parseResponse(byte[] record, byte[] key) throws CryptoException {
      ParsedField wrapper = this.codec.decodeSequence(record, 0);
      int offset = wrapper.headerLength;
      offset += this.parseCipherSpec(record, offset);
      byte[] decrypted = this.decryptPayload(record, offset, key);
      if(decrypted == null) {
         Log2.log(SecureChannel.decode(""), SecureChannel.decode(""));
         return null;
      } else {
         return new LabelText(decrypted);
      }
   }

   /**
    * A suite 13 identifier leads to the nested server hello parse, while 4 and 15 read only the
    * cookie and length. Any other identifier throws before cipherSuite changes.
    */
   public int parseCipherSpec(byte[] data, int offset) throws CryptoException {
      int pos = offset + this.codec.decodeSequence(data, offset).headerLength;
      ParsedField oid = this.codec.decodeValue(data, pos);
      pos += oid.headerLength;
      int used;
      if(this.codec.compareRange(oid.value, 0, HandshakeConstants.SUITE_13_OID, 2, oid.value.length) == 0) {
         this.cipherSuite = 13;
         used = this.parseServerHello(data, pos);
      } else {
         int algo;
         if(this.codec.compareRange(oid.value, 0, HandshakeConstants.SUITE_4_OID, 2, oid.value.length) == 0) {
            algo = 4;
         } else {
            if(this.codec.compareRange(oid.value, 0, HandshakeConstants.SUITE_15_OID, 2, oid.value.length) != 0) {
               throw new CryptoException(SecureChannel.decode(""));
            }

            algo = 15;
         }

         this.cipherSuite = algo;
         used = this.parseCookie(data, pos);
      }

      pos += used;
      return pos - offset;
   }
}
