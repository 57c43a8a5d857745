/*
 * Runs a client for a small framed binary protocol over a socket, then turns the server's replies
 * into certificate lists, saved certificate files, plain text and signature results. Each exchange
 * goes through sendPacket, which prefixes a type byte and a two-byte length, and readPacket, which
 * strips that header again. connect opens the socket lazily, does two status exchanges once, and
 * then sets connected. Most public methods need that earlier setup: the connected socket, plus
 * fields such as mode, messageType, blocks, body and response that SecureChannel2 fills in during
 * the exchanges. getPlainText only formats whatever the last getSource response left behind.
 */
package com.dalleria.mvaccine.crypto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/*******************************************************************************
 *
 * 모듈명  	: KSHsmNet
 * 설명     	: 네트워크 처리 클래스
 *******************************************************************************/
public final class KSHsmNet extends SecureChannel2 implements Parcelable
{
	//----------------------------------- self properties part  -------------------------------
	private String host = null;
	private int port;
	/**
	 * Stays true until closeHsmSocket succeeds, so after the first connect the status exchanges
	 * are skipped.
	 */
	private boolean connected;
	/**
	 * Created lazily by connect or isPurpose and shared by every exchange; getCertificate, putEM
	 * and putSignature write to it without opening it, so they need an earlier call to have
	 * created it.
	 */
	private SocketConnection socket = null;
	private CertificateInfo relayCertificate;
	private String signatureCertPath;
	public boolean relay;
	/**
	 * Points at the most recently constructed instance, because each constructor overwrites it.
	 */
	static KSHsmNet current;

	//----------------------------------- method & procedure part -----------------------------
	public KSHsmNet(String host, int port, String dir, Context context)
	{
		super(dir, context);
		this.host = host;
		this.port = port;
		connected = false;
		// Building a second instance replaces the one held in current.
		current = this;
	}

	public KSHsmNet(String host, int port, Context context)
	{
		super(context);
		this.host = host;
		this.port = port;
		connected = false;
		current = this;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
	}

	/**
	 * The two requestStatus results are only logged and are not checked, so connected becomes true
	 * whatever status codes come back.
	 */
	private void connect() throws Exception
	{
		// Reuses an open socket, so a later connect does not reconnect.
		if (socket == null)
		{
			socket = (new SocketConnection(host, port));
		}
		else
		{
			Log2.log(LabelText.decode(""));
		}
		String s;
		if (!connected)
		{
			Log2.log(DerCodec.decode(""));
			int i = requestStatus();
			Log2.log((new StringBuilder(LabelText.decode(""))).append(i).toString());
			Log2.log(DerCodec.decode(""));
			i = requestStatus();
			s = (new StringBuilder(LabelText.decode(""))).append(i).toString();
		}
		else
		{
			s = LabelText.decode("");
		}
		Log2.log(s);
		connected = true;
	}

	/**
	 * Returns 0 after parseKeyBlock has stored the reply, -1 if no hello payload could be built,
	 * and -200 for an empty reply; any I/O failure is thrown to the caller.
	 */
	private int fetchList() throws Exception
	{
		connect();
		byte abyte0[] = buildHello();
		Log2.log(LabelText.decode(""), abyte0);
		if (abyte0 == null)
		{
			return -1;
		}
		// Type 101 marks this request; the reply must be read straight away, because the next
		// packet on the shared socket belongs to this exchange.
		sendPacket(abyte0, 101);
		abyte0 = readPacket();
		Log2.log(DerCodec.decode(""), abyte0);
		if (abyte0.length == 0)
		{
			return -200;
		}
		parseKeyBlock(abyte0);
		return 0;
	}

	/**
	 * Same exchange as fetchList(), but it sends a text payload with type 111 and maps the parsed
	 * status through the switch below, so a nonzero code outside that list still returns 0.
	 */
	private int fetchList(String s) throws Exception
	{
		connect();
		byte abyte0[] = buildTextPacket(s);
		Log2.log(DerCodec.decode(""), abyte0);
		if (abyte0 == null)
		{
			return -1;
		}
		sendPacket(abyte0, 111);
		abyte0 = readPacket();
		Log2.log(LabelText.decode(""), abyte0);
		if (abyte0.length == 0)
		{
			return -200;
		}
		int i = parseStatus(abyte0);
		if (i != 0)
		{
			// only these status codes are reported, any other one counts as success
			switch (i)
			{
				case -507:
					i = -507;
					break;
				case -506:
					i = -506;
					break;
				case -505:
					i = -505;
					break;
				case -504:
					i = -504;
					break;
				case -502:
					i = -502;
					break;
				case -501:
					i = -501;
					break;
				default:
					i = 0;
					break;
			}
			return i;
		}
		else
		{
			return 0;
		}

	}

	/**
	 * Reads one frame: a three-byte header and then exactly the number of payload bytes the header
	 * gives.
	 */
	private byte[] readPacket() throws Exception
	{
		byte abyte0[] = new byte[3];
		// Only when PhoneInfo.carrierCode is 76, headers whose first byte is 15 are thrown away
		// and a new header is read in their place.
		for (socket.readFully(abyte0); PhoneInfo.carrierCode == 76 && abyte0[0] == 15; socket.readFully(abyte0))
		{

		}
		Log2.log(DerCodec.decode(""), abyte0);
		// The length is big-endian and unsigned, for example header bytes 0x01 0x2C give 1*256 +
		// 44 = 300 payload bytes; anything above 8192 is rejected with an exception.
		int i = (abyte0[1] & 255) * 256 + (abyte0[2] & 255);
		if (i < 0 || i > 8192)
		{
			throw new Exception((new StringBuilder(LabelText.decode(""))).append(i).toString());
		}
		abyte0 = new byte[i];
		socket.readFully(abyte0);
		Log2.log(DerCodec.decode(""), abyte0);
		Log2.debug("", (new StringBuilder(LabelText.decode(""))).append(abyte0).toString());
		return abyte0;
	}

	/**
	 * Builds the frame that readPacket expects: byte 0 is the type, bytes 1 and 2 are the payload
	 * length, high byte first, and the payload follows; for a 300-byte payload of type 101 the
	 * header is 101, 0x01, 0x2C.
	 */
	private void sendPacket(byte abyte0[], int i) throws IOException
	{
		byte abyte1[] = new byte[abyte0.length + 3];
		abyte1[0] = (byte) i;
		i = abyte0.length;
		// Only the low 16 bits of the length are encoded, so a payload of more than 65535 bytes
		// would be framed with a wrapped length.
		abyte1[1] = (byte) (i >>> 8 & 255);
		abyte1[2] = (byte) (i & 255);
		System.arraycopy(abyte0, 0, abyte1, 3, abyte0.length);
		socket.write(abyte1);
	}

	/**
	 * Returns -101 without touching the socket when no init request can be built; otherwise it
	 * sends it as type 1 and returns checkPacket's code for the reply.
	 */
	private int requestStatus() throws Exception
	{
		byte abyte0[] = buildInitRequest();
		if (abyte0 == null)
		{
			return -101;
		}
		sendPacket(abyte0, 1);
		return checkPacket(readPacket());
	}

	/**
	 * Writes the serverKey and certificate byte arrays received earlier into a directory chosen
	 * from the key's policy OID and subject name. Both arrays are then zeroed and the fields set
	 * to null. It returns false and prints the stack trace if any step throws.
	 */
	private boolean saveCertificate()
	{
		boolean flag = false;
		try
		{
			// dataStore is the same array as serverKey, so zeroing it below also wipes the field's
			// contents.
			byte[] dataStore = serverKey;
			DerParser parser = new DerParser(dataStore);
			String policy = new String(parser.policyOid.getBytes());
			String direPass;
			if (policy.equals(""))
			{
				direPass = "";
			}
			else if (policy.equals(""))
			{
				direPass = "";
			}
			else if (policy.equals(""))
			{
				direPass = "";
			}
			else if (policy.equals(""))
			{
				direPass = "";
			}
			else if (policy.equals(""))
			{
				direPass = "";
			}
			else if (policy.equals(""))
			{
				direPass = "";
			}
			else
			{
				// An unlisted policy becomes a directory name, so it must be one path component;
				// for example "a/b" or ".." throws before any directory is created.
				if (!isSingleComponent(policy))
				{
					throw new IOException("invalid path component");
				}
				direPass = (new StringBuilder(DerCodec.decode(""))).append(policy).append("").append("").toString();
				File fd_policy = new File((new StringBuilder(LabelText.decode(""))).append(policy).toString());
				if (!fd_policy.exists())
				{
					fd_policy.mkdir();
				}
				File fd_certtype = new File(direPass);
				if (!fd_certtype.exists())
				{
					fd_certtype.mkdir();
				}
			}
			CertificateStore.reset();
			String subjectName = parser.readName();
			// The subject name is appended to the path as well, so it gets the same
			// single-component check.
			if (!isSingleComponent(subjectName))
			{
				throw new IOException("invalid path component");
			}
			direPass = (new StringBuilder(String.valueOf(direPass))).append("").append(subjectName).toString();
			File fd_pass = new File(direPass);
			fd_pass.mkdir();

			Log2.log(DerCodec.decode(""), dataStore);
			Log2.log(LabelText.decode(""), certificate);
			// Both files are written before the arrays are zeroed; reversing the order would write
			// zeros to disk.
			StringCodec.write((new StringBuilder(String.valueOf(direPass))).append(DerCodec.decode("")).toString(), dataStore, false);
			StringCodec.write((new StringBuilder(String.valueOf(direPass))).append(LabelText.decode("")).toString(), certificate, false);

			for (int i = 0; i < dataStore.length; i++)
			{
				dataStore[i] = 0;
			}

			Log2.log(DerCodec.decode(""), dataStore);

			serverKey = null;

			for (int i = 0; i < certificate.length; i++)
			{
				certificate[i] = 0;
			}

			Log2.log(LabelText.decode(""), certificate);
			certificate = null;

			flag = true;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return flag;
	}

	/**
	 * Accepts a name only if it is non-null, has no '/', '\\' or NUL character, and is neither "."
	 * nor "..".
	 */
	private static boolean isSingleComponent(String name)
	{
		return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& !name.equals(".") && !name.equals("..");
	}

	/**
	 * If close throws, for example because socket is null, the fields are not reset and only a log
	 * line is written.
	 */
	public void closeHsmSocket()
	{
		try
		{
			socket.close();
			socket = null;
			connected = false;
		}
		catch (Exception exception)
		{
			Log2.log(DerCodec.decode(""));
		}
	}

	/**
	 * Returns a negative code from fetchList unchanged, -101 for an IOException and -1 for any
	 * other exception; otherwise it returns a count that is 0 or more.
	 */
	public int getAcceptableList()
	{
		Object obj;
		try
		{
			int i = fetchList();
			if (i != 0)
			{
				return i;
			}
			// The stored certificates are loaded with this instance after the reply has been
			// parsed.
			Vector vector = CertificateStore.loadCertificates(this);
			int j = 0;
			for (int n = 0; n < vector.size(); n++)
			{
				// Counts entries whose isNotExpired() returns false; with three certificates, one
				// of them failing that check, the method returns 1.
				if (!((CertificateInfo) vector.elementAt(n)).isNotExpired())
				{
					j++;
				}
			}

			if (i != 0)
			{
				return i;
			}
			i = j;
			return i;
		}
		catch (CryptoException cryptoexception)
		{
			obj = cryptoexception.toString();
		}
		catch (IOException ioexception)
		{
			obj = ioexception.toString();
			Log2.log(((String) (obj)));
			return -101;
		}
		catch (Exception exception)
		{
			obj = exception.toString();
		}
		Log2.log(((String) (obj)));
		return -1;

	}

	/**
	 * Matches getAcceptableList() but sends the text request; i starts at -1 so that every
	 * exception except an IOException ends as -1.
	 */
	public int getAcceptableList(String s)
	{
		int i = -1;
		Object obj;
		try
		{
			int j = fetchList(s);
			Log2.log((new StringBuilder(DerCodec.decode(""))).append(j).append(LabelText.decode("")).toString());
			if (j != 0)
			{
				Log2.log((new StringBuilder(DerCodec.decode(""))).append(j).append(LabelText.decode("")).toString());
				return j;
			}
			Vector vector = CertificateStore.loadCertificates(this);
			int k = 0;
			for (int n = 0; n < vector.size(); n++)
			{
				if (!((CertificateInfo) vector.elementAt(n)).isNotExpired())
				{
					k++;
				}
			}

			if (j != 0)
			{
				i = j;
			}
			else
			{
				i = k;
			}
			return i;

		}
		catch (CryptoException cryptoexception)
		{
			obj = cryptoexception.toString();
		}
		catch (IOException ioexception)
		{
			obj = ioexception.toString();
			// Socket and stream failures are reported as -101 to tell them apart from other
			// errors.
			i = -101;
		}
		catch (Exception exception)
		{
			obj = exception.toString();
		}
		Log2.log(((String) (obj)));
		return i;
	}

	public byte[][] getAcceptablelist()
	{
		return entries;
	}

	public String getAlternationSignsource()
	{
		return new String(body);
	}

	/**
	 * Sends the key exchange as type 102 on the existing socket and parses the reply. A failed
	 * save overrides the parsed code with -100, so a good reply whose files cannot be written
	 * still reports failure.
	 */
	public int getCertificate() throws Exception
	{
		sendPacket(createKeyExchange(), 102);
		byte abyte0[] = readPacket();
		Log2.log(LabelText.decode(""), abyte0);
		int i = parseCertificateResponse(abyte0);
		if (!saveCertificate())
		{
			i = -100;
		}
		return i;
	}

	public int getNumberOfPolicy()
	{
		return entryCount;
	}

	/**
	 * Makes no network call; it only formats the fields left by the last response, so it should
	 * follow getSource.
	 */
	public String getPlainText()
	{
		StringBuffer stringbuffer = new StringBuffer();
		Log2.debug("", (new StringBuilder(DerCodec.decode(""))).append(messageType).toString());
		// In mode 1, messageType selects the source: type 18 gives one line per block, types 3, 4,
		// 19 and 20 give body, types -1 and 2 give the first block, and 17 and 1 give null.
		if (mode == 1)
		{
			switch (messageType)
			{
				case 18: // '\022'
					for (int i = 0; i < count; i++)
					{
						try
						{
							stringbuffer.append((new StringBuilder(String.valueOf(new String(blocks[i], LabelText.decode("")))))
									.append('\n').toString());
						}
						catch (UnsupportedEncodingException unsupportedencodingexception)
						{
							unsupportedencodingexception.printStackTrace();
						}
					}

					break;

				case 3: // '\003'
				case 4: // '\004'
				case 19: // '\023'
				case 20: // '\024'
					try
					{
						stringbuffer.append(new String(body, LabelText.decode("")));
						Log2.debug("", (new StringBuilder(DerCodec.decode(""))).append(stringbuffer).toString());
					}
					catch (UnsupportedEncodingException unsupportedencodingexception1)
					{
						unsupportedencodingexception1.printStackTrace();
					}
					break;

				case 17: // '\021'
					return null;

				case 1: // '\001'
					return null;

				case -1:
				case 2: // '\002'
					try
					{
						stringbuffer.append(new String(blocks[0], LabelText.decode("")));
					}
					catch (UnsupportedEncodingException unsupportedencodingexception2)
					{
						unsupportedencodingexception2.printStackTrace();
					}
					Log2.debug("", (new StringBuilder(DerCodec.decode(""))).append(stringbuffer).toString());
					break;

				default:
					break;
			}

			Log2.debug("", (new StringBuilder(DerCodec.decode(""))).append(stringbuffer.toString()).toString());
			return stringbuffer.toString();
		}
		if (mode == 2)
		{
			// Mode 2 returns the raw response stored by getSource; any other mode gives null.
			return new String(response);
		}
		else
		{
			return null;
		}

	}

	public CertificateInfo getRelayCertificate()
	{
		return relayCertificate;
	}

	public int getShouldShowSource()
	{
		Log2.log((new StringBuilder(LabelText.decode(""))).append(messageType).toString());
		return messageType;
	}

	public String getSignatureCertPath()
	{
		return signatureCertPath;
	}

	/**
	 * Sends the request for the current mode, stores the reply, and returns it as text; unlike
	 * getPlainText, types 17 and 1 here return block text instead of null.
	 */
	public String getSource() throws Exception
	{
		if (mode == 1)
		{
			StringBuffer stringbuffer = new StringBuffer();
			// Mode 1 sends buildRequest as type 103, and handleResponse sets messageType, count,
			// blocks and body for the switch below.
			byte abyte0[] = buildRequest();
			Log2.debug("", (new StringBuilder(DerCodec.decode(""))).append(abyte0).toString());
			sendPacket(abyte0, 103);
			abyte0 = readPacket();
			Log2.debug("", (new StringBuilder(LabelText.decode(""))).append(abyte0).toString());
			handleResponse(abyte0);
			Log2.debug("", (new StringBuilder(DerCodec.decode(""))).append(messageType).toString());
			switch (messageType)
			{
				case 17: // '\021'
				case 18: // '\022'
					for (int i = 0; i < count; i++)
					{
						stringbuffer.append((new StringBuilder(String.valueOf(new String(blocks[i], DerCodec.decode("")))))
								.append('\n').toString());
					}
					Log2.debug("", (new StringBuilder(LabelText.decode(""))).append(blocks).toString());
					Log2.debug("", (new StringBuilder(DerCodec.decode(""))).append(stringbuffer).toString());
					return stringbuffer.toString();

				case 3: // '\003'
				case 4: // '\004'
				case 19: // '\023'
				case 20: // '\024'
					stringbuffer.append(new String(body, LabelText.decode("")));
					Log2.debug("", (new StringBuilder(DerCodec.decode(""))).append(body).toString());
					Log2.debug("", (new StringBuilder(LabelText.decode(""))).append(stringbuffer).toString());
					return stringbuffer.toString();

				// These types read only blocks[0] and decode it with the platform default charset,
				// unlike the other branches, which name a charset.
				case -1:
				case 1: // '\001'
				case 2: // '\002'
					stringbuffer.append(new String(blocks[0]));
					Log2.debug("", (new StringBuilder(LabelText.decode(""))).append(blocks).toString());
					Log2.debug("", (new StringBuilder(DerCodec.decode(""))).append(stringbuffer).toString());
					return stringbuffer.toString();

				default:
					return stringbuffer.toString();
			}
		}
		// Mode 2 sends buildHeader as type 10, and storeResponse keeps the reply in response.
		if (mode == 2)
		{
			sendPacket(buildHeader(), 10);
			storeResponse(readPacket());
			return new String(response);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Opens the socket if needed but skips the connect handshake. It returns the third payload
	 * byte, so a payload shorter than three bytes throws.
	 */
	public byte isPurpose() throws Exception
	{
		if (socket == null)
		{
			socket = (new SocketConnection(host, port));
		}
		else
		{
			Log2.log(LabelText.decode(""));
		}
		byte abyte0[] = padPacket();
		Log2.log(DerCodec.decode(""), abyte0);
		sendPacket(abyte0, 2);
		abyte0 = readPacket();
		Log2.log(LabelText.decode(""), abyte0);
		return abyte0[2];
	}

	/**
	 * Sends the key request as type 102 and returns validateEmpty's code; an IOException gives
	 * -101 and other failures -1.
	 */
	public int putEM()
	{
		Object obj;
		try
		{
			sendPacket(createKeyRequest(), 102);
			byte[] abyte0 = readPacket();
			return validateEmpty(abyte0);
		}
		catch (CryptoException cryptoexception)
		{
			obj = cryptoexception.toString();
		}
		catch (IOException ioexception)
		{
			Log2.log(ioexception.toString());
			return -101;
		}
		catch (Exception exception)
		{
			obj = exception.toString();
		}
		Log2.log(((String) (obj)));
		return -1;
	}

	/**
	 * Unlike the int-returning methods, it throws every failure to the caller instead of turning
	 * it into a code.
	 */
	public byte[] putMsgToBill(byte abyte0[]) throws Exception
	{
		connect();
		Log2.log(DerCodec.decode(""));
		byte abyte1[] = encodePacket(abyte0);
		sendPacket(abyte1, 230);
		Log2.log(LabelText.decode(""));
		abyte1 = readPacket();
		abyte0 = decodePacket(abyte1);
		Log2.log(DerCodec.decode(""));
		return abyte0;
	}

	/**
	 * Gets a result code from KeyAgreement.sign first and stops on any nonzero value. The caller's
	 * data array is overwritten with zeros after signing, so the caller cannot reuse it.
	 */
	public int putSignature(String path, byte data[])
	{
		KeyAgreement keyagreement=new KeyAgreement();
		byte abyte1[];
		int i;
		int j;
		Object obj;
		try
		{
			if (mode == 1)
			{
				i = keyagreement.sign(path, data);
				Log2.debug(DerCodec.decode(""), (new StringBuilder(LabelText.decode(""))).append(i).toString());
				if (i != 0)
				{
					return i;
				}
				signatureCertPath = path;
				abyte1 = signData(path, data);
				for (j = 0; j < data.length; j++)
				{
					data[j] = 0;
				}

				// A null signature returns the resultCode that the signing call left in the
				// inherited field, and nothing is sent.
				if (abyte1 == null)
				{
					Log2.debug(DerCodec.decode(""), (new StringBuilder(LabelText.decode(""))).append(resultCode).toString());
					return resultCode;
				}
				sendPacket(abyte1, 105);
				i = checkResponse(readPacket());
				Log2.debug(DerCodec.decode(""), (new StringBuilder(LabelText.decode(""))).append(i).toString());
				if (i != 0)
				{
					Log2.debug(DerCodec.decode(""), (new StringBuilder(LabelText.decode(""))).append(i).toString());
					return i;
				}
				else
				{
					return 0;
				}
			}
			// Modes other than 1 first send the certificate from path as type 12 and process that
			// reply before signing; signatureCertPath is not recorded on this path.
			i = keyagreement.sign(path, data);
			Log2.debug(DerCodec.decode(""), (new StringBuilder(LabelText.decode(""))).append(i).toString());
			if (i != 0)
			{
				return i;
			}
			abyte1 = loadCertificate(path);
			sendPacket(abyte1, 12);
			handlePacket(readPacket());
			abyte1 = signData(path, data);
			for (j = 0; j < data.length; j++)
			{
				data[j] = 0;
			}

			sendPacket(abyte1, 105);
			// The code from checkResponse is not used here, so this path returns 0 once the reply
			// has been read.
			checkResponse(readPacket());
			return 0;
		}
		catch (CryptoException cryptoexception)
		{
			obj = cryptoexception.toString();
		}
		catch (IOException ioexception)
		{
			Log2.log(ioexception.toString());
			return -101;
		}
		catch (Exception exception)
		{
			obj = exception.toString();
		}
		Log2.log(((String) (obj)));
		return -1;

	}

	public boolean shouldDoRelay()
	{
		return relay;
	}

	private static final String EMPTY_STRING = "";
	/**
	 * Lets the platform rebuild instances from a Parcel through KSHsmNetCreator.
	 */
	public static final Parcelable.Creator CREATOR = new KSHsmNetCreator();

}
