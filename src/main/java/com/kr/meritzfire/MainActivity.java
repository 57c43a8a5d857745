/*
 * Hosts the app's Cordova web view and picks its first page in this order: a message page when
 * PluginState is ready, a URL passed in the "URL" intent extra, or a login page built from the
 * base URL with an optional saved login value. On creation it clears the web cache and cookies,
 * registers the device with PMS push, and creates a LauncherLinker whose SDK is initialised only
 * once a stored agreement and the overlay permission allow it. Results from other activities and
 * from a payment return URI go back to JavaScript through the CallbackContext kept in PluginState,
 * which is cleared after use. Returning after more than fifteen minutes away restarts the activity
 * on the current page, and such a restart sets a flag so onDestroy skips stopping the vaccine
 * scan.
 */
package com.kr.meritzfire;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bd.plugin.pririra.Constants;
import com.bd.plugin.mvaccine.TouchEnmVaccineUtil;
import com.pririra.launcher.LauncherLinker;
import com.pririra.launcher.LauncherListener;
import com.kr.meritzfire.util.PluginState;
import com.kr.meritzfire.util.Urls;
import com.drataro.sdk.PMS;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.api.request.DeviceCert;
import com.drataro.sdk.api.request.SetConfig;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewAPI")
public class MainActivity extends CordovaActivity implements ActivityCompat.OnRequestPermissionsResultCallback, LauncherListener {
    /**
     * Base URL; other pages are reached by replacing its path through rebuildUrl.
     */
    private static String baseUrl = Urls.getMainUrl();
    private static String homePath = Urls.getFingerprintUrl();

    /**
     * Path loaded when a plugin has marked PluginState ready, both in onCreate and in onNewIntent.
     */
    private static String returnPath = Urls.getMessageUrl();

    /**
     * Login path, used when neither PluginState nor the intent chooses the start page.
     */
    private static String loginPath = Urls.getCertificationUrl();

    /**
     * Time in milliseconds, set on create, pause and resume; onResume compares the current time
     * against it for the 15-minute restart.
     */
    private long       lastActiveTime = 0;
    /**
     * Set just before finish() in restartWithUrl so that onDestroy knows this instance is being
     * replaced.
     */
    private boolean finishingForRestart = false;

    private LauncherLinker launcherLinker = null;;

    private final int resultRequestCode = 1000;
    /**
     * Request code for the overlay-permission settings screen; onActivityResult matches it and
     * initialises the SDK once permission is granted.
     */
    private final int overlayRequestCode = 5904;

    /**
     * Opened on "pririra_pref" in onCreate; the editor is created only when the agreement dialog
     * is shown, and the dialog's buttons use it.
     */
    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor = null;

    /**
     * Copy of the stored agree_state flag; the agree button sets it so that a later
     * overlay-permission result can initialise the SDK.
     */
    private Boolean agreed = false;
    /**
     * Stored answer: "y" after agreeing, "n" after declining, empty if the user was never asked;
     * "n" skips the dialog and SDK setup on later launches.
     */
    private String agreeYn = "";


    /**
     * Rebuild URL according to http or https
     */
    private String rebuildUrl(String url, String path) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                URL _url = new URL(url);
                url = _url.getProtocol() + "://" + _url.getAuthority() + path;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Setup Push
     */
    private void configurePush() {
        String packageName = getPackageName();
        // Looks up the drawable "app_icon" by name; getIdentifier returns 0 when no such resource
        // exists.
        int icoResourceId = getResources().getIdentifier( "app_icon", "drawable", packageName);

        String sprojectNum = "YOUR_PROJECT_NUMBER";

        // Configures the PMS singleton: notifications are routed to the named receiver action and
        // class, with ring, vibration and screen wake-up on and debug mode off.
        PMS pms = PMS.getInstance(this, sprojectNum);
        pms.setPopupSetting(true, "EXAMPLE");
        pms.setNotiReceiver(packageName + ".push.notification");
        pms.setNotiReceiverClass("com.bd.plugin.pmspush.PushNotiReceiver");
        pms.setDebugTAG("EXAMPLEPUSH");
        pms.setDebugMode(false);
        pms.setRingMode(true);
        pms.setVibeMode(true);
        pms.setScreenWakeup(true);
        pms.setPopupNoti(false);
        pms.setNotiIcon(icoResourceId);
    }

    /**
     * Restart activity with parameter(Intent)
     *
     * @param url
     */
    private void restartWithUrl(String url) {
        // The new instance receives the URL extra, which its onCreate loads when PluginState is
        // not ready; the flag is set before finish() so this instance's onDestroy leaves the scan
        // running.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("URL", url);
        startActivity(intent);

        finishingForRestart = true;
        finish();
    }

    private void registerDevice() {
        /* Setup PMS */
        configurePush();

        // When the certification reply does not have both notiFlag and msgFlag equal to "Y" (a
        // missing flag counts as "N"), SetConfig is sent with both set to "Y" and its reply is
        // ignored.
        DeviceCert devCert = new DeviceCert(this);
        devCert.request(null, new APIManager.APICallback() {
            @Override
            public void response(String code, JSONObject json) {
                boolean isNotiOn = json.optString("notiFlag","N").equals("Y");
                boolean isMsgOn = json.optString("msgFlag","N").equals("Y");

                if (isNotiOn && isMsgOn) {
                } else {
                    SetConfig setConfigtest = new SetConfig(MainActivity.this);
                    setConfigtest.request("Y", "Y", new APIManager.APICallback() {
                        @Override
                        public void response(String code, JSONObject json) { }
                    });
                }

            }
        });
    }

    public MainActivity() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Fetched before the branches because both result cases send through it, so the plugin
        // must have stored it before starting the activity that returns here.
        CallbackContext callbackContext = PluginState.getCallbackContext();

        // Results for the request code returned by Urls.getTimeoutMillis(): RESULT_OK carries a
        // JSON array string in the "result" extra, and RESULT_CANCELED carries "code" and "msg"
        // extras.
        if(requestCode == Urls.getTimeoutMillis()) {
            if (resultCode == RESULT_OK) {
                try {
                    String result=data.getStringExtra("result");
                    // A missing or non-array result throws here; it is reported only by a toast
                    // with code 1005, and the callback gets nothing.
                    JSONArray jot = new JSONArray(result);

                    PluginResult presult = new PluginResult(PluginResult.Status.OK, jot);

                    /** 결과값 전달 */
                    callbackContext.sendPluginResult(presult);
                } catch (Exception e){
                    Toast.makeText(getApplicationContext(), "서류 전송 시 문제가 발생하였습니다. 재시도 바랍니다.[1005]", Toast.LENGTH_LONG).show();
                }

            } else if(resultCode == RESULT_CANCELED) {

                try {
                    // A cancel without a code extra is only logged; otherwise the error object
                    // holds code, msg (the text "null" when absent, through String.valueOf) and
                    // the Android release.
                    if( data!=null && data.getStringExtra("code")!=null ){

                        String code = data.getStringExtra("code");
                        String msg  = data.getStringExtra("msg");
                        String os = "Android " + android.os.Build.VERSION.RELEASE;

                        JSONObject jres = new JSONObject();
                        jres.put("code", code);
                        jres.put("msg", String.valueOf(msg));
                        jres.put("os", os);

                        PluginResult presult = new PluginResult(PluginResult.Status.ERROR, jres);
                        callbackContext.sendPluginResult(presult);
                    }else{
                        Log.e("ExampleApp","####NO RESULT###");
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "서류 전송 시 문제가 발생하였습니다. 재시도 바랍니다.[1006]", Toast.LENGTH_LONG).show();
                }
            }

            // Cleared after any result for this request code, so a later result does not reuse
            // this callback.
            PluginState.setCallbackContext(null);
        }else if (requestCode == overlayRequestCode) {
            // Back from the overlay settings screen, the SDK is initialised only if the permission
            // is now granted and the user has agreed.
            if (Settings.canDrawOverlays(this)) {
                if (agreed) {
                    Log.d("ffc", "onActivityResult");
                    if (this.launcherLinker != null) {
                        this.launcherLinker.initPririraSDK("YOUR_PRIRIRA_ID", Constants.productionServer);
                        Log.d("ffc", "initcallgate onActivityResult");
                    }
                }
            }
        }



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        launchUrl = baseUrl;

        // The ready flag is reset right away, so the message page is chosen only once per plugin
        // request.
        if (PluginState.isReady()) {
            launchUrl = rebuildUrl(baseUrl, returnPath);
            PluginState.setReady(false);
        } else if (getIntent().hasExtra("URL")) {
            launchUrl = getIntent().getStringExtra("URL");
        } else {
            launchUrl = baseUrl;

            String lgin = "";

            try {
                // The saved config is a JSON string under "config"; a missing key parses as an
                // empty object, and any parse error leaves lgin empty.
                SharedPreferences pref = getSharedPreferences("BDPreferences", Context.MODE_PRIVATE);
                if (pref != null) {
                    String json = pref.getString("config", new JSONObject().toString());
                    JSONObject jobj = new JSONObject(json);
                    if ( jobj.has("__lgin") ) {
                        lgin = jobj.getString("__lgin");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With a saved __lgin value such as abc, the start page becomes the base host plus
            // loginPath plus "?lgin=abc"; otherwise it is the bare login page.
            if ("".equals(lgin) || lgin == null) {
                launchUrl = rebuildUrl(baseUrl, loginPath);
            } else {
                launchUrl = rebuildUrl(baseUrl, loginPath) + "?lgin=" + lgin;
            }
        }

        loadUrl(launchUrl);

        // Cache and cookies are cleared on every create, after loadUrl has been called.
        appView.clearCache();

        appView.getCookieManager().clearCookies();

        registerDevice();

        lastActiveTime = System.currentTimeMillis();

        // If the constructor throws, launcherLinker stays null; the dialog button handlers check
        // for null before using it.
        try{
            launcherLinker = new LauncherLinker(getApplicationContext(),this);
        }catch (Exception e){
            launcherLinker = null;
            e.printStackTrace();
        }

        prefs = getSharedPreferences("pririra_pref", Context.MODE_PRIVATE);
        agreed = prefs.getBoolean("agree_state",false);
        agreeYn = prefs.getString("agree_yn","");

        // A stored "n" skips everything below. If the user agreed earlier, the SDK is initialised
        // at once and the dialog appears only on API 23+ when the overlay permission is missing;
        // if not yet agreed, the dialog is always shown.
        if(!"n".equals(agreeYn)) {
            if (agreed) {
                launcherLinker.initPririraSDK("YOUR_PRIRIRA_ID", Constants.productionServer);

                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(this)) {

                        if (prefs != null) {
                            // Both dialog buttons write through this editor.
                            prefsEditor = prefs.edit();
                        }

                        final Dialog dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.canoverlay_pop);
                        dialog.show();

                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        // The dialog takes 90% of the display width and 80% of its height, e.g.
                        // 1080x1920 gives 972x1536.
                        int width = (int) (size.x * 0.9f);
                        int height = (int) (size.y * 0.8f);

                        dialog.getWindow().setLayout(width, height);

                        Button agreeButton = (Button) dialog.findViewById(R.id.popup_btn_yes);
                        Button disagreeButton = (Button) dialog.findViewById(R.id.popup_btn_no);

                        agreeButton.setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void onClick(View v) {
                                // Agreeing stores agree_state true and agree_yn "y" and reports
                                // the agreement to the linker. It then opens the overlay settings,
                                // whose result onActivityResult handles, or initialises the SDK if
                                // the permission is already granted.
                                agreed = true;

                                prefsEditor.putBoolean("agree_state", true);
                                prefsEditor.putString("agree_yn", "y");
                                prefsEditor.apply();

                                if (launcherLinker != null) {
                                    launcherLinker.setServiceAgreement("예시보험", "YOUR_PRIRIRA_ID", true);
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + MainActivity.this.getPackageName()));
                                    startActivityForResult(intent, overlayRequestCode);
                                } else {
                                    if (launcherLinker != null) {
                                        launcherLinker.initPririraSDK("YOUR_PRIRIRA_ID", Constants.productionServer);
                                    }
                                }
                                dialog.dismiss();
                            }
                        });

                        disagreeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Declining stores "n", so later launches skip the dialog and the
                                // SDK setup.
                                prefsEditor.putBoolean("agree_state", false);
                                prefsEditor.putString("agree_yn", "n");
                                prefsEditor.apply();
                                if (launcherLinker != null) {
                                    launcherLinker.setServiceAgreement("예시보험", "YOUR_PRIRIRA_ID", false);
                                }

                                dialog.dismiss();
                            }
                        });
                    }
                }
            } else {
                // Same dialog as above, shown whenever no agreement is stored yet, whatever the
                // API level or overlay permission.
                if (prefs != null) {
                    prefsEditor = prefs.edit();
                }
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.canoverlay_pop);
                dialog.show();

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = (int) (size.x * 0.9f);
                int height = (int) (size.y * 0.8f);

                dialog.getWindow().setLayout(width, height);

                Button agreeButton = (Button) dialog.findViewById(R.id.popup_btn_yes);
                Button disagreeButton = (Button) dialog.findViewById(R.id.popup_btn_no);

                agreeButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onClick(View v) {
                        // Same handling as the agree button above: store "y", report the
                        // agreement, then request the overlay permission or initialise the SDK.
                        agreed = true;

                        prefsEditor.putBoolean("agree_state", true);
                        prefsEditor.putString("agree_yn", "y");
                        prefsEditor.apply();

                        if (launcherLinker != null) {
                            launcherLinker.setServiceAgreement("예시보험", "YOUR_PRIRIRA_ID", true);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + MainActivity.this.getPackageName()));
                            startActivityForResult(intent, overlayRequestCode);
                        } else {
                            if (launcherLinker != null) {
                                launcherLinker.initPririraSDK("YOUR_PRIRIRA_ID", Constants.productionServer);
                            }
                        }
                        dialog.dismiss();
                    }
                });

                disagreeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same handling as the decline button above.
                        prefsEditor.putBoolean("agree_state", false);
                        prefsEditor.putString("agree_yn", "n");
                        prefsEditor.apply();
                        if (launcherLinker != null) {
                            launcherLinker.setServiceAgreement("예시보험", "YOUR_PRIRIRA_ID", false);
                        }
                        dialog.dismiss();
                    }
                });
            }
        }

    }

    @Override
    public void onDestroy() {
        // Stops the vaccine scan only on a real exit, not when restartWithUrl is replacing this
        // activity; PMS.clear() runs in both cases.
        if (!finishingForRestart) {
            TouchEnmVaccineUtil.stopScanAndNotify(MainActivity.this);
        }
        PMS.clear();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets getIntent() in onResume see this new intent, including any payment return
        // URI.
        setIntent(intent);
        Log.e("kakaopay", "onNewIntent");

        // When a plugin is ready, the activity restarts on the message path of the current page's
        // host instead of handling the intent here.
        if (PluginState.isReady()) {
            PluginState.setReady(false);
            restartWithUrl(rebuildUrl(appView.getUrl(), Urls.getMessageUrl()));
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();

        long now = System.currentTimeMillis();
        // Example: paused at t and resumed at t+900001 ms restarts on the current URL; a gap of
        // exactly 900000 ms does not.
        if (now - lastActiveTime > 900000l) { // 900,000 milliseconds = 15 minutes
            lastActiveTime = now;

            restartWithUrl(appView.getUrl());
        } else {
            lastActiveTime = now;
        }

        // The data URI is checked on every resume; it is cleared after the result is sent, so each
        // return is handled once.
        if(getIntent() !=null) {

            Log.e("onResume()", "getIntent() !=null");
            Uri returnUri = getIntent().getData();
            if( returnUri != null && ( returnUri.toString().contains("comkrmeritzfire://kakaopaysuccess") || returnUri.toString().contains("comkrmeritzfire://kakaopayfail") ) ) {

                CallbackContext callbackContext = PluginState.getCallbackContext();
                JSONObject jitem = new JSONObject();

                try { // 카카오페이 결제 인증 결과값 리턴
                    Log.e("kakaopay", returnUri.toString());
                    // Each parameter has every "null" substring removed, and a missing parameter
                    // becomes an empty string.
                    String tx_id     = returnUri.getQueryParameter("tx_id");
                    String signature = returnUri.getQueryParameter("signature");
                    String code      = returnUri.getQueryParameter("code");

                    if( tx_id     != null ) { tx_id     = tx_id.replace("null", "");     }
                    if( signature != null ) { signature = signature.replace("null", ""); }
                    if( code      != null ) { code      = code.replace("null", "");      }

                    if(tx_id==null || tx_id == "null"){
                        Log.d("kakaopay tx_id", String.valueOf(tx_id));
                        tx_id = "";
                    }

                    if(signature==null || signature == "null"){
                        signature = "";
                    }

                    if(code==null || code == "null"){
                        code = "";
                    }

                    jitem = new JSONObject();
                    jitem.put("tx_id", tx_id);
                    jitem.put("signature", signature);
                    jitem.put("code", code);

                    // Both the success URI and the fail URI send an OK result holding tx_id,
                    // signature and code.
                    PluginResult presult = new PluginResult(PluginResult.Status.OK, jitem);

                    /** 결과값 전달 */
                    callbackContext.sendPluginResult(presult);
                    getIntent().setData(null);
                    PluginState.setCallbackContext(null);

                } catch (JSONException e) {

                    // On a JSONException an E101 error object is sent; in this branch the intent
                    // data and the callback are cleared only if building that object fails.
                    JSONObject jobj = new JSONObject();
                    try {
                        String os = "Android " + android.os.Build.VERSION.RELEASE;
                        jobj.put("code", "E101");
                        jobj.put("msg", "오류가 발생하였습니다.");
                        jobj.put("os", os);
                    } catch (Exception f) {
                        Toast.makeText(getApplicationContext(), "오류가 발생하였습니다.", Toast.LENGTH_LONG).show();
                        jobj = new JSONObject();
                        getIntent().setData(null);
                        PluginState.setCallbackContext(null);
                    }
                    PluginResult presult = new PluginResult(PluginResult.Status.ERROR, jobj);
                    callbackContext.sendPluginResult(presult);
                } catch (Exception e) {
                    // Any other failure sends E102 and then clears both the URI and the callback.
                    JSONObject jobj = new JSONObject();
                    try {
                        String os = "Android " + android.os.Build.VERSION.RELEASE;
                        jobj.put("code", "E102");
                        jobj.put("msg", "오류가 발생하였습니다.");
                        jobj.put("os", os);
                    } catch (Exception f) {
                        Toast.makeText(getApplicationContext(), "오류가 발생하였습니다.", Toast.LENGTH_LONG).show();
                        jobj = new JSONObject();
                        getIntent().setData(null);
                        PluginState.setCallbackContext(null);
                    }
                    PluginResult presult = new PluginResult(PluginResult.Status.ERROR, jobj);
                    callbackContext.sendPluginResult(presult);

                    getIntent().setData(null);
                    PluginState.setCallbackContext(null);
                }
            }

        }
    }

    @Override
    public void recvLauncherResult(int code, String msg) {
        // Launcher results are only logged.
        Log.d("LOG","fcc result : " + String.valueOf(code) + "msg : " + msg);
    }
}
