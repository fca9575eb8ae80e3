/*
 * Runs cloud login and the native detection engine as an Android Service, keeping one shared
 * DetectionState that callbacks and queued work both read and replace. LoginHandler performs each
 * login and reports back through loginListener, whose callbacks store tokens in the "zcloud"
 * SharedPreferences, update the state and queue engine start, engine stop and foreground changes.
 * All queued work runs in order on one HandlerThread through MessageHandler, which also throttles
 * command polling and decides whether a first malware scan must be started. onCreate has to run
 * first, because the static queue methods return without effect until both instance and its
 * messageHandler exist. Managed app restrictions are applied when config is processed and are
 * watched by a receiver that restarts login when tenant, channel or uuid change.
 */
package com.prinevia.zdetection.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.config.ConfigKey;
import com.prinevia.config.Version;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.DetectionConfiguration;
import com.prinevia.zdetection.internal.PushRegistrar;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.config.ConfigCleaner;
import com.prinevia.zdetection.internal.internalevent.EventHelper;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.vulntests.VulnTestReceiver;
import com.prinevia.zdetection.vulntests.runner.VulnTestRunner;
import com.prinevia.zips.Zips;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 *
 * This service is created to start running zdetection in the background. It will
 * attempt to log in to the zcloud and start the online detection (analysis).
 *
 */
public class ZcloudRunnerService extends Service {

    /**
     * Set in onCreate; the static queue methods reach messageHandler through it and return without
     * effect while it is null.
     */
    private static ZcloudRunnerService instance;

    /**
     * Swapped for a new object, never edited in place in this class; writes happen under the
     * service's monitor in updateDetectionState and in restrictionsReceiver.
     */
    private DetectionState detectionState = new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);

    private ZcloudServiceBinder binder = new ZcloudServiceBinder(this);

    /**
     * Created in onCreate; every login path and every listener callback goes through this one
     * instance.
     */
    private LoginHandler loginHandler;
    /**
     * Runs on handlerThread; queued runnables and the poll and scan-check messages all pass
     * through it, one at a time.
     */
    private MessageHandler messageHandler;
    private HandlerThread handlerThread;

    /**
     * Registered in onCreate for connectivity, proxy, Wi-Fi and unlock broadcasts, and
     * unregistered in onDestroy.
     */
    private VulnTestReceiver vulnTestReceiver = new VulnTestReceiver();

    /**
     * Starts a new login when managed restrictions differ from the values loginHandler holds; only
     * keys present in the bundle are compared, so removing a key never triggers it. Example:
     * loginHandler holds tenant "A" and the restriction now says "B", so newValues becomes true.
     */
    final BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            logDebug("restrictionsReceiver: onReceive()");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                RestrictionsManager restrictionsManager = (RestrictionsManager) getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);

                Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

                boolean newValues = false;

                if (appRestrictions.containsKey("tenantid")) {
                    if (!TextUtils.equals(loginHandler.getTenantId(), appRestrictions.getString("tenantid")))
                        newValues = true;
                }
                if (appRestrictions.containsKey("defaultchannel")) {
                    if (!TextUtils.equals(loginHandler.getDefaultChannel(), appRestrictions.getString("defaultchannel")))
                        newValues = true;
                }

                if (appRestrictions.containsKey("uuid")) {
                    if (!TextUtils.equals(loginHandler.getUuid(), appRestrictions.getString("uuid")))
                        newValues = true;
                }

                // Clearing the stored token first makes TextUtils.isEmpty true in
                // queueNormalLoginPath, so the next attempt uses config credentials or device
                // login and not the old token.
                if (newValues) {

                    logDebug("\tLogin values changed in Restrictions Manager...");

                    setAuthToken("");
                    setCommunicationChannel("");

                    loginHandler.cancel();

                    // The state is swapped directly rather than through updateDetectionState, so
                    // no change is reported and no stats are set; it is needed because
                    // queueNormalLoginPath does nothing while cloudState is RUNNING.
                    synchronized (ZcloudRunnerService.this) {
                        detectionState = new DetectionState(ZCloudState.NOT_RUNNING, detectionState.engineState, detectionState.errorState);
                    }

                    //update the login values happens in queueNormalLoginPath
                    queueNormalLoginPath();

                }
            }

        }
    };

    /**
     * Receives LoginHandler results; every callback except the retry branch of onConnectionError
     * ends by resetting loginHandler so the next login path starts fresh.
     */
    private LoginHandler.LoginListener loginListener = new LoginHandler.LoginListener() {

        @Override
        public void onPasswordReset() {

            logDebug("onPasswordReset()");

            updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.RESET_PASSWORD);

            loginHandler.reset();

        }

        @Override
        public void onConnectionError(LoginHandler.LoginMethod method) {

            logDebug("onConnectionError(" + method + "): duration=" + loginHandler.getLoginDuration());

            ZipsStatistics.logEvent("Connection Error: " + method.name());

            // The four-day check comes before the method check. Example: an AUTH_TOKEN attempt
            // running for five days takes this branch and ends with LOGIN_CANCELLED, not another
            // retry.
            if (method == LoginHandler.LoginMethod.AUTO_HASH
                    || loginHandler.getLoginDuration() >= maxLoginDuration) {

                updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);

                loginHandler.reset();

                queueSetForeground(false);

            } else if (method == LoginHandler.LoginMethod.AUTH_TOKEN
                    || method == LoginHandler.LoginMethod.CONFIG
                    || method == LoginHandler.LoginMethod.ACTIVATION_TOKEN) {

                // Only AUTH_TOKEN reports CONNECTION_ERROR while retrying; CONFIG and
                // ACTIVATION_TOKEN retry without touching the state.
                if (method == LoginHandler.LoginMethod.AUTH_TOKEN)
                    updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR);

                logDebug("\tAutomatically retying to login on connection error...");

                loginHandler.retry();

            } else {

                updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR);

                logDebug("\tResetting the LoginHandler on error.");

                loginHandler.reset();

                queueSetForeground(false);
            }

            //If we have a Zips license, start detection automatically
            if (!ConfigController.isFeatureEnabled(ConfigKey.DETECTION_ONLY_AFTER_LOGIN)
                    && ConfigController.hasLicense()) {
                queueStartNativeDetection();

                // Both runnables go to the same handler queue, so the engine start runs first; if
                // it reaches DETECTING, the foreground runnable picks the running notification.
                if (ZDetectionInternal.getConfiguration().shouldRunForeground(ZcloudRunnerService.this))
                    queueSetForeground(true);
            }

        }

        @Override
        public void onConnectionAttempt(LoginHandler.LoginMethod method, String destination) {

            logDebug("onConnectionAttempt(" + method + "," + destination + ")");

            ZipsStatistics.logEvent("Connecting to " + destination);

            // AUTHENTICATING is what makes the foreground runnable choose the initializing
            // notification.
            updateDetectionState(ZCloudState.AUTHENTICATING, null, ZErrorState.NO_ERROR);

            if (ZDetectionInternal.getConfiguration().shouldRunForeground(ZcloudRunnerService.this))
                queueSetForeground(true);

        }

        @Override
        public void onLoginSuccess(LoginHandler.LoginMethod method, String authToken, String softbankDeviceId) {

            logDebug("onLoginSuccess(" + method + "," + (TextUtils.isEmpty(authToken) ? "<empty>" : "<redacted>") + "," + softbankDeviceId + ")");

            ZipsStatistics.logEvent("Logged in via " + method.name());

            loginHandler.reset();

            SharedPreferences.Editor prefsEditor = getPrefs().edit();

            // Empty values are not written, so a login that returns no token keeps the previously
            // stored token.
            if (!TextUtils.isEmpty(authToken))
                prefsEditor.putString(PREF_AUTH_TOKEN, authToken);

            if (!TextUtils.isEmpty(softbankDeviceId))
                prefsEditor.putString(PREF_LOGIN, softbankDeviceId);

            // Token logins don't advance last_login_date, so the ignore_login_before check in
            // processConfig measures from the last login made with credentials.
            if (method != LoginHandler.LoginMethod.AUTH_TOKEN)
                prefsEditor.putLong(PREF_LAST_LOGIN_DATE, System.currentTimeMillis());

            prefsEditor.apply();

            ZipsStatistics.setStat("STAT_LOGIN_DATE", System.currentTimeMillis());

            //query the threats provider once; the result itself is not used
            Cursor cur = getContentResolver().query(ZDetectionProvider.getContentUriThreats(getApplicationContext()), null, null, null, null);
            if (cur != null) {
                cur.close();
            }

            //remove the legacy zstorage.raw file once per build id
            if (!"109".equals(getPrefs().getString(PREF_LAST_BUILDID, ""))) {
                File zstorageFile = new File(getFilesDir(), "zstorage.raw");
                if (zstorageFile.delete())
                    logDebug("\tCleaned up legacy zstorage file");
                // The marker is written whether or not delete succeeded, so later logins skip this
                // block until the stored value differs.
                getPrefs().edit().putString(PREF_LAST_BUILDID, "109").apply();
            }

            // RUNNING is set before the engine start is queued, so the queued foreground runnable
            // shows the running notification whatever the engine does.
            updateDetectionState(ZCloudState.RUNNING, null, ZErrorState.NO_ERROR);

            queueStartNativeDetection();

            if (ZDetectionInternal.getConfiguration().shouldRunForeground(ZcloudRunnerService.this))
                queueSetForeground(true);

            // A null or empty token only records the stat as false; PushRegistrar is called only
            // with a non-empty token.
            String token = ZDetectionInternal.getConfiguration().registerForPushNotifications(getApplicationContext());

            logDebug("\tzIAP implementation returned GMC ID: " + token);

            if (!TextUtils.isEmpty(token)) {
                ZipsStatistics.setBooleanStat("STAT_PUSH_TOKEN_REGISTERED", true);

                PushRegistrar.registerPushToken(getApplicationContext(), token);
            } else
                ZipsStatistics.setBooleanStat("STAT_PUSH_TOKEN_REGISTERED", false);

            ZipsStatistics.setStat("STAT_ROGUE_WIFI_BSSID", "");

            //run Vulnerability Test(s)
            VulnTestRunner vulnTestRunner = new VulnTestRunner(ZcloudRunnerService.this.getApplicationContext());
            // Runs on every successful login, including plain auth-token logins.
            vulnTestRunner.runTests();

            // Runs in non-release builds only.
            if (!Version.IS_RELEASE_VER) {
                ThreatUtil.printThreatsPackages();
                ThreatUtil.printThreatsInstalled();
            }

            // Check to see if a scan has already run.  If not, start one now that we
            // logged in successfully.
            if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") == 0) {
                // The 30 s check is usually replaced: the engine start queued above runs first,
                // and if it moves the engine from NOT_DETECTING to DETECTING,
                // processDetectionStart removes this message and posts one 5 minutes out.
                queueMsg(MSG_CHECK_SCAN_STATUS, TimeUnit.SECONDS.toMillis(30));
            }

        }

        @Override
        public void onException(Exception e) {

            logDebug("onException(): " + e.toString());

            ZipsStatistics.logEvent("Login exception: " + e);

            // The exception text becomes the message carried in the new DetectionState.
            updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR, e.toString());

            loginHandler.reset();

        }

        @Override
        public void onAuthFailed(LoginHandler.LoginMethod method) {

            logDebug("onAuthFailed(" + method + ")");

            ZipsStatistics.logEvent("Auth Failed: " + method.name());

            // Channel, engine and saved uuid are all cleared, so a later login cannot reuse any of
            // them.
            setCommunicationChannel("");

            queueStopNativeDetection();

            EventHelper.saveUuid(ZcloudRunnerService.this, "");

            loginHandler.reset();

            // A failed AUTO_HASH attempt is reported as a cancelled login, not as an auth failure.
            if (method == LoginHandler.LoginMethod.AUTO_HASH)
                updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);
            else
                updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.AUTH_FAILED);
        }

        @Override
        public void onLicenseExpired(LoginHandler.LoginMethod method) {
            logDebug("onLicenseExpired()");

            ZipsStatistics.logEvent("License Expired: " + method.name());

            // For AUTO_HASH an expired license is reported with NO_ERROR; other methods report
            // LICENSE_EXPIRED.
            if (method == LoginHandler.LoginMethod.AUTO_HASH)
                updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.NO_ERROR);
            else
                updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LICENSE_EXPIRED);

            queueStopNativeDetection();

            loginHandler.reset();

        }
    };

    /**
     * Message codes handled by MessageHandler; getMessageName turns them into names for logs.
     */
    private static final int MSG_POLL_COMMAND_URL = 4567;
    private static final int MSG_EXECUTE_RUNNABLE = 4568;
    private static final int MSG_CHECK_SCAN_STATUS = 4569;

    /**
     * Keys in the "zcloud" preferences file; PREF_LOGIN stores the device id passed to
     * onLoginSuccess.
     */
    private static final String PREF_LOGIN = "login";
    private static final String PREF_AUTH_TOKEN = "AUTH_TOKEN";
    private static final String PREF_COMMUNICATION_CHANNEL = "COMMUNICATION_CHANNEL";
    private static final String PREF_LAST_LOGIN_DATE = "last_login_date";
    private static final String PREF_LAST_BUILDID = "LAST_BUILDID";

    private static final String ZCLOUD_PREFS_FILENAME = "zcloud";

    /**
     * Four days, 345,600,000 ms; onConnectionError gives up once LoginHandler reports a login
     * duration at least this long.
     */
    private static final long maxLoginDuration = TimeUnit.DAYS.toMillis(4);

    private static void logDebug(String s) {
        ZLog.i("ZcloudRunnerService: " + s);
    }

    /**
     * In non-release builds, returns the first line of the file if it exists, otherwise "";
     * readLine gives null for an empty file. The result is passed to setAcceptors next to the
     * three resource acceptors.
     */
    private String readDebugCommChannel() {
        String commChannel = "";

        if (!Version.IS_RELEASE_VER) {
            File f = new File("/data/local/tmp/comm.dat");
            if (f.exists()) {
                BufferedReader rdr = null;
                try {
                    rdr = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                    commChannel = rdr.readLine();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        assert rdr != null;
                        rdr.close();
                    } catch (Exception e) {
                        ZLog.errorException("Error reading from comm.dat", e);
                    }
                }
            }
        }

        return commChannel;
    }

    private String getReleaseAcceptor() {
        return getString(R.string.release_acceptor);
    }

    private String getStagingAcceptor() {
        return getString(R.string.staging_acceptor);
    }

    private String getDevelopmentAcceptor() {
        return getString(R.string.development_acceptor);
    }

    /**
     * Same file name and mode as the static getAuthToken, so both read the same stored token.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(ZCLOUD_PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Static, so callers can read the token without a running service; null if none was ever
     * stored.
     */
    public static String getAuthToken(Context context) {
        return context.getSharedPreferences(ZCLOUD_PREFS_FILENAME, Context.MODE_PRIVATE).getString(PREF_AUTH_TOKEN, null);
    }

    /**
     * Returns null when no token was ever stored; onStartCommand only tries token login when this
     * is not null.
     */
    private String readAuthToken() {
        String authToken = getPrefs().getString(PREF_AUTH_TOKEN, null);
        logDebug("getAuthToken(): " + (authToken == null ? "null" : "<redacted>"));
        return authToken;
    }

    /**
     * Called from updateDetectionState on the NOT_DETECTING to DETECTING change, inside its lock.
     * removeMessages before posting leaves at most one pending scan check, set 300,000 ms out;
     * once a scan date exists, only newly installed apps are scanned.
     */
    private void processDetectionStart() {

        logDebug("processDetectionStart()");

        if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") <= 0) {
            messageHandler.removeMessages(MSG_CHECK_SCAN_STATUS);
            messageHandler.postMessage(MSG_CHECK_SCAN_STATUS, TimeUnit.MINUTES.toMillis(5L));
        } else
        {
            logDebug("\tMalware scan has already run -- check for new applications to scan.");
            ZDetectionInternal.scanForNewApplications(this);
        }

    }

    /**
     * Loads config, may wipe it if the last login was before ignore_login_before, then writes
     * managed restriction values over ConfigController fields. It runs before loginHandler is
     * given appId, tenant and acceptors, so the restriction values reach those setters.
     */
    private void processConfig() {

        logDebug("processConfig:");

        ConfigController.initConfig(getApplicationContext());

        try {
            if (ConfigController.ignoreLoginBefore != null) {
                logDebug("\tignore_login_before has been set - checking if we need to log out.");
                logDebug("\tignore_login_before:" + ConfigController.ignoreLoginBefore);
                // Parsed as UTC with a US locale so the device's time zone and language don't
                // shift the cutoff; a malformed value throws, is logged below, and the check is
                // skipped.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                long ignoreBeforeDate = dateFormat.parse(ConfigController.ignoreLoginBefore).getTime();
                // The default of 0 means a device with no stored login date is before any cutoff
                // after the epoch, so its configuration is cleaned.
                long lastLoginDate = getPrefs().getLong(PREF_LAST_LOGIN_DATE, 0L);

                logDebug("\tLast login occured at: " + new Date(lastLoginDate));

                if (lastLoginDate < ignoreBeforeDate) {
                    logDebug("\tlast_login_date is later than ignore_login_before, removing all configuration and logging out");
                    ConfigCleaner.clean(getApplicationContext());
                }
            }
        } catch (Exception e) {
            ZLog.errorException("Error parsing ignore_login_before", e);
        }

        //let's handle the managed config from MDM
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            RestrictionsManager restrictionsManager = (RestrictionsManager) getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);

            Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

            // Values present in the restrictions replace tenantId and acceptor; uuid is saved
            // through EventHelper instead.
            String key = "tenantid";
            if (appRestrictions.containsKey(key)) {
                ConfigController.tenantId = appRestrictions.getString(key);
            }
            key = "defaultchannel";
            if (appRestrictions.containsKey(key)) {
                ConfigController.acceptor = appRestrictions.getString(key);
            }
            key = "uuid";
            if (appRestrictions.containsKey(key)) {
                EventHelper.saveUuid(getApplicationContext(), appRestrictions.getString(key));
            }
        }

    }

    /**
     * Synchronized on the service, the same monitor as updateDetectionState. The native engine is
     * started only when it does not report 1, then checked again; the state moves to DETECTING
     * only from NOT_DETECTING, which sets the start stat and calls processDetectionStart.
     */
    private synchronized void startNativeDetection() {

        logDebug("startNativeDetection()");

        int nativeRunning = Zips.isDetectionRunning();

        logDebug("\tProcessing startNativeDetection -- engineState=" + detectionState.engineState);

        logDebug("\tNative value: isDetectionRunning()=" + nativeRunning);

        if (nativeRunning != 1) {
            logDebug("\tCalling native, since the native says it isn't running.");
            Zips.startDetection();
        } else {
            logDebug("\tNot calling native, since the native says it is running.");
        }

        if (Zips.isDetectionRunning() == 1 && detectionState.engineState == ZEngineState.NOT_DETECTING) {
            updateDetectionState(null, ZEngineState.DETECTING, null);
        }
    }

    /**
     * Foreground mode is dropped first; an error there is only logged, so Zips.stopDetection still
     * runs.
     */
    private void stopNativeDetection() {

        try {
            if (ZDetectionInternal.getConfiguration().shouldRunForeground(this))
                stopForeground(true);
        } catch (Exception e) {
            ZLog.errorException("Error stopping foreground mode", e);
        }

        logDebug("stopNativeDetection began id:" + this);

        Zips.stopDetection();

        logDebug("stopNativeDetection ended id:" + this);
    }

    /**
     * Runs the stop on the handler thread behind any work already queued.
     */
    private void queueStopNativeDetection() {
        logDebug("queueStopNativeDetection()");
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                stopNativeDetection();
            }
        }, 0L);
    }

    /**
     * Does nothing before onCreate has built the handler; a delay of zero or less sends at once,
     * and MessageHandler ignores polls within 60 s of the last one.
     */
    public static void queueCommandPoll(long delay) {

        if (instance == null || instance.messageHandler == null)
            return;

        logDebug("queueCommandPoll(): delay:" + delay);

        Message msg = instance.messageHandler.obtainMessage(MSG_POLL_COMMAND_URL);

        if (delay > 0) instance.messageHandler.sendMessageDelayed(msg, delay);
        else instance.messageHandler.sendMessage(msg);
    }

    /**
     * Generic form of queueCommandPoll for any message code; codes other than the three known ones
     * are logged by number.
     */
    public static void queueMsg(int msg, long delay) {

        if (instance == null || instance.messageHandler == null)
            return;

        logDebug("queueMsg(" + instance.messageHandler.getMessageName(msg) + "): delay:" + delay);

        Message out = instance.messageHandler.obtainMessage(msg);

        if (delay > 0)
            instance.messageHandler.sendMessageDelayed(out, delay);
        else
            instance.messageHandler.sendMessage(out);
    }

    /**
     * Wraps the runnable in an MSG_EXECUTE_RUNNABLE message so it runs on handlerThread in queue
     * order; before onCreate the runnable is dropped without being run.
     */
    public static void queueRunnable(final Runnable runnable, long delay) {

        if (instance == null || instance.messageHandler == null)
            return;

        logDebug("queueRunnable(): " + runnable.hashCode() + " delay:" + delay);

        Message msg = instance.messageHandler.obtainMessage(MSG_EXECUTE_RUNNABLE, runnable);

        if (delay > 0) instance.messageHandler.sendMessageDelayed(msg, delay);
        else instance.messageHandler.sendMessage(msg);
    }

    /**
     * Acts only while AUTHENTICATING or NOT_RUNNING; a RUNNING session is left alone.
     */
    public void cancelLoginAttempt() {

        logDebug("cancelLoginAttempt()");

        logDebug("\tcloudState=" + detectionState.cloudState);

        if (detectionState.cloudState == ZCloudState.AUTHENTICATING
                || detectionState.cloudState == ZCloudState.NOT_RUNNING) {

            loginHandler.cancel();

            loginHandler.reset();

            updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);

            setCommunicationChannel("");

            queueSetForeground(false);
        }
    }

    /**
     * Returns "" when no channel has been stored.
     */
    public String getCurrentCommunicationChannel() {
        return getPrefs().getString(PREF_COMMUNICATION_CHANNEL, "");
    }

    /**
     * Returns the current state object; updates replace it here rather than change it.
     */
    public DetectionState getDetectionState() {
        return detectionState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        ZLog.d("Service bound", "boundTo", this);
        return binder;
    }

    /**
     * instance is set early, but static queue calls stay no-ops until messageHandler is built
     * below. processConfig runs before LoginHandler is created so restriction values feed its
     * setters.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        logDebug("onCreate()");

        ZipsStatistics.logEvent("Detection Service created");

        instance = this;

        ZDetectionInternal.init(getApplicationContext());

        if (!ConfigController.hasLicense())
            processConfig();

        loginHandler = new LoginHandler(new EventHelper().fromContext(getApplicationContext()), loginListener, getApplicationContext());

        loginHandler.setAppId(ConfigController.appId);

        loginHandler.setTenantId(ConfigController.tenantId);

        loginHandler.setAcceptors(getReleaseAcceptor(), getStagingAcceptor(),
                getDevelopmentAcceptor(), readDebugCommChannel(), ConfigController.acceptor);

        // A single background thread, so all queued engine, foreground and scan work is
        // serialized.
        handlerThread = new HandlerThread("ZcloudRunnerService: HandlerThread");
        handlerThread.start();

        messageHandler = new MessageHandler(handlerThread.getLooper());

        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        IntentFilter networkConnectivityFilter = new IntentFilter();
        networkConnectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkConnectivityFilter.addAction("android.intent.action.PROXY_CHANGE");
        networkConnectivityFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");

        networkConnectivityFilter.addAction("android.intent.action.USER_PRESENT"); //Captures when the user unlocks their phone

        registerReceiver(vulnTestReceiver, networkConnectivityFilter);

        //let's listen to the managed config from MDM
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Changes to managed restrictions go to restrictionsReceiver, which may restart login.
            IntentFilter restrictionsFilter =
                    new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            registerReceiver(restrictionsReceiver, restrictionsFilter);
        }

    }

    /**
     * All unregistering shares one try, so a failure on the first call skips the rest. The stop is
     * queued before quitSafely, which still handles messages already due, so the engine stop runs
     * while delayed messages such as a pending scan check are dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        logDebug("ZCLOUD RUNNER SERVICE onDestroy");

        try {
            unregisterReceiver(localeReceiver);
            unregisterReceiver(vulnTestReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                unregisterReceiver(restrictionsReceiver);
        } catch (Exception e) {
            logDebug(e.toString());
        }

        new VulnTestRunner(getApplicationContext()).cleanup();

        loginHandler.shutdown();

        queueStopNativeDetection();

        handlerThread.quitSafely();

        loginHandler.destroy();
    }

    /**
     * Starts a login only while cloudState is NOT_RUNNING; auto-login takes the normal path,
     * otherwise a stored token is reused. The service is sticky only when the configuration asks
     * for foreground mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        logDebug("onStartCommand() detectionState=" + detectionState);

        if (detectionState != null && detectionState.cloudState == ZCloudState.NOT_RUNNING) {

            if (ZDetectionInternal.getConfiguration().attemptAutoLogin(this)) {

                //If Auto Login is Enabled by client authors, and
                // this is the first time the service has been
                // started, then Log in.

                logDebug("\tAutoLogin is enabled and this device as not logged in yet. Queue the auto-login path.");

                // Queue up the normal login path.
                queueNormalLoginPath();

            } else if (readAuthToken() != null) {

                //If Auto Login is NOT Enabled by client authors, then
                // use the existing auth token from a previous run if its present.

                logDebug("\tWe have a token from previous login, using it to attempt a login.");

                loginHandler.loginWithAuthToken(readAuthToken());
            }
        }

        return ZDetectionInternal.getConfiguration().shouldRunForeground(getApplicationContext())
                ? START_STICKY
                : START_NOT_STICKY;
    }

    /**
     * Ignored while RUNNING; otherwise previous login data is cleared before the activation login
     * so old values don't mix in.
     */
    public void queueActivationToken(String activationToken, String appId) {

        logDebug("queueActivationToken()");

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            loginHandler.reset();

            loginHandler.clearLoginData();

            loginHandler.loginWithActivationToken(appId, activationToken);
        }
    }

    public void queueForgotPasswordLoginPath(String loginName) {

        if (detectionState.cloudState != ZCloudState.RUNNING)
            loginHandler.loginWithForgotPassword(loginName);
    }

    public void queueGoodLoginPath(String loginName) {

        logDebug("queueGoodLoginPath()");

        if (detectionState.cloudState != ZCloudState.RUNNING)
            loginHandler.loginWithGood(loginName);
    }

    /**
     * The same passw value is saved as uuid and set as appId before the login call.
     */
    public void queueInTuneLoginPath(String loginName, String passw, String guid) {

        logDebug("queueInTuneLoginPath()");

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            EventHelper.saveUuid(this, passw);
            loginHandler.clearLoginData();
            loginHandler.setAppId(passw);
            loginHandler.loginWithInTune(loginName, passw, guid);
        }
    }

    public void queueManualLoginPath(String loginName, String password, String zcloudAppKey) {

        logDebug("queueManualLoginPath()");

        if (detectionState.cloudState != ZCloudState.RUNNING)
            loginHandler.loginManually(loginName, password, zcloudAppKey);
    }

    /**
     * Refreshes config and loginHandler settings, then picks a method. A forced config or a
     * missing or empty token means config credentials if present, else device login; otherwise
     * token login. Example: after restrictionsReceiver stores "", the token branch is skipped.
     */
    public void queueNormalLoginPath() {

        logDebug("queueNormalLoginPath() cloudState=" + detectionState.cloudState);

        if (detectionState.cloudState != ZCloudState.RUNNING) {

            if (!ConfigController.hasLicense())
                processConfig();

            loginHandler.setAppId(ConfigController.appId);

            loginHandler.setTenantId(ConfigController.tenantId);

            loginHandler.setAcceptors(getReleaseAcceptor(), getStagingAcceptor(),
                    getDevelopmentAcceptor(), readDebugCommChannel(), ConfigController.acceptor);

            String authToken = readAuthToken();

            if (ConfigController.isForce() || TextUtils.isEmpty(authToken)) {

                if (ConfigController.hasLogin()) {

                    logDebug("\tAttempt config login.");

                    loginHandler.loginWithConfig(ConfigController.userName,
                            ConfigController.password,
                            ConfigController.activationId);

                } else {
                    logDebug("\tAttempt device has login.");
                    loginHandler.loginWithDevice();
                }

                return;
            }

            logDebug("\tAttempt auth token login.");

            loginHandler.loginWithAuthToken(readAuthToken());
        }
    }

    public void queuePingLoginPath(String loginName,
                                   String passw,
                                   String zcloudSessionId,
                                   String appSupportUrl,
                                   String commChannel,
                                   String guid) {

        logDebug("queuePingLoginPath()");

        if (detectionState.cloudState != ZCloudState.RUNNING)
            loginHandler.loginWithPing(loginName, passw, zcloudSessionId, appSupportUrl, commChannel, guid);
    }

    /**
     * The state is read when the runnable executes, not when queued. With foreground true but
     * cloud NOT_RUNNING and engine NOT_DETECTING, nothing changes.
     */
    public void queueSetForeground(final boolean foreground) {

        logDebug("queueSetForeground(" + foreground + ")");

        queueRunnable(new GuardedRunnable(new Action() {
            @Override
            public void execute() {
                if (foreground) {
                    if (detectionState.cloudState == ZCloudState.RUNNING || detectionState.engineState == ZEngineState.DETECTING) {
                        ZcloudRunnerService.this.startForeground(R.id.zdetection_notification_id,
                                ZDetectionInternal.getConfiguration().createZipsRunningNotification(ZcloudRunnerService.this));
                    } else if (detectionState.cloudState == ZCloudState.AUTHENTICATING) {
                        ZcloudRunnerService.this.startForeground(R.id.zdetection_notification_id,
                                ZDetectionInternal.getConfiguration().createZipsInitializingNotification(ZcloudRunnerService.this));
                    }
                } else {
                    ZcloudRunnerService.this.stopForeground(true);
                }
            }
        }), 0L);
    }

    public void queueSoftbankLogin(String softbankDeviceId) {

        logDebug("queueSoftbankLogin()");

        if (detectionState.cloudState != ZCloudState.RUNNING)
            loginHandler.loginWithSoftbank(softbankDeviceId);
    }

    /**
     * GuardedRunnable means an exception during start is logged and followed by
     * stopNativeDetection.
     */
    public void queueStartNativeDetection() {

        logDebug("queueStartNativeDetection()");

        queueRunnable(new GuardedRunnable(new Action() {
            @Override
            public void execute() {
                startNativeDetection();
            }
        }), 0L);
    }

    /**
     * Written with apply, so the write happens asynchronously; readers in this process see the new
     * value at once.
     */
    public void setAuthToken(String authToken) {
        getPrefs().edit().putString(PREF_AUTH_TOKEN, authToken).apply();
    }

    public void setCommunicationChannel(String communicationChannel) {
        logDebug("setCommunicationChannel: " + communicationChannel);
        loginHandler.setCommunicationChannel(communicationChannel);
    }

    /**
     * Shorthand with no message; null arguments keep the current values.
     */
    public void updateDetectionState(ZCloudState newCloudState, ZEngineState newEngineState, ZErrorState newErrorState) {
        updateDetectionState(newCloudState, newEngineState, newErrorState, null);
    }

    /**
     * Null arguments keep current values. Example: (RUNNING, DETECTING, NO_ERROR) updated with
     * (NOT_RUNNING, null, CONNECTION_ERROR) becomes (NOT_RUNNING, DETECTING, CONNECTION_ERROR).
     * Engine changes set start or stop stats, and a start runs processDetectionStart inside the
     * lock.
     */
    public void updateDetectionState(ZCloudState newCloudState, ZEngineState newEngineState, ZErrorState newErrorState, String message) {

        synchronized (this) {

            logDebug("updateDetectionState: " + newCloudState + "," + newEngineState + "," + newErrorState);

            if (newCloudState == null)
                newCloudState = detectionState.cloudState;

            if (newEngineState == null)
                newEngineState = detectionState.engineState;

            if (newErrorState == null)
                newErrorState = detectionState.errorState;

            //If there's a transition from started from not started... set the date.
            if (detectionState.engineState == ZEngineState.NOT_DETECTING && newEngineState == ZEngineState.DETECTING) {
                ZipsStatistics.setStat("STAT_DETECTION_START", System.currentTimeMillis());
                ZipsStatistics.logEvent("Engine DETECTING");
                processDetectionStart();
            } else if (detectionState.engineState == ZEngineState.DETECTING && newEngineState == ZEngineState.NOT_DETECTING) {
                ZipsStatistics.setStat("STAT_DETECTION_STOP", System.currentTimeMillis());
                ZipsStatistics.logEvent("Engine STOPPED");
            }

            DetectionState newDetectionState = new DetectionState(newCloudState, newEngineState, newErrorState, message);

            logDebug("updateDetectionState: " + newDetectionState);

            // Change reporting happens only when the new state differs, but the field is replaced
            // either way.
            if (!detectionState.equals(newDetectionState))
                ZDetectionInternal.updateDetectionState(detectionState, newDetectionState);

            detectionState = newDetectionState;
        }
    }

    /**
     * lastPollTime starts at 0, so the first poll after creation always goes through.
     */
    private class MessageHandler extends Handler {

        private long lastPollTime = 0;

        MessageHandler(Looper looper) {
            super(looper);
        }

        private String getMessageName(int msg) {
            switch (msg) {

                case MSG_CHECK_SCAN_STATUS:
                    return "MSG_CHECK_SCAN_STATUS";

                case MSG_EXECUTE_RUNNABLE:
                    return "MSG_EXECUTE_RUNNABLE";

                case MSG_POLL_COMMAND_URL:
                    return "MSG_POLL_COMMAND_URL";

                default:
                    return Integer.toString(msg);
            }
        }

        public void postMessage(int msgType, long delay) {
            Message msg = obtainMessage(msgType);
            if (delay > 0L) {
                sendMessageDelayed(msg, delay);
            }
            else {
                sendMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {

            logDebug("handleMessage(" + getMessageName(msg.what) + ")");

            if (msg.what == MSG_POLL_COMMAND_URL) {

                // Example: last poll 45,000 ms ago, so this message is skipped and not
                // rescheduled.
                long sinceLastPoll = System.currentTimeMillis() - lastPollTime;

                if (sinceLastPoll > 60000) {

                    String commandUrl = TRMHelper.INSTANCE.getCommandsUrl();

                    logDebug("\tQuery command url: " + commandUrl);

                    PushRegistrar.queryCommands(commandUrl);

                    lastPollTime = System.currentTimeMillis();

                } else {

                    logDebug("\tBypassing this message. Try to query too quickly. Last poll " + sinceLastPoll + " millis ago.");

                }

            } else if (msg.what == MSG_EXECUTE_RUNNABLE) {

                // obj is the runnable that queueRunnable put into the message.
                Runnable runnable = (Runnable) msg.obj;

                logDebug("\tExecuting runnable: " + runnable.hashCode());

                runnable.run();

            } else if (msg.what == MSG_CHECK_SCAN_STATUS) {

                logDebug("\tChecking SCAN status");

                long malwareScanLast = ZipsStatistics.getLStat("STAT_MALWARE_DATE");

                long malwareScanStart = ZipsStatistics.getLStat("STAT_MALWARE_START");

                logDebug("\tMalware date=" + malwareScanLast);

                logDebug("\tMalware start=" + malwareScanStart);

                // A scan starts only if none has finished or started: either no whitelist was ever
                // downloaded but a ZBLB download date exists, or both whitelist and TRM download
                // dates exist.
                if (malwareScanLast <= 0 && malwareScanStart <= 0) {

                    logDebug("\tWhitelist date=" + ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE"));
                    logDebug("\tZBLB date=" + ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE"));

                    if (ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE") == 0
                            && ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE") > 0) {

                        logDebug("\tNever got a whitelist, but we have a malware DB already. Kick off scan now.");

                        ZDetectionInternal.startMalwareScanAsync(ZDetectionInternal.getAppContext());

                    } else if (ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE") > 0
                            && ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") > 0) {

                        logDebug("\tHave whitelist. Have TRM. Have not scanned yet for some reason. Kick off scan now.");

                        ZDetectionInternal.startMalwareScanAsync(ZDetectionInternal.getAppContext());
                    }

                }

            }
        }
    }

    /**
     * A unit of work wrapped by GuardedRunnable so its exceptions are caught.
     */
    private interface Action {
        void execute();
    }

    /**
     * Catches any exception from the action, logs it and stops native detection, so the error
     * never reaches the handler thread's looper.
     */
    private class GuardedRunnable implements Runnable {

        private Action action;

        GuardedRunnable(Action action) {
            this.action = action;
        }

        @Override
        public final void run() {
            try {
                action.execute();
            } catch (Exception e) {
                ZLog.errorException("Error in ZCloudRunnerService", e);
                stopNativeDetection();
            }
        }
    }

    /**
     * Posts the notification again under the same id so its text is rebuilt for the new locale;
     * only cloudState picks the notification here, while queueSetForeground also checks the engine
     * state.
     */
    private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logDebug("Locale Changed: update notifications");
            logDebug("\tDetectionState: " + String.valueOf(detectionState));
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            DetectionConfiguration configuration = ZDetectionInternal.getConfiguration();

            if (configuration != null && manager != null && detectionState != null
                    && configuration.shouldRunForeground(ZcloudRunnerService.this)) {

                if (detectionState.cloudState == ZCloudState.RUNNING)
                    manager.notify(R.id.zdetection_notification_id, ZDetectionInternal.getConfiguration().createZipsRunningNotification(ZcloudRunnerService.this));
                else if (detectionState.cloudState == ZCloudState.AUTHENTICATING)
                    manager.notify(R.id.zdetection_notification_id, ZDetectionInternal.getConfiguration().createZipsInitializingNotification(ZcloudRunnerService.this));
            }
        }
    };
}
