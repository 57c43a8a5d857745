/*
 * Holds a service code and the text that goes with it, and the two are set together by
 * setServiceCode. The class also offers a static transform that XORs each character of a string
 * with one of two alternating keys.
 */
package com.pririra.launcher;

import app.launcher.ResponseParser;
import app.launcher.StateHolder;

public class CallQuestServiceInfo
{
	public static final int CQSERVICE_CODE_VDL_AP = 1000;
	public static final int CQSERVICE_CODE_IPP	= 2000;
	public static final int CQSERVICE_CODE_IPE	= 3000;
	public static final int CQSERVICE_CODE_VV	= 4000;
	public static final int CQSERVICE_CODE_WV	= 5000;
	
	private int serviceCode;
	private String serviceString;
	
	public int getServiceCode() {
		return serviceCode;
	}
	
	/**
	 * Only the five constants select a text. Any other code still updates serviceCode but leaves
	 * serviceString unchanged, which is null if it was never set.
	 */
	public void setServiceCode(int code) {
		serviceCode = code;
		switch(serviceCode)
		{
		case CQSERVICE_CODE_VDL_AP:
			serviceString = ResponseParser.decode("");
			break;
			
		case CQSERVICE_CODE_IPP:
			serviceString = StateHolder.decodeString("");
			break;
			
		case CQSERVICE_CODE_IPE:
			serviceString = ResponseParser.decode("");
			break;
			
		case CQSERVICE_CODE_VV:
			serviceString = StateHolder.decodeString("");
			break;
			
		case CQSERVICE_CODE_WV:
			serviceString = ResponseParser.decode("");
			break;	
		}
	}
	
	public String getServiceString() {
		return serviceString;
	}

	// Decodes a string by XOR-ing characters from the end, alternating between two keys
	public static String decodeText(final String s) {
        final int length = s.length();
        final char[] array = new char[length];
        // Each loop pass handles two characters, working down from the last index. For length 3,
        // index 2 is XORed with '?', index 1 with 0x70, and index 0 with '?'. The inner decrement
        // and break keep an odd-length input from reaching index -1.
        for (int i = length - 1; i >= 0; --i) {
            array[i] = (char)(s.charAt(i) ^ '?');
            if (--i < 0) {
                break;
            }
            array[i] = (char)(s.charAt(i) ^ '\u0070');
        }
        return new String(array);
    }
}
