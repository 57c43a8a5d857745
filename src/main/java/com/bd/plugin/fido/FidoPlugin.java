/*
 * Bridges Cordova JavaScript calls to a separate FIDO link app and to local device state. execute
 * dispatches on the action name to one private handler, and each handler reports its outcome on
 * the callback context it was given. getDeviceId and queryFido send a Bundle through
 * MessageSender, wrapped in MessageData, and answer later from a ResultCallback. The other
 * handlers answer at once. Failures become a JSON object with code, msg and os fields via
 * errorJson or buildErrorJson, where a short code string tells which step failed. setRegFido and
 * getRegFido write and read one string under the key RegFido in the app's SharedPreferences.
 */
package com.bd.plugin.fido;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import kr.or.alvivik.fido.common.communicate.app.MessageSender;
import kr.or.alvivik.fido.common.communicate.app.ResultCallback;
import kr.or.alvivik.fido.common.error.ex.ContextMissingException;
import kr.or.alvivik.fido.common.error.ex.NullRequestException;
import kr.or.alvivik.fido.common.linkapp.LinkAppChecker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FidoPlugin extends CordovaPlugin {
    /**
     * Overwritten on every execute call, so it holds the callback context of the latest action;
     * the handlers are passed their own context directly.
     */
    static CallbackContext _callbackContext;

    /**
     * Turns a numeric result code into its decimal string and builds the standard error JSON from
     * it, e.g. 403 becomes code "403".
     */
    private JSONObject errorJsonForCode(int iResultCode) {
        String errorCode = iResultCode + "";
        return this.errorJson(errorCode);
    }

    /**
     * The code is used both as the code field and inside the brackets of the fixed Korean message,
     * e.g. code 401A yields a message ending in [401A].
     */
    private JSONObject errorJson(String errorCode) {
        return this.buildErrorJson(errorCode, "바이오 인증 시 오류가 발생하였습니다.[" + errorCode + "]");
    }

    /**
     * Produces {code, msg, os}, where os is "Android " plus the release string. If a put throws,
     * msg is shown as a long toast on the activity and an empty JSONObject is returned, so callers
     * still get a non-null payload.
     */
    private JSONObject buildErrorJson(String errorCode, String msg) {
        JSONObject jRet = new JSONObject();

        try {
            String os = "Android " + Build.VERSION.RELEASE;
            jRet.put("code", errorCode);
            jRet.put("msg", msg);
            jRet.put("os", os);
        } catch (Exception e) {
            Toast.makeText(this.cordova.getActivity(), msg, Toast.LENGTH_LONG).show();
            JSONObject jRet2 = new JSONObject();
            return jRet2;
        }

        return jRet;
    }

    /**
     * Asks the link app for this device's ID with message code 401 and answers asynchronously. A
     * reply Bundle with code 402 yields {DeviceId}; any other code yields an error named by that
     * code.
     */
    private void getDeviceId(CallbackContext callbackContext) {
        Context context = this.cordova.getActivity();
        // Each call creates its own sender bound to the link app package name, so no sender is
        // shared between calls.
        MessageSender sender = new MessageSender(context, "org.kftc.fido.lnk.lnk_app");

        try {
            // The Bundle carries message code 401 as an int, plus the site and service codes as
            // strings, under the key names the link app reads.
            Bundle param401 = new Bundle();
            param401.putInt("DATA_KEY_CODE", 401); //message code
            param401.putString("DATA_KEY_SITE_CODE", "YOUR_SITE_CODE");
            param401.putString("DATA_KEY_SVC_CODE", "001");

            MessageData mssage = new MessageData(param401);

            // Copied into a final local so the anonymous callback can still use it after this
            // method has returned.
            final CallbackContext context1 = callbackContext;
            final ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(int iResultCode, Bundle result) {
                    PluginResult progressResult;
                    try {
                        if(result != null) {
                            // Only 402 counts as success here; a reply with code 403, for example,
                            // is reported as an error whose code field is "403".
                            if(iResultCode != 402) {
                                PluginResult progressResult2 = new PluginResult(Status.ERROR, FidoPlugin.this.errorJsonForCode(iResultCode));
                                context1.sendPluginResult(progressResult2);
                                return;
                            }

                            String strDeviceId = result.getString("DATA_KEY_DEVICE_ID");
                            String version = result.getString("DATA_KEY_VERSION");
                            // getStringArray gives null when the key is absent, and the loop below
                            // then throws, so a reply without a tech list ends in the catch as
                            // 401B.
                            String[] techList = result.getStringArray("DATA_KEY_AUTH_TECH_LIST");
                            String irisValue = result.getString("DATA_KEY_IRIS");

                            JSONArray techFF = new JSONArray();

                            for(String i : techList) {
                                techFF.put(i);
                            }

                            JSONObject jRet = new JSONObject();
                            // A missing device ID is sent as an empty string rather than null.
                            jRet.put("DeviceId", strDeviceId == null?"":strDeviceId);
                            progressResult = new PluginResult(Status.OK, jRet);
                        } else {
                            // A null Bundle is reported as 401A whatever the result code.
                            progressResult = new PluginResult(Status.ERROR, FidoPlugin.this.errorJson("401A"));
                        }

                        context1.sendPluginResult(progressResult);
                    } catch (Exception e) {
                        progressResult = new PluginResult(Status.ERROR, FidoPlugin.this.errorJson("401B"));
                        context1.sendPluginResult(progressResult);
                    }

                }

                @Override
                public void onError(Throwable iThrowable) {
                    // Transport errors from the sender are reported as 401EX1 without the
                    // throwable's details.
                    PluginResult progressResult = new PluginResult(Status.ERROR, FidoPlugin.this.errorJson("401EX1"));
                    context1.sendPluginResult(progressResult);
                }

            };

            // If registering throws NullRequestException, the service is reset and registration is
            // retried once; a second failure propagates to the outer catch. Registration precedes
            // sendMessage so the callback is in place when the reply arrives.
            try {
                sender.registerCallback(callback);
            } catch (NullRequestException registerException) {
                Log.e("ExampleApp", "registerCallbackcatch");
                sender.resetService();
                sender.registerCallback(callback);
            }

            sender.sendMessage(mssage);
        } catch (NullRequestException sendException) {
            // Reached when the retried registration or the send fails; the service is reset and
            // 401MSE is reported.
            sender.resetService();
            PluginResult progressResult1 = new PluginResult(Status.ERROR, this.errorJson("401MSE"));
            callbackContext.sendPluginResult(progressResult1);
        }

    }

    /**
     * Forwards a request from JavaScript to the link app and translates the reply back according
     * to its result code. The first argument must be a JSON object whose keys become Bundle
     * entries.
     */
    private void queryFido(CallbackContext callbackContext, JSONArray args) {
        Log.e("ExampleApp", "#### executeQuery start!!");

        Context context = this.cordova.getActivity();
        MessageSender sender = new MessageSender(context, "org.kftc.fido.lnk.lnk_app");

        try {
            // A first argument that is not a JSON object throws ClassCastException, and a missing
            // one throws JSONException; both end in the catch as 401EX.
            JSONObject paramMap = (JSONObject) args.get(0);

            Bundle _bundle = new Bundle();
            ArrayList<String> keys = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            Iterator keysToCopyIterator = paramMap.keys();

            while (keysToCopyIterator.hasNext()) {
                String key = keysToCopyIterator.next().toString();
                keys.add(key);
            }

            // Example: {"code":"301","siteCode":"X"} becomes DATA_KEY_CODE=301 as an int and
            // DATA_KEY_SITECODE="X". getString turns non-string JSON values into strings, and a
            // non-numeric code throws NumberFormatException, ending as 401EX.
            for (int i = 0; i < keys.size(); i++) {
                values.add(paramMap.getString(keys.get(i)));
                Log.e("ExampleApp", (i + 1) + "번째 key->" + keys.get(i));
                Log.e("ExampleApp", (i + 1) + "번째 val->" + values.get(i));
                String keyStr = keys.get(i);
                String valStr = values.get(i);
                String newKeyStr = "DATA_KEY_" + keyStr.toUpperCase();
                if ("code".equalsIgnoreCase(keyStr))
                    _bundle.putInt("DATA_KEY_CODE", Integer.parseInt(valStr));
                else
                    _bundle.putString(newKeyStr, valStr);
            }

            MessageData mssage = new MessageData(_bundle);

            sender.registerCallback(new ResultCallback() {
                @Override
                public void onResult(int resultCode, Bundle result) {
                    PluginResult  progressResult;
                    try {
                        if(result != null) {
                            JSONObject jRet = new JSONObject();
                            // Code 1000 is always reported as an error. The reply's
                            // DATA_KEY_ERROR_CODE, defaulting to "1000", goes only into the
                            // message, while the code field stays "1000". A null value in the
                            // reply makes toString throw, giving 1000B.
                            if (resultCode == 1000) {
                                Iterator iter = result.keySet().iterator();
                                while (iter.hasNext()) {
                                    String key = (String) iter.next();
                                    // DATA_KEY_ 제거후 삽입
                                    String keyStr = key.replaceAll("DATA_KEY_", "").toLowerCase();
                                    String val = result.get(key).toString();
                                    jRet.put(keyStr, val);
                                }
                                String errorCode = result.getString("DATA_KEY_ERROR_CODE", "1000");
                                String msg = errorCode + " 바이오인증 정보 등록 시 오류가 발생하였습니다.";
                                progressResult = new PluginResult(Status.ERROR, FidoPlugin.this.buildErrorJson("1000", msg));
                                callbackContext.sendPluginResult(progressResult);
                                return;
                            } else if(resultCode == 402) {
                                String deviceId = result.getString("DATA_KEY_DEVICE_ID");
                                String version = result.getString("DATA_KEY_VERSION");
                                String[] techList = result.getStringArray("DATA_KEY_AUTH_TECH_LIST");
                                String irisValue = result.getString("DATA_KEY_IRIS");
                                JSONArray techFF = new JSONArray();
                                for(String i : techList) {
                                    techFF.put(i);
                                }

                                jRet.put("code", "" + resultCode);
                                jRet.put("device_id", deviceId);
                                jRet.put("version", version);
                                jRet.put("auth_tech_list", techFF);
                                jRet.put("iris", irisValue);

                                progressResult = new PluginResult(Status.OK, jRet);
                            }  else if(resultCode == 302) {
                                String[] nidcnList = result.getStringArray("DATA_KEY_NIDCN_LIST");
                                String deviceId = result.getString("DATA_KEY_DEVICE_ID");
                                String version = result.getString("DATA_KEY_VERSION");
                                String[] techList = result.getStringArray("DATA_KEY_AUTH_TECH_LIST");
                                JSONArray nidcnArr = new JSONArray();
                                for(String i : nidcnList) {
                                    nidcnArr.put(i);
                                }
                                JSONArray techArr = new JSONArray();
                                for(String i : techList) {
                                    techArr.put(i);
                                }
                                jRet.put("code", "" + resultCode);
                                jRet.put("nidcn_list", nidcnArr);
                                jRet.put("device_id", deviceId);
                                jRet.put("version", version);
                                jRet.put("auth_tech_list", techArr);
                                progressResult = new PluginResult(Status.OK, jRet);
                            } else {
                                Iterator iter = result.keySet().iterator();
                                while (iter.hasNext()) {
                                    String key = (String) iter.next();
                                    // DATA_KEY_ 제거후 삽입
                                    String keyStr = key.replaceAll("DATA_KEY_", "").toLowerCase();
                                    jRet.put(keyStr, result.getString(key));
                                    Log.e("ExampleApp", "#### FIDO Key-Val : " + keyStr + " " + result.getString(key));
                                }
                                progressResult = new PluginResult(Status.OK, jRet);
                            }
                        } else {
                            // A null reply is reported as the code plus A, e.g. 302A; an exception
                            // while converting is reported as the code plus B.
                            progressResult = new PluginResult(Status.ERROR, FidoPlugin.this.errorJson(resultCode + "A"));
                        }
                        callbackContext.sendPluginResult(progressResult);
                    } catch (Exception e) {
                        progressResult = new PluginResult(Status.ERROR, FidoPlugin.this.errorJson(resultCode + "B"));
                        callbackContext.sendPluginResult(progressResult);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e("ExampleApp", "#### onException : " + throwable);
                    // Throwables from the transport all map to the single code NoCode, and the
                    // details are only logged.
                    String errorCode = "NoCode";
                    PluginResult progressResult = new PluginResult(Status.ERROR, FidoPlugin.this.errorJson(errorCode));
                    callbackContext.sendPluginResult(progressResult);
                }
            });

            sender.sendMessage(mssage);

        } catch (Exception onException) {
            // Any failure while building or sending the request resets the service and reports
            // 401EX.
            sender.resetService();
            PluginResult progressResult = new PluginResult(Status.ERROR, FidoPlugin.this.errorJson("401EX"));
            callbackContext.sendPluginResult(progressResult);
        }
    }

    /**
     * Reports the boolean returned by a() as {"ret":"true"} or {"ret":"false"}. A JSON failure
     * gives EX_REG1 and any other exception gives EX_REG2.
     */
    private void isRegistered(CallbackContext callbackContext) {
        try {
            androidx.core.a.a.a manager = androidx.core.a.a.a.a(this.cordova.getActivity());
            boolean isReg = manager.a();
            JSONObject jRet = new JSONObject();
            jRet.put("ret", isReg ? "true" : "false");
            PluginResult e = new PluginResult(Status.OK, jRet);
            callbackContext.sendPluginResult(e);
        } catch (JSONException jeon) {
            PluginResult e1 = new PluginResult(Status.ERROR, this.errorJson("EX_REG1"));
            callbackContext.sendPluginResult(e1);
        } catch (Exception onException) {
            PluginResult e2 = new PluginResult(Status.ERROR, this.errorJson("EX_REG2"));
            callbackContext.sendPluginResult(e2);
        }

    }

    /**
     * Stores the value of the first argument's RegFido key, matched ignoring case, in the
     * preferences file and echoes it back as {RegFido}. If args or its first element is null, an
     * empty string is stored instead, replacing any saved value.
     */
    private void setRegFido(CallbackContext callbackContext, JSONArray args) {
        SharedPreferences prefs;
        try {
            Log.e("regfido", "setRegFIdo");
            String strRegFidoInfo = "";
            // An empty args array makes get(0) throw JSONException, which ends in the catch as
            // SETREG2.
            if(args != null && !"".equals(args) && args.get(0) != null && !"".equals(args.get(0))) {
                Log.e("regfido args=", args.toString());

                JSONObject paramMap = (JSONObject) args.get(0);

                Log.e("regfido JSONObject=", paramMap.toString());

                Log.e("regfido", "2");

                ArrayList<String> keys = new ArrayList<String>();
                ArrayList<String> values = new ArrayList<String>();
                Iterator keysToCopyIterator = paramMap.keys();

                Log.e("regfido", "3");

                while (keysToCopyIterator.hasNext()) {
                    Log.e("regfido", "4");
                    String key = keysToCopyIterator.next().toString();
                    keys.add(key);
                }

                // The loop stops at the first key equal to RegFido ignoring case. If no key
                // matches, strRegFidoInfo stays "" and the empty string is stored.
                for (int i = 0; i < keys.size(); i++) {
                    Log.e("regfido", "5");
                    values.add(paramMap.getString(keys.get(i)));

                    String keyStr = keys.get(i);

                    Log.e("regfido", "6");

                    if ("RegFido".equalsIgnoreCase(keyStr)) {
                        Log.e("regfido", "7");
                        String valStr = values.get(i);
                        strRegFidoInfo = valStr;
                        break;
                    }
                }
                if(strRegFidoInfo == null) {
                    Log.e("regfido", "8");
                    PluginResult e = new PluginResult(Status.ERROR, this.buildErrorJson("SETREG1", "바이오인증 정보 등록 시 오류가 발생하였습니다."));
                    callbackContext.sendPluginResult(e);
                    return;
                }
            } else {
                Log.e("regfido", "1");
                strRegFidoInfo = "";
            }

            Log.e("set regFidoKey", strRegFidoInfo);
            // Mode 0 is MODE_PRIVATE. commit writes synchronously before the result is sent, so a
            // getRegFido that follows reads the new value.
            prefs = this.cordova.getActivity().getSharedPreferences("meritzfire", 0);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("RegFido", strRegFidoInfo);
            prefsEditor.commit();

            JSONObject jRet = new JSONObject();
            jRet.put("RegFido", strRegFidoInfo);
            PluginResult progressResult2 = new PluginResult(Status.OK, jRet);
            callbackContext.sendPluginResult(progressResult2);
        } catch (Exception e) {
            Log.e("regfido", "setRegfido 오류 발생");
            e.printStackTrace();
            PluginResult progressResult1 = new PluginResult(Status.ERROR, this.buildErrorJson("SETREG2", "바이오인증 정보 등록 시 오류가 발생하였습니다."));
            callbackContext.sendPluginResult(progressResult1);
        }

    }

    /**
     * Reads RegFido from the same preferences file that setRegFido writes and returns it as
     * {RegFido}; it is an empty string when nothing was ever stored.
     */
    private void getRegFido(CallbackContext callbackContext) {
        SharedPreferences prefs;
        try {
            String strRegFidoInfo = "";
            prefs = this.cordova.getActivity().getSharedPreferences("meritzfire", 0);
            if(prefs != null)
                strRegFidoInfo = prefs.getString("RegFido", "");
            Log.e("get regFidoKey=", strRegFidoInfo);

            JSONObject jRet = new JSONObject();
            jRet.put("RegFido", strRegFidoInfo);
            PluginResult progressResult = new PluginResult(Status.OK, jRet);
            callbackContext.sendPluginResult(progressResult);
        } catch (JSONException e) {
            PluginResult progressResult1 = new PluginResult(Status.ERROR, this.buildErrorJson("GETREG1", "바이오인증 정보를 확인할 수 없습니다."));
            callbackContext.sendPluginResult(progressResult1);
        } catch (Exception onException) {
            PluginResult progressResult2 = new PluginResult(Status.ERROR, this.buildErrorJson("EX_REG2", "바이오인증 정보를 확인할 수 없습니다."));
            callbackContext.sendPluginResult(progressResult2);
        }

    }

    /**
     * Same shape as isRegistered, but it reports the boolean returned by b(). Failures map to
     * EX_HWEN1 for JSON errors and EX_HWEN2 for anything else.
     */
    private void isTouchIdEnrolled(CallbackContext callbackContext) {
        try {
            androidx.core.a.a.a manager = androidx.core.a.a.a.a(this.cordova.getActivity());
            boolean isReg = manager.b();
            JSONObject jRet = new JSONObject();
            jRet.put("ret", isReg ? "true" : "false");
            PluginResult e = new PluginResult(Status.OK, jRet);
            callbackContext.sendPluginResult(e);
        } catch (JSONException e) {
            PluginResult e1 = new PluginResult(Status.ERROR, this.errorJson("EX_HWEN1"));
            callbackContext.sendPluginResult(e1);
        } catch (Exception onException) {
            PluginResult progressResult = new PluginResult(Status.ERROR, this.errorJson("EX_HWEN2"));
            callbackContext.sendPluginResult(progressResult);
        }
    }

    /**
     * Uses LinkAppChecker to ask whether the link app is installed and answers {ret}. A missing
     * context, a JSON failure and any other exception map to EX_LNKAPP1, EX_LNKAPP2 and
     * EX_LNKAPP3.
     */
    private void checkLinkAppInstalled(CallbackContext callbackContext) {
        try {
            LinkAppChecker e = new LinkAppChecker(this.cordova.getActivity());
            boolean isInstalled = e.isLnkAppInstalled();
            JSONObject jRet = new JSONObject();
            jRet.put("ret", isInstalled ? "true" : "false");
            PluginResult progressResult = new PluginResult(Status.OK, jRet);
            callbackContext.sendPluginResult(progressResult);
        } catch (ContextMissingException ex) {
            PluginResult progressResult1 = new PluginResult(Status.ERROR, this.errorJson("EX_LNKAPP1"));
            callbackContext.sendPluginResult(progressResult1);
        } catch (JSONException onException) {
            PluginResult progressResult2 = new PluginResult(Status.ERROR, this.errorJson("EX_LNKAPP2"));
            callbackContext.sendPluginResult(progressResult2);
        } catch (Exception onException) {
            PluginResult progressResult3 = new PluginResult(Status.ERROR, this.errorJson("EX_LNKAPP3"));
            callbackContext.sendPluginResult(progressResult3);
        }
    }

    /**
     * Launches the system security settings screen with request code 0 and reports success right
     * away. The OK result therefore says only that the activity was started, not what the user did
     * there.
     */
    private void openSettings(CallbackContext callbackContext) {
        Log.e("ExampleApp", "test: openSettings start!!");

        try {
            Intent e = new Intent("android.settings.SECURITY_SETTINGS");
            this.cordova.getActivity().startActivityForResult(e, 0);
            JSONObject jRet = new JSONObject();
            jRet.put("ret", "true");
            PluginResult progressResult = new PluginResult(Status.OK, jRet);
            callbackContext.sendPluginResult(progressResult);
        } catch (JSONException jeon) {
            PluginResult progressResult1 = new PluginResult(Status.ERROR, this.errorJson("EX_STT01"));
            callbackContext.sendPluginResult(progressResult1);
        } catch (Exception onException) {
            PluginResult progressResult2 = new PluginResult(Status.ERROR, this.errorJson("EX_STT02"));
            callbackContext.sendPluginResult(progressResult2);
        }

    }

    /**
     * Dispatches on the action name and returns true for every action. An action that matches none
     * of the branches sends no result to its callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        _callbackContext = callbackContext;

        if(action.equals("getDeviceId")) {
            this.getDeviceId(callbackContext);
        } else if(action.equals("isRegistered")) {
            this.isRegistered(callbackContext);
        } else if(action.equals("isTouchIdEnrolled")) {
            this.isTouchIdEnrolled(callbackContext);
        } else if(action.equals("checkLinkAppInstalled")) {
            this.checkLinkAppInstalled(callbackContext);
        } else if(action.equals("openSettings")) {
            this.openSettings(callbackContext);
        } else if(action.equals("query")) {
            // A query whose args is null returns without sending any result.
            if(args == null || "".equals(args)) return true;
            this.queryFido(callbackContext, args);
        } else if(action.equals("setRegFido")) {
            this.setRegFido(callbackContext, args);
        } else if(action.equals("getRegFido")) {
            this.getRegFido(callbackContext);
        }

        return true;
    }
}
