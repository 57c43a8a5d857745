/*
 * Keeps session values (user id, token, device id, last code and last error) in memory and
 * persists single string values in a private SharedPreferences file. The file is named after the
 * app package plus two helper-provided suffixes. Both constructors open that file and an editor; a
 * null context leaves both null, so saveValue and clear do nothing and readStoredValue returns
 * null. loadToken reads the stored value only after setEnabled(true). decodeXor is an independent
 * character decoder.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class PrefStore implements Serializable {

    private final String suffix = ValueHolder.decodeString("");
    private final String valueKey = OverlayController.decodeString("");
    private String userId = null;
    private String token = null;
    private String deviceId = null;
    private boolean enabled = false;
    private String lastCode = null;
    private String lastError = null;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;
    private Context context;

    /**
     * Starts with a default user id from a helper and an empty, not null, token.
     */
    public PrefStore(final Context context) {

        if (context == null) return;

        this.context = context;
        this.userId = ValueHolder.decodeString("");
        this.token = ("");

        // Appends the two suffix strings in the reverse order of the three-argument constructor.
        this.prefs = this.context.getSharedPreferences(new StringBuilder(this.context.getApplicationContext().getPackageName()).append(OverlayController.decodeString("")).append(ValueHolder.decodeString("")).toString(), Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    /**
     * Takes the user id and token as given, without the blank checks the setters apply.
     */
    public PrefStore(Context context, String userId, String token) {
        if (context == null) return;
        this.context = context;
        this.userId = userId;
        this.token = token;
        this.prefs = this.context.getSharedPreferences(new StringBuilder(this.context.getApplicationContext().getPackageName()).append(ValueHolder.decodeString("")).append(OverlayController.decodeString("")).toString(), Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    // Decodes from the end, XOR-ing the characters alternately with two keys
    public static String decodeXor(String str) {
        // Uses the same pairwise walk as CryptoUtil.decodeXor but with keys 1 and 47. The last
        // character is XOR-ed with 1, the one before it with 47, alternating toward the start; for
        // length 3, indexes 2, 1 and 0 use 1, 47 and 1. An empty input returns an empty string.
        int decryptKey = 47;

        int prevIndex;
        int length = str.length() - 1;
        char[] chars = new char[(length + 1)];
        int encryptKey = 1;
        while (true) {
            int index = length;
            if (index < 0) {
                return new String(chars);
            }
            length = index - 1;

            char charAt = str.charAt(index);

            int decoded = (char) (charAt ^ encryptKey);
            chars[index] = (char) decoded;
            if (length < 0) {
                return new String(chars);
            }
            prevIndex = length - 1;

            char nextChar = str.charAt(length);
            int nextDecoded = (char) (nextChar ^ decryptKey);
            chars[length] = (char) nextDecoded;
            length = prevIndex;
        }
    }

    public String getLastCode() {
        return this.lastCode;
    }

    public void setToken(String token) {
        // A blank token is ignored, so the current token is kept.
        if (StringUtils.isBlank(token)) return;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void clear() {

        if (prefs == null || editor == null) {
            return;
        }
        // Writing null under a key makes SharedPreferences remove that entry; commit writes
        // synchronously.
        editor.putString(ValueHolder.decodeString(""), null);
        editor.commit();
    }

    public void setLastCode(int lastCode) {
        // Stored as text, so 404 becomes "404".
        this.lastCode = String.valueOf(lastCode);
    }

    public void setDeviceId(String deviceId) {
        if (StringUtils.isBlank(deviceId)) return;
        this.deviceId = deviceId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String loadToken() {
        // Returns null while disabled, even if a value is stored.
        if (!enabled) return null;
        else return this.readStoredValue();
    }

    public String readStoredValue() {
        if (prefs == null) return null;

        // Returns null when nothing is stored under the key.
        return prefs.getString(OverlayController.decodeString(""), null);
    }

    public void setUserId(String userId) {
        // Only null is rejected here; unlike setToken and setDeviceId, an empty or blank id is
        // accepted.
        if (userId == null) return;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void saveValue(String value) {

        // Skips silently when storage was never opened or the value is blank, so a blank value
        // cannot overwrite the stored one.
        if (prefs == null || editor == null) {
            return;
        }

        if (StringUtils.isBlank(value)) {
            return;
        }

        String str4 = OverlayController.decodeString("");
        editor.putString(str4, value);
        editor.commit();
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String errorMessage) {
        this.lastError = errorMessage;
    }
}
