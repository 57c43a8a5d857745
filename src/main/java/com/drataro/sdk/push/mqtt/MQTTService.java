/*
 * Runs an Android service that keeps one MQTT client connected, with onStartCommand dispatching on
 * the intent's action string to start, stop, keep-alive, reconnect and network-change handling.
 * Connection status, keep-alive seconds and a reconnect backoff factor live in a private
 * SharedPreferences file, so decisions read persisted state that outlives a service instance.
 * connect does its work on a worker thread: it waits for an app user id, configures options (with
 * an SSL socket factory for "ssl" URIs), connects, subscribes once and schedules repeating
 * keep-alive alarms. Failures either schedule a backoff reconnect alarm or first request a sign
 * key. Arrived messages are rebroadcast to the app's own package, and status changes are logged to
 * the database when private logging is on.
 */
package com.drataro.sdk.push.mqtt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.api.request.GetSignKey;
import com.drataro.sdk.bean.Logs;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.DateUtil;
import com.drataro.sdk.common.util.FileUtil;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.StringUtil;
import com.drataro.sdk.db.PMSDB;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONObject;

/**
 * Implements MqttCallback so the client reports lost connections and arrived messages back to this
 * service.
 */
public class MQTTService extends Service implements MqttCallback, IPMSConsts {
    
    private static final String TAG = "MQTT";

    /**
     * When the preference under this key is "Y", onStartCommand takes the broker URI from the
     * MQTT_SERVER_URL preference instead of PMSUtil.
     */
    private static final String MQTT_SERVER_CHECK = "pref_mqtt_server_check";
    private static final String MQTT_SERVER_URL = "pref_mqtt_server_url";
    /**
     * Passed to setCleanSession in onCreate; with false the broker keeps the session and its
     * subscription across reconnects.
     */
    private static final boolean MQTT_CLEAN_SESSION = false;
    public static final int MQTT_QOS_0 = 0;
    public static final int MQTT_QOS_1 = 1;
    public static final int MQTT_QOS_2 = 2;

    /**
     * Base reconnect delay of one minute, multiplied by the stored PREF_RETRY factor in
     * scheduleReconnect.
     */
    private static final long INITIAL_RETRY_INTERVAL = 60 * 1000;
    /**
     * 86,400,000 ms, one day; a computed reconnect delay at or above this falls back to one base
     * interval.
     */
    private static final long INITIAL_MAX_INTERVAL = 60 * 1000 * 60 * 24;
    private static final String PREF_FILE_NAME = "mqttconnectioninfo.pref";
    /**
     * Becomes true after the first subscribe, so isAlreadySubscribe returns true once per
     * preference file.
     */
    public static final String PREF_APP_FIRST = "mqtt_first";
    /**
     * Backoff factor 1, 2, 4, ...; reset to 1 on a successful connect and in cancelReconnect.
     */
    public static final String PREF_RETRY = "retryInterval";
    /**
     * Keep-alive interval in seconds, written by getKeepAlive and zeroed by stopKeepAlives.
     */
    public static final String PREF_KEEPALIVE_INTERVAL = "keepalive_interval";
    public static final String PREF_MQTT_STATUS = "pref_mqtt_status";
    
    /**
     * Values persisted under PREF_MQTT_STATUS; onStartCommand gates START and RECONNECT actions on
     * them.
     */
    private static final int STATUS_NOT_CONNECTED = 0;
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_CONNECTED = 2;
    private static final int STATUS_RECONNECTING = 3;

    /**
     * Extra key and action of the broadcast sent by broadcastReceivedMessage.
     */
    public static final String KEY_MSG = "org.mosquitto.android.mqtt.MSG";
    public static final String INTENT_RECEIVED_MSG = "org.mosquitto.android.mqtt.MSGRECVD";

    private final IBinder m_MqttBinder = new MQTTBinder();

    private SharedPreferences m_Prefs = null;
    private MqttConnectOptions m_Opts = null;
    private HumusonMqttClient m_Client = null;
    private ConnectivityManager m_ConnectivityManager = null;
    private FileUtil m_Futil = null;

    /**
     * Re-read on every onStartCommand; connect builds the client and logs from it.
     */
    private URI m_ServerFullUri = null;

    private WifiManager.WifiLock m_WifiLock = null;
    private PowerManager.WakeLock m_Cpulock = null;

    private PMSDB m_DB = null;

    /**
     * Delays getSSLSignKey after an SSL failure; the sign-key callback cancels and clears it.
     */
    private Timer m_Timer = null;

    private String m_strClientID = "";
    private String m_strTopic = "";
    private String m_strServerProtocol = "";
    private String m_strServerIp = "";
    private String m_strExectionMsg = "";
    /**
     * Action of the start command being handled; stop() uses it to tell an explicit MQTT.STOP from
     * other callers.
     */
    private String m_strAction = "";

    private int m_nServerPort = 0;


    /**
     * Each action helper sends startService with an action string that onStartCommand dispatches
     * on; stop() also calls actionStart to relaunch the service.
     */
    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, MQTTService.class);
        i.setAction("MQTT.START");
        ctx.startService(i);
    }

    public static void actionStop(Context ctx) {
        Intent i = new Intent(ctx, MQTTService.class);
        i.setAction("MQTT.STOP");
        ctx.startService(i);
    }

    public static void actionKeepAlive(Context ctx) {
        Intent i = new Intent(ctx, MQTTService.class);
        i.setAction("MQTT.KEEPALIVE");
        ctx.startService(i);
    }
    
    /**
     * Starts a connection only while the persisted status is NOT_CONNECTED or no client exists
     * yet.
     */
    public static void actionNetworkChangeRestart(Context ctx) {
        Intent i = new Intent(ctx, MQTTService.class);
        i.setAction("MQTT.CHANGERECONNECT");
        ctx.startService(i);
    }
    
    /**
     * Releases only locks that are currently held; a field is nulled only when its lock was
     * released.
     */
    private void cancelWakeUpSetting() {
        CLog.i(TAG, "cancelWakeUpSetting()");
        if(m_WifiLock != null && m_WifiLock.isHeld()) {
            m_WifiLock.release();
            m_WifiLock = null;
        }

        if(m_Cpulock != null && m_Cpulock.isHeld()) { 
            m_Cpulock.release();
            m_Cpulock = null;
        }
    }

    /**
     * Creates a new wifi lock and partial wake lock on every call and acquires them only while the
     * screen is off, so connect and ping can run with the screen off. The fields are replaced each
     * time, so cancelWakeUpSetting sees only the latest pair.
     */
    private synchronized void sleepWakeUpSetting() {
        CLog.i(TAG, "sleepWakeUpSetting()");
        WifiManager m_WifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        m_WifiLock = m_WifiManager.createWifiLock("wifilock");
        // Reference counted, so each acquire needs its own release before the lock is let go.
        m_WifiLock.setReferenceCounted(true);

        PowerManager m_PowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        m_Cpulock = m_PowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
        
        if(!m_PowerManager.isScreenOn()) {                              // 화면이 off 일때
            m_Cpulock.acquire();    // CPU 깨우고
            m_WifiLock.acquire();   // WIFI 깨운다.
        }
    }

    /**
     * False when there is no active network at all, otherwise that network's connected state.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo info = m_ConnectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    /**
     * Seconds are the configured base plus a random 300..500 to spread clients; base 600 and a
     * draw of 412 give 1012, stored for startKeepAlives. A non-numeric base throws here and lands
     * in connect's generic catch, which schedules a reconnect.
     */
    private int getKeepAlive() {
        int nBase = Integer.valueOf(PMSUtil.getMQTTServerKeepAlive(getApplicationContext()));
        int nRandom = randomRange(300, 500);
        int nKeepAlive = nBase + nRandom;
        m_Prefs.edit().putInt(PREF_KEEPALIVE_INTERVAL, nKeepAlive).commit();
        CLog.i(TAG, "Keep Alive Time -> "+ nKeepAlive +"s");
        return nKeepAlive;
    }

    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so this
     * only tests whether a matching one exists.
     */
    private synchronized boolean hasScheduledKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, MQTTService.class);
        i.setAction("MQTT.KEEPALIVE");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    /**
     * cancel finds the alarm only because this intent matches startKeepAlives' one in class,
     * action and request code 0.
     */
    private void stopKeepAlives() {
        CLog.e("stopKeepAlives()");
        m_Prefs.edit().putInt(PREF_KEEPALIVE_INTERVAL, 0).commit();

        Intent i = new Intent();
        i.setClass(this, MQTTService.class);
        i.setAction("MQTT.KEEPALIVE");
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    /**
     * Uses the interval getKeepAlive stored; 1012 s gives a first alarm 1,012,000 ms from now,
     * repeating every 1,012,000 ms, each delivering MQTT.KEEPALIVE to onStartCommand.
     */
    private void startKeepAlives() {
        CLog.e("startKeepAlives()");
        int retryInterval = m_Prefs.getInt(PREF_KEEPALIVE_INTERVAL, 0);
        long nextRetry = System.currentTimeMillis() + retryInterval * 1000;
        CLog.e(retryInterval * 1000 + "");
        
        Intent i = new Intent();
        i.setClass(this, MQTTService.class);
        i.setAction("MQTT.KEEPALIVE");
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);

        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Alarm type 0 is AlarmManager.RTC_WAKEUP, measured against wall-clock time like
        // nextRetry.
        alarmMgr.setRepeating(0, nextRetry, retryInterval * 1000, pi);
    }

    /**
     * Delay is a 0..60,000 ms jitter plus 60,000 ms times the stored factor, and the factor is
     * then doubled. Factor 4 with jitter 20,000 gives 260,000 ms and stores 8. At factor 2048 the
     * base part alone is 122,880,000 ms, past the one-day cap, so the delay becomes jitter plus
     * 60,000 and 2 is stored.
     */
    public void scheduleReconnect() {
        CLog.i(TAG, "scheduleReconnect");
        long nextRetry = System.currentTimeMillis();
        int stateTime = randomRange(0, 60 * 1000);
        long timeInterval = m_Prefs.getLong(PREF_RETRY, 1);
        long currInterval = INITIAL_RETRY_INTERVAL * timeInterval;
        long timeTemp = (stateTime + currInterval);

        CLog.i(TAG, "State Time -> "+ stateTime +"ms, Interval -> "+ timeTemp +"ms, Interval Count -> "+ timeInterval);
        if(timeTemp >= INITIAL_MAX_INTERVAL) {
            timeTemp = stateTime + INITIAL_RETRY_INTERVAL;
            timeInterval = 1;
        }
        
        nextRetry += timeTemp;
        CLog.i(TAG, "Rescheduling connection in " + timeTemp + "ms");

        m_Prefs.edit().putLong(PREF_RETRY, timeInterval * 2).commit();
        // RECONNECTING is what lets the MQTT.RECONNECT alarm pass the status check in
        // onStartCommand and reconnectIfNecessary.
        m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_RECONNECTING).commit();

        Intent i = new Intent();
        i.setClass(this, MQTTService.class);
        i.setAction("MQTT.RECONNECT");

        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        // One-shot alarm; setting it again with an equal PendingIntent replaces any reconnect
        // still pending.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, nextRetry, pi);
    }

    /**
     * Resets the backoff factor to 1 and cancels a pending MQTT.RECONNECT alarm built from the
     * same intent.
     */
    public void cancelReconnect() {
        CLog.i(TAG, "cancelReconnect");
        m_Prefs.edit().putLong(PREF_RETRY, 1).commit();

        Intent i = new Intent();
        i.setClass(this, MQTTService.class);
        i.setAction("MQTT.RECONNECT");
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }
    
    /**
     * Throws MqttConnectivityException without a connection so keepAlive can route that case to
     * reconnectIfNecessary.
     */
    private synchronized void sendKeepAlive() throws MqttConnectivityException, MqttPersistenceException, MqttException {
        if (!isConnected())
            throw new MqttConnectivityException();

        m_Client.reqPing();
    }

    /**
     * Pings only while connected and releases the wake locks after a successful ping. A
     * connectivity failure tries reconnectIfNecessary; any other MQTT failure falls through to
     * stop().
     */
    private synchronized void keepAlive() {
        sleepWakeUpSetting();
        try {
            if (isConnected()) {
                sendKeepAlive();
                cancelWakeUpSetting();
            }
            return;
        } catch (MqttConnectivityException e) {
            e.printStackTrace();
            reconnectIfNecessary();
            return;
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        stop();
    }

    /**
     * Connects only when the persisted status is RECONNECTING and the client reports disconnected;
     * m_Client must already exist.
     */
    private synchronized void reconnectIfNecessary() {
        int m_nStatus = getCheckConnection();
        CLog.i(TAG, "reconnectIfNecessary status -> "+ m_nStatus +", m_Client -> " + m_Client);
        if (m_nStatus == STATUS_RECONNECTING && !m_Client.isConnected()) {
            connect();
        }
    }

    /**
     * Only logs; all command handling happens in onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        CLog.d(TAG, "onStart:" + startId);
    }

    @SuppressLint({"Override", "InlinedApi"})
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every path returns START_STICKY, so a killed service is restarted with a null intent,
        // handled by the NullPointerException branch below.
        CLog.d(TAG, "onStartCommand:" + flags + "," + startId + "," + intent);
        try {
            // Either flag set to "N" calls stop(); the method then still goes on to read the
            // server URI.
            if("N".equals(PMSUtil.getMQTTFlag(getApplicationContext())) 
            		|| "N".equals(PMSUtil.getPrivateFlag(getApplicationContext()))) {
                stop();
            }
            // Uses the stored override URL only when MQTT_SERVER_CHECK is "Y", otherwise the URL
            // from PMSUtil.
            m_ServerFullUri = ("Y".equals(m_Prefs.getString(MQTT_SERVER_CHECK, "N"))) 
                    ? new URI(m_Prefs.getString(MQTT_SERVER_URL, ""))
                            : new URI(PMSUtil.getMQTTServerUrl(getApplicationContext()));    // 수신할 MQTT 서버 주소(도메인)
            m_strServerProtocol = m_ServerFullUri.getScheme();
            m_strServerIp = m_ServerFullUri.getHost();
            m_nServerPort = m_ServerFullUri.getPort();
            m_strTopic = PMSUtil.getApplicationKey(getApplicationContext());

            // URI.getPort returns -1 when no port is given; without scheme, host or port the
            // service stays running but never connects.
            if(null == m_strServerProtocol || null == m_strServerIp || -1 == m_nServerPort) {
                CLog.e(TAG, "AndroidManifast.xml 에 Sever URL이 설정이 되지 않았습니다.");
                return START_STICKY;
            }

            try {
                // A null intent throws NullPointerException here, which the catch below treats as
                // a restart.
                m_strAction = intent.getAction();
                if(m_strAction == null) {
                    m_strAction = "";
                    CLog.i(TAG,"Starting service with no action Probably from a crash");
                } else {
                    // Without a client any non-null action, even STOP or KEEPALIVE, starts a
                    // connection.
                    if(m_Client == null) {
                        m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
                        start();
                    } else if(m_strAction.equals("MQTT.FORCE_START")) {
                    	if(!isConnected()) {
                    		m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
                    		start();
                    	}
                    } else if(m_strAction.equals("MQTT.STOP")) {
                        stop();
                    } else if(m_strAction.equals("MQTT.KEEPALIVE")) {
                        keepAlive();
                    } else {
                        // CONNECTING and CONNECTED ignore these actions, so a second connect
                        // thread is not started while one runs; START and CHANGERECONNECT need
                        // NOT_CONNECTED, RECONNECT needs RECONNECTING and a network.
                        int nCheck = getCheckConnection();
                        if(nCheck == STATUS_NOT_CONNECTED) {
                            if(m_strAction.equals("MQTT.START") || m_strAction.equals("MQTT.CHANGERECONNECT")) {
                                start();
                            }
                        } else if(nCheck == STATUS_RECONNECTING) {
                            if(m_strAction.equals("MQTT.RECONNECT")) {
                                if (isNetworkAvailable())
                                    reconnectIfNecessary();
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                // Also reached by NullPointerExceptions from the dispatch calls; only a null
                // intent resets the status and starts.
                CLog.e("NullPointerException");
                if(intent == null) {
                    m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
                    start();
                }
            }
        } catch(URISyntaxException e) {
            // A malformed URI string leaves the service running without connecting.
            CLog.e(TAG, "AndroidManifast.xml 에 Sever URL이 설정이 되지 않았습니다.");
            return START_STICKY;
        }
        return START_STICKY;
    }

    /**
     * Logs and returns the persisted status; a value outside the four constants is returned
     * unchanged.
     */
    private int getCheckConnection() {
        int m_nStatus = m_Prefs.getInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED);    // MQTT 연결 상태
        switch(m_nStatus) {
            case STATUS_NOT_CONNECTED:
                CLog.i(TAG, "not connected");
                break;
            case STATUS_CONNECTING:
                CLog.d(TAG, "already request connecting");
                break;
            case STATUS_CONNECTED:
                CLog.d(TAG, "already connected");
                break;
            case STATUS_RECONNECTING:
                CLog.d(TAG, "already recconnecting");
                break;
        }
        return m_nStatus;
    }

    /**
     * Cancels scheduled keep-alives before connecting; connect returns at once because its work
     * runs on a new thread.
     */
    private synchronized void start() {
        CLog.i(TAG, "MQTT Service Start");
        if (hasScheduledKeepAlives()) {
            stopKeepAlives();
        }
        connect();
    }

    /**
     * An explicit MQTT.STOP returns early when status is NOT_CONNECTED or RECONNECTING, leaving
     * alarms untouched; other callers force NOT_CONNECTED first. Disconnect runs on its own thread
     * so the calling thread is not blocked by network I/O, and m_Client is kept for reuse.
     */
    private synchronized void stop() {
        CLog.i(TAG, "MQTT Service Stop");
        if("MQTT.STOP".equals(m_strAction)) {
            int m_nStatus = getCheckConnection();
            if(m_nStatus == STATUS_NOT_CONNECTED || m_nStatus == STATUS_RECONNECTING) {
                CLog.i(TAG, "Attemtpign to stop connection that isn't running");
                return;
            }
        } else {
            m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
        }

        if (m_Client != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        m_Client.disconnect();
                    } catch (MqttException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        m_strAction = "";

        stopKeepAlives();
        cancelReconnect();
        
        // The service stops and at once sends itself MQTT.START; onDestroy calls stop too, so
        // destruction also triggers a restart.
        stopSelf();
        actionStart(getApplicationContext());
    }

    /**
     * Status becomes CONNECTING before the user-id wait, so START actions arriving meanwhile are
     * ignored by onStartCommand.
     */
    private synchronized void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CLog.i(TAG, "Connecting with URL: " + m_ServerFullUri.toString() +", topic = "+ m_strTopic);
                    insertPrivateLogs("0");
                    m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_CONNECTING).commit();

                    // ClientId 생성, 단말 고유 App User Id 가 없을경우 sleep
                    while (StringUtil.isEmpty(PMSUtil.getAppUserId(getApplicationContext()))) {
                        // Polls every 5 s with no limit until an app user id exists; it becomes
                        // client ID and username.
                        CLog.i(TAG, "appUserId is null, sleep(5000)");
                        try {
                            Thread.sleep(5000);
                        } catch (Exception ignored) {
                        }
                    }
                    m_strClientID = PMSUtil.getAppUserId(getApplicationContext());
                    CLog.d(TAG, "clientId = "+ m_strClientID);

                    sleepWakeUpSetting();
                    // File persistence in the app's files directory keeps in-flight QoS 1 and 2
                    // messages for the non-clean session.
                    MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(getFilesDir().toString());

                    // The client is built once, so a later URI or user id does not change an
                    // existing client.
                    if(m_Client == null) {
                        m_Client = new HumusonMqttClient(m_ServerFullUri.toString(), m_strClientID, dataStore);
                    }

                    int keepAlive = getKeepAlive();
                    // The broker's keep-alive is 10 s longer than the alarm period, so alarm pings
                    // come before the broker's deadline.
                    m_Opts.setKeepAliveInterval(keepAlive + 10);
                    m_Opts.setConnectionTimeout(30);
                    m_Opts.setUserName(m_strClientID);
                    // The application key serves as both password and subscription topic.
                    m_Opts.setPassword(m_strTopic.toCharArray());

                    
                    // On a socket-factory failure with backoff factor 1, getSSLSignKey runs after
                    // a random 0..300 s (a draw of 137 gives 137,000 ms); otherwise it runs at
                    // once. The return leaves status CONNECTING until the sign-key callback.
                    if("ssl".equals(m_strServerProtocol)) {
                        try {
                            String strSignKey = PMSUtil.getSingKey(getApplicationContext());
                            String strSignKeyPassword = PMSUtil.getSignPass(getApplicationContext());
                            m_Opts.setSocketFactory(SelfSignedSocketFactory
                            		.getSSLSocketFactory(new ByteArrayInputStream(strSignKey.getBytes()), strSignKeyPassword));
                        } catch (Exception e) {
                            e.printStackTrace();
                            long sslTime = m_Prefs.getLong(PREF_RETRY, 1);

                            if(sslTime == 1) {
                                int nTimer = randomRange(0, 100 * 3) * 1000;
                                CLog.i("Timer = " + nTimer + "ms");
                                
                                m_Timer = new Timer();
                                m_Timer.schedule(new UpdateTimeTask(), nTimer);
                            } else {
                                getSSLSignKey();
                            }
                            return;
                        }
                    }

                    // Registered before connect so connectionLost and messageArrived reach this
                    // service.
                    m_Client.setCallback(MQTTService.this);

                    CLog.d(TAG, "try connect to broker");
                    m_Client.connect(m_Opts);
                    if(m_Client.isConnected()) {
                        // Subscribes only on the first successful connect recorded in the
                        // preferences; later sessions rely on the broker-kept subscription.
                        if(isAlreadySubscribe()) {
                            CLog.i(TAG, "Subscrube Call");
                            m_Client.subscribe(m_strTopic, MQTT_QOS_2);
                        }
                    }
                    CLog.d(TAG, "succsess connect, topic = "+ m_strTopic);

                    // A successful connect resets the backoff factor.
                    m_Prefs.edit().putLong(PREF_RETRY, 1).commit();

                    try {
                        insertPrivateLogs("1");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    // Releases the locks, starts the repeating keep-alive alarm and only then
                    // marks CONNECTED.
                    cancelWakeUpSetting();
                    startKeepAlives();
                    m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_CONNECTED).commit();
                } catch (MqttException e) {
                    m_strExectionMsg = (null != e.getMessage()) ? e.getMessage() : "NULL";
                    CLog.e(TAG, "MqttException: " + m_strExectionMsg);

                    int nTimer = 0;
                    // Handshake failures take the same sign-key path as above; others mark
                    // NOT_CONNECTED, log "2" and schedule a backoff reconnect, which sets
                    // RECONNECTING.
                    if (e.toString().indexOf("SSLHandshake") != -1) {
                        long sslTime = m_Prefs.getLong(PREF_RETRY, 1);
                        if (sslTime == 1) {
                            nTimer = randomRange(0, 100 * 3) * 1000;
                            CLog.e("Timer = " + nTimer + "ms");

                            m_Timer = new Timer();
                            m_Timer.schedule(new UpdateTimeTask(), nTimer);
                        } else {
                            getSSLSignKey();
                        }
                    } else {
                        m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();

                        insertPrivateLogs("2");

                        scheduleReconnect();
                        cancelWakeUpSetting();
                    }
                } catch (Exception e) {
                    // Same handling for non-MQTT exceptions, such as a bad keep-alive number from
                    // getKeepAlive.
                    CLog.e(TAG, "Exception: " + ((null != e.getMessage()) ? e.getMessage() : "NULL"));
                    
                    int nTimer = 0;
                    if(e.toString().indexOf("SSLHandshake") != -1) {
                        long sslTime = m_Prefs.getLong(PREF_RETRY, 1);
                        if(sslTime == 1) {
                            nTimer = randomRange(0, 100 * 3) * 1000;
                            CLog.e("Timer = " + nTimer + "ms");
                            
                            m_Timer = new Timer();
                            m_Timer.schedule(new UpdateTimeTask(), nTimer);
                        } else {
                            getSSLSignKey();
                        }
                    } else {
                        m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();

                        insertPrivateLogs("2");

                        scheduleReconnect();
                        cancelWakeUpSetting();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the client's own state; false while no client exists.
     */
    private boolean isConnected() {
        if ((m_Client != null) && (!m_Client.isConnected()))
            CLog.i(TAG, "Mismatch between what we think is connected and what is connected");

        if (m_Client != null)
            return m_Client.isConnected();

        return false;
    }

    /**
     * Given to bound components; clienIsConnect asks for a start through an intent when not
     * connected.
     */
    public class MQTTBinder extends Binder {
        public MQTTService getService() {
            return MQTTService.this;
        }

        public void clienIsConnect() {
            if(!isConnected()) {
                actionStart(getApplicationContext());
            }
        }
    }

    /**
     * Runs getSSLSignKey on the Timer thread after the random delay set in connect.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            CLog.i("UpdateTimeTask!!!");
            getSSLSignKey();
        }
    }

    /**
     * Thrown only by sendKeepAlive when there is no connection.
     */
    private class MqttConnectivityException extends Exception {
        private static final long serialVersionUID = -7385866796799469420L;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        CLog.e("onBind()");
        return m_MqttBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CLog.e("onUnbind!!");
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        CLog.e("onRebind!!!");
    }

    /**
     * Sets up preferences, options, database and connectivity before any onStartCommand uses them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // init
        m_Prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);       // SharedPreference file 생성/Open
        m_Futil = new FileUtil();
        m_Opts = new MqttConnectOptions();
        m_Opts.setCleanSession(MQTT_CLEAN_SESSION);                     // 지속적인 subscribtion 관리
        m_DB = PMSDB.getInstance(getApplicationContext());
        m_ConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Exceptions from stop are swallowed so super.onDestroy still runs.
        try {
            stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Uniform integer in [n1, n2] inclusive: Math.random() is in [0, 1), so (300, 500) yields one
     * of 201 values from 300 to 500.
     */
    private int randomRange(int n1, int n2) {
        return (int) (Math.random() * (n2 - n1 + 1)) + n1;
    }

    /**
     * The callback ignores code and json: it marks NOT_CONNECTED, logs "2", releases locks,
     * schedules a backoff reconnect and cancels the delay timer.
     */
    private void getSSLSignKey() {
        new GetSignKey(getApplicationContext()).request(m_strTopic, new APIManager.APICallback() {

            @Override
            public void response(String code, JSONObject json) {
                m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();

                insertPrivateLogs("2");

                cancelWakeUpSetting();
                scheduleReconnect();

                if(m_Timer != null) {
                    m_Timer.cancel();
                    m_Timer = null;
                }
            }
        });
    }

    @Override
    public void connectionLost(Throwable t) {
        CLog.i(TAG, "connectionLost");
        stopKeepAlives();

        m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();

        try {
            insertPrivateLogs("3");
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (isNetworkAvailable()) {
            if(getCheckConnection() == STATUS_NOT_CONNECTED) {
                m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_RECONNECTING).commit();
                reconnectIfNecessary();
            }
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // The payload is decoded with the platform default charset.
        String messageStr = new String(message.getPayload());
        CLog.d(TAG, "messageArrived:message = " + messageStr);
        broadcastReceivedMessage(messageStr);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * setPackage limits delivery to this app; receivers must also list the package name as a
     * category to match.
     */
    private void broadcastReceivedMessage(String message) {
        CLog.d(TAG, "broadcastReceivedMessage:message = " + message);
        Intent broadcastIntent = new Intent(INTENT_RECEIVED_MSG);
        broadcastIntent.addCategory(getApplication().getPackageName());
        broadcastIntent.setPackage(getApplication().getPackageName());
        broadcastIntent.putExtra(KEY_MSG, message);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the flag before the subscribe call runs, so only the first call per preference file
     * returns true.
     */
    private boolean isAlreadySubscribe() {
        boolean m_Subscribe = false;
        if (!m_Prefs.getBoolean(PREF_APP_FIRST, false)) {
            m_Subscribe = true;
            m_Prefs.edit().putBoolean(PREF_APP_FIRST, true).commit();
        }
        return m_Subscribe;
    }

    /**
     * Status codes passed here are "0" connect attempt, "1" connected, "2" failed and "3" lost; a
     * row is written only when the private log flag is "Y".
     */
    public void insertPrivateLogs(String strStatus) {
        Logs logs = new Logs();
        logs.date = DateUtil.getNowDateMo();
        logs.time = DateUtil.getNowTime();
        logs.logFlag = "P";
        logs.privateLog = strStatus;

        if("Y".equals(PMSUtil.getPrivateLogFlag(getApplicationContext()))) {
            m_DB.insertLog(logs);
        }
    }
}
