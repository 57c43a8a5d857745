/*
 * Builds and parses application messages carried over a SecureChannel record layer, keeping
 * session keys and parsed server data in instance fields. parseStatus or parseKeyBlock stores the
 * server's encryptedKey; createKeyExchange or createKeyRequest then draws a random seed, derives
 * the AES IV, AES key and MAC key from it by chained SHA-1, and sends the seed through KSNative
 * together with that key. verifyHandshake checks the server's reply with the MAC key, and
 * handleResponse or handlePacket decrypt payloads into messageType, blocks, macKeys, encKeys and
 * body, which encryptTextWithKey reads afterwards. Calls must follow that order, since each step
 * reads fields the previous one set.
 */
package com.dalleria.mvaccine.crypto;

import android.content.Context;

public class SecureChannel2 {
	/**
	 * Set by verifyHandshake to the bytes of the first length-prefixed field of the decrypted
	 * handshake packet.
	 */
	byte serverKey[];
	/**
	 * Set by verifyHandshake to the second length-prefixed field, which follows serverKey.
	 */
	byte certificate[];
	/**
	 * Bytes 0 to 15 of the material from deriveKeys; used as the IV by both encrypt and decrypt,
	 * so nothing here works before a key exchange.
	 */
	private byte[] iv = new byte[16]; // 16
	/**
	 * Bytes 16 to 31 of the derived material; the AES key for encrypt and decrypt.
	 */
	private byte[] key = new byte[16]; // 16
	/**
	 * Bytes 32 to 51 of the derived material; the key verifyHandshake passes to computeMac.
	 */
	private byte[] hmacKey = new byte[20]; // 20
	/**
	 * Key bytes from a status or key-block record; its parsed size picks a 128-byte or 256-byte
	 * encoded key in the key-request builders.
	 */
	private byte[] encryptedKey;
	private int encryptedKeyLength;
	private byte[] tlvBlock;
	private byte statusCode;
	private String deviceId;
	/**
	 * First byte of a status or key-block record; the value 1 selects PayloadCipher.encrypt, any
	 * other value selects encryptAlt.
	 */
	protected byte mode;
	/**
	 * Number of blocks or key pairs parsed for message types 17 to 20, read back by
	 * encryptTextWithKey.
	 */
	protected int count; 
	/**
	 * Set to -102 only when encryptTextWithKey fails inside PayloadCipher or KeyAgreement.
	 */
	protected int resultCode = 0;
	protected byte[] response;
	protected byte[] body;
	
	protected byte[][] blocks;
	protected byte[][] macKeys;
	protected byte[][] encKeys;
	/**
	 * First byte of the last record decoded by handleResponse or handlePacket; it chooses both the
	 * parse layout and the encryptTextWithKey branch.
	 */
	protected byte messageType;
	/**
	 * Entries split out of the TLV block by parseStatus or parseKeyBlock, each without its closing
	 * ';'.
	 */
	protected byte[][] entries;

	protected int entryCount;

	private SecureChannel channel;

	private static final String EMPTY_STRING = "";
	
	private static final int KEY_LENGTH = 32;
	/**
	 * SHA-1 output size, also used as the padded device id length and, doubled plus 8, as the
	 * 48-byte random seed.
	 */
	private static final int DIGEST_LENGTH = 20;

	/**
	 * Does not call PhoneInfo.init, while buildHeader and buildPaddedDeviceId read PhoneInfo.
	 */
	public SecureChannel2() {
		channel = new SecureChannel();
	}
	
	public SecureChannel2(Context context) {
		channel = new SecureChannel();
		PhoneInfo.init(context);
	}
	
	public SecureChannel2(String deviceId, Context context) {
		channel = new SecureChannel();
		PhoneInfo.init(deviceId, context);
	}
	
	/**
	 * Returns a 20-byte array filled with spaces, with the phone number bytes copied to the front
	 * only when they are 10, 11 or 12 bytes long; any other length, such as 13, leaves all 20
	 * bytes as spaces. It also stores the number in deviceId.
	 */
	private byte[] buildPaddedDeviceId() {
		deviceId = PhoneInfo.getPhoneNumber();
		byte src[] = deviceId.getBytes();
		byte dst[] = new byte[DIGEST_LENGTH];
		for (int i = dst.length - 1; i >= 0; --i) {
			dst[i] = (byte) ' ';
		}
		if (src.length == 10) {
			System.arraycopy(src, 0, dst, 0, 10);
		} else if (src.length == 11) {
			System.arraycopy(src, 0, dst, 0, 11);
		} else if (src.length == 12)
			System.arraycopy(src, 0, dst, 0, 12);
		return dst;
	}
	
	/**
	 * Decrypts with the current key and iv; an exception sets the result to null.
	 */
	private byte[] decrypt(byte[] input) {
		byte result[] = null;
		try {
			AesCipher sec = new AesCipher();
			result = sec.decrypt(input, key, iv);
			if(result == null) return null;
		} catch (Exception e) {
			e.toString();
			result = null;
		}
		// The last byte is the pad length written by encrypt, so a value above 16 can only come
		// from a bad decryption; it is only logged and the array is returned as AesCipher produced
		// it.
		if ((int) result[result.length - 1] > 16) {
			Log2.logMessage(SocketConnection.decode(EMPTY_STRING));
		}
		return result;
	}

	private byte[] encrypt(byte[] input) {
		// Always adds 1 to 16 pad bytes, each holding the pad length: a 20-byte input gets 12
		// bytes of 12 (32 total), and a 32-byte input gets a full 16 bytes of 16 (48 total).
		int paddingLength = 16 - (input.length % 16);
		byte data[] = new byte[input.length + paddingLength];
		System.arraycopy(input, 0, data, 0, input.length);
		for ( int i = 0; i < paddingLength; i++) {
			data[input.length + i] = (byte) paddingLength;
		}

		try {	
			AesCipher sec = new AesCipher();
			return sec.encrypt(data, key, iv);
		} catch (Exception e) {
			e.toString();
		}
		return null;
	}
	
	/**
	 * Compares lengths first, then returns false at the first differing byte.
	 */
	private boolean bytesEqual(byte[] x, byte[] y) {
		int iLen = x.length;
		if (iLen != y.length) {
			return false;
		}

		for (int i = 0; i < iLen; i++) {
			if (x[i] != y[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Byte 0 is the carrier code and bytes 1 to 20 the padded device id, 21 bytes in all; builders
	 * below size their buffers as payload plus 23, which is these 21 bytes and a 2-byte length.
	 */
	private byte[] buildHeader() {
		byte[] data = buildPaddedDeviceId();
		byte[] header = new byte[21];
		header[0] = PhoneInfo.getCarrierCode();
		System.arraycopy(data, 0, header, 1, 20);
		return header;
	}
	
	/**
	 * block1 is SHA-1 of the seed and each later block is SHA-1 of the one before, giving 60 bytes
	 * of which the first 52 fill iv, key and hmacKey; the return value is always 1.
	 */
	private int deriveKeys(byte[] seed) {
		Sha1Digest digest = new Sha1Digest();
		byte[] block1 = digest.digest(seed);
		byte[] block2 = digest.digest(block1);
		byte[] block3 = digest.digest(block2);
		byte[] result = new byte[60];

		System.arraycopy(block1, 0, result, 0, 20);
		System.arraycopy(block2, 0, result, 20, 20);
		System.arraycopy(block3, 0, result, 40, 20);
		System.arraycopy(result, 0, iv, 0, 16);
		System.arraycopy(result, 16, key, 0, 16);
		System.arraycopy(result, 32, hmacKey, 0, 20);
		int i = 1;
		return i;
	}
	
	/**
	 * Parses a decrypted payload by messageType into blocks, macKeys, encKeys and body, with every
	 * length a big-endian 16-bit value; other type values leave all these fields as they were.
	 */
	private void parseResponse(byte[] input) {
		int i;	
		Log2.log(EMPTY_STRING, SocketConnection.decode(EMPTY_STRING) + input);
		if ((messageType == -1) || (messageType == 1) || (messageType == 2)) {
			// Types -1, 1 and 2 hold one block: for example 00 05 followed by five bytes gives
			// blocks[0] of five bytes.
			i = ((input[0] & 0xFF) << 8) + (input[1] & 0xFF);
			blocks = new byte[1][]; 
			blocks[0] = new byte[i]; 
			System.arraycopy(input, 2, blocks[0], 0, i);
			Log2.log(EMPTY_STRING, SecureChannel.decode(EMPTY_STRING) + blocks);
		} else if (messageType == 3) {
			i = ((input[0] & 0xFF) << 8) + (input[1] & 0xFF);
			blocks = new byte[1][];
			blocks[0] = new byte[i];
			System.arraycopy(input, 2, blocks[0], 0, i);
			int j = 2 + i;
			Log2.log(EMPTY_STRING, SocketConnection.decode(EMPTY_STRING) + blocks);
			i = (input[j++] & 0xFF) << 8;
			i += input[j++] & 0xFF;
			body = new byte[i];
			System.arraycopy(input, j, body, 0, i);
			Log2.log(EMPTY_STRING, SecureChannel.decode(EMPTY_STRING) + body);
		} else if (messageType == 4) { 
			// Type 4 skips bytes 0 and 1, then reads a 20-byte MAC key at offset 2 and a 32-byte
			// encryption key at 22, so the body length sits at 54 (22 + 32) and the body starts at
			// 56.
			macKeys = new byte[1][];
			encKeys = new byte[1][];
			macKeys[0] = new byte[DIGEST_LENGTH];
			encKeys[0] = new byte[KEY_LENGTH];
			System.arraycopy(input, 2, macKeys[0], 0, DIGEST_LENGTH);
			System.arraycopy(input, 22, encKeys[0], 0, KEY_LENGTH);
			Log2.log(EMPTY_STRING, SocketConnection.decode(EMPTY_STRING) + macKeys);
			Log2.log(EMPTY_STRING, SecureChannel.decode(EMPTY_STRING) + encKeys);
			int l = ((input[54] & 0xFF) << 8) + (input[55] & 0xFF);
			body = new byte[l];
			System.arraycopy(input, 56, body, 0, l);
			Log2.log(EMPTY_STRING, SocketConnection.decode(EMPTY_STRING) + body);
		} else if ((messageType == 17) || (messageType == 18) || (messageType == 19)) { 
			// Types 17 to 19 skip bytes 0 and 1, take the count from byte 2, then read that many
			// length-prefixed blocks; only type 19 adds a body.
			count = input[2] & 0xFF;
			blocks = new byte[count][];
			int k = 3;
			for (int j = 0; j < count; j++) {
				int l = (input[k++] & 0xFF) << 8;
				l += input[k++] & 0xFF;
				blocks[j] = new byte[l];
				System.arraycopy(input, k, blocks[j], 0, l);
				k += l;
			}
			if (messageType == 19) {
				Log2.log(EMPTY_STRING, SocketConnection.decode(EMPTY_STRING) + blocks);
				i = (input[k++] & 0xFF) << 8;
				i += input[k++] & 0xFF;
				body = new byte[i];
				System.arraycopy(input, k, body, 0, i);
				Log2.log(EMPTY_STRING, SecureChannel.decode(EMPTY_STRING) + body);
			} else {
				Log2.log(EMPTY_STRING, SecureChannel.decode(EMPTY_STRING) + blocks);
			}
		} else if (messageType == 20) {
			// Each type 20 entry has a 2-byte prefix that is skipped, not read, then 20 and 32 key
			// bytes, 54 bytes in all; with a count of 2 the body length starts at 3 + 108 = 111.
			count = input[2] & 0xFF;
			macKeys = new byte[count][];
			encKeys = new byte[count][];
			int l = 3;
			for (int j = 0; j < count; j++) {
				l += 2;
				macKeys[j] = new byte[DIGEST_LENGTH];
				encKeys[j] = new byte[KEY_LENGTH];
				System.arraycopy(input, l, macKeys[j], 0, DIGEST_LENGTH);
				l += DIGEST_LENGTH;
				System.arraycopy(input, l, encKeys[j], 0, KEY_LENGTH);
				l += KEY_LENGTH;
			}
			Log2.log(EMPTY_STRING, SocketConnection.decode(EMPTY_STRING) + macKeys);
			Log2.log(EMPTY_STRING, SecureChannel.decode(EMPTY_STRING) + encKeys);
			int k = (input[l++] & 0xFF) << 8;
			k += input[l++] & 0xFF;
			body = new byte[k];
			System.arraycopy(input, l, body, 0, k);
			Log2.log(EMPTY_STRING, SocketConnection.decode(EMPTY_STRING) + body);
		}
	}
	
	protected byte[] encodePacket(byte[] input) throws CryptoException {
		return channel.encryptRecord(input);
	}

	/**
	 * Returns -101 when the first decrypted byte is 1, otherwise 0.
	 */
	protected int checkResponse(byte[] input) throws CryptoException {
		int result = 0;
		byte[] data = channel.decryptRecord(input);
		if (data[0] == 1)
			result = -101;
		return result;
	}
	
	/**
	 * Sends only the 21-byte header through the record layer; buildRequest and buildInitRequest
	 * produce the same bytes.
	 */
	protected byte[] buildHello() throws CryptoException {
		byte[] data = buildHeader();
		return channel.encryptRecord(data);
	}

	/**
	 * Record layout: byte 0 is the message type, bytes 1 and 2 are not read, and the rest is
	 * AES-encrypted with the derived key. The local body shadows the field; parseResponse writes
	 * the field.
	 */
	protected void handleResponse(byte[] input) throws CryptoException {
		byte[] data = channel.decryptRecord(input);
		byte[] body = new byte[data.length - 3];
		Log2.log(EMPTY_STRING, SocketConnection.decode(EMPTY_STRING) + data);
		System.arraycopy(data, 3, body, 0, (body.length));
		body = decrypt(body);
		// messageType must be set before parseResponse, because it chooses the layout.
		messageType = (byte) ((int) data[0] & 0xff);
		Log2.log(EMPTY_STRING, SecureChannel.decode(EMPTY_STRING) + messageType);
		parseResponse(body);
		Log2.log(EMPTY_STRING, SocketConnection.decode(EMPTY_STRING) + body);
	}
	
	protected byte[] buildRequest() throws CryptoException {
		byte[] data = buildHeader();
		return channel.encryptRecord(data);
	}
	
	protected byte[] decodePacket(byte[] input) throws CryptoException {
		return channel.decryptRecord(input);
	}
	
	/**
	 * Draws a fresh 48-byte seed and rederives iv, key and hmacKey from it, replacing any earlier
	 * session keys.
	 */
	protected byte[] createKeyExchange() throws CryptoException {
		byte[] data = buildHeader();
		SecureRandomSource random = new SecureRandomSource();
		byte[] randomSeed = random.randomBytes(DIGEST_LENGTH * 2 + 8);
		deriveKeys(randomSeed);
		int keySize;
		Charsets keyDer = new Charsets(encryptedKey);
		// A parsed size of at most 33 gives a 128-byte encoded key, anything larger 256 bytes.
		if(keyDer.size <= 33) keySize = 128;
		else keySize = 256; 

		byte[] encodedKey = new byte[keySize]; 
		// A nonzero native result is only logged; the request is still built from whatever
		// encodedKey holds.
		if (KSNative.nativeEmeEncrypt(encodedKey, encryptedKey, encryptedKey.length, randomSeed, randomSeed.length) != 0) {
			Log2.logError(SocketConnection.decode(EMPTY_STRING));
		}
		byte[] encryptedDeviceId = encrypt(buildPaddedDeviceId());
		// Layout is header (21), marker (1), key length (2), encoded key, id length (1) and
		// encrypted id, which is 25 + keySize + id length; with keySize 128 and the 32-byte
		// encrypted id that is 185 bytes.
		byte request[] = new byte[24 + 1 + keySize + encryptedDeviceId.length];
		System.arraycopy(data, 0, request, 0, data.length);
		int i = 0 + data.length;
		// The 'N' marker is the only byte that differs from createKeyRequest, which writes 'Y'.
		request[i++] = 'N';
	    request[i++] = (byte)((encodedKey.length >> 8) & 0xFF);
	    request[i++] = (byte)(encodedKey.length & 0xFF);
	    System.arraycopy(encodedKey, 0, request, i, encodedKey.length);
	    i += encodedKey.length;
	    // The encrypted id length fits in one byte; the padded 20-byte id always encrypts to 32.
	    request[i++] = (byte)encryptedDeviceId.length;
	    System.arraycopy(encryptedDeviceId, 0, request, i, encryptedDeviceId.length);
	    i += encryptedDeviceId.length;
		return channel.encryptRecord(request);
	}
	
	protected int getResultCode() {
		return resultCode;
	}
	
	/**
	 * Skips two record bytes, decrypts, then reads serverKey and certificate with 2-byte lengths
	 * and the MAC with a 1-byte length. Returns -105 when the MAC differs, otherwise 0.
	 */
	protected int verifyHandshake(byte[] data) throws CryptoException {
		byte[] rawData = channel.decryptRecord(data);
		byte[] packet = new byte[rawData.length - 2];
		System.arraycopy(rawData, 2, packet, 0, (packet.length));
		packet = decrypt(packet);
		int pos = 0;
	    int keyLen = ((packet[pos] & 0xFF) << 8) + (packet[(pos + 1)] & 0xFF);
	    pos += 2;
	    serverKey = new byte[keyLen];
	    System.arraycopy(packet, pos, serverKey, 0, keyLen);
	    pos += keyLen;
	    keyLen = (packet[(pos++)] & 0xFF) << 8;
	    keyLen += (packet[(pos++)] & 0xFF);
	    certificate = new byte[keyLen];
	    System.arraycopy(packet, pos, certificate, 0, keyLen);
	    pos += keyLen;
	    keyLen = packet[(pos++)] & 0xFF;
	    byte[] signData = new byte[keyLen];
	    System.arraycopy(packet, pos, signData, 0, signData.length);
	    pos += keyLen;
	    // the MAC covers both length-prefixed fields, without the MAC length byte
	    byte[] serverKey = new byte[pos - signData.length - 1];
	    // The local serverKey shadows the field, so the field keeps only the key bytes. For a
	    // 64-byte key, a 100-byte certificate and a 20-byte MAC, pos is 189 and the MAC covers 189
	    // - 21 = 168 bytes.
	    System.arraycopy(packet, 0, serverKey, 0, (serverKey.length));
	    byte[] calcMac = channel.computeMac(hmacKey, serverKey);
	    boolean checkOk = bytesEqual(signData, calcMac);
	    if (!checkOk) {
	      return -105;
	    }
		return 0;
	}
	
	/**
	 * Sends header, a 2-byte length and the AES-encrypted text, so the request is 2 bytes longer
	 * than header plus ciphertext.
	 */
	protected byte[] encryptText(String text) throws CryptoException {
		byte[] header = buildHeader();
		text += SecureChannel.decode(EMPTY_STRING);
		byte[] packet = encrypt(StringCodec.encode(text));
		byte[] request = new byte[header.length + packet.length + 2];
		System.arraycopy(header, 0, request, 0, header.length);
		int i = 0 + header.length;
		request[i++] = (byte) ((packet.length >> 8) & 0xFF); 
	    request[i++] = (byte)(packet.length & 0xFF);
	    System.arraycopy(packet, 0, request, i, packet.length);
	    i += packet.length;
		return channel.encryptRecord(request);
	}
	
	protected byte[] encryptTextWithKey(String text, byte[] bytearray)
			throws CryptoException {
		byte[] header = buildHeader();
		byte[] signData = StringCodec.encode(text + SecureChannel.decode(EMPTY_STRING));
		Log2.logBytes(SocketConnection.decode(EMPTY_STRING), signData);
		byte[] keySeedData = StringCodec.encode(text + SecureChannel.decode(EMPTY_STRING));
		int i;
		// Uses the same 33 threshold as the key-request builders to pick 128 or 256.
		DerParser keyDer = new DerParser(keySeedData);
		if(keyDer.readInteger().size <= 33) i = 128;
		else i = 256; 
		byte[] randomSeed = null;
		try {
			Log2.log(SocketConnection.decode(EMPTY_STRING), SecureChannel.decode(EMPTY_STRING) + messageType);
			Log2.log(SocketConnection.decode(EMPTY_STRING), SecureChannel.decode(EMPTY_STRING) + mode);
			
			// Branches on the messageType from the last parse; any other value leaves randomSeed
			// null, and the method then returns null without changing resultCode.
			switch (messageType) {
			case -1:
				randomSeed = new byte[signData.length];
				System.arraycopy(signData, 0, randomSeed, 0, (randomSeed.length));
				break;
			case 1:
			case 2:
			case 3:
				randomSeed = (mode == 1) ? PayloadCipher.encrypt(blocks[0], text, bytearray, i, false)
						: PayloadCipher.encryptAlt(blocks[0], text, bytearray, i, false);
				break;
			case 17:
			case 18:
			case 19:
				// Each block is encrypted separately, then stored as a count byte followed by
				// length-prefixed results; two results of 256 and 128 bytes give 1 + 258 + 130 =
				// 389 bytes.
				byte[][] encBlocks = new byte[count][];
				int length = 0;
				for (int j = 0; j < count; j++) {
					encBlocks[j] = (mode == 1) ? PayloadCipher.encrypt(blocks[j], text, bytearray, i, false)
							: PayloadCipher.encryptAlt(blocks[j], text, bytearray, i, false);
					length += 2 + encBlocks[j].length;
				}
				randomSeed = new byte[1 + length];
				randomSeed[0] = (byte) count;
				int pos = 1;
				for (int j = 0; j < count; j++) {
					randomSeed[(pos++)] = (byte) (encBlocks[j].length >>> 8 & 0xFF);
					randomSeed[(pos++)] = (byte) (encBlocks[j].length & 0xFF);
					System.arraycopy(encBlocks[j], 0, randomSeed, pos,
							encBlocks[j].length);
					pos += encBlocks[j].length;
				}
				break;
			case 20:
				encBlocks = new byte[count][];
				length = 0;
				for (int j = 0; j < count; j++) {
					// Type 20 encrypts the MAC key when the size is 128 and the encryption key
					// otherwise, with the final flag true where the block cases pass false.
					encBlocks[j] = (mode == 1) ? PayloadCipher.encrypt(i == 128 ? macKeys[j] : encKeys[j], text, bytearray, i, true) 
							: PayloadCipher.encryptAlt(i == 128 ? macKeys[j] : encKeys[j], text, bytearray, i, true);
					length += 2 + encBlocks[j].length;
				}
				randomSeed = new byte[1 + length];
				randomSeed[0] = (byte) count;
				pos = 1;
				for (int j = 0; j < count; j++) {
					randomSeed[(pos++)] = (byte) (encBlocks[j].length >>> 8 & 0xFF);
					randomSeed[(pos++)] = (byte) (encBlocks[j].length & 0xFF);
					System.arraycopy(encBlocks[j], 0, randomSeed, pos,
							encBlocks[j].length);
					pos += encBlocks[j].length;
				}
				break;
			case 4:
				randomSeed = (mode == 1) ? PayloadCipher.encrypt(i == 128 ? macKeys[0] : encKeys[0], text, bytearray, i, true) 
						: PayloadCipher.encryptAlt(i == 128 ? macKeys[0] : encKeys[0], text, bytearray, i, true);
				break;
			}
		} catch (Exception e) {
			Log2.log(SocketConnection.decode(EMPTY_STRING), 
							SecureChannel.decode(EMPTY_STRING));
			resultCode = -102;
			return null;
		}
		
		KeyAgreement ka = new KeyAgreement();
		try {
			ka.init(signData, bytearray);
			if (bytearray != null) {
				if (bytearray.length > 0) {
					// The caller's bytearray is zeroed in place, but only after init succeeds; if
					// init throws, the array is left as it was.
					for (int j = 0; j < bytearray.length; j++) {
						bytearray[j] = 0;
					}
				}
			}		
		} catch (Exception e) {
			Log2.log(SocketConnection.decode(EMPTY_STRING), 
							SecureChannel.decode(EMPTY_STRING));
			resultCode = -102;
			return null;
		}
		byte[] mesageDigest = ka.engine.getSecret();
		if (randomSeed == null) {
			return null;
		}
		// Layout is randomSeed with a 2-byte length, keySeedData with a 2-byte length, then the
		// secret with a 1-byte length, so the secret must fit in 255 bytes.
		byte[] packet = new byte[randomSeed.length + 2 + 2 + keySeedData.length + 1 + mesageDigest.length];
		// buildPacket
		int pos = 0;
		packet[(pos++)] = (byte) (randomSeed.length >>> 8 & 0xff);
		packet[(pos++)] = (byte) (randomSeed.length & 0xff);
		System.arraycopy(randomSeed, 0, packet, pos, randomSeed.length);
		pos += randomSeed.length;
		packet[(pos++)] = (byte) (keySeedData.length >>> 8 & 0xff);
		packet[(pos++)] = (byte) (keySeedData.length & 0xff);
		System.arraycopy(keySeedData, 0, packet, pos, keySeedData.length);
		pos += keySeedData.length;
		packet[(pos++)] = (byte) (mesageDigest.length & 0xff);
		System.arraycopy(mesageDigest, 0, packet, pos, mesageDigest.length);
		pos += mesageDigest.length;
		packet = encrypt(packet);
		// The encrypted packet goes after the 21-byte header and a 2-byte length, so out is
		// packet.length + 23.
		byte[] out = new byte[packet.length + 23];
		System.arraycopy(header, 0, out, 0, header.length);
		pos = 0 + header.length;
		out[(pos++)] = (byte) (packet.length >>> 8 & 0xFF);
		out[(pos++)] = (byte) (packet.length & 0xFF);
		System.arraycopy(packet, 0, out, pos, packet.length);
		pos += packet.length;
		return channel.encryptRecord(out);
	}
	
	/**
	 * Returns 0 for an empty array and -1 for any non-empty one.
	 */
	public int validateEmpty(byte[] rawData) {
		if (rawData.length == 0) {
			return 0;
		}
		return -1;
	}
	
	protected byte[] readRawPacket() throws CryptoException {
		return channel.nextPacket();
	}
	
	/**
	 * Encodes text with the platform default charset after header and a 2-byte length; null text
	 * gives a 23-byte message whose length field is 0.
	 */
	protected byte[] buildTextPacket(String text) throws CryptoException {
			  byte[] data = buildHeader();
			  if(text != null){
					byte[] input = text.getBytes();
					Log2.logMessage(SecureChannel.decode(EMPTY_STRING) + text);
					Log2.logMessage(SocketConnection.decode(EMPTY_STRING) + data.length);
					byte[] out = new byte[input.length + 23];
					System.arraycopy(data, 0, out, 0, data.length);
					int i = 0 + data.length;
					out[(i++)] = (byte) ((input.length >> 8) & 0xFF);
					out[(i++)] = (byte) (input.length & 0xFF);
					System.arraycopy(input, 0, out, i, input.length);
					i += input.length;
					Log2.logMessage(SecureChannel.decode(EMPTY_STRING) + input.length);
					Log2.logMessage(SocketConnection.decode(EMPTY_STRING) + out.length);
					data = out;
			  } else{
					Log2.logMessage(SecureChannel.decode(EMPTY_STRING) + text);
					Log2.logMessage(SocketConnection.decode(EMPTY_STRING) + data.length);
					byte[] out = new byte[23];
					System.arraycopy(data, 0, out, 0, data.length);
					int i = 0 + data.length;
					out[(i++)] = (byte) 0;
					out[(i++)] = (byte) 0;
					data = out;					
			  }
				return channel.encryptRecord(data);
	}
	
	/**
	 * Same decoding as handleResponse, including the two unread record bytes and the order of
	 * setting messageType before parsing.
	 */
	protected void handlePacket(byte[] input) throws CryptoException {
		byte[] data = channel.decryptRecord(input);
		byte[] body = new byte[data.length - 3];
		System.arraycopy(data, 3, body, 0, (body.length));
		body = decrypt(body);
		messageType = (byte) ((int) data[0] & 0xff);
		parseResponse(body);
		Log2.log(EMPTY_STRING, SecureChannel.decode(EMPTY_STRING) + body);
	}
	
	protected byte[] buildInitRequest() throws CryptoException {
		byte[] data = buildHeader();
		return channel.encryptRecord(data);
	}
	
	/**
	 * Stores the 2-byte length-prefixed field that starts the decrypted record into response; the
	 * result is always 0.
	 */
	protected int storeResponse(byte[] input) throws CryptoException {
		int result = 0;
		byte[] data = channel.decryptRecord(input);
		int i = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
		response = new byte[i];
		System.arraycopy(data, 2, response, 0, i);
		return result;
	}
	
	protected int parseStatus(byte[] input) throws CryptoException {
		byte[] data = channel.decryptRecord(input);
		Log2.logBytes(SecureChannel.decode(EMPTY_STRING), data);
		Log2.logMessage(SocketConnection.decode(EMPTY_STRING) + (data.length - 1));
		Log2.logMessage(SecureChannel.decode(EMPTY_STRING) + data.length);
		// The status is the last byte of the record; values 2 to 7 map to -501, -502 and -504 to
		// -507, and any other value is parsed as a key block.
		statusCode = data[(data.length - 1)];
		Log2.logMessage(SocketConnection.decode(EMPTY_STRING) + statusCode);
		int pos;
		switch (statusCode) {
		case 2:
			Log2.logMessage(SecureChannel.decode(EMPTY_STRING));
			return -501;
		case 3:
			Log2.logMessage(SocketConnection.decode(EMPTY_STRING));
			return -502;
		case 4:
	        Log2.logMessage(SecureChannel.decode(EMPTY_STRING));
	        return -504;
	    case 5:
	        Log2.logMessage(SocketConnection.decode(EMPTY_STRING));
	        return -505;
	    case 6:
	        Log2.logMessage(SecureChannel.decode(EMPTY_STRING));
	        return -506;
	    case 7:
	        Log2.logMessage(SocketConnection.decode(EMPTY_STRING));
	        return -507;
	    default:
			// Layout: byte 0 mode, bytes 1 and 2 key length, the key, a 2-byte TLV length, then
			// the TLV block.
			mode = data[0];
			Log2.logMessage(SecureChannel.decode(EMPTY_STRING) + mode);
			encryptedKeyLength = ((data[1] & 0xFF) << 8);
			encryptedKeyLength += (data[2] & 0xFF);
			Log2.logMessage(SocketConnection.decode(EMPTY_STRING) + encryptedKeyLength);
			encryptedKey = new byte[encryptedKeyLength]; 
			System.arraycopy(data, 3, encryptedKey, 0, (encryptedKey.length));
			int tlvLength = ((data[(3 + encryptedKeyLength)] & 0xFF) << 8) + (data[(3 + encryptedKeyLength + 1)] & 0xFF);
			pos = (3 + encryptedKeyLength + 2);
			Log2.logMessage(SecureChannel.decode(EMPTY_STRING) + tlvLength);
			// A zero TLV length sets entryCount to 0 but leaves tlvBlock and entries holding any
			// earlier values.
			if(tlvLength == 0) {
				Log2.logMessage(SocketConnection.decode(EMPTY_STRING));
			} else{
				tlvBlock = new byte[tlvLength];
				System.arraycopy(data, pos, tlvBlock, 0, tlvLength);
			}
			if(tlvLength == 0) {
				entryCount = 0;
			} else{
				// The first two TLV bytes give the entry count; byte 2 is skipped and entries
				// start at offset 3.
				entryCount = ((tlvBlock[0] & 0xFF) << 8);
				entryCount += (tlvBlock[1] & 0xFF);
				entries = new byte[entryCount][];
				byte[] tlvBody = new byte[tlvLength - 3];
				System.arraycopy(tlvBlock, 3, tlvBody, 0, (tlvBody.length));
				int bodyPos = 0, tempPos = 0;
				// Each entry runs to its second ';' (byte 59) with that ';' dropped: "a;b;c;d;"
				// with a count of 2 gives "a;b" and "c;d".
				for (int i = 0; i < entryCount; i++) {
					int count = 0; tempPos = bodyPos;
					// an entry ends at its second ';'
					while (count < 2) {
						if (tlvBody[tempPos] == 59) {
							count++;
						}
						tempPos++;
					}
					entries[i] = new byte[tempPos - bodyPos - 1];
					System.arraycopy(tlvBody, bodyPos, entries[i], 0, entries[i].length);
					bodyPos = tempPos;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Same key-block layout as the default case of parseStatus, but with no status byte check.
	 */
	protected void parseKeyBlock(byte[] input) throws CryptoException {
		byte data[] = channel.decryptRecord(input);
		Log2.logBytes(SecureChannel.decode(EMPTY_STRING), data);
		mode = data[0];
		Log2.logMessage(SocketConnection.decode(EMPTY_STRING) + data);
		Log2.logMessage(SecureChannel.decode(EMPTY_STRING) + mode);
		encryptedKeyLength = ((data[1] & 0xFF) << 8);
		encryptedKeyLength += (data[2] & 0xFF);
		Log2.logMessage(SocketConnection.decode(EMPTY_STRING) + encryptedKeyLength);
		encryptedKey = new byte[encryptedKeyLength]; 
		System.arraycopy(data, 3, encryptedKey, 0, (encryptedKey.length));
		int tlvLength = ((data[(3 + encryptedKeyLength)] & 0xFF) << 8) + (data[(3 + encryptedKeyLength + 1)] & 0xFF);
		int pos = (3 + encryptedKeyLength + 2);
		Log2.logMessage(SecureChannel.decode(EMPTY_STRING) + tlvLength);
		if(tlvLength == 0) {
			Log2.logMessage(SocketConnection.decode(EMPTY_STRING));
		} else{
			tlvBlock = new byte[tlvLength];
			System.arraycopy(data, pos, tlvBlock, 0, tlvLength);
		}
		if(tlvLength == 0) {
			entryCount = 0;
		} else{
			entryCount = ((tlvBlock[0] & 0xFF) << 8);
			entryCount += (tlvBlock[1] & 0xFF);
			entries = new byte[entryCount][];
			byte[] tlvBody = new byte[tlvLength - 3];
			System.arraycopy(tlvBlock, 3, tlvBody, 0, (tlvBody.length));
			int bodyPos = 0, tempPos = 0;
			for (int i = 0; i < entryCount; i++) {
				int count = 0; tempPos = bodyPos;
				// an entry ends at its second ';'
				while (count < 2) {
					if (tlvBody[tempPos] == 59) {
						count++;
					}
					tempPos++;
				}
				entries[i] = new byte[tempPos - bodyPos - 1];
				System.arraycopy(tlvBody, bodyPos, entries[i], 0, entries[i].length);
				bodyPos = tempPos;
			}
		}
	}
	
	/**
	 * Returns the header followed by 5 zero bytes, 26 bytes in all, without passing it through
	 * encryptRecord.
	 */
	protected byte[] padPacket() {
		byte[] data = buildHeader();
		byte out[] = new byte[data.length + 5];
		System.arraycopy(data, 0, out, 0, data.length);
		return out;
	}
	
	protected int checkPacket(byte[] input) throws CryptoException {
		return channel.processHandshake(input);
	}
	
	/**
	 * Same as createKeyExchange, including a new seed and new session keys, except for the 'Y'
	 * marker byte.
	 */
	protected byte[] createKeyRequest() throws CryptoException {
		byte[] data = buildHeader();
		SecureRandomSource random = new SecureRandomSource();
		byte[] randomSeed = random.randomBytes(DIGEST_LENGTH * 2 + 8);
		deriveKeys(randomSeed);
		int keySize;
		Charsets keyDer = new Charsets(encryptedKey);
		if(keyDer.size <= 33) keySize = 128;
		else keySize = 256; 

		byte[] encodedKey = new byte[keySize]; 
		if (KSNative.nativeEmeEncrypt(encodedKey, encryptedKey, encryptedKey.length, randomSeed, randomSeed.length) != 0) {
			Log2.logError(SecureChannel.decode(EMPTY_STRING));
		}
		byte[] encryptedDeviceId = encrypt(buildPaddedDeviceId());
		byte request[] = new byte[24 + 1 + keySize + encryptedDeviceId.length];
		System.arraycopy(data, 0, request, 0, data.length);
		int i = 0 + data.length;
		request[i++] = 'Y';
	    request[i++] = (byte)((encodedKey.length >> 8) & 0xFF);
	    request[i++] = (byte)(encodedKey.length & 0xFF);
	    System.arraycopy(encodedKey, 0, request, i, encodedKey.length);
	    i += encodedKey.length;
	    request[i++] = (byte)encryptedDeviceId.length;
	    System.arraycopy(encryptedDeviceId, 0, request, i, encryptedDeviceId.length);
	    i += encryptedDeviceId.length;
		return channel.encryptRecord(request);
	}
}
