/*
 * Runs device registration, re-checks, number-change reports, hardware updates and launch requests
 * on a worker thread; run() picks the flow from the CheckType held in state. Most flows compare
 * values kept in DeviceStore with live telephony readings, build a payload with PayloadBuilder,
 * post it through ApiClient and map the server's result code to a LockMode. Successful responses
 * write the session key, build tag and pending PrefsStore values back into DeviceStore, while
 * several failures clear DeviceStore so a later pass registers again. The static sessionBusy and
 * workerBusy flags stop registration and re-check flows from overlapping across instances.
 * notifyListener turns the final LockMode into a numeric code and a resource message for the
 * LauncherListener, and it also hands the collected log to the usage tracker.
 */
package app.launcher;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.pririra.launcher.LauncherListener;
import com.google.firebase.iid.FirebaseInstanceId;

import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Worker thread that runs launcher registration, re-checks and launch dispatching
 * for the state it was given.
 */
@SuppressLint("NewApi")
public class LaunchManager extends Thread {

    /**
     * Receives the final code and message; when it is null, notifyListener returns at once and the
     * usage tracker is not called either.
     */
    private LauncherListener listener;
    private Context context;
    /**
     * Set in the constructor when the system reports background data restriction for this app, and
     * then passed into every payload.
     */
    private boolean dataRestricted = false;
    /**
     * Set in the constructor on API 28 and above when ActivityManager reports the app as
     * background-restricted.
     */
    private boolean backgroundRestricted = false;
    /**
     * Set in the constructor when the telephony data network type reads as NETWORK_TYPE_UNKNOWN.
     */
    private boolean noDataNetwork = false;
    /**
     * Set by configure; when true, performRecheck keeps the server's extra and detail text and
     * notifyListener appends them to the message.
     */
    private boolean verboseResult = false;
    /**
     * Set through setAccount, which ignores null; runSyncFlow refuses to register while this is
     * null and stores it as the region code on success.
     */
    private String account;
    /**
     * runSyncFlow overwrites this with the token held in LauncherSession; performRecheck writes it
     * to DeviceStore when it differs from the stored region code.
     */
    private String token;
    private String sessionId;
    /**
     * Base of every address built by buildAuthToken; starts as a decoded constant and can be
     * replaced through setCachedPhone.
     */
    private String cachedPhone;
    /**
     * The number sent by the NUMBER_CHANGE and NUMBER_CHANGE_REPORT cases of run.
     */
    private String pendingAction;
    /**
     * Only filled by performRecheck in verbose mode, so other flows in the same instance report
     * whatever an earlier re-check left here.
     */
    private String extraInfo;
    private String resultDetail;
    private String pendingData;
    /**
     * Launch data read by performFullCheck, performDeviceCheck and handleDeviceUpdate;
     * performFullCheck replaces it with the parsed intent state, discarding values set through
     * setLaunchInfo.
     */
    private SettingsStore2 deviceInfo;
    private Intent launchIntent;
    /**
     * Selects both the branch taken in run and the address path chosen in buildAuthToken, so each
     * flow sets it before calling buildAuthToken.
     */
    private CheckType state;

    /**
     * Shared by every instance: guards runSyncFlow so only one registration runs at a time; the
     * loser gets REGISTRATION_BUSY, which notifyListener drops silently.
     */
    private static AtomicBoolean sessionBusy = new AtomicBoolean(false);
    /**
     * Shared by every instance: guards the re-check runs of the RECHECK and VERSION_RECHECK cases,
     * which yield RECHECK_BUSY when it is already held.
     */
    private static AtomicBoolean workerBusy = new AtomicBoolean(false);

    /**
     * Taken from LauncherSession when the object is built; notifyListener passes it the whole
     * Logger log after each reported result.
     */
    private com.pririra.util.StringCallback usageTracker;
    /**
     * The persistent registration record read and written by every flow; setters take effect only
     * after commitChanges, and clearAndReset discards it.
     */
    private DeviceStore prefStore;
    /**
     * Pending hardware values; once complete, they are copied into prefStore after a successful
     * exchange and then cleared.
     */
    private PrefsStore hardwareState;
    /**
     * Static, so configure on one instance changes the value every later registration uses.
     */
    private static String reportCode;
    private static String reportSource;

    private static final String firstTag = StringUtils.xorTransform("");
    private static final String secondTag = ItemComparator.decodeString("");
    private static final String thirdTag = StringUtils.xorTransform("");
    private static final String fourthTag = ItemComparator.decodeString("");
    private static final String fifthTag = StringUtils.xorTransform("");
    private static final String sixthTag = ItemComparator.decodeString("");
    private static final String seventhTag = StringUtils.xorTransform("");
    private static final String eighthTag = ItemComparator.decodeString("");

    private static final long retryDelayMs = 300L;

    /**
     * Re-checks the stored registration against the current phone number, SIM and
     * device model, then reports the state to the server.
     */
    private LockMode performRecheck() {
        // Set before buildAuthToken runs so the RECHECK address entry is chosen.
        state = CheckType.RECHECK;

        // Without a complete stored record there is nothing to re-check, and the caller treats
        // REGISTRATION_INVALID as a cue to register again.
        if (!prefStore.hasCompleteState()) {
            return LockMode.REGISTRATION_INVALID;
        }

        String phoneNumber = getLine1PhoneNumber();
        String secondaryToken = prefStore.getPrimaryToken();
        com.pririra.util.Logger.debug(
                ItemComparator.decodeString(""),
                new StringBuilder().insert(0, StringUtils.xorTransform("")).append(phoneNumber)
                        .append(ItemComparator.decodeString("")).append(secondaryToken).append(StringUtils.xorTransform("")).append(sessionId)
                        .toString());

        // A missing line-1 number, for example when the SIM is not ready or permissions are
        // lacking, is reported as unavailable phone info rather than an invalid registration.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return LockMode.PHONE_INFO_UNAVAILABLE;
        }
        if (StringUtils.isBlank(secondaryToken)) {
            return LockMode.REGISTRATION_INVALID;
        }
        // A stored number that differs from the live one (ignoring case) is reported through
        // sendRegistrationUpdate, whose result is not used; the flow returns REGISTRATION_INVALID
        // either way.
        if (!secondaryToken.equalsIgnoreCase(phoneNumber)) {
            sendRegistrationUpdate(secondaryToken);
            return LockMode.REGISTRATION_INVALID;
        }
        // A changed app version name or an empty stored value in PreferenceStore forces
        // registration again.
        if (isAppVersionChanged()) {
            return LockMode.REGISTRATION_INVALID;
        }

        String primaryToken = prefStore.getRegionCode();
        // Only a non-blank token that differs from the stored region code is written, and it goes
        // through setPreferredToken.
        if (!StringUtils.isBlank(token) && !token.equals(primaryToken)) {
            prefStore.setPreferredToken(token);
            prefStore.commitChanges();
        }

        String deviceModelCode = prefStore.getSdkLevel();
        String deviceModel = getSimOperatorCode();
        // A blank stored value means the record is incomplete and invalid, while a blank live SIM
        // operator only means telephony could not be read; for example stored "45005" and live
        // "45008" is neither, so the live value replaces the stored one and the flow continues.
        if (StringUtils.isBlank(deviceModelCode)) {
            return LockMode.REGISTRATION_INVALID;
        }
        if (StringUtils.isBlank(deviceModel)) {
            return LockMode.PHONE_INFO_UNAVAILABLE;
        }
        if (deviceModelCode != null && !deviceModelCode.equals(deviceModel)) {
            prefStore.setDeviceModel(deviceModel);
            prefStore.commitChanges();
        }

        String carrierName = prefStore.getTertiaryToken();
        String carrierCode = getDeviceModelCode();
        // The stored value is compared with the upper-cased letters and digits of Build.MODEL; a
        // mismatch is repaired in place instead of failing.
        if (StringUtils.isBlank(carrierName)) {
            return LockMode.REGISTRATION_INVALID;
        }
        if (carrierName != null && !carrierName.equals(carrierCode)) {
            prefStore.setCarrierName(carrierCode);
            prefStore.commitChanges();
        }

        Mode mode = buildRequest(CheckType.RECHECK);
        // The true flag selects the re-check variant of the timestamp string.
        String payload = PayloadBuilder.buildMcFlags(mode, prefStore, hardwareState, getStoredDeviceKey(), dataRestricted, backgroundRestricted,
                noDataNetwork, sessionId, buildTimestampString(true));

        String baseUrl = buildAuthToken();
        ApiClient client = new ApiClient();
        ApiResponse response = client.send(baseUrl, payload, mode, ItemComparator.decodeString(""));
        // ApiClient returns null when the exchange does not yield a response; no stored state is
        // changed on this path.
        if (response == null) {
            return LockMode.NETWORK_ERROR;
        }

        if (verboseResult) {
            extraInfo = client.getExtraInfo();
            resultDetail = client.getDetailText();
        }

        String resultCode = client.getResultCode();
        com.pririra.util.Logger.debug(StringUtils.xorTransform(""), new StringBuilder().insert(0, ItemComparator.decodeString("")).append(resultCode).toString());

        // SERVICE_REFUSED is tested first, the three retry codes then map to REGISTRATION_INVALID,
        // and any other code that is not SUCCESS becomes RECHECK_FAILED.
        if (LockMode.SERVICE_REFUSED.code().equals(resultCode)) {
            return LockMode.SERVICE_REFUSED;
        }
        if (isRetryResult(resultCode)) {
            return LockMode.REGISTRATION_INVALID;
        }
        if (!LockMode.SUCCESS.code().equals(resultCode)) {
            return LockMode.RECHECK_FAILED;
        }

        final boolean persistedPrefs = false;

        // Tracks whether any setter ran, so DeviceStore is committed once at the end and not at
        // all when the response carried nothing new.
        boolean persisted = persistedPrefs;
        if (!StringUtils.isBlank(response.getSessionKey())) {
            prefStore.setSessionKey(response.getSessionKey());
            persisted = true;
        }
        if (!StringUtils.isBlank(response.getBuildTag())) {
            prefStore.setBuildTag(response.getBuildTag());
            persisted = true;
        }
        // Pending hardware values are copied only when all of them are present, and PrefsStore is
        // cleared so they are not sent again.
        if (hardwareState.isComplete()) {
            prefStore.setPrimaryToken(hardwareState.getVersion());
            prefStore.setNetworkCode(hardwareState.getHeader());
            prefStore.setInstallId(hardwareState.getBody());
            hardwareState.clearAll();
            persisted = true;
        }
        if (persisted) {
            prefStore.commitChanges();
        }

        return LockMode.SUCCESS;
    }

    /**
     * Fetches the push token and either re-checks the existing registration or
     * registers the device again.
     */
    private void syncPushToken() {
        // Marks the session as busy; only the re-check branch below sets it back to true.
        LauncherSession.setRunningFlag(false);

        LockMode result = LockMode.SUCCESS;
        com.pririra.util.Logger.clearLog();
        com.pririra.util.Logger.appendLog(
                new StringBuilder().insert(0, ItemComparator.decodeString("")).append(state.name()).append(StringUtils.xorTransform("")).toString());

        String token = null;
        // A failed token fetch is logged and leaves token null, which later makes the comparison
        // below false and sends the flow to registration.
        try {
            token = FirebaseInstanceId.getInstance().getToken(ItemComparator.decodeString(""), StringUtils.xorTransform(""));
        } catch (Exception e) {
            com.pririra.util.Logger.logException(e);
        }

        DeviceStore storage = new DeviceStore(this.context);
        String prefToken = storage.getCountryCode();
        com.pririra.util.Logger.info(ItemComparator.decodeString(""),
                new StringBuilder().insert(0, StringUtils.xorTransform("")).append(prefToken).append(ItemComparator.decodeString("")).append(token).toString());

        String cachedToken = LauncherSession.getStoredToken();
        // The session token is tried first, then getCachedToken; with neither, the method returns
        // without notifying the listener.
        if (StringUtils.isBlank(cachedToken)) {
            cachedToken = getCachedToken();
            if (StringUtils.isBlank(cachedToken)) {
                return;
            }
        }
        LauncherSession.setStoredToken(cachedToken);

        // When the stored country code is non-blank and matches the fresh token ignoring case, the
        // device is treated as registered and only re-checked; the fresh token is stored as the
        // region code first.
        if (!StringUtils.isBlank(prefToken) && (StringUtils.isBlank(prefToken) || prefToken.equalsIgnoreCase(token))) {
            storage.setRegionCode(token);
            storage.commitChanges();
            this.setSessionId(LauncherSession.getSessionKey());
            this.setAccount(token);
            LockMode recheckResult = performRecheck();
            notifyListener(recheckResult);
            LauncherSession.setRunningFlag(true);
            return;
        }

        this.setAccount(token);
        this.setSessionId(LauncherSession.getSessionKey());
        // Same busy guard as the REGISTER case in run; a concurrent registration yields
        // REGISTRATION_BUSY, which notifyListener drops without calling the listener.
        if (LaunchManager.sessionBusy.compareAndSet(false, true)) {
            result = runSyncFlow();
            sessionBusy.set(false);
        } else {
            result = LockMode.REGISTRATION_BUSY;
        }
        notifyListener(result);
    }

    /**
     * Registers the device with the server and stores the returned values.
     */
    private LockMode runSyncFlow() {
        // Set before buildAuthToken so the REGISTER address entry is used.
        state = CheckType.REGISTER;

        // The root probe runs before any stored data is touched or sent.
        if (isRootedDevice()) {
            return LockMode.ROOTED;
        }

        if (account == null) {
            return LockMode.MISSING_VALUE;
        }
        // The field is overwritten with the session token, discarding anything set through
        // setToken.
        token = LauncherSession.getStoredToken();
        if (token == null) {
            return LockMode.MISSING_VALUE;
        }

        // DeviceStore.registerDevice prepares the record from the token, verbose flag and the
        // static report values; a false result is reported as unavailable phone info.
        if (!prefStore.registerDevice(token, verboseResult, reportCode, reportSource)) {
            return LockMode.PHONE_INFO_UNAVAILABLE;
        }
        com.pririra.util.Logger.debug(StringUtils.xorTransform(""), new StringBuilder().insert(0, ItemComparator.decodeString("")).append(prefStore.toString()).toString());

        Mode mode = buildRequest(CheckType.REGISTER);
        String payload = PayloadBuilder.buildFullMc(mode, prefStore, hardwareState, account, token, dataRestricted, backgroundRestricted, noDataNetwork,
                getStoredDeviceKey(), sessionId, buildTimestampString(false));

        String baseUrl = buildAuthToken();
        ApiClient client = new ApiClient();
        ApiResponse response = client.send(baseUrl, payload, mode, StringUtils.xorTransform(""));
        // Every failing outcome from here on clears DeviceStore, so a half-prepared record is not
        // kept after registration fails.
        if (response == null) {
            prefStore.clearAndReset();
            return LockMode.NETWORK_ERROR;
        }

        String resultCode = client.getResultCode();
        com.pririra.util.Logger.debug(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform("")).append(resultCode).toString());

        if (LockMode.REGISTRATION_REFUSED.code().equals(resultCode)) {
            prefStore.clearAndReset();
            return LockMode.REGISTRATION_REFUSED;
        }
        if (LockMode.SERVICE_REFUSED.code().equals(resultCode)) {
            prefStore.clearAndReset();
            return LockMode.SERVICE_REFUSED;
        }
        // REGISTRATION_RESET clears the record and is reported as REGISTRATION_INVALID rather than
        // as a refusal.
        if (LockMode.REGISTRATION_RESET.code().equals(resultCode)) {
            prefStore.clearAndReset();
            return LockMode.REGISTRATION_INVALID;
        }
        // isSuccessCode accepts SUCCESS and nine ACCEPTED variants; anything else is
        // REGISTRATION_FAILED.
        if (!isSuccessCode(resultCode)) {
            prefStore.clearAndReset();
            return LockMode.REGISTRATION_FAILED;
        }

        // The token becomes the preferred token and the account becomes the region code; the next
        // re-check compares these against later values.
        prefStore.setPreferredToken(token);
        prefStore.setRegionCode(account);
        prefStore.setBuildTag(response.getBuildTag());
        prefStore.setSessionKey(response.getSessionKey());
        if (hardwareState.isComplete()) {
            prefStore.setPrimaryToken(hardwareState.getVersion());
            prefStore.setNetworkCode(hardwareState.getHeader());
            prefStore.setInstallId(hardwareState.getBody());
            hardwareState.clearAll();
        }
        prefStore.commitChanges();
        // Recording the current version name stops isAppVersionChanged from forcing another
        // registration on the next re-check.
        updateStoredAppVersion();

        // Only an exact SUCCESS code starts the intent carried in the response; the accepted
        // variants report SUCCESS without launching anything.
        return LockMode.SUCCESS.code().equals(resultCode) ? sendPendingIntent(response.getIntent()) : LockMode.SUCCESS;
    }

    /**
     * Reads the launch intent, aligns the stored SIM operator and device model, and
     * reports the launch to the server or sends the device info.
     */
    private LockMode performFullCheck() {
        // Set first so buildRequest and logging use LAUNCH; a recheck request from the intent
        // moves it to RECHECK inside performRecheck.
        state = CheckType.LAUNCH;

        LockIntentHandler handler = new LockIntentHandler(launchIntent);
        // LockIntentHandler decides whether the launch intent is unusable, asks for a re-check, or
        // carries launch data.
        LockMode parseResult = handler.process();
        if (parseResult == LockMode.INVALID_INTENT) {
            return LockMode.INVALID_INTENT;
        }
        if (parseResult == LockMode.RECHECK_REQUESTED) {
            return performRecheck();
        }

        // The parsed launch data replaces anything placed in deviceInfo through setLaunchInfo.
        deviceInfo = handler.getState();

        if (deviceInfo == null) {
            return LockMode.LAUNCH_INFO_MISSING;
        }
        if (!prefStore.hasCompleteState()) {
            return LockMode.REGISTRATION_INVALID;
        }

        // Same alignment as in performRecheck: blank stored values are invalid, a blank live value
        // is unavailable, and differing values are overwritten with the live ones.
        final String deviceModelCode = prefStore.getSdkLevel();
        String deviceModel = getSimOperatorCode();
        if (StringUtils.isBlank(deviceModelCode)) {
            return LockMode.REGISTRATION_INVALID;
        }
        if (StringUtils.isBlank(deviceModel)) {
            return LockMode.PHONE_INFO_UNAVAILABLE;
        }
        if (deviceModelCode != null && !deviceModelCode.equals(deviceModel)) {
            prefStore.setDeviceModel(deviceModel);
            prefStore.commitChanges();
        }

        final String carrierName = prefStore.getTertiaryToken();
        String carrierCode = getDeviceModelCode();
        if (StringUtils.isBlank(carrierName)) {
            return LockMode.REGISTRATION_INVALID;
        }
        if (carrierName != null && !carrierName.equals(carrierCode)) {
            prefStore.setCarrierName(carrierCode);
            prefStore.commitChanges();
        }
        com.pririra.util.Logger.debug(StringUtils.xorTransform(""), new StringBuilder().insert(0, ItemComparator.decodeString("")).append(deviceInfo.toString()).toString());
        com.pririra.util.Logger.appendLog(new StringBuilder().insert(0, StringUtils.xorTransform("")).append(deviceInfo.toString()).toString());

        String primaryToken = prefStore.getPrimaryToken();
        // addressToken comes from getStreet, street from getFax and fax from getAddress; the
        // comparisons below use these names as assigned here.
        String addressToken = deviceInfo.getStreet();
        String phoneNumber = getLine1PhoneNumber();
        String street = deviceInfo.getFax();
        String fax = deviceInfo.getAddress();
        String city = deviceInfo.getCity();

        // When neither street nor fax equals its decoded constant, the launch is reported to the
        // server; otherwise the device-update path below is taken.
        if (!ItemComparator.decodeString("").equals(street) && !StringUtils.xorTransform("").equals(fax)) {
            // When city is set and differs from its constant, any disagreement among the stored
            // number, the launch data number and the live number triggers a number-change report;
            // for example stored "A", launch "A" and live "B" fails because the live number
            // differs from the stored one.
            if (city != null && !city.equals(StringUtils.xorTransform(""))
                    && (primaryToken != null && !primaryToken.equals(addressToken) || phoneNumber != null && !phoneNumber.equals(primaryToken)
                    || addressToken != null && !addressToken.equals(phoneNumber))) {
                sendRegistrationUpdate(addressToken);
                return LockMode.REGISTRATION_INVALID;
            }

            Mode mode = buildRequest(CheckType.LAUNCH);
            String payload = PayloadBuilder.buildWithIcFlags(mode, prefStore, deviceInfo, getStoredDeviceKey(), dataRestricted, backgroundRestricted,
                    noDataNetwork, sessionId);

            ApiClient client = new ApiClient();
            // The request goes to the address carried in the launch data (getCountry), not to one
            // built by buildAuthToken.
            ApiResponse response = client.send(deviceInfo.getCountry(), payload, mode, ItemComparator.decodeString(""));
            if (response == null) {
                return LockMode.NETWORK_ERROR;
            }

            String code = client.getResultCode();
            com.pririra.util.Logger.debug(StringUtils.xorTransform(""), new StringBuilder().insert(0, ItemComparator.decodeString("")).append(code).toString());

            // Retry codes mean the registration is no longer valid; run then clears the record and
            // may register again.
            if (isRetryResult(code)) {
                return LockMode.REGISTRATION_INVALID;
            }
            if (!LockMode.SUCCESS.code().equals(code)) {
                return LockMode.LAUNCH_FAILED;
            }

            final boolean persistedPrefs = false;

            boolean persisted = persistedPrefs;
            if (!StringUtils.isBlank(response.getSessionKey())) {
                prefStore.setSessionKey(response.getSessionKey());
                persisted = true;
            }
            if (!StringUtils.isBlank(response.getBuildTag())) {
                prefStore.setBuildTag(response.getBuildTag());
                persisted = true;
            }
            if (persisted) {
                prefStore.commitChanges();
            }

            // The intent carried in the response is started through a one-shot PendingIntent.
            return sendPendingIntent(response.getIntent());
        }

        // On the device-update path only the stored and live numbers are compared, and a mismatch
        // reports the stored number.
        if (city != null && !city.equals(ItemComparator.decodeString("")) && primaryToken != null && !primaryToken.equals(phoneNumber)) {
            sendRegistrationUpdate(primaryToken);
            return LockMode.REGISTRATION_INVALID;
        }
        return handleDeviceUpdate(deviceInfo);
    }

    /**
     * Reports the launch info to the server and launches the returned intent when
     * the stored session key still matches.
     */
    private LockMode performDeviceCheck() {
        // deviceInfo must already be set, through setLaunchInfo or an earlier flow, because it is
        // dereferenced here without a null check.
        com.pririra.util.Logger.debug(StringUtils.xorTransform(""),
                new StringBuilder().insert(0, ItemComparator.decodeString("")).append(deviceInfo.toString()).toString());
        state = CheckType.DEVICE_CHECK;
        Mode mode = buildRequest(CheckType.LAUNCH);
        String payload = PayloadBuilder.buildWithIcFlags(mode, prefStore, deviceInfo, getStoredDeviceKey(), dataRestricted, backgroundRestricted,
                noDataNetwork, sessionId);
        ApiClient client = new ApiClient();
        // Like the launch path of performFullCheck, the request goes to the address in the launch
        // data.
        ApiResponse response = client.send(deviceInfo.getCountry(), payload, mode, StringUtils.xorTransform(""));
        if (response == null) {
            return LockMode.NETWORK_ERROR;
        }

        String code = client.getResultCode();
        com.pririra.util.Logger.debug(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform("")).append(code).toString());
        if (isRetryResult(code)) {
            return LockMode.REGISTRATION_INVALID;
        }
        if (!LockMode.SUCCESS.code().equals(code)) {
            return LockMode.LAUNCH_FAILED;
        }

        com.pririra.util.Logger.debug(ItemComparator.decodeString(""),
                new StringBuilder().insert(0, StringUtils.xorTransform("")).append(prefStore.getSessionKey())
                        .append(ItemComparator.decodeString("")).append(response.getSessionKey()).toString());
        // A stored session key must equal the one returned; with no stored key the check is
        // skipped and the launch proceeds.
        if (prefStore.getSessionKey() != null && !prefStore.getSessionKey().equals(response.getSessionKey())) {
            return LockMode.REGISTRATION_INVALID;
        }
        return sendPendingIntent(response.getIntent());
    }

    /**
     * Sends the pending hardware values to the server and stores them on success.
     */
    private LockMode registerDevice() {
        com.pririra.util.Logger.debug(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform("")).append(hardwareState.toString()).toString());

        // Incomplete hardware values are reported before the registration record is checked, so
        // the two failures are told apart.
        if (!hardwareState.isComplete()) {
            return LockMode.HARDWARE_INFO_INCOMPLETE;
        }
        if (!prefStore.hasCompleteState()) {
            return LockMode.REGISTRATION_INVALID;
        }

        // state changes only after both checks pass, so an early return leaves the previous state
        // in place.
        state = CheckType.HARDWARE_UPDATE;
        Mode mode = buildRequest(CheckType.HARDWARE_UPDATE);
        String payload = PayloadBuilder.buildFromMc(mode, prefStore, hardwareState);
        String baseUrl = buildAuthToken();
        ApiClient client = new ApiClient();
        ApiResponse response = client.send(baseUrl, payload, mode, ItemComparator.decodeString(""));
        if (response == null) {
            return LockMode.NETWORK_ERROR;
        }

        String resultCode = client.getResultCode();
        com.pririra.util.Logger.debug(StringUtils.xorTransform(""), new StringBuilder().insert(0, ItemComparator.decodeString("")).append(resultCode).toString());
        if (!LockMode.SUCCESS.code().equals(resultCode)) {
            return LockMode.LAUNCH_FAILED;
        }

        // The values are committed to DeviceStore before PrefsStore is cleared, so a failure
        // between the two steps cannot lose them.
        prefStore.setPrimaryToken(hardwareState.getVersion());
        prefStore.setNetworkCode(hardwareState.getHeader());
        prefStore.setInstallId(hardwareState.getBody());
        prefStore.commitChanges();
        hardwareState.clearAll();
        return LockMode.SUCCESS;
    }

    /**
     * Sends a broadcast or launches the given package, falling back to the URI
     * when the package cannot be launched.
     */
    private LockMode dispatchLaunch(final String packageName, final String className, final String fallbackUrl) {
        // A package name ending in the decoded suffix is treated as a broadcast action rather than
        // an app to launch.
        if (packageName.endsWith(StringUtils.xorTransform(""))) {
            // The part before the first decoded separator must be non-empty; when it is empty, the
            // fallback URI is opened if there is one, otherwise LAUNCH_FAILED.
            String action = packageName.substring(0, packageName.indexOf(ItemComparator.decodeString("")));
            if (action == null || action.length() == 0) {
                return (fallbackUrl != null && fallbackUrl.length() != 0)
                        ? openUri(fallbackUrl)
                        : LockMode.LAUNCH_FAILED;
            }

            // The broadcast action is the whole packageName; the prefix computed above only gates
            // the empty case.
            Intent broadcast = new Intent(packageName);
            if (className != null && className.length() != 0) {
                broadcast.putExtra(StringUtils.xorTransform(""), className);
            }
            this.context.sendBroadcast(broadcast);
            return LockMode.SUCCESS;
        }

        // Only APP_NOT_FOUND switches to the fallback URI; every other outcome, including
        // LAUNCH_FAILED, is returned as SUCCESS.
        LockMode result = launchPackageOrClass(packageName, className);
        if (result == LockMode.APP_NOT_FOUND) {
            if (fallbackUrl != null && fallbackUrl.length() != 0) {
                return openUri(fallbackUrl);
            }
        }
        return LockMode.SUCCESS;
    }

    /**
     * Launches the launcher activity of a package if it is installed.
     */
    private LockMode launchPackageOrClass(String packageName, String className) {
        // Trimmed first so stray spaces do not break the package lookup and the ComponentName.
        packageName = packageName.trim();

        // An empty class name means the package is missing or has no launcher activity.
        String activityClass = getLaunchClassName(packageName);
        if (activityClass == null || activityClass.length() == 0) {
            return LockMode.APP_NOT_FOUND;
        }

        ComponentName component = new ComponentName(packageName, activityClass);
        // Confirms the resolved activity exists before any intent is built.
        if (!isActivityInstalled(component)) {
            return LockMode.APP_NOT_FOUND;
        }
        return launchTargetApp(component, packageName, className);
    }

    /**
     * Builds and dispatches an intent for the supplied package/class, preserving
     * optional additional payloads.
     */
    private LockMode launchTargetApp(ComponentName component, String packageName, String className) {
        // className here is the raw parameter text, either a plain string or a JSON payload.
        com.pririra.util.Logger.info(StringUtils.xorTransform(""), new StringBuilder().insert(0, ItemComparator.decodeString("")).append(className).toString());

        // With no parameters, the launcher activity is started as-is through a PendingIntent.
        if (className == null || className.trim().length() == 0) {
            Intent intent = new Intent(StringUtils.xorTransform(""));
            intent.addCategory(ItemComparator.decodeString(""));
            intent.setComponent(component);
            return sendPendingIntent(intent);
        }

        //앱에 전송할 파라미터 클래스를 가져옴
        final String paramClass = extractPackageFromJson(className);
        com.pririra.util.Logger.info(StringUtils.xorTransform(""), new StringBuilder().insert(0, ItemComparator.decodeString("")).append(paramClass).toString());

        // When the JSON carries no class name, or className is not JSON, the whole text goes to
        // the launcher activity as one extra.
        if (paramClass == null || paramClass.length() == 0) {
            Intent intent = new Intent(StringUtils.xorTransform(""));
            intent.addCategory(ItemComparator.decodeString(""));
            intent.setComponent(component);
            intent.putExtra(StringUtils.xorTransform(""), className);

            return sendPendingIntent(intent);
        }

        //앱에 전달할 스트링 얻음
        final String paramStr = unwrapJsonPayload(className);

        //패키지명 추출
        String activityPackage = packageName.trim();

        //ClassLoader 읽어 오기
        com.pririra.util.Logger.info(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform("")).append(paramStr).toString());
        PathClassLoader classLoad;
        Class<?> clsPara = null;
        try {
            // The target app's APK path is read so its classes can be loaded here.
            ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(activityPackage, 0);
            String jarPath = ai.sourceDir;
            // The loader's parent is the system class loader, so the class is resolved from the
            // target APK's own code.
            classLoad = new PathClassLoader(jarPath, ClassLoader.getSystemClassLoader());
            com.pririra.util.Logger.info(ItemComparator.decodeString(""),
                    new StringBuilder().insert(0, StringUtils.xorTransform("")).append(jarPath).toString());

            // The true argument initializes the class, running its static initializers in this
            // process; a missing class ends in APP_NOT_FOUND.
            clsPara = Class.forName(paramClass, true, classLoad);
            com.pririra.util.Logger.info(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform(""))
                    .append(clsPara.getName()).append(ItemComparator.decodeString("")).toString());

            Intent intent = new Intent();
            // The activity started is the loaded parameter class inside the target package, not
            // its launcher activity.
            intent.setComponent(new ComponentName(activityPackage, clsPara.getName()));
            com.pririra.util.Logger.info(StringUtils.xorTransform(""), new StringBuilder().insert(0, ItemComparator.decodeString("")).append(paramStr).toString());

            if (paramStr != null && paramStr.trim().length() > 0) {
                intent.putExtra(StringUtils.xorTransform(""), paramStr);
            }
            // NEW_TASK is needed because the context passed in may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (PackageManager.NameNotFoundException nfe) {
            return LockMode.APP_NOT_FOUND;
        } catch (ClassNotFoundException ce) {
            com.pririra.util.Logger.debug(ItemComparator.decodeString(""), StringUtils.xorTransform(""));
            return LockMode.APP_NOT_FOUND;
        } catch (ActivityNotFoundException nfe) {
            com.pririra.util.Logger.debug(ItemComparator.decodeString(""), StringUtils.xorTransform(""));
            return LockMode.APP_NOT_FOUND;
        }
        return LockMode.SUCCESS;
    }

    /**
     * Starts the intent through a one-shot PendingIntent.
     */
    private LockMode sendPendingIntent(Intent intent) {
        // Request code 0 with FLAG_ONE_SHOT, so the PendingIntent can be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        if (pendingIntent == null) {
            com.pririra.util.Logger.error(ItemComparator.decodeString(""), StringUtils.xorTransform(""));
            return LockMode.LAUNCH_FAILED;
        }

        try {
            // A cancelled PendingIntent is reported as LAUNCH_FAILED instead of throwing.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            return LockMode.LAUNCH_FAILED;
        }
        return LockMode.SUCCESS;
    }

    /**
     * Wakes the screen and opens the given URI.
     */
    private LockMode openUri(String uri) {
        try {
            PowerManager pm = (PowerManager) this.context.getSystemService(ItemComparator.decodeString(""));
            // The wake lock turns the screen on so the opened page is visible; acquire(10000)
            // releases it by itself after ten seconds.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    StringUtils.xorTransform(""));
            wl.acquire(10000);
            Uri address = Uri.parse(uri);
            Intent uriIntent = new Intent(ItemComparator.decodeString(""), address);
            return sendPendingIntent(uriIntent);
        } catch (NullPointerException e) {
            return LockMode.LAUNCH_FAILED;
        }
    }

    /**
     * Sorts the records, logs them and hands them to the call lock manager.
     */
    private LockMode handleResultList(List<RecordData> list) {
        // An empty or null list is a failure and leaves the existing queue untouched.
        if (list == null || list.size() == 0) {
            return LockMode.LAUNCH_FAILED;
        }

        // Both holders are reset before the new list is queued, so no entries from an earlier list
        // remain.
        ServiceHolder.reset();
        CallLockManager.resetAll();

        // The list is sorted in place with ItemComparator, so the caller's list is reordered.
        Collections.sort(list, new ItemComparator());
        for (int i = 0; i < list.size(); ++i) {
            RecordData rec = list.get(i);
            com.pririra.util.Logger.debug(StringUtils.xorTransform(""),
                    new StringBuilder().insert(0, ItemComparator.decodeString("")).append(i).append(StringUtils.xorTransform("")).append(rec.toString()).toString());
        }
        CallLockManager.setQueue(list);
        return LockMode.SUCCESS;
    }

    /**
     * Sends the device info to its server address and stores the returned values.
     */
    private LockMode handleDeviceUpdate(SettingsStore2 info) {
        String countryCode = info.getCountry();
        String faxCode = info.getFax();

        // Without a server address in the launch data, nothing is sent.
        if (countryCode == null) {
            return LockMode.MISSING_VALUE;
        }

        Mode mode = buildRequest(CheckType.DEVICE_UPDATE);
        String payload = PayloadBuilder.buildWithIcBools(mode, prefStore, info, dataRestricted, backgroundRestricted, noDataNetwork);
        // Set after the payload is built; the address used is the one carried in the launch data.
        state = CheckType.DEVICE_UPDATE;

        ApiClient client = new ApiClient();
        if (faxCode != null && faxCode.equalsIgnoreCase(StringUtils.xorTransform(""))) {
            ItemComparator.decodeString("");
        }
        ApiResponse response = client.send(countryCode, payload, mode, StringUtils.xorTransform(""));
        if (response == null) {
            return LockMode.NETWORK_ERROR;
        }

        String resultCode = client.getResultCode();
        com.pririra.util.Logger.debug(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform("")).append(resultCode).toString());
        // Any code other than SUCCESS is DEVICE_UPDATE_FAILED; the retry codes get no special
        // handling here.
        if (!LockMode.SUCCESS.code().equals(resultCode)) {
            return LockMode.DEVICE_UPDATE_FAILED;
        }

        // As in the other flows, the record is committed once, and only if the response carried a
        // session key or build tag.
        final boolean persistedPrefs = false;

        boolean persisted = persistedPrefs;
        if (!StringUtils.isBlank(response.getSessionKey())) {
            prefStore.setSessionKey(response.getSessionKey());
            persisted = true;
        }
        if (!StringUtils.isBlank(response.getBuildTag())) {
            prefStore.setBuildTag(response.getBuildTag());
            persisted = true;
        }
        if (persisted) {
            prefStore.commitChanges();
        }

        return LockMode.SUCCESS;
    }

    /**
     * A missing vibrator service surfaces as an exception inside the try block and is only logged.
     */
    private void vibrate(long durationMs) {
        Vibrator vibrator = (Vibrator) context.getSystemService(ItemComparator.decodeString(""));
        try {
            vibrator.vibrate(durationMs);
        } catch (Exception e) {
            com.pririra.util.Logger.logException(e);
        }
    }

    /**
     * Maps the result to a code and message, adds the server details when verbose
     * mode is on, and forwards them to the listener.
     */
    private void notifyListener(LockMode mode) {
        // With no listener, the usage tracker below is not called either.
        if (listener == null) {
            return;
        }
        com.pririra.util.Logger.info(StringUtils.xorTransform(""), new StringBuilder().insert(0, ItemComparator.decodeString("")).append(mode.name()).toString());

        final int resultCode;
        String message;
        // Messages are string resources looked up by name through ResourceHelper; results not
        // listed here, such as REGISTRATION_FAILED, HARDWARE_INFO_INCOMPLETE or
        // NUMBER_CHANGE_FAILED, fall to the default code -220.
        switch (mode) {
            case INVALID_INTENT:
                resultCode = -212;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            case LAUNCH_INFO_MISSING:
                resultCode = -217;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            // Busy results return before the listener and usage tracker, so a losing concurrent
            // call reports nothing.
            case RECHECK_BUSY:
            case REGISTRATION_BUSY:
                return;
            case MISSING_VALUE:
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                resultCode = -214;
                break;
            case REGISTRATION_INVALID:
                resultCode = -104;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            case REGISTRATION_REFUSED:
                resultCode = -231;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            case NETWORK_ERROR:
                resultCode = -201;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            // LAUNCH_FAILED and GENERAL_FAILURE share code -101 and differ only in their message
            // resource.
            case LAUNCH_FAILED:
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                resultCode = -101;
                break;
            case SUCCESS:
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                resultCode = 0;
                break;
            case RECHECK_FAILED:
                resultCode = -213;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            case PHONE_INFO_UNAVAILABLE:
                resultCode = -241;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            case REREGISTRATION_REQUIRED:
                resultCode = -240;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            case DEVICE_UPDATE_FAILED:
                resultCode = -215;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            case ROOTED:
                resultCode = -230;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            case GENERAL_FAILURE:
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                resultCode = -101;
                break;
            case RECHECK_REQUESTED:
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                resultCode = -216;
                break;
            case SERVICE_REFUSED:
                resultCode = -206;
                message = new String(context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context,
                        StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
            default:
                resultCode = -220;
                message = new String(
                        context.getResources().getString(com.pririra.util.ResourceHelper.getResourceId(context, StringUtils.xorTransform(""), ItemComparator.decodeString(""))));
                break;
        }

        // In verbose mode the message becomes message, separator, extra info, separator, detail,
        // with each server part added only when non-blank.
        if (verboseResult) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(message);
            buffer.append(StringUtils.xorTransform(""));

            if (extraInfo != null && !StringUtils.isBlank(extraInfo)) {
                buffer.append(extraInfo);
                buffer.append(ItemComparator.decodeString(""));
            }

            if (resultDetail != null && !StringUtils.isBlank(resultDetail)) {
                buffer.append(resultDetail);
            }
            listener.recvLauncherResult(resultCode, buffer.toString());
        } else {
            listener.recvLauncherResult(resultCode, message);
        }

        // The tracker gets the full log that run or syncPushToken cleared at the start, so it
        // covers only this pass.
        if (usageTracker != null) {
            usageTracker.accept(com.pririra.util.Logger.getLog());
        }

    }

    /**
     * Builds the request address for the current state from the stored entries or
     * the built-in defaults.
     */
    private String buildAuthToken() {
        com.pririra.util.Logger.debug(StringUtils.xorTransform(""), ItemComparator.decodeString(""));

        String tokenValue = null;

        // Stored address entries, when present, take precedence over the built-in paths below.
        SettingsStore configManager = new SettingsStore(context);
        String configContent = configManager.getEntriesJson();
        String cached = getCachedPhone();

        if (!StringUtils.isBlank(configContent)) {
            ResponseTable table = new ResponseTable(configContent);
            // ResponseTable looks up the path for the current state in the stored JSON entries.
            tokenValue = table.extraOf(state);
        } else {
            // Only seven states have built-in paths; any other state, such as LAUNCH, leaves
            // tokenValue null.
            switch (state) {
                case REGISTER:
                    tokenValue = ItemComparator.decodeString("");
                    break;
                case RECHECK:
                    tokenValue = StringUtils.xorTransform("");
                    break;
                case NUMBER_CHANGE:
                    tokenValue = StringUtils.xorTransform("");
                    break;
                case NUMBER_CHANGE_REPORT:
                    tokenValue = StringUtils.xorTransform("");
                    break;
                case INQUIRY:
                    tokenValue = ItemComparator.decodeString("");
                    break;
                case HARDWARE_UPDATE:
                    tokenValue = StringUtils.xorTransform("");
                    break;
                case VERSION_RECHECK:
                    tokenValue = StringUtils.xorTransform("");
                    break;
            }
        }

        // With no path, the base address from cachedPhone is used alone.
        if (StringUtils.isBlank(tokenValue)) {
            return cached;
        }

        // The result is the base address, a decoded separator and the path for the current state.
        return new StringBuilder().insert(0, cached).append(ItemComparator.decodeString("")).append(tokenValue).toString();
    }

    /**
     * Returns the request mode used for a state.
     */
    private Mode buildRequest(CheckType targetState) {
        // The argument is ignored; every state uses Mode.DEFAULT.
        return Mode.DEFAULT;
    }

    /**
     * Returns an empty string when the package lookup fails, so callers can compare without a null
     * check for that case.
     */
    private String getAppVersionName() {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty version name.
        }
        return versionName;
    }

    /**
     * Upper-cases Build.MODEL and keeps only its letters and digits.
     */
    @SuppressLint("DefaultLocale")
    private String getDeviceModelCode() {
        // For example "Pixel 7a" becomes "PIXEL7A": lowercase ASCII letters are shifted by 32 to
        // uppercase, and spaces, punctuation and non-ASCII characters are dropped.
        String model = Build.MODEL;
        StringBuffer buffer = new StringBuffer();
        char[] chars = model.toCharArray();
        for (int i = 0; chars != null && i < chars.length; i++) {
            if (chars[i] >= 'a' && chars[i] <= 'z') {
                chars[i] -= 32;
            }
            if (chars[i] >= '0' && chars[i] <= '9' || chars[i] >= 'A' && chars[i] <= 'Z') {
                buffer.append(chars[i]);
            }
        }
        return buffer.toString();
    }

    /**
     * Runs a command for each entry of an environment path variable and checks the
     * listed lines for a matching entry.
     */
    private boolean checkPathEntries() {
        try {
            // A missing environment variable makes split throw, which the catch below turns into
            // false.
            String path = System.getenv(StringUtils.xorTransform(""));
            String[] directories = path.split(ItemComparator.decodeString(""));
            com.pririra.util.Logger.error(StringUtils.xorTransform(""),
                    new StringBuilder().insert(0, ItemComparator.decodeString("")).append(path).toString());
            for (int i = 0; i < directories.length; i++) {
                // A decoded command prefix is joined with each directory and run separately; the
                // first matching line ends the scan.
                String command = new StringBuilder().insert(0, StringUtils.xorTransform("")).append(directories[i]).toString();
                Process process = Runtime.getRuntime().exec(command);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                com.pririra.util.Logger.error(ItemComparator.decodeString(""),
                        new StringBuilder().insert(0, StringUtils.xorTransform("")).append(command).append(ItemComparator.decodeString("")).toString());
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Only lines starting with one of two decoded prefixes are examined; the rest
                    // are skipped.
                    if (!line.startsWith(StringUtils.xorTransform("")) && !line.startsWith(ItemComparator.decodeString(""))) {
                        continue;
                    }
                    com.pririra.util.Logger.error(StringUtils.xorTransform(""),
                            new StringBuilder().insert(0, ItemComparator.decodeString("")).append(line).toString());
                    String[] parts = line.split(StringUtils.xorTransform(""));
                    if (parts.length > 0) {
                        com.pririra.util.Logger.error(ItemComparator.decodeString(""), parts[0]);
                        // A match is decided by the first field of the split line ending with the
                        // decoded suffix.
                        if (parts[0].endsWith(StringUtils.xorTransform(""))) {
                            com.pririra.util.Logger.error(ItemComparator.decodeString(""), StringUtils.xorTransform(""));
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure counts as no match.
        }
        return false;
    }

    private String getStoredDeviceKey() {
        return prefStore.getDeviceKey();
    }

    /**
     * Returns the class name of the package's launcher activity, empty if none.
     */
    private String getLaunchClassName(String packageName) {
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // entry; both cases give an empty string.
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntentForPackage == null) {
            return "";
        }
        ComponentName component = launchIntentForPackage.getComponent();
        if (component == null) {
            return "";
        }
        return component.getClassName();
    }

    private boolean probeShellCommand() {
        String command = ItemComparator.decodeString("");
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Reads output until a line contains the decoded marker after position 0; a marker at
            // position 0 does not count, and end of output returns false.
            do {
                line = reader.readLine();
                if (line == null) {
                    return false;
                }
            } while (line.indexOf(StringUtils.xorTransform("")) <= 0);
            return true;
        } catch (Exception e) {
            // Any failure counts as no match.
        }
        return false;
    }

    private boolean isActivityInstalled(ComponentName component) {
        try {
            // NameNotFoundException is the only outcome treated as not installed.
            context.getPackageManager().getActivityInfo(component, PackageManager.GET_INTENT_FILTERS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * These three codes tell the flows that the stored registration must be discarded and redone.
     */
    private boolean isRetryResult(String resultCode) {
        if (LockMode.REGISTRATION_INVALID.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.DEVICE_NOT_REGISTERED.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.REGISTRATION_RESET.code().equals(resultCode)) {
            return true;
        }
        return false;
    }

    private boolean commandOutputContains(String argument, String expected) {
        String command = new StringBuilder().insert(0, StringUtils.xorTransform("")).append(argument).toString();
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Stops at the first line containing expected past position 0; that line counts only
            // if it does not start with the decoded prefix, and no later line is read.
            do {
                line = reader.readLine();
                if (line == null) {
                    return false;
                }
            } while (line.indexOf(expected) <= 0);
            if (!line.startsWith(ItemComparator.decodeString(""))) {
                return true;
            }
        } catch (Exception e) {
            // Any failure counts as no match.
        }
        return false;
    }

    /**
     * Reads the parameter class name from a JSON payload.
     */
    private String extractPackageFromJson(String jsonData) {
        // Null, empty or unparsable input, or JSON without the key, all give null, which the
        // caller treats as no parameter class.
        if (jsonData == null) {
            return null;
        }
        if (jsonData.length() == 0) {
            return null;
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            // The presence check and the read each use a decoded key constant.
            if (!jsonObj.has(StringUtils.xorTransform(""))) {
                return null;
            }
            return jsonObj.getString(ItemComparator.decodeString(""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the string value stored in a JSON payload, or the payload itself.
     */
    private String unwrapJsonPayload(String payload) {
        // Null or blank input gives null; text that is not JSON or lacks the key is returned
        // unchanged, for example "plain text" stays "plain text".
        if (payload != null && payload.trim().length() != 0) {
            try {
                JSONObject jsonObj = new JSONObject(payload);
                if (!jsonObj.has(StringUtils.xorTransform(""))) {
                    return payload;
                }
                payload = jsonObj.getString(ItemComparator.decodeString(""));
            } catch (Exception e) {
                // Keeps the raw payload.
            }
            return payload;
        }
        return null;
    }

    /**
     * Retrieves the SIM operator code from TelephonyManager.
     */
    private String getSimOperatorCode() {
        TelephonyManager telephonyManager;
        if (context == null) {
            return null;
        }
        telephonyManager = (TelephonyManager) context.getSystemService(ItemComparator.decodeString(""));
        if (telephonyManager == null) {
            return null;
        }
        // A SIM that is absent, locked or otherwise not ready gives null, which callers report as
        // unavailable phone info.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return null;
        }
        // On Android 6 and above, null is returned only when both decoded permissions are denied;
        // either one is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(StringUtils.xorTransform("")) == PackageManager.PERMISSION_DENIED &&
                context.checkSelfPermission(ItemComparator.decodeString("")) == PackageManager.PERMISSION_DENIED) {
            return null;
        }
        if (!(context.getPackageManager().hasSystemFeature(StringUtils.xorTransform("")))) {
            return null;
        }
        // TelephonyManager.getSimOperator returns the SIM's MCC and MNC digits.
        return telephonyManager.getSimOperator();
    }

    private LockMode sendRegistrationUpdate(String number) {
        // state changes even when number is null, so later address building in this instance uses
        // the NUMBER_CHANGE entry.
        state = CheckType.NUMBER_CHANGE;
        if (number == null) {
            return LockMode.MISSING_VALUE;
        }
        Mode mode = buildRequest(CheckType.NUMBER_CHANGE);
        String payload = PayloadBuilder.buildWithNumber(mode, prefStore, number);
        String baseUrl = buildAuthToken();
        ApiClient client = new ApiClient();
        // A null response is NETWORK_ERROR, and any non-success code is NUMBER_CHANGE_FAILED;
        // nothing is stored either way.
        if (client.send(baseUrl, payload, mode, ItemComparator.decodeString("")) == null) {
            return LockMode.NETWORK_ERROR;
        }
        String resultCode = client.getResultCode();
        com.pririra.util.Logger.debug(StringUtils.xorTransform(""),
                new StringBuilder().insert(0, ItemComparator.decodeString("")).append(resultCode).toString());
        if (!LockMode.SUCCESS.code().equals(resultCode)) {
            return LockMode.NUMBER_CHANGE_FAILED;
        }
        return LockMode.SUCCESS;
    }

    private void updateStoredAppVersion() {
        com.pririra.util.Logger.debug(ItemComparator.decodeString(""), StringUtils.xorTransform(""));
        PreferenceStore appInfoPrefs = new PreferenceStore(context);
        // Nothing is written when PreferenceStore is not set up or already holds this version name
        // (ignoring case).
        if (!appInfoPrefs.isInitialized()) {
            return;
        }
        String appVersionName = getAppVersionName();
        if (appVersionName.equalsIgnoreCase(appInfoPrefs.readVersion())) {
            return;
        }
        appInfoPrefs.storeToken(appVersionName);
        appInfoPrefs.commitChanges();
    }

    private boolean isAppVersionChanged() {
        // Without a complete registration record or an initialized PreferenceStore there is
        // nothing to compare, so this reports no change.
        if (!prefStore.hasCompleteState()) {
            return false;
        }
        PreferenceStore appInfoPrefs = new PreferenceStore(context);
        if (!appInfoPrefs.isInitialized()) {
            return false;
        }
        String appVersionName = getAppVersionName();
        String storedVersion = appInfoPrefs.readVersion();
        com.pririra.util.Logger.debug(StringUtils.xorTransform(""),
                new StringBuilder().insert(0, ItemComparator.decodeString("")).append(appVersionName)
                        .append(StringUtils.xorTransform("")).append(storedVersion).toString());
        // A different version name, or a matching one with an empty stored value, reports a
        // change; for example installed "2.1" against stored "2.0" returns true.
        if (!appVersionName.equalsIgnoreCase(storedVersion)) {
            return true;
        }
        String storedValue = appInfoPrefs.readStoredValue();
        return storedValue == null || storedValue.length() == 0;
    }

    /**
     * Registration accepts SUCCESS and nine ACCEPTED variants; any other code, including null, is
     * a failure.
     */
    private boolean isSuccessCode(String resultCode) {
        if (LockMode.SUCCESS.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.ACCEPTED.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.ACCEPTED_RENEWED.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.ACCEPTED_PENDING.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.ACCEPTED_UPDATED.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.ACCEPTED_LIMITED.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.ACCEPTED_CONDITIONAL.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.ACCEPTED_RESTORED.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.ACCEPTED_CHANGED.code().equals(resultCode)) {
            return true;
        }
        if (LockMode.ACCEPTED_NOTICE.code().equals(resultCode)) {
            return true;
        }
        return false;
    }

    private String getCachedToken() {
        // Falls back to the region code kept in DeviceStore, which run saves into the session
        // before clearing the record.
        String storedToken = LauncherSession.getStoredToken();
        if (!StringUtils.isBlank(storedToken)) {
            return storedToken;
        }
        return new DeviceStore(context).getRegionCode();
    }

    /**
     * Runs several root indicators in turn and logs the first one that matches.
     */
    private boolean isRootedDevice() {
        String buildTags = Build.TAGS;
        String tagMarker = ItemComparator.decodeString("");
        com.pririra.util.Logger.error(StringUtils.xorTransform(""),
                new StringBuilder().insert(0, ItemComparator.decodeString("")).append(buildTags).toString());
        String logTag;
        String logMessage;
        // The first three probes that match log their own tag and message before returning true;
        // the later probes return without that shared log.
        if (Build.VERSION.SDK_INT > 19 && new File(StringUtils.xorTransform("")).exists()) {
            logTag = ItemComparator.decodeString("");
            logMessage = StringUtils.xorTransform("");
        } else if (isBinaryPresent(ItemComparator.decodeString(""))) {
            logTag = StringUtils.xorTransform("");
            logMessage = ItemComparator.decodeString("");
        } else if (probeShellCommand()) {
            logTag = StringUtils.xorTransform("");
            logMessage = ItemComparator.decodeString("");
        } else {
            if (checkPathEntries()) {
                return true;
            }
            if (buildTags != null && buildTags.contains(tagMarker)) {
                return true;
            }
            // If starting the decoded command succeeds, the device counts as rooted; an exception,
            // for example when the binary is missing, counts as not rooted.
            try {
                Runtime.getRuntime().exec(StringUtils.xorTransform(""));
                com.pririra.util.Logger.error(ItemComparator.decodeString(""), StringUtils.xorTransform(""));
                return true;
            } catch (Exception e) {
                com.pririra.util.Logger.error(ItemComparator.decodeString(""), StringUtils.xorTransform(""));
                return false;
            }
        }
        com.pririra.util.Logger.error(logTag, logMessage);
        return true;
    }

    private boolean isBinaryPresent(String fileName) {
        for (String directory : new String[]{ItemComparator.decodeString(""), StringUtils.xorTransform(""), ItemComparator.decodeString(""),
                StringUtils.xorTransform(""), ItemComparator.decodeString(""), StringUtils.xorTransform(""),
                ItemComparator.decodeString(""), StringUtils.xorTransform("")}) {
            // Each candidate is the directory string followed directly by the file name.
            if (new File(new StringBuilder().insert(0, directory).append(fileName).toString()).exists()) {
                return true;
            }
        }
        return false;
    }

    private String buildTimestampString(boolean extra) {
        Date now = new Date();
        // The current time is formatted with a decoded pattern in the Korean locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(StringUtils.xorTransform(""), Locale.KOREA);
        // The extra flag picks between two decoded markers: performRecheck passes true and
        // runSyncFlow false.
        StringBuffer buffer = new StringBuffer(dateFormat.format(now)).append(ItemComparator.decodeString("")).append(StringUtils.xorTransform(""))
                .append(ItemComparator.decodeString("")).append(extra ? StringUtils.xorTransform("") : ItemComparator.decodeString("")).append(StringUtils.xorTransform(""));
        int sessionCounter = LauncherSession.getCounter();
        // The session counter is appended with a decoded format string.
        buffer.append(String.format(ItemComparator.decodeString(""), sessionCounter));
        return buffer.toString();
    }

    public LaunchManager(final Context context, final LauncherListener listener) {
        this.context = context;
        this.listener = listener;
        this.state = CheckType.IDLE;
        this.deviceInfo = null;
        this.account = null;
        this.cachedPhone = ItemComparator.decodeString("");
        this.usageTracker = LauncherSession.getUsageTracker();
        this.prefStore = new DeviceStore(context);
        this.hardwareState = new PrefsStore(context);
        this.sessionId = null;
        // These restriction flags are read once here and are not refreshed later in the object's
        // life.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(StringUtils.xorTransform(""));
            if (cm != null) {
                // RESTRICT_BACKGROUND_STATUS_ENABLED means the user blocked background data for
                // this app.
                if (ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED == cm.getRestrictBackgroundStatus()) {
                    this.dataRestricted = true;
                }
            }
            com.pririra.util.Logger.debug(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform("")).append(this.dataRestricted).toString());
        }

        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager ams = (ActivityManager) context.getSystemService(ItemComparator.decodeString(""));
            if (ams != null) {
                if (ams.isBackgroundRestricted()) {
                    this.backgroundRestricted = true;
                }
            }
            com.pririra.util.Logger.debug(StringUtils.xorTransform(""), new StringBuilder().insert(0, ItemComparator.decodeString("")).append(this.backgroundRestricted).toString());
        }

        final TelephonyManager manager = (TelephonyManager) context.getSystemService(StringUtils.xorTransform(""));
        if (manager != null) {
            int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            // getDataNetworkType is used on Android 11 and above and getNetworkType below it;
            // either returning unknown marks the device as having no data network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                type = manager.getDataNetworkType();
            } else {
                type = manager.getNetworkType();
            }
            if (TelephonyManager.NETWORK_TYPE_UNKNOWN == type) {
                this.noDataNetwork = true;
            }
            com.pririra.util.Logger.debug(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform("")).append(this.noDataNetwork).toString());
        }
    }

    /**
     * verbose applies to this instance, but the two report values are static and shared by every
     * instance.
     */
    public void configure(boolean verbose, String reportCode, String reportSource) {
        this.verboseResult = verbose;
        LaunchManager.reportCode = reportCode;
        LaunchManager.reportSource = reportSource;
    }

    public String getAccount() {
        return account;
    }

    /**
     * A null argument is ignored, so an earlier account stays in place.
     */
    public void setAccount(String account) {
        if (account == null) {
            return;
        }
        this.account = account;
    }

    public CheckType getState() {
        return state;
    }

    public void setState(CheckType state) {
        this.state = state;
    }

    public void setLaunchIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        this.launchIntent = intent;
    }

    public void setPendingAction(String action) {
        this.pendingAction = action;
    }

    /**
     * Creates deviceInfo on first use and copies four fields from info, which must not be null;
     * performFullCheck later replaces this object.
     */
    public void setLaunchInfo(LaunchInfo info) {
        if (deviceInfo == null) {
            deviceInfo = new SettingsStore2();
        }
        deviceInfo.setAddress(info.getAddress());
        deviceInfo.setSender(info.getSender());
        deviceInfo.setRecipient(info.getRecipient());
        deviceInfo.setContent(info.getContent());
    }

    public String getToken() {
        return token;
    }

    /**
     * A null token is ignored; runSyncFlow replaces the field with the session token anyway.
     */
    public void setToken(String token) {
        if (token == null) {
            return;
        }
        this.token = token;
    }


    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Reads the SIM's phone number via TelephonyManager.getLine1Number and
     * normalizes its prefix depending on the network country.
     */
    @SuppressLint("NewApi")
    private String getLine1PhoneNumber() {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(ItemComparator.decodeString(""));
        if (telephonyManager == null) {
            return null;
        }

        boolean hasPermission = true;

        // On Android 11+ with target SDK 11+, both decoded permissions are required; on Android 6
        // to 10 only the first is checked; below 6, permission is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && context.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            if ((context.checkSelfPermission(StringUtils.xorTransform("")) != PackageManager.PERMISSION_GRANTED) || (context.checkSelfPermission(ItemComparator.decodeString("")) != PackageManager.PERMISSION_GRANTED)) {
                hasPermission = false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(StringUtils.xorTransform("")) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }

        // Missing the first check is still allowed on Android 6+ when the second decoded
        // permission is granted.
        if (!hasPermission) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (context.checkSelfPermission(ItemComparator.decodeString("")) != PackageManager.PERMISSION_GRANTED)) {
                return null;
            }
        }

        int simState = telephonyManager.getSimState();
        if (simState != TelephonyManager.SIM_STATE_READY) {
            return null;
        }
        if (context.getPackageManager().hasSystemFeature(StringUtils.xorTransform(""))) {
            try {
                String phoneNumber = telephonyManager.getLine1Number();
                if (phoneNumber == null || phoneNumber.length() == 0) {
                    return null;
                }

                // A null network country ISO gives null, so the number is not normalized against
                // an unknown country.
                String nationalCode = telephonyManager.getNetworkCountryIso();
                if (nationalCode == null) {
                    return null;
                }
                // Outside the country matched by the decoded code, one of two prefixes is
                // rewritten; String.replace swaps every occurrence of the text, not only the
                // leading one.
                if (!nationalCode.equalsIgnoreCase(ItemComparator.decodeString(""))) {
                    String result = null;

                    if (phoneNumber.startsWith(StringUtils.xorTransform(""))) {
                        result = phoneNumber.replace(ItemComparator.decodeString(""), StringUtils.xorTransform(""));
                    } else if (phoneNumber.startsWith(ItemComparator.decodeString(""))) {
                        result = phoneNumber.replace(StringUtils.xorTransform(""), "");
                    } else {
                        result = new String(phoneNumber);
                    }
                    return result;
                }

                String normalized;
                // Inside that country the number is rewritten and then given the decoded prefix
                // when it does not already start with it.
                if (phoneNumber.startsWith(ItemComparator.decodeString(""))) {
                    normalized = phoneNumber.replace(StringUtils.xorTransform(""), ItemComparator.decodeString(""));
                } else {
                    normalized = new String(phoneNumber);
                }
                return !normalized.startsWith(StringUtils.xorTransform(""))
                        ? new StringBuilder().insert(0, ItemComparator.decodeString("")).append(normalized).toString()
                        : normalized;
            } catch (Exception e) {
                com.pririra.util.Logger.logException(e);
                return null;
            }
        }

        return null;
    }

    /**
     * Holds the base address used by buildAuthToken.
     */
    public String getCachedPhone() {
        return this.cachedPhone;
    }

    /**
     * A null argument is ignored, keeping the decoded default or an earlier value.
     */
    public void setCachedPhone(String cachedPhone) {
        if (cachedPhone == null) {
            return;
        }
        this.cachedPhone = cachedPhone;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Runs the flow selected by the current state and reports its result.
     */
    @Override
    public void run() {
        com.pririra.util.Logger.debug(ItemComparator.decodeString(""), StringUtils.xorTransform(""));
        com.pririra.util.Logger.debug(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform("")).append(this.state.name()).toString());

        // Marks the session busy; only the VERSION_RECHECK case and syncPushToken's re-check
        // branch set it back to true.
        LauncherSession.setRunningFlag(false);
        LockMode result = LockMode.SUCCESS;

        // Clearing the log first means the usage tracker later gets only this run's entries.
        com.pririra.util.Logger.clearLog();
        com.pririra.util.Logger.appendLog(new StringBuilder().insert(0, ItemComparator.decodeString("")).append(state.name()).append(StringUtils.xorTransform("")).toString());

        PreferenceStore appInfoPrefs = new PreferenceStore(context);
        // The stored integer is compared as text with decoded constants to choose whether an
        // invalid registration starts a new push-token sync or reports REREGISTRATION_REQUIRED.
        String version = String.valueOf(appInfoPrefs.readInt());
        String appVersionName;

        switch (state) {
            case REGISTER:
                // Only one registration can hold sessionBusy; the flag is released after
                // runSyncFlow returns.
                if (LaunchManager.sessionBusy.compareAndSet(false, true)) {
                    result = runSyncFlow();
                    sessionBusy.set(false);
                } else {
                    result = LockMode.REGISTRATION_BUSY;
                }
                notifyListener(result);
                break;
            case RECHECK:
                com.pririra.util.Logger.debug(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform("")).append(workerBusy).toString());
                if (LaunchManager.workerBusy.compareAndSet(false, true)) {
                    result = performRecheck();
                    // An invalid registration clears the record and may start syncPushToken, which
                    // reports its own result; the break skips the notify below, so no result is
                    // reported here when the sync does not run.
                    if (result == LockMode.REGISTRATION_INVALID) {
                        prefStore.clearAndReset();
                        if (version != null) {
                            if (version.equals(ItemComparator.decodeString(""))) {
                                syncPushToken();
                            }
                        }
                        // workerBusy is released only after the re-sync, so a RECHECK started
                        // meanwhile gets RECHECK_BUSY.
                        workerBusy.set(false);
                        break;
                    }
                    workerBusy.set(false);
                } else {
                    result = LockMode.RECHECK_BUSY;
                }

                notifyListener(result);
                break;
            case NUMBER_CHANGE:
                // Only a successful report saves the region code to the session and clears the
                // record; a failed report notifies no one.
                result = sendRegistrationUpdate(pendingAction);
                if (result == LockMode.SUCCESS) {
                    // The region code is copied to the session before clearAndReset so
                    // syncPushToken can still find a token.
                    LauncherSession.setStoredToken(prefStore.getRegionCode());
                    prefStore.clearAndReset();
                    if (version != null) {
                        if (version.equals(StringUtils.xorTransform(""))) {
                            syncPushToken();
                            break;
                        } else if (version.equals(ItemComparator.decodeString(""))) {
                            notifyListener(LockMode.REREGISTRATION_REQUIRED);
                        }
                    }
                }
                break;
            case VERSION_RECHECK:
                // The current version name is saved before the re-check, so isAppVersionChanged
                // then depends only on the stored value being present.
                appVersionName = getAppVersionName();
                String storedVersion = appInfoPrefs.readVersion();
                if (appVersionName != null) {
                    if (!appVersionName.equalsIgnoreCase(storedVersion)) {
                        appInfoPrefs.storeToken(appVersionName);
                        appInfoPrefs.commitChanges();
                    }
                }

                com.pririra.util.Logger.debug(ItemComparator.decodeString(""), new StringBuilder().insert(0, StringUtils.xorTransform("")).append(workerBusy).toString());
                if (LaunchManager.workerBusy.compareAndSet(false, true)) {
                    result = performRecheck();
                    if (result == LockMode.REGISTRATION_INVALID) {
                        prefStore.clearAndReset();
                        // Here an invalid registration is not redone automatically; the listener
                        // is told that registration is required.
                        result = LockMode.REREGISTRATION_REQUIRED;
                    }
                    workerBusy.set(false);
                } else {
                    result = LockMode.RECHECK_BUSY;
                }
                notifyListener(result);

                // Set back to true after reporting, whatever the result.
                LauncherSession.setRunningFlag(true);
                break;
            case NUMBER_CHANGE_REPORT:
                // Unlike NUMBER_CHANGE, the result is reported whether or not it succeeded.
                result = sendRegistrationUpdate(pendingAction);
                if (result == LockMode.SUCCESS) {
                    LauncherSession.setStoredToken(prefStore.getRegionCode());
                    prefStore.clearAndReset();
                }
                notifyListener(result);
                break;
            case LAUNCH:
                result = performFullCheck();
                // An invalid registration keeps the region code in the session, clears the record,
                // then re-syncs or asks for registration, depending on the stored integer.
                if (result == LockMode.REGISTRATION_INVALID) {
                    String token = prefStore.getRegionCode();
                    LauncherSession.setStoredToken(token);
                    prefStore.clearAndReset();
                    if (version != null) {
                        if (version.equals(StringUtils.xorTransform(""))) {
                            syncPushToken();
                            break;
                        } else if (version != null && version.equals(ItemComparator.decodeString(""))) {
                            notifyListener(LockMode.REREGISTRATION_REQUIRED);
                        }
                    }
                } else {
                    notifyListener(result);
                    // After reporting, message 100 is posted to MainHandler on the main thread,
                    // for every result other than REGISTRATION_INVALID.
                    MainHandler mainHandler = new MainHandler(Looper.getMainLooper());
                    mainHandler.sendMessage(Message.obtain(mainHandler, 100, null));
                }
                break;
            case HARDWARE_UPDATE:
                result = registerDevice();
                notifyListener(result);
                break;
            case DEVICE_CHECK:
                // The result is reported before message 200 is posted to MessageHandler2 on the
                // main thread.
                notifyListener(performDeviceCheck());
                MessageHandler2 handler = new MessageHandler2(Looper.getMainLooper());
                handler.sendMessage(Message.obtain(handler, 200, null));
                break;
            // IDLE and any other state do nothing and call no listener.
            default:
                break;
        }
    }
}
