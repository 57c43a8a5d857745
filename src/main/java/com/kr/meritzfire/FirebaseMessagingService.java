/*
 * Routes each incoming FCM data message either to LauncherLinker or to the push service
 * superclass, and on a new token may initialize the Pririra SDK. onMessageReceived copies the data
 * payload into an intent and lets LauncherLinker claim it; an unclaimed message falls through to
 * super. onNewToken passes the token to super first, then reads the stored consent flag to decide
 * on SDK setup. The fields are reassigned on every call rather than carried between messages.
 */
package com.kr.meritzfire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.bd.plugin.pririra.Constants;
import com.pririra.launcher.LauncherLinker;
import com.google.firebase.messaging.RemoteMessage;
import com.drataro.sdk.push.FCMPushService;

import java.util.Map;

/**
 * Sends Pririra messages to LauncherLinker, and sends every other message to the push SDK's own
 * handling in the superclass.
 */
public class FirebaseMessagingService extends FCMPushService {

    private SharedPreferences prefs = null;
    private Boolean agreeState = false;
    private LauncherLinker launcher = null;

    private String extraText = "";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("fcc", "MyListenerservice");

        try {
            // A fresh LauncherLinker is made for each message. If construction throws, launcher
            // stays null and the message goes to the superclass.
            launcher = new LauncherLinker(getApplicationContext());
            Log.d("fcc", "1");
        } catch (Exception e) {
            launcher = null;
            e.printStackTrace();
            Log.d("fcc", "2");
        }
        Log.d("fcc", "3");
        // Only the getData() entries are copied, as string extras on an intent with the C2DM
        // receive action, and that intent is what isCloudMessageForFCC and runPririraService
        // receive.
        Intent recieveIntent = new Intent();
        recieveIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            Log.d("fcc", "4");
            bundle.putString(entry.getKey(), entry.getValue());
            Log.d("fcc", "key="+entry.getKey()+"   value="+entry.getValue());
        }
        recieveIntent.putExtras(bundle);
        Log.d("fcc", "5");

        try {
            // Any exception from the check or from runPririraService is swallowed, and the message
            // then also reaches super.onMessageReceived.
            if(launcher != null && launcher.isCloudMessageForFCC(recieveIntent)) {
                Log.d("fcc", "6");
                launcher.runPririraService(recieveIntent);
                Log.d("fcc", "9999999999999999999");
                return;
            } else {
                Log.d("fcc", "8");
            }
        } catch( Exception e) {
            Log.d("fcc", "runPririraService Exception");
        }
        Log.e("fcc", "10");

        // 수신한 메시지를 처리
        super.onMessageReceived(message);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("fcc", "onNewToken");
        // The superclass gets the token before the consent flag is read, so token handling there
        // does not depend on agree_state.
        super.onNewToken(token);
        prefs = getSharedPreferences("pririra_pref", Context.MODE_PRIVATE);
        agreeState = prefs.getBoolean("agree_state", false);
        // The Pririra SDK is set up only when agree_state was stored as true. A missing value
        // counts as false.
        if(agreeState) {
            // If construction or initPririraSDK throws, the error is logged and launcher is reset
            // to null; the token has already been passed to super.
            try {
                Log.d("fcc", "8");
                launcher = new LauncherLinker(getApplicationContext());
                launcher.initPririraSDK("PRIRIRA_APP_ID", Constants.productionServer);
            } catch (Exception e) {
                Log.d("fcc", "9");
                launcher = null;
                e.printStackTrace();
            }
        }
    }
}
