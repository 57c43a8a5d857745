/*
 * Runs the client side of a record-based secure channel: a handshake that checks the server and
 * derives session keys, followed by sequenced, MAC-checked records encrypted with AesCipher.
 * Static state (secretKey, authKey, session, initialized) is set once by initialize; each instance
 * holds its own session id, client random and derived keys. receive drives the handshake by
 * calling handleResponse on the server message. If the message's 20 check bytes differ from
 * authKey, the reply is buildHello carrying secretKey; otherwise createHandshake derives the key
 * block and returns a verified handshake record. Only after that can encrypt and unwrap handle
 * data, and every record starts with a five-byte header whose last two bytes give the big-endian
 * length of the rest.
 */
package com.dalleria.mvaccine.crypto;

public final class SecureSession {
   /**
    * Read once at class load. The two-argument constructor concatenates it into both key texts.
    */
   final static String systemProperty = System.getProperty(LabelText.decode(""));
   final static String EMPTY = "";
   final static String SEPARATOR = "";
   /**
    * Static, so once the first initialize succeeds, every later instance skips initialization and
    * keeps the first keys whatever arguments it was given.
    */
   public static boolean initialized = false;
   /**
    * Static byte count of the clientRandom made by createHandshake. setKeyLength changes it for
    * all instances.
    */
   public static int keyLength = 20;
   /**
    * Shared raw key bytes decoded from keyText. buildHello sends them and finishSession parses
    * them with DerParser.
    */
   private static byte[] secretKey = null;
   /**
    * Hash of secretKey. handleResponse compares 20 response bytes against it to choose between the
    * two handshake replies.
    */
   private static byte[] authKey = null;
   /**
    * Key material from KeyAgreement.derive. handleResponse uses it to turn the wrapped key into
    * cipherKey.
    */
   private static KeyData session = null;
   byte[] sessionId;
   byte[] serverVersion;
   byte[] clientRandom;
   /**
    * Set by handleResponse. createHandshake uses it as the HMAC key for the key block seed.
    */
   byte[] cipherKey = null;
   byte[] pendingData = null;
   /**
    * This field and the next five are slices of the key block cut in createHandshake. encrypt uses
    * the send fields and unwrap uses the receive fields.
    */
   byte[] recvMacKey = null;
   byte[] sendMacKey = null;
   byte[] recvIv = null;
   byte[] sendKey = null;
   byte[] recvKey = null;
   byte[] sendIv = null;
   /**
    * Highest incoming sequence accepted so far. unwrap rejects any record whose sequence is not
    * larger, which drops replayed and reordered records.
    */
   int lastRecvSeq = 0;
   /**
    * Incremented before use, so the first record after a handshake carries sequence 1.
    */
   int sendSeq = 0;
   public DerCodec parser = new DerCodec();

   /**
    * Builds both key texts from the prefix followed by the systemProperty value.
    */
   public SecureSession(String prefix, String secret) throws CryptoException {
      this.initialize(prefix + systemProperty + ""
              , prefix + systemProperty + ""
              , secret);
   }

   public SecureSession(String keyText, String encodedKey, String secret) throws CryptoException {
      this.initialize(keyText, encodedKey, secret);
   }

   /**
    * After the five-byte header come the id length, the session id, a byte 1, the big-endian
    * secretKey length and then secretKey. For a 16-byte id and a 294-byte key the array is 9 + 16
    * + 294 = 319 bytes and the length field holds 314. sessionId must already have been set by
    * handleResponse.
    */
   private byte[] buildHello() {
      byte[] id = this.sessionId;
      byte[] record = new byte[6 + 1 + id.length + 2 + secretKey.length];
      int idLength = id.length;
      record[5] = (byte)idLength;
      System.arraycopy(id, 0, record, 6, idLength);
      int pos = 6 + this.sessionId.length;
      int next = pos + 1;
      record[pos] = (byte)1;
      byte[] key = secretKey;
      // Casting each half to byte and then masking with 255 keeps only its low eight bits.
      int high = (byte)(key.length >> 8);
      pos = next + 1;
      record[next] = (byte)(high & 255);
      int low = (byte)(key.length & 255);
      next = pos + 1;
      record[pos] = (byte)(low & 255);
      System.arraycopy(key, 0, record, next, key.length);
      int end = next + secretKey.length;
      record[0] = (byte)10;
      record[1] = (byte)2;
      record[2] = (byte)0;
      record[3] = (byte)(end - 5 >>> 8 & 255);
      record[4] = (byte)(end - 5 & 255);
      return record;
   }

   /**
    * After the 3, 2 header it expects the random length, clientRandom, a two-byte ciphertext
    * length, the ciphertext and a 20-byte MAC, which is the layout encrypt builds. The minimum
    * length of 23 is one length byte, two ciphertext length bytes and the MAC, with nothing else.
    */
   public byte[] unwrap(byte[] record) throws CryptoException {
      if(record != null && record.length >= 5) {
         if(record[0] != 3) {
            throw new CryptoException(ErrorMessages.decode(""));
         } else if(record[1] != 2) {
            throw new CryptoException(LabelText.decode(""));
         } else {
            int length = (record[3] & 255) << 8 | record[4] & 255;
            if(length + 5 != record.length || length < 23) {
               throw new CryptoException(ErrorMessages.decode(""));
            }
            // The record must echo this session's clientRandom byte for byte, so createHandshake
            // must have run.
            int randomLength = record[5];
            if(this.clientRandom.length != randomLength) {
               throw new CryptoException(LabelText.decode(""));
            } else {
               if(length < 23 + randomLength) {
                  throw new CryptoException(ErrorMessages.decode(""));
               }
               for(int index = 0; index < randomLength; ++index) {
                  if(record[6 + index] != this.clientRandom[index]) {
                     throw new CryptoException(ErrorMessages.decode(""));
                  }
               }

               int pos = 6 + randomLength;
               // Covers everything after the header except the MAC. The MAC is checked before the
               // ciphertext length is trusted or anything is decrypted, so an altered record fails
               // at this point.
               byte[] macInput = new byte[length - 20];
               System.arraycopy(record, 5, macInput, 0, macInput.length);
               byte[] mac = this.hmac(this.recvMacKey, macInput);

               // the last 20 bytes of the record carry the MAC
               for(int index = 0; index < 20; ++index) {
                  if(mac[index] != record[macInput.length + 5 + index]) {
                     throw new CryptoException(LabelText.decode(""));
                  }
               }

               int encryptedLength = (record[pos] & 255) << 8 | record[pos + 1] & 255;
               // Makes sure the declared ciphertext fits between its length field and the MAC.
               if(encryptedLength > length - 23 - randomLength) {
                  throw new CryptoException(ErrorMessages.decode(""));
               }
               pos += 2;
               byte[] encrypted = new byte[encryptedLength];
               System.arraycopy(record, pos, encrypted, 0, encryptedLength);
               byte[] plain = (new AesCipher()).decrypt(encrypted, this.recvKey, this.recvIv);
               // The plaintext holds a four-byte sequence, a two-byte data length, the data, and
               // then padding whose last byte is its count. encrypt never pads by more than 16.
               if(plain == null || plain.length < 6) {
                  throw new CryptoException(ErrorMessages.decode(""));
               }
               if(plain[plain.length - 1] > 16) {
                  throw new CryptoException(ErrorMessages.decode("") + plain[plain.length - 1]);
               } else {
                  int index = 0;
                  int sequence = 0;
                  // Builds the sequence big-endian from the first four bytes; for example, bytes
                  // 0, 0, 1, 2 give 258.
                  while(index < 4) {
                     byte value = plain[index];
                     ++index;
                     sequence = sequence << 8 | value & 255;
                  }

                  if(sequence <= this.lastRecvSeq) {
                     throw new CryptoException(LabelText.decode(""));
                  } else {
                     this.lastRecvSeq = sequence;
                     int dataLength = (plain[4] & 255) << 8 | plain[5] & 255;
                     if(dataLength > plain.length - 6) {
                        throw new CryptoException(ErrorMessages.decode(""));
                     }
                     byte[] data = new byte[dataLength];
                     System.arraycopy(plain, 6, data, 0, dataLength);
                     return data;
                  }
               }
            }
         }
      } else {
         throw new CryptoException(LabelText.decode(""));
      }
   }

   /**
    * Replaces the static session for every instance, not only this one.
    */
   public void setSession(byte[] keyBytes) throws CryptoException {
      session = new KeyData(keyBytes);
   }

   /**
    * handleResponse must already have set sessionId, serverVersion and cipherKey. The body holds
    * 2, 0, the id length, the id, the random length, a new clientRandom, serverVersion, a 20-byte
    * nonce and then a 20-byte verify MAC. With a 32-byte id and keyLength 20 it fills 99 of the
    * 200 bytes.
    */
   public byte[] createHandshake(byte[] response) {
      byte[] message = new byte[200];
      message[0] = (byte)2;
      message[1] = (byte)0;
      byte[] id = this.sessionId;
      message[2] = (byte)id.length;
      System.arraycopy(id, 0, message, 3, id.length);
      int pos = this.sessionId.length + 3;
      SecureRandomSource random = new SecureRandomSource();
      int next = pos + 1;
      this.clientRandom = random.generate(keyLength);
      int randomLength = keyLength;
      message[pos] = (byte)randomLength;
      System.arraycopy(this.clientRandom, 0, message, next, randomLength);
      pos = next + keyLength;
      System.arraycopy(this.serverVersion, 0, message, pos, 3);
      byte[] nonce = random.generate(20);
      pos += 3;
      System.arraycopy(nonce, 0, message, pos, 20);
      int end = pos + 20;
      id = this.sessionId;
      // The seed repeats the id length, the id, the random length, clientRandom and the nonce.
      byte[] seed = new byte[id.length + 1 + 1 + this.clientRandom.length + 20];
      seed[0] = (byte)id.length;
      System.arraycopy(id, 0, seed, 1, id.length);
      int seedPos = this.sessionId.length + 1;
      byte[] randomBytes = this.clientRandom;
      seed[seedPos] = (byte)randomBytes.length;
      System.arraycopy(randomBytes, 0, seed, seedPos + 1, randomBytes.length);
      System.arraycopy(nonce, 0, seed, seedPos + 1 + this.clientRandom.length, 20);
      // derive the 104-byte key block for both directions
      byte[] keyBlock = this.hmacExpand(104, this.hmac(this.cipherKey, seed), seed);
      // hmacExpand rounds 104 up to 120 bytes, and the six slices take 20 + 20 + 16 × 4 = 104 of
      // them.
      this.recvMacKey = new byte[20];
      this.sendMacKey = new byte[20];
      this.recvIv = new byte[16];
      this.sendKey = new byte[16];
      this.recvKey = new byte[16];
      this.sendIv = new byte[16];
      System.arraycopy(keyBlock, 0, this.recvMacKey, 0, 20);
      System.arraycopy(keyBlock, 20, this.sendMacKey, 0, 20);
      System.arraycopy(keyBlock, 40, this.recvIv, 0, 16);
      System.arraycopy(keyBlock, 56, this.sendKey, 0, 16);
      System.arraycopy(keyBlock, 72, this.recvKey, 0, 16);
      System.arraycopy(keyBlock, 88, this.sendIv, 0, 16);
      // Resetting both counters lets a new handshake number its records from 1 again.
      this.lastRecvSeq = 0;
      this.sendSeq = 0;
      // The verify value is the sendMacKey MAC of the digest of two parts: the server response
      // without its header, then this message up to the nonce. This ties the reply to what was
      // received.
      byte[] transcript = new byte[response.length - 5 + end];
      System.arraycopy(response, 5, transcript, 0, response.length - 5);
      System.arraycopy(message, 0, transcript, response.length - 5, end);
      byte[] transcriptHash = this.digest(transcript);
      byte[] verify = this.hmac(this.sendMacKey, transcriptHash);
      int total = end + 20;
      System.arraycopy(verify, 0, message, end, 20);
      byte[] out = new byte[total + 5];
      out[0] = (byte)2;
      out[1] = (byte)2;
      out[2] = (byte)0;
      out[3] = (byte)(total >> 8 & 255);
      out[4] = (byte)(total & 255);
      System.arraycopy(message, 0, out, 5, total);
      return out;
   }

   /**
    * Returns 1 after unwrapping cipherKey, or -100 when the 20 bytes after the version do not
    * match authKey; malformed input throws. It expects a 1, 2 header with a length from 1 to 1024,
    * then the byte 2, an unread byte, the id length and the id. A count byte that must be 1
    * follows, then three fixed version bytes, the 20 check bytes, a length byte and the wrapped
    * key.
    */
   public int handleResponse(byte[] response) throws CryptoException {
      if(response == null || response.length < 8) {
         throw new CryptoException(LabelText.decode(""));
      } else if(response[0] != 1) {
         throw new CryptoException(ErrorMessages.decode("") + response[0]);
      } else if(response[1] != 2) {
         throw new CryptoException(LabelText.decode("") + response[1]);
      } else {
         int length = (response[3] & 255) << 8 | response[4] & 255;
         if(length > 0 && length <= 1024) {
            if(response[5] != 2) {
               throw new CryptoException(LabelText.decode("") + response[5]);
            } else {
               int idLength = response[7] & 255;
               this.sessionId = new byte[idLength];
               // 33 + idLength is the offset just past the wrapped-key length byte (8 + id + 1
               // count + 3 version + 20 check + 1), so the check ensures every fixed field is
               // present. Ids longer than 32 bytes are refused.
               if(idLength > 32 || response.length < 33 + idLength) {
                  throw new CryptoException(ErrorMessages.decode("") + idLength);
               } else {
                  System.arraycopy(response, 8, this.sessionId, 0, idLength);
                  int pos = 8 + idLength;
                  int count = response[pos] & 255;
                  ++pos;
                  if(count != 1) {
                     throw new CryptoException(LabelText.decode("") + count);
                  } else if(response[pos] == 1 && response[pos + 1] == 33 && response[pos + 2] == 0) {
                     this.serverVersion = new byte[3];
                     byte[] version = this.serverVersion;
                     version[0] = response[pos];
                     version[1] = response[pos + 1];
                     version[2] = response[pos + 2];
                     pos += 3;
                     if(this.parser.compareRange(authKey, 0, response, pos, 20) != 0) {
                        return -100;
                     } else {
                        pos += 20;
                        int wrappedLength = response[pos] & 255;
                        // Rejects a wrapped key that would run past the end of the array.
                        if(pos + 1 + wrappedLength > response.length) {
                           throw new CryptoException(ErrorMessages.decode("") + wrappedLength);
                        }
                        byte[] wrappedKey = new byte[wrappedLength];
                        System.arraycopy(response, pos + 1, wrappedKey, 0, wrappedLength);
                        // Unwraps using the shared session key material from initialize.
                        this.cipherKey = (new ByteWords()).transform(session, wrappedKey);
                        return 1;
                     }
                  } else {
                     throw new CryptoException(ErrorMessages.decode(""));
                  }
               }
            }
         } else {
            throw new CryptoException(ErrorMessages.decode("") + length);
         }
      }
   }

   public int getKeyLength() {
      return keyLength;
   }

   /**
    * Base64-decodes the server text, runs the handshake step in receive, and returns the reply
    * Base64-encoded.
    */
   public String decryptToString(String text) throws CryptoException {
      byte[] response = Base64Util.decode(text);
      return new String(Base64Util.encode(this.receive(response)));
   }

   public void setKeyLength(int length) {
      keyLength = length;
   }

   /**
    * Does work only while initialized is false. If derive returns null it throws and leaves
    * initialized false, so a later call tries again.
    */
   public void initialize(String keyText, String encodedKey, String secret) throws CryptoException {
      if(!initialized) {
         byte[] decoded = StringCodec.decode(keyText);
         secretKey = decoded;
         decoded = StringCodec.decode(encodedKey);
         byte[] derived = (new KeyAgreement()).derive(decoded, secret);
         if(derived == null) {
            throw new CryptoException(ErrorMessages.decode(""));
         } else {
            this.setSession(derived);
            // authKey depends on secretKey, so it is set after secretKey and before initialized
            // becomes true.
            authKey = this.digest(secretKey);
            initialized = true;
         }
      }
   }

   /**
    * Output blocks are HMAC(key, A_i || seed), where A_1 = HMAC(key, seed) and A_{i+1} = HMAC(key,
    * A_i). The length is rounded up to a multiple of 20, so 104 yields six blocks (120 bytes) and
    * callers take a prefix. Callers pass a positive length.
    */
   public byte[] hmacExpand(int length, byte[] key, byte[] seed) {
      byte[] chain = this.hmac(key, seed);
      int padding = 20 - length % 20;
      if(padding == 20) {
         padding = 0;
      }

      int total = length + padding;
      int pos = 0;
      byte[] output = new byte[total];
      byte[] input = new byte[20 + seed.length];

      while(true) {
         System.arraycopy(chain, 0, input, 0, 20);
         System.arraycopy(seed, 0, input, 20, seed.length);
         byte[] block = this.hmac(key, input);
         int next = pos + 20;
         System.arraycopy(block, 0, output, pos, 20);
         // Stops as soon as the block just written reaches the rounded end.
         if(next >= output.length) {
            return output;
         }

         chain = this.hmac(key, chain);
         pos = next;
      }
   }

   /**
    * Needs the keys and clientRandom from createHandshake. The padding, 16 - (n + 6) % 16, adds 1
    * to 16 bytes that each hold that count. 10 data bytes get 16 bytes of padding (a 32-byte
    * plaintext), and 20 data bytes get 6 (also 32 bytes).
    */
   public byte[] encrypt(byte[] data) throws CryptoException {
      if(data != null && data.length != 0) {
         if(data.length >= 32768) {
            throw new CryptoException(ErrorMessages.decode(""));
         } else {
            int padding = 16 - (data.length + 2 + 4) % 16;
            byte[] plain = new byte[data.length + 6 + padding];
            ++this.sendSeq;
            int sequence = this.sendSeq;
            plain[0] = (byte)(sequence >> 24 & 255);
            plain[1] = (byte)(sequence >> 16 & 255);
            plain[2] = (byte)(sequence >> 8 & 255);
            plain[3] = (byte)(sequence & 255);
            plain[4] = (byte)(data.length >> 8 & 255);
            plain[5] = (byte)(data.length & 255);
            System.arraycopy(data, 0, plain, 6, data.length);

            for(int index = 0; index < padding; ++index) {
               plain[data.length + 6 + index] = (byte)padding;
            }

            byte[] encrypted = (new AesCipher()).encrypt(plain, this.sendIv, this.sendKey);
            byte[] random = this.clientRandom;
            // The record holds a 3, 2, 0 header with the length, the random length, clientRandom,
            // a two-byte ciphertext length, the ciphertext, and then the send MAC over everything
            // between the header and the MAC.
            byte[] record = new byte[random.length + 8 + encrypted.length + 20];
            record[5] = (byte)random.length;
            System.arraycopy(random, 0, record, 6, random.length);
            int pos = 6 + this.clientRandom.length;
            record[pos] = (byte)(encrypted.length >> 8 & 255);
            record[pos + 1] = (byte)(encrypted.length & 255);
            pos += 2;
            System.arraycopy(encrypted, 0, record, pos, encrypted.length);
            int macPos = pos + encrypted.length;
            byte[] macInput = new byte[this.clientRandom.length + 3 + encrypted.length];
            System.arraycopy(record, 5, macInput, 0, macInput.length);
            System.arraycopy(this.hmac(this.sendMacKey, macInput), 0, record, macPos, 20);
            record[0] = (byte)3;
            record[1] = (byte)2;
            record[2] = (byte)0;
            int length = macPos + 20 - 5;
            record[3] = (byte)(length >> 8 & 255);
            record[4] = (byte)(length & 255);
            return record;
         }
      } else {
         throw new CryptoException(LabelText.decode(""));
      }
   }

   /**
    * Creates a new HmacSha1 for each call, so no state carries over between calls. The callers
    * copy 20 bytes of its output.
    */
   public byte[] hmac(byte[] key, byte[] data) {
      HmacSha1 mac = new HmacSha1(key);
      mac.update(data);
      return mac.doFinal();
   }

   /**
    * Fills cipherKey in place with bytes of value 1, so the handshake key it held is gone. The
    * transform then runs on those bytes and on the key parsed from secretKey.
    */
   public byte[] finishSession() throws CryptoException {
      ParsedKey key = (new DerParser(secretKey)).parse();
      ByteWords transformer = new ByteWords();

      for(int index = 0; index < this.cipherKey.length; ++index) {
         this.cipherKey[index] = (byte)1;
      }

      return transformer.transform(key, this.cipherKey);
   }

   /**
    * Base64-decodes the text, then checks and decrypts it as one record through unwrap.
    */
   public byte[] unwrapString(String text) throws CryptoException {
      return this.unwrap(Base64Util.decode(text));
   }

   /**
    * Chooses the reply from handleResponse: -100 sends buildHello, and 1 runs createHandshake with
    * the same response for its transcript.
    */
   public byte[] receive(byte[] response) throws CryptoException {
      return this.handleResponse(response) == -100?this.buildHello():this.createHandshake(response);
   }

   /**
    * Returns a 20-byte Sha1Digest hash of the whole array.
    */
   public byte[] digest(byte[] data) {
      Sha1Digest sha1 = new Sha1Digest();
      byte[] hash = new byte[20];
      sha1.update(data, 0, data.length);
      sha1.doFinal(hash, 0);
      return hash;
   }

   /**
    * Returns one encrypted record in Base64 form.
    */
   public String encryptToString(byte[] data) throws CryptoException {
      byte[] record = this.encrypt(data);
      return new String(Base64Util.encode(record));
   }
}
