/*
 * Exposes entry points that turn directory strings, passwords and byte inputs into the arguments
 * taken by methods inherited from CipherBase, then return the result as raw bytes, as hex through
 * HexEncoding, or as a String through TextCodec. Key material is loaded once per process. Both
 * key-loading constructors check the static initialized flag, derive keys with KeyAgreement and
 * pass them to loadKey, so later instances skip loading. Path-based methods join a directory with
 * CERT_FILE or KEY_FILE before calling processWithCert. buildEnvelope is the only method that lays
 * out bytes itself.
 */
package com.dalleria.mvaccine.crypto;

public final class EnvelopeCipher extends CipherBase {

	final static String KEY_FILE = "signPri.key";
	final static String CERT_FILE = "signCert.der";
	/**
	 * Read once at class load; the directory constructor puts it between keyDir and KEY_FILE with
	 * no separator added on either side.
	 */
	final static String BASE_PATH = System.getProperty(DerCodec.text(""));

	/**
	 * Static, so it is shared by every instance; once it is true, both key-loading constructors
	 * return before deriving anything.
	 */
	static boolean initialized = false;

	public EnvelopeCipher() {
    }


	/**
	 * Both file paths are built under certPath. keyPath and certPwd are not used to build paths;
	 * they are passed on as buildEnvelope's last two arguments.
	 */
	public byte[] sealWithPathAndPass( byte[] content, String certPath, String keyPath, String certPwd ) throws CryptoException {
		byte[] certBytes = StringCodec.toBytes(certPath+"/"+ CERT_FILE);
		byte[] keyBytes = StringCodec.toBytes(certPath+"/"+ KEY_FILE);

		return buildEnvelope( content, certBytes, keyBytes, keyPath, certPwd );
	}

	public String openWithPathToString( byte[] signedContent, String certPath, String keyPath, String pwd ) throws CryptoException {
		// The String is built from the TextCodec bytes with the platform default charset.
		byte[] openContent = TextCodec.encode( openWithPath( signedContent, certPath, keyPath, pwd ) );
		return new String(openContent);
	}

    /**
     * initialized is set only after loadKey returns, so a null derive result or a failing loadKey
     * leaves the flag false and a later constructor will try again.
     */
    public EnvelopeCipher(String keyDir, String password) throws CryptoException {
        if( initialized ) return;
		byte[] keyBytes = StringCodec.toBytes( keyDir + BASE_PATH + KEY_FILE );
		KeyAgreement kag = new KeyAgreement();
		byte[] keys = kag.derive(keyBytes, password);

		if( keys==null )
			throw new CryptoException( ErrorMessages.text("") );

		loadKey(keys);
		initialized = true;
    }

    /**
     * keyFileName is used as the whole key location; BASE_PATH and KEY_FILE are not added.
     */
    public EnvelopeCipher(String keyBuffer, String keyFileName, String password) throws CryptoException {
        if( initialized ) return;
        byte[] keyBytes = StringCodec.toBytes( keyFileName );
        KeyAgreement kag = new KeyAgreement();
        byte[] keys = kag.derive(keyBytes, password);

        if( keys==null )
            throw new CryptoException( ErrorMessages.text("") );

        loadKey(keys);
        initialized = true;
    }

	public byte[] encrypt(byte[] data) throws CryptoException {
		if( data==null )
			throw new CryptoException(DerCodec.text(""));
		return encryptBytes( data );
	}

    public String openText(byte[] data, String keyDir, String password) throws CryptoException {
    	
    	byte[] content = sealWithPath(data, keyDir, password);
        byte[] encoded = TextCodec.encode( content );
        return new String(encoded);
    }
	
	
	public String openToString(byte[] data, byte[] password) throws CryptoException {
		byte[] content = processWithKey(data, password);
		return HexEncoding.encode( content );
	}	
	
	
	public String openWithKeyToString(byte[] encData, byte[] certData, byte[] keyData, String keyPwd) throws CryptoException {
		byte[] verifiedContent = openWithKey(encData, certData, keyData, keyPwd);

		return HexEncoding.encode(verifiedContent);
	}


	public byte[] openWithPath(byte[] signedContent, String certPath, String keyPath, String keyPwd) throws CryptoException {

		byte[] certPathBytes = StringCodec.toBytes(certPath);
		byte[] keyPathBytes = StringCodec.toBytes( keyPath );

		return processWithCert(signedContent, certPathBytes, keyPathBytes, keyPwd);
	}


	/**
	 * Goes through openWithKey, so it takes the same processWithCert path as openWithPath but with
	 * the certificate and key passed as byte arrays.
	 */
	public String sealToString(byte[] content, byte[] certData, byte[] keyData, String certPwd) throws CryptoException {
		byte[] signedContent = openWithKey( content, certData, keyData, certPwd );
		byte[] encSigned = TextCodec.encode( signedContent );
		return new String( encSigned );
	}


	public byte[] sealWithPath(byte[] data, String keyDir, String password) throws CryptoException {

		byte[] certPathBytes = StringCodec.toBytes(keyDir + "/" + CERT_FILE);
		byte[] keyPathBytes = StringCodec.toBytes( keyDir + "/" + KEY_FILE );
		return processWithCert(data, certPathBytes, keyPathBytes, password);
	}
	

	public byte[] signData(byte[] data, byte[] certPassword) throws CryptoException {
		byte[] signData = processWithKey(data, certPassword);
		return signData;
	}
	

	public byte[] encryptHex(String encData) throws CryptoException {

		byte[] encData_temp = HexEncoding.decode(encData);
		
		byte[] encData_out = encrypt(encData_temp);

		return encData_out;
	}
	
	
	public String sealWithPathToHex(byte[] data, String keyDir, String pwd) throws CryptoException {

		byte[] signedContent = sealWithPath(data, keyDir, pwd);
		return HexEncoding.encode( signedContent );
	}


	public String openWithPathToHex( byte[] data, String certPath, String keyPath, String certPwd ) throws CryptoException {
		byte[] signedContent = openWithPath( data, certPath, keyPath, certPwd );
		return HexEncoding.encode( signedContent );
	}

	public byte[] openWithKey(byte[] data, byte[] certData, byte[]keyData, String keyPwd) throws CryptoException {

		byte[] signedContent = processWithCert(data, certData, keyData, keyPwd);
		return signedContent;
	}

	public String openToText(byte[] data,  byte[] certPassword) throws CryptoException {
		byte[] decryptedContent = processWithKey(data, certPassword);
		byte[] encoded = TextCodec.encode( decryptedContent );
		return new String(encoded);
	}

	/**
	 * certPwd fills the keyPath slot of sealWithPathAndPass and null fills its password slot, so
	 * buildEnvelope receives a null password.
	 */
	public byte[] sealWithDir(byte[] data, String certPath, String certPwd) throws CryptoException {

		byte[] signedContent = sealWithPathAndPass( data,  certPath,  certPwd,  null);
		return signedContent;
	}


	public byte[] encryptHexBytes(byte[] data) throws CryptoException {

		byte[] encryptedContent = encrypt(HexEncoding.decode(data));
		return encryptedContent;
	}
	
	

    /**
     * Only symmetricKey is encrypted, using BlockCipher with the inherited cipherMode and the
     * password; the envelope carries encryptedContent as given.
     */
    public byte[] buildEnvelope(byte[] encryptedContent, byte[] symmetricKey, byte[] signature, String signAlgorithm, String password) throws CryptoException {
        
    	BlockCipher BlockCipher = new BlockCipher();
    	byte[] encryptedKey = BlockCipher.encrypt(symmetricKey, cipherMode, password);
        
        // Simple envelope format:
        // [1 byte marker] [2 bytes content len] [content] [2 bytes key len] [key]
        int envelopeSize = 1 + 2 + encryptedContent.length + 2 + encryptedKey.length;
        // For example, 32 bytes of content and a 16-byte encrypted key give 1 + 2 + 32 + 2 + 16 =
        // 53 bytes.
        byte[] envelope = new byte[envelopeSize];
        
        int offset = 0;
        envelope[offset++] = 0x01; // format marker
        
        // Content length
        envelope[offset++] = (byte)((encryptedContent.length >>> 8) & 0xFF);
        envelope[offset++] = (byte)(encryptedContent.length & 0xFF);
        System.arraycopy(encryptedContent, 0, envelope, offset, encryptedContent.length);
        offset += encryptedContent.length;
        
        // Encrypted key length
        envelope[offset++] = (byte)((encryptedKey.length >>> 8) & 0xFF);
        envelope[offset++] = (byte)(encryptedKey.length & 0xFF);
        System.arraycopy(encryptedKey, 0, envelope, offset, encryptedKey.length);

		offset += encryptedKey.length;
        return envelope;
    }


}
