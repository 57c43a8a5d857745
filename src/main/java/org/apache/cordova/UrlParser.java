package org.apache.cordova;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlParser
{
    private static final String APPFREE_PACKAGENAME = "com.lumensoft.touchenappfree";
    private static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";
    private static final String INTENT_PROTOCOL_ACTION = "action";
    private static final String INTENT_PROTOCOL_CATEGORY = "category";
    private static final String INTENT_PROTOCOL_COMPONENT = "component";
    private static final String INTENT_PROTOCOL_END = ";end";
    private static final String INTENT_PROTOCOL_FALLBACK = "S.browser_fallback_url";
    private static final String INTENT_PROTOCOL_INTENT = "#Intent;";
    private static final String INTENT_PROTOCOL_PACKAGE = "package";
    private static final String INTENT_PROTOCOL_SCHEME = "scheme";
    private static final String INTENT_PROTOCOL_START = "intent://";
    private static final String PROTOCAL_APPFREE = "appfree://";
    private static final String REQUEST = "request";
    
    public static void excuteIntentScheme(final String url, final Context context) {
        if (!isValidUrl(url)) {
            return;
        }
        final JSONObject parseData = getParseData(url);
        final String scheme = parseData.optString("scheme", "");
        final String request = parseData.optString("request", "");
        final String packageName = parseData.optString("package", "");
        if (scheme == null) {
            return;
        }
        if (request == null) {
            return;
        }
        final String target = scheme + "://" + request;
        try {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(target)));
        }
        catch (ActivityNotFoundException ex) {
            // No app handles the scheme: open the store page of the target package instead.
            try {
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
            }
            catch (ActivityNotFoundException ex2) {
                ex2.printStackTrace();
            }
        }
    }
    
    /**
     * Finds the first occurrence of name= and returns the text after it up to the next semicolon.
     * Empty text or name, or a missing key, gives null.
     */
    private static String getParam(final String text, final String name) {
        if (text == null || text.length() == 0) {
            return null;
        }
        if (name == null || name.length() == 0) {
            return null;
        }
        // Keys are matched case-insensitively; the value keeps its original case.
        final String lowerCase = text.toLowerCase();
        final String key = (name + "=").toLowerCase();
        final int index = lowerCase.indexOf(key);
        if (index < 0) {
            return null;
        }
        final String rest = text.substring(key.length() + index);
        return rest.substring(0, rest.indexOf(";"));
    }
    
    public static JSONObject getParseData(final String url) {
        final int index = url.toLowerCase().lastIndexOf("#Intent;".toLowerCase());
        final String intentPart = url.substring(index);
        final String request = url.substring("intent://".length(), index);
        final String packageName = getParam(intentPart, "package");
        final String scheme = getParam(intentPart, "scheme");
        final String fallbackUrl = getParam(intentPart, "S.browser_fallback_url");
        final String action = getParam(intentPart, "action");
        final String category = getParam(intentPart, "category");
        final String component = getParam(intentPart, "component");
        // Parameters that were not found are null, and org.json's put with a null value leaves the
        // key out, so optString callers get their default instead.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("request", request);
            jsonObject.put("package", packageName);
            jsonObject.put("scheme", scheme);
            jsonObject.put("S.browser_fallback_url", fallbackUrl);
            jsonObject.put("action", action);
            jsonObject.put("category", category);
            jsonObject.put("component", component);
            return jsonObject;
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return jsonObject;
        }
    }
    
    /**
     * The prefix check is case-sensitive, unlike the lowercase checks in isValidUrl.
     */
    public static boolean isAppfreeScheme(final String s) {
        return s.startsWith("appfree://");
    }
    
    /**
     * The helper package counts as installed when the package manager returns its info;
     * NameNotFoundException means it is absent.
     */
    public static boolean isInstallAppfree(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.lumensoft.touchenappfree", 1);
            return true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }
    
    public static boolean isIntentScheme(final String s) {
        return s.startsWith("intent://");
    }
    
    private static boolean isValidUrl(final String url) {
        boolean valid = false;
        if (url != null) {
            final String lowerCase = url.toLowerCase();
            boolean hasParts = lowerCase.contains("intent://");
            if (!lowerCase.contains(";end")) {
                hasParts = false;
            }
            if (!lowerCase.contains("#Intent;".toLowerCase())) {
                hasParts = false;
            }
            if (!lowerCase.contains("package")) {
                hasParts = false;
            }
            if (lowerCase.contains("scheme")) {
                valid = hasParts;
            }
        }
        return valid;
    }
    
    /**
     * Opens the store page of the fixed helper package. If no app can show it, the failure is only
     * logged.
     */
    public static void movePlayStore(final Context context) {
        try {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.lumensoft.touchenappfree")));
        }
        catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
