package ocs;

import android.annotation.SuppressLint;

import com.pririra.launcher.CallQuestServiceInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({ "UseValueOf", "DefaultLocale" })
public class StringUtils {
	
	/**
	 * 널이면 empty 스트링으로 치환
	 * @param s 객체
	 * @return String 
	 */	
	
	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
	
	/**
	 * 글자수 byte 단위 제한 
	 * @param s  String 	
	 * @param n  int 글자수 
	 * @return String 
	 */
	public static String truncateBytes(String s, int n) {
		if (s.getBytes().length > 2 * n) {
			int bytes = 0;
			String subString = "";
			for (int i = 0; i < s.length(); i++) {
				subString += s.substring(i, i + 1);
				bytes += s.substring(i, i + 1).getBytes().length;
				if (bytes >= 2 * n)
					break;
			}
			subString += CallQuestServiceInfo.decodeText("");
			return subString;
		} else {
			return s;
		}
	}
	
	/**
	 * 미리 정의된 글자가 아닌지 검사 
	 * @param src String 	
	 * @return boolean 
	 */
	public static boolean isNotPlaceholder(String src) {
		if(StringUtils.isBlank(src)) {
			return true;
		}else {
			return !(src.trim().equalsIgnoreCase(CallQuestServiceInfo.decodeText("")));
		}
	}
	
	/**
	 * 글자위치의 해당 문자 리턴 
	 * @param src String 	
	 * @param pos int 위치 인덱스
	 * @param def char Default 값  
	 * @return char 
	 */
	public static char charAtOrDefault(String src, int pos, char def) {
		if (src == null) {
			return def;
		}
		if ((pos < 0) || (pos >= src.length())) {
			return def;
		}
		return src.charAt(pos);
	}

	/**
	 * 스트링을 double형으로 치환
	 * @param src String  	
	 * @return double 
	 */
	public static double toDouble(String src) {
		double rst = 0;

		if (!StringUtils.isBlank(src)) {
			String tmp = StringUtils.findRegex(src, Literals.decode(""));
			if (!StringUtils.isBlank(tmp)) {
				rst = Double.parseDouble(tmp);
			} else {
		
				tmp = StringUtils.findRegex(src, 
						CallQuestServiceInfo.decodeText(""));
				if (!StringUtils.isBlank(tmp)) {
					rst = Double.parseDouble(tmp + Literals.decode(""));
				}
			}
		}
		return rst;
	}

	/**
	 * 스트링을 double형으로 치환
	 * @param src    String 	
	 * @param def double Default 값 
	 * @return double 
	 */
	public static double toDoubleOr(String src, double def) {
		if (StringUtils.isBlank(src)) {
			return def;
		}
		try {
			src = src.trim();
			src = StringUtils.trimLeading(src, '0');
			if (StringUtils.isBlank(src)) {
				src = Literals.decode("");
			}
			return Double.parseDouble(src);
		} catch (Exception e) {
		}
		return def;
	}

	/**
	 * 스트링을 float형으로 치환
	 * @param src    String 	
	 * @param def float Default 값 
	 * @return float 
	 */
	public static float toFloatOr(String src, float def) {
		if (StringUtils.isBlank(src)) {
			return def;
		}
		try {
			src = src.trim();
			src = StringUtils.trimLeading(src, '0');
			if (StringUtils.isBlank(src)) {
				src = Literals.decode("");
			}
			return Float.parseFloat(src);
		} catch (Exception e) {
		}
		return def;
	}
	
	/**
	 * 글자수 byte
	 * @param src String 
	 * @return int 
	 */
	public static int byteLength(String src) {
		return StringUtils.isBlank(src) ? 0 : src.getBytes().length;
	}

	
	/**
	 * 스트링을 Int 형으로 치환하는데 기본값을 셋팅
	 * @param src  String
	 * @param def int Default 값 
	 * @return int 
	 */
	public static int toIntOr(String src, int def) {
		return toIntOrWithDecimal(src, def, false);
	}

	/**
	 * 스트링을 Int 형으로 치환하는데 기본값을 셋팅
	 * @param src  String
	 * @param def int Default 값 
	 * @param  ignoreDecimal  boolean Decimal(.)부분을 제거할지 
	 * @return int 
	 */
	public static int toIntOrWithDecimal(String src, int def, boolean ignoreDecimal) {
		if (StringUtils.isBlank(src)) {
			return def;
		}
		try {
			if (ignoreDecimal) {
				int idx = src.indexOf('.');
				if (idx == 0) {
					src = Literals.decode("");
				} else if (idx > 0) {
					src = StringUtils.substringOr(src, 0, idx,
							CallQuestServiceInfo.decodeText(""));
				}
			}
			src = src.trim();
			src = StringUtils.trimLeading(src, '0');
			if (StringUtils.isBlank(src)) {
				src = Literals.decode("");
			}

			return Integer.parseInt(src);
		} catch (Exception e) {
		}
		return def;
	}

	/**
	 * charset 으로 스트링의 글자수 Byte를 얻는다.
	 * @param src String  	
	 * @param charSet String 
	 * @return int 
	 */
	public static int byteLengthIn(String src, String charSet) throws UnsupportedEncodingException {
		if (StringUtils.isBlank(src)) {
			return byteLength(src);
		}
		return src.getBytes(charSet).length;
	}

	/**
	 * 텍스트에서 특정 단어의 첫번째 위치를 대소문자 구분 없이 반환
	 *
	 * @param   String  텍스트 
	 * @param   String  찾을 스트링 값
	 * @param   int 시작 위치 
	 * @return  int
	 **/
	public static int indexOfIgnoreCase(String text, String str, int start) {
		return text.toLowerCase().indexOf(str.toLowerCase(), start);
	}
	
	/**
	 * 텍스트에서 특정 단어의 첫번째 위치를 반환
	 *
	 * @param   String  텍스트 
	 * @param   String[]  찾을 스트링 값 배열
	 * @param   int 시작 위치 
	 * @return  int
	 **/
	public static int indexOfAny(String text, String[] strs, int start) {		
		if (text == null || strs == null || strs.length <= 0 || start >= text.length()) return -1;
	
		if (start < 0) start = 0;
		
		int[] indices = new int[strs.length];
		int minIndex = 0;		
		for (int i = 0; i < strs.length; i++) {
			indices[i] = (strs[i] == null || strs[i].trim().equals("")) ? -1 : text.indexOf(strs[i], start);			
			if (indices[minIndex] == -1 ||
					( indices[i] >= 0 && (indices[i] < indices[minIndex] || indices[i] == indices[minIndex] && strs[i].length() > strs[minIndex].length()))) {
				minIndex = i;
			}
		}
		
		return indices[minIndex];
	}
	
	
	
	/**
	 * 스트링을 long 형으로 치환하는데 기본값을 셋팅
	 * @param src  String 
	 * @param def long Default 값 
	 * @return long 
	 */
	public static long toLongOr(String src, long def) {
		return toLongOrWithDecimal(src, def, false);
	}

	/**
	 * 스트링을 long 형으로 치환하는데 기본값을 셋팅
	 * @param src  String	
	 * @param def long Default 값 
	 * @param  ignoreDecimal  boolean Decimal(.)부분을 제거할지 
	 * @return long 
	 */	
	public static long toLongOrWithDecimal(String src, long def, boolean ignoreDecimal) {
		if (StringUtils.isBlank(src)) {
			return def;
		}
		try {
			if (ignoreDecimal) {
				int idx = src.indexOf('.');
				if (idx == 0) {
					src = Literals.decode("");
				} else if (idx > 0) {
					src = StringUtils.substringOr(src, 0, idx,
							CallQuestServiceInfo.decodeText(""));
				}
			}
			src = src.trim();
			src = StringUtils.trimLeading(src, '0');
			if (StringUtils.isBlank(src)) {
				src = Literals.decode("");
			}
			return Long.parseLong(src);
		} catch (Exception e) {
		}
		return def;
	}

	/**
	 * 오브젝트의 public 스트링 필드를 트림하여 되돌려줍니다.
	 * @param param Object 
	 * @return Object 
	 */
	public static Object trimStringFields(Object param) {
		if (param == null) {
			return null;
		}
		try {
			Field[] fields = param.getClass().getFields();
			for (int i = 0; i < fields.length; i++) {
				Object value = fields[i].get(param);
				if (value instanceof String) {
					String str = ((String) value).trim();
					fields[i].set(param, str);
				}

			}
			return param;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * source String 값이 null 이면 "" 리턴, 아니면 trim 하여 리턴
	 * @param src String  
	 * @return String 
	 */
	public static String trimOrEmpty(String src) {
		if (src == null) {
			return "";
		}
		return src.trim();
	}
	   	  
	/**
	 * 앞쪽의 특정 문자를 제거한다 (모두 해당 문자이면 null)
	 * @param src String  
	 * @param ch char 
	 * @return String 
	 */
	public static String trimLeading(String src, char ch) {
		if (src == null) {
			return src;
		}
		if (src.length() <= 0) {
			return src;
		}
		int last = -1;
		for (int i = 0; i < src.length(); i++) {
			if (src.charAt(i) != ch) {
				last = i;
				break;
			}
		}
		if (last >= 0) {
			return src.substring(last);
		} else {
			return null;
		}
	}

	/**
	 * src 스트링의 뒷부분을 제거
	 * @param src String  
	 * @param dropCount int 
	 * @return String 
	 */
	public static String dropLast(String src, int dropCount) {
		int endIdx = src.length() - dropCount;
		if (endIdx < 0)
			return "";
		return src.substring(0, endIdx);
	}
	
	/**
	 * src 스트링 오른쪽 패딩, 길이가 길면 자르거나 예외 발생, 리턴값은 스트링
	 * @param src String  
	 * @param length int 
	 * @param pad char Fill 값
	 * @param trim boolean 
	 * @param error boolean 
	 * @param truncate boolean 
	 * @return String 
	 */
	public static String padOrTruncate(String src, int length, char pad,
			boolean trim, boolean error, boolean truncate) {
		if (src == null) {
			src = "";
		}

		if (trim) {
			src = src.trim();
		}
		if (src.length() >= length) {
			if (truncate) {
				if (src.length() != length) {
					src = src.substring(0, length);
				}
			} else if (error) {
				if (src.length() > length) {
					throw new IllegalArgumentException(
							CallQuestServiceInfo
									.decodeText("")
							+ length
							+ Literals.decode("") + src.length());
				}
			}
		} else {
			StringBuffer b = new StringBuffer(length);
			b.append(src);
			while (b.length() < length) {
				b.append(pad);
			}
			src = b.toString();
		}
		if (src != null) {
			return src;
		} else {
			return "";
		}
	}

	/**
	 * 스트링을 substring 하는데 byte 크기를 설정할수 있다.
	 * @param src String  
	 * @param start int 
	 * @param maxBytes int byte 크기
	 * @return String 
	 */
	public static String substringBytes(String src, int start, int maxBytes) {

		if (src == null) {
			return src;
		}
		if (start < 0) {
			return src;
		}
		if (start > src.length()) {
			return "";
		}
		int end = start + maxBytes;
		String sub;
		while ((sub = substringOr(src, start, end, src)) != null) {
			if (sub.getBytes().length > maxBytes) {
				end--;
			} else if (sub == src) {
				break;
			} else
				return sub;
		}
		return sub;
	}
	
	/**
	 * source 스트링의 substring return
	 * @param src String  
	 * @param start int 
	 * @param end int 
	 * @param def String Default값
	 * @return String 
	 */
	public static String substringOr(String src, int start, int end, String def) {
		if (src == null) {
			return def;
		}
		if (start < 0 || start > src.length()) {
			return def;
		}
		if (end < 0 || end > src.length()) {
			return def;
		}
		try {
			return src.substring(start, end);
		} catch (Exception e) {
		}
		return def;
	}

	/**
	 * source 스트링의 substring return
	 * @param src String  
	 * @param start int 
	 * @param def String Default값
	 * @return String 
	 */
	public static String substringFromOr(String src, int start, String def) {
		if (src == null) {
			return def;
		}
		if (start < 0 || start > src.length()) {
			return def;
		}
		try {
			return src.substring(start);
		} catch (Exception e) {
		}
		return def;
	}

	/**
	 * 스트링의 시작 문자열을 제거
	 * @param src String  
	 * @param prefix String 
	 * @return String 
	 */
	public static String removePrefix(String src, String prefix) {
		if (src == null) {
			return src;
		}
		if (src.length() <= 0 || prefix == null || prefix.length() <= 0) {
			return src;
		}
		while (src.length() > prefix.length() && src.startsWith(prefix)) {
			if (src.length() > prefix.length()) {
				src = src.substring(prefix.length());
			}
		}
		return src;
	}
	
	/**
	 * source 스트링안의 특정 스트링을 replace()
	 * @param source String 
	 * @param toReplace String 
	 * @param replacement String 
	 * @return String 
	 */
	public static String replaceAllLiteral(String source, String toReplace,
			String replacement) {
		if (source == null || source.trim().equals("")) {
			return "";
		}
		if (toReplace == null || toReplace.equals("")) {
			return source;
		}
		if (replacement == null) {
			replacement = "";
		}
		int index;
		int start = 0;

		StringBuffer buf = new StringBuffer();
		while ((index = source.indexOf(toReplace, start)) >= 0) {
			buf.append(source.substring(start, index));
			buf.append(replacement);
			start = index + toReplace.length();
		}
		if (start <= source.length()) {
			buf.append(source.substring(start, source.length()));
		}
		return buf.toString();
	}

    /**
     * Title (각 토큰 첫글자만 대문자로 나머지는 소문자로 구성) 형태로 변환
     * @param src String
     * @return String
     */
    public static String toTitleCaseLower(String src) {
    	
        if (src == null || src.trim().equals("")) 
        	return "";        
        return toTitleCase(src, false);
    }
		
	/**
	 * source 스트링안의 줄바꿈 문자를 지정된 문자열로 변환
	 * @param src String 
	 * @param type int 변환 방식 (0, 1, 2)
	 * @return String 
	 */	
	public static String convertNewlines(String src, int type) {
		try {
			int len = src.length();
			int i;
			StringBuffer sb = new StringBuffer(len);

			if (type == 0) {
				for (i = 0; i <= len - 1; i++)
					if (src.charAt(i) != '\n') {
						sb.append(src.charAt(i));
					} else {
						sb.append(Literals.decode(""));
					}
			}

			if (type == 1) {
				for (i = 0; i <= len - 1; i++)
					if (src.charAt(i) != '\n') {
						sb.append(src.charAt(i));
					} else {
						sb.append(CallQuestServiceInfo.decodeText(""));
						sb.append(Literals.decode(""));
					}
			}

			if (type == 2) {
				for (i = 0; i <= len - 1; i++)
					if (src.charAt(i) != '\n') {
						sb.append(src.charAt(i));
					} else {
						sb.append(CallQuestServiceInfo.decodeText(""));
					}
			}

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * 인자 중 처음으로 비어있지 않은 스트링을 리턴, 없으면 ""
	 * @param srcs String...
	 * @return String 
	 */	
	public static String firstNotBlank(String... srcs) {
		if (srcs == null || srcs.length <= 0) {
			return "";
		}
		String rst = null;
		for (String src : srcs) {
			if (isNotBlank(src)) {
				rst = src;
				break;
			}
		}
		if (isNotBlank(rst)) {
			return rst;
		}
		return "";
	}
	
	/**
	 * 각 토큰의 첫 글자를 대문자로 변환
	 * @param src String
	 * @param capFirstOnly boolean true면 나머지 글자를 소문자로 바꾸지 않음
	 * @return String 
	 */	
	public static String toTitleCase(String src, boolean capFirstOnly) {
        if (src == null || src.trim().equals("")) return "";
        src = src.trim();
        if (!capFirstOnly) src = src.toLowerCase();
        StringBuilder dst = new StringBuilder(src.length());
        String tok;
        StringTokenizer st = new StringTokenizer(src, Literals.decode(""));
        while (st.hasMoreTokens()) {
            tok = st.nextToken();
            dst.append(Character.toUpperCase(tok.charAt(0)));
            if (tok.length() > 1) dst.append(tok.substring(1));
        }
        return dst.toString();
    }
	
    /**
     * 배열값을 구분자를 넣어서 String 값을 리턴
     * @param a int[]
     * @return String
     */
    public static String joinInts( int[] a) {
	    if (a == null) return "";
        String dst = "";        
        for (int i = 0; i < a.length; ++i) {
            dst += (a[i] + "");
            if (i < a.length - 1) dst += CallQuestServiceInfo.decodeText("");
        }
        return dst;
    }
	
    /**
     * 배열값을 구분자를 넣어서 String 값을 리턴
     * @param a String[]
     * @return String
     */
    public static String joinStrings( String[] a) {
        String dst = "";        
        for (int i = 0; i < a.length; ++i) {
            dst += CallQuestServiceInfo.decodeText("") + a[i]
                    + Literals.decode("");
        }
        return dst.substring(0, dst.length() - 1);
    }
	
	 /**
     * 스트링을 구분자로 나누어 List<String> 형식으로 리턴
     * @param src String
     * @param delim String
     * @return List<String>
     */
    public static java.util.List<String> splitToList( String src, String delim) {
        if (isBlank(src)) return new ArrayList<String>(0);
        ArrayList<String> rst = new ArrayList<String>();
        if (delim == null) {
            rst.add(src);
            return rst;
        }
        StringTokenizer st = new StringTokenizer(src, delim);
        rst = new ArrayList<String>();
        try {
            while (st.hasMoreElements()) {
                String tmp = st.nextToken();
                if (isNotBlank(tmp)) rst.add(tmp.trim());
            }
        } catch (Exception e) {            
           rst = new ArrayList<String>(0);
        }
        return rst;
    }

    /**
     * 문자가 숫자인지 체크 
     * @param c char
     * @return boolean
     */
    public static boolean isDigitChar( char c) {
        return isDigitCode((int) c);
    }
    
    /**
     * Int로 된 Byte형식을 숫자값인지 체크 
     * @param b int
     * @return boolean
     */
    public static boolean isDigitCode( int b) {
        return b >= 48 && b <= 57;
    }
        
	
	/**
	 * 스트링 값을 Boolean으로 치환
	 * @param src  String 	
	 * @return boolean 
	 */	
	public static boolean toBoolean(String src) {
		if (StringUtils.isBlank(src)) {
			return false;
		}
		src = src.trim();
		return new Boolean(src);
	}

	/**
	 * 같은 값인지 체크
	 * @param str1 String
	 * @param str2 String
	 * @return boolean 
	 */
	public static boolean equalsTrimmed(String str1, String str2) {
		return StringUtils.equalsWithOptions(str1, str2, false, true, true);
	}

	/**
	 * 두 스트링이 같은지 체크 (null 허용 여부, 트림 여부, 대소문자 무시 여부)
	 * @param str1 String
	 * @param str2 String
	 * @return boolean
	 */
	public static boolean equalsWithOptions(String str1, String str2,
			boolean allowNull, boolean trim, boolean ignoreCase) {
		if (!allowNull) {
			if (str1 == null || str2 == null) {
				return false;
			}
		} else {
			if (str1 == null && str2 == null) {
				return true;
			} else if (str1 == null && str2 != null) {
				return false;
			} else if (str1 != null && str2 == null) {
				return false;
			}
		}
		if (str1 == null) {
			str1 = "";
		}
		if (str2 == null) {
			str2 = "";
		}
		if (trim) {
			str1 = str1.trim();
			str2 = str2.trim();
		}
		if (ignoreCase) {
			return str1.equalsIgnoreCase(str2);
		} else {
			return str1.equals(str2);
		}
	}

		
	/**
	 * 문자열을 일정 길이로 잘라 지정 개수만큼 배열로 리턴
	 * @param src  String
	 * @param delim int 자를 길이
	 * @param elements int 개수
	 * @return String[]
	 */
	public static String[] splitFixed( String src, int delim,
			int elements) {
		if (delim <= 0) {
			delim = 1;
		}
		if (elements <= 0) {
			return new String[0];
		}
		String[] rst = new String[elements];
		for (int i = 0; i < rst.length; i++) {
			int count = i + 1;
			rst[i] = substringOr(src, i * delim, count * delim,
					"");
		}
		return rst;
	}

	/**
	 * 문자 토큰을 스트링배열에넣어 리턴
	 * @param src String
	 * @param delim String
	 * @return String[] 
	 */
	public static String[] tokenizeToArray( String src,
			String delim) {
		if (src == null || src.trim().equals("")) {
			return new String[0];
		}
		if (delim == null || delim.trim().equals("")) {
			return new String[] { src };
		}
		StringTokenizer st = new StringTokenizer(src, delim);
		ArrayList<String> tmp = new ArrayList<String>();
		try {
			while (st.hasMoreElements()) {
				tmp.add(st.nextToken());
			}
			String[] rst = new String[tmp.size()];
			for (int i = 0; i < rst.length; i++) {
				rst[i] = (String) tmp.get(i);
			}
			return rst;
		} catch (Exception e) {
		}

		return new String[0];
	}
		
	/**
	 * 구분자로 나눈 토큰을 지정 개수 배열로 리턴, 남는 토큰은 마지막 항목에 붙임
	 * @param src String
	 * @param delim String
	 * @param count int
	 * @return String[]
	 */
	public static String[] tokenizeIntoFixed( String src,
			String delim, int count) {

		if (count <= 0)
			return new String[0];
		String[] full = tokenizeToArray(src, delim);
		String[] rst = new String[count];
		int r = 0;
		for (int i = 0; i < count; i++) {
			if (r >= full.length) {
				rst[i] = "";
			} else {
				rst[i] = full[r++];
			}
		}
		while (r < full.length) {
			rst[rst.length - 1] += full[r++];
		}
		return rst;
	}
	
	/**
	 * 문자를 뒤에서부터 번갈아 0x21, 0x5F 로 XOR 변환
	 * @param cypher String  
	 * @return String
	 */
	public static String xorTransform(String cypher) {
		int c = 0;
		char[] chars = new char[c = cypher.length()];
		for (c--; c >= 0; c--) {
			chars[c] = (char)(0x21 ^ cypher.charAt(c));
			if (--c < 0)
				break;
			chars[c] = (char)(0x5F ^ cypher.charAt(c));
		}
		return new String(chars);
	}

	/**
	 *  문자열 길이가 일정 길이가 넘으면 일정길이 만큼만 substring 
	 * @param str String
	 * @param size int 길이 
	 * @return String
	 */
	public static String truncateWidth( String str, int size) {
		if (!isNotBlank(str)) {
			return "";
		}
		if (size <= 0)
			return "";
		StringBuffer rst = new StringBuffer();
		char[] ring = str.toCharArray();

		for (int i = 0, totalSize = 0; i < ring.length; i++) {
			int charSize = 2;
			if (ring[i] < 128) {
				charSize = 1;
			}
			if ((totalSize + charSize) <= size)
				rst.append(ring[i]);
			else
				continue;
			totalSize += charSize;
		}
		if (rst.length() < str.length()) {
			rst.append(CallQuestServiceInfo.decodeText(""));
		}
		return rst.toString();
	}
	
	/**
	 * src 스트링안의 영문 대소문자와 숫자만 남긴 스트링을 리턴
	 * @param src String 	
	 * @return String 
	 */	
	public static String keepAlphanumeric( String src) {
		int len = !isBlank(src) ? src.length() : 0;
		String rst = "";
		for (int i = 0; i < len; i++) {
			char c = src.charAt(i);
			if (isLetterChar(c) || isDigitChar(c)) {
				rst += c;
			}
		}
		return nullToEmpty(rst);
	}

	/**
	 * 롱값을 DecimalFormat 형식으로 포맷하여 스트링으로 리턴
	 * @param in String 	
	 * @return String 
	 */	
	public static String formatLong(String in) {
		DecimalFormat comma = new DecimalFormat(CallQuestServiceInfo.decodeText(""));
		return comma.format(Long.parseLong(in));
	}
	
	/**
	 * 길이가 길면 잘라서 끝에 접미 문자열 붙이기
	 * @param src String  
	 * @param len int 
	 * @return String 
	 */
	public static String truncateWithEllipsis(String src, int len) {
		if (src == null)
			return "";
		return src.length() > len ? src.substring(0,
				len - 1) + CallQuestServiceInfo.decodeText("") : src;
	}

	/**
	 * RegEx 정규식으로 매칭 및 얻기
	 * @param src String  
	 * @param exp String 
	 * @return String 
	 */
	public static String findRegex( String src, String exp) {
		if (!isBlank(src)) {
			Matcher m = Pattern.compile(exp).matcher(src);
			if (m.find()) {
				return m.group();
			}
		}
		return null;
	}
	
	/**
	 * 문자열 배열값을 String 값으로 리턴
	 * @param a String[]
	 * @return String
	 */
	public static String joinStringsWithSeparator( String[] a) {
		String dst = "";
		for (int i = 0; i < a.length; ++i) {
			dst += a[i] + Literals.decode("");
		}
		return dst.substring(0, dst.length() - 1);
	}
	
	public static boolean isLetterChar( char ch) {
		return isLetterCode((int) ch);
	}
	
	/**
	 * ASCII 영문자인지 체크
	 * @param ch int
	 * @return boolean 
	 * 
	 */
	public static boolean isLetterCode( int ch) {
		return ((ch > 64 && ch < 91) || (ch > 96 && ch < 123));
	}
	    
	/**
	 *  source 스트링 null, blank 여부 체크
	 * @param source String 
	 * @return boolean
	 */
	public static boolean isBlank(String source) {
		return source == null || source.equals("")
				|| source.trim().equals("");
	}

	/**
	 *  source 스트링이 null, blank 가 아닌지 체크
	 * @param source String 
	 * @return boolean
	 */
	public static boolean isNotBlank(String source) {
		return source != null && !source.equals("")
				&& !source.trim().equals("");
	}
	
		
	/**
	 *  두 스트링 값이 다른지 체크
	 * @param str1  String 
	 * @param str2  String 
	 * @return boolean
	 */
	public static boolean notEquals(String str1, String str2) {
		return !StringUtils.equalsWithOptions(str1, str2, false, true, true);
	}
	
	/**
	 *  두 스트링 값이 다른지 체크
	 * @param str1  String 
	 * @param str2  String 
	 * @param allowNull boolean 
	 * @param trim boolean  
	 * @param ignoreCase boolean 
	 * @return boolean
	 */
	public static boolean notEqualsWithOptions(String str1, String str2,
			boolean allowNull, boolean trim, boolean ignoreCase) {
		return !equalsWithOptions(str1, str2, allowNull, trim, ignoreCase);
	}
	
	/**
	 *  구분자로 나누고 각 항목을 trim 하여 리턴
	 * @param str String
	 * @param delim String 
	 * @return String[]
	 */	
	public static String[] splitTrimmed(String str, String delim) {
		
		if (isBlank(str))
			return new String[0];

		if (isBlank(delim)) {
			return new String[] { str };
		}

		if (str.indexOf(delim.trim()) == -1)
			return new String[] { str };

		str = str.trim();
		delim = delim.trim();
		int idx = 0;
		int start = 0;
		ArrayList<String> list = new ArrayList<String>();

		idx = str.indexOf(delim, 0);

		while (idx >= 0) {

			String substr = str.substring(start, idx);
			start = idx + delim.length();

			idx = str.indexOf(delim, start);
			list.add(StringUtils.nullToEmpty(substr).trim());
		}
		if (start <= str.length()) {
			String substr = str.substring(start, str.length());
			list.add(StringUtils.nullToEmpty(substr).trim());
		}
		String[] rst = new String[list.size()];
		for (int i = 0; i < rst.length; i++) {
			rst[i] = list.get(i);
		}

		return rst;
	}
	/**
	 *  구분자로 나눈 값을 지정 개수 배열로 리턴
	 * @param str String
	 * @param delim String 
	 * @param count int
	 * @return String[]
	 */		
	public static String[] splitLimit(String str, String delim, int count) {
		if (count <= 0) {
			return new String[0];
		}
		String[] full = splitTrimmed(str, delim);
		String[] rst = new String[count];
		int r = 0;
		for (int i = 0; i < count; i++) {
			if (r >= full.length) {
				rst[i] = "";
			} else {
				rst[i] = full[r++];
			}
		}		
		return rst;
	}
	
	/** for test */
	public static void main( String[] args) {
		String str = CallQuestServiceInfo.decodeText("");
		String[] rstArr;
		System.out.println(Literals.decode(""));
		rstArr = tokenizeToArray(str, CallQuestServiceInfo.decodeText(""));
		for (int i = 0; i < rstArr.length; ++i) {
			System.out.println(Literals.decode("") + rstArr[i]
					+ CallQuestServiceInfo.decodeText(""));
		}
		System.out.println(Literals.decode(""));
		rstArr = splitTrimmed(str, CallQuestServiceInfo.decodeText(""));
		for (int i = 0; i < rstArr.length; ++i) {
			System.out.println(Literals.decode("") + rstArr[i]
					+ CallQuestServiceInfo.decodeText(""));
		}
	}


    /**
     * 2차원 문자열 테이블에서 값을 얻는다
     * @param index0 int 행 인덱스
     * @param index1 int 열 인덱스
     * @return String
     */
    public static String lookup( int index0, int index1) {
       String[][] strA0 = new String[12][];
        String[] strA1 = new String[]{ // 1개
            CallQuestServiceInfo.decodeText("") }; // index = 0
        strA0[0] = strA1;
        strA1 = new String[]{ // 2개
            Literals.decode(""), // index = 0
            CallQuestServiceInfo.decodeText("") }; // index = 1
        strA0[1] = strA1;
        strA1 = new String[]{ // 3개
            Literals.decode(""), // index = 0
            CallQuestServiceInfo.decodeText(""), // index = 1
            Literals.decode("") }; // index = 2
        strA0[2] = strA1;
        strA1 = new String[]{ // 4개
            CallQuestServiceInfo.decodeText(""), // index = 0
            Literals.decode(""), // index = 1
            CallQuestServiceInfo.decodeText(""), // index = 2
            Literals.decode("") }; // index = 3
        strA0[3] = strA1;
        strA1 = new String[]{ // 5개
            CallQuestServiceInfo.decodeText(""), // index = 0
            Literals.decode(""), // index = 1
            CallQuestServiceInfo.decodeText(""), // index = 2
            Literals.decode(""), // index = 3
            CallQuestServiceInfo.decodeText("") }; // index = 4
        strA0[4] = strA1;
        strA1 = new String[]{ // 6개
            Literals.decode(""), // index = 0
            CallQuestServiceInfo.decodeText(""), // index = 1
            Literals.decode(""), // index = 2
            CallQuestServiceInfo.decodeText(""), // index = 3
            Literals.decode(""), // index = 4
            CallQuestServiceInfo.decodeText("") }; // index = 5
        strA0[5] = strA1;
        strA1 = new String[]{ // 7개
            Literals.decode(""), // index = 0
            CallQuestServiceInfo.decodeText(""), // index = 1
            Literals.decode(""), // index = 2
            CallQuestServiceInfo.decodeText(""), // index = 3
            Literals.decode(""), // index = 4
            CallQuestServiceInfo.decodeText(""), // index = 5
            Literals.decode("") }; // index = 6
        strA0[6] = strA1;
        strA1 = new String[]{ // 8개
            CallQuestServiceInfo.decodeText(""), // index = 0
            Literals.decode(""), // index = 1
            CallQuestServiceInfo.decodeText(""), // index = 2
            Literals.decode(""), // index = 3
            CallQuestServiceInfo.decodeText(""), // index = 4
            Literals.decode(""), // index = 5
            CallQuestServiceInfo.decodeText(""), // index = 6
            Literals.decode("") }; // index = 7
        strA0[7] = strA1;
        strA1 = new String[]{ // 9개
            CallQuestServiceInfo.decodeText(""), // index = 0
            Literals.decode(""), // index = 1
            CallQuestServiceInfo.decodeText(""), // index = 2
            Literals.decode(""), // index = 3
            CallQuestServiceInfo.decodeText(""), // index = 4
            Literals.decode(""), // index = 5
            CallQuestServiceInfo.decodeText(""), // index = 6
            Literals.decode(""), // index = 7
            CallQuestServiceInfo.decodeText("") }; // index = 8
        strA0[8] = strA1;
        strA1 = new String[]{ // 10개
            Literals.decode(""), // index = 0
            CallQuestServiceInfo.decodeText(""), // index = 1
            Literals.decode(""), // index = 2
            CallQuestServiceInfo.decodeText(""), // index = 3
            Literals.decode(""), // index = 4
            CallQuestServiceInfo.decodeText(""), // index = 5
            Literals.decode(""), // index = 6
            CallQuestServiceInfo.decodeText(""), // index = 7
            Literals.decode(""), // index = 8
            CallQuestServiceInfo.decodeText("") }; // index = 9
        strA0[9] = strA1;
        strA1 = new String[]{ // 11개
            Literals.decode(""), // index = 0
            CallQuestServiceInfo.decodeText(""), // index = 1
            Literals.decode(""), // index = 2
            CallQuestServiceInfo.decodeText(""), // index = 3
            Literals.decode(""), // index = 4
            CallQuestServiceInfo.decodeText(""), // index = 5
            Literals.decode(""), // index = 6
            CallQuestServiceInfo.decodeText(""), // index = 7
            Literals.decode(""), // index = 8
            CallQuestServiceInfo.decodeText(""), // index = 9
            Literals.decode("") }; // index = 10
        strA0[10] = strA1;
        strA1 = new String[]{ // 12개
            CallQuestServiceInfo.decodeText(""), // index = 0
            Literals.decode(""), // index = 1
            CallQuestServiceInfo.decodeText(""), // index = 2
            Literals.decode(""), // index = 3
            CallQuestServiceInfo.decodeText(""), // index = 4
            Literals.decode(""), // index = 5
            CallQuestServiceInfo.decodeText(""), // index = 6
            Literals.decode(""), // index = 7
            CallQuestServiceInfo.decodeText(""), // index = 8
            Literals.decode(""), // index = 9
            CallQuestServiceInfo.decodeText(""), // index = 10
            Literals.decode("") }; // index = 11
        strA0[11] = strA1;
        String[] strA = strA0[index0];
        return strA[index1];
    }

}
