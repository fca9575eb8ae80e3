/*
 * Logs in to the cloud through the engine. Each login method wraps one engine call in a closure
 * and passes it to attempt, which remembers it as the last attempt and submits it to a
 * single-thread scheduled executor. Attempts therefore run one after another, and retry can
 * schedule the last one again after 30 seconds. runAttempt reads the channel at run time, sets the
 * channel and tenant on the engine, parses the status at the start of the answer and calls the
 * matching listener method on the executor thread. loginStart measures one login across retries
 * until reset clears it.
 */
package com.prinevia.zdetection.service;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.config.Version;
import com.prinevia.zdetection.internal.internalevent.EventHelper;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Logs in to the cloud console through the engine, one attempt at a time on a thread of its own,
 * and reports the outcome to its listener. The engine answers each login with a status code,
 * optionally followed by ":" and the auth token: 0 logged in, 1 connection error, 2 authentication
 * failed, 3 licence refused or expired, 4 password reset sent.
 */
public class LoginHandler {

    public enum LoginMethod {
        AUTO_HASH, AUTH_TOKEN, CONFIG, ACTIVATION_TOKEN, MANUAL, FORGOT_PASSWORD, GOOD, IN_TUNE, PING, SOFTBANK
    }

    public interface LoginListener {
        void onPasswordReset();

        void onConnectionError(LoginMethod method);

        void onConnectionAttempt(LoginMethod method, String destination);

        void onLoginSuccess(LoginMethod method, String authToken, String softbankDeviceId);

        void onException(Exception e);

        void onAuthFailed(LoginMethod method);

        void onLicenseExpired(LoginMethod method);
    }

    private interface EngineLogin {
        String call();
    }

    /**
     * These are the status numbers at the start of an engine answer; CONNECTION_ERROR and any
     * unlisted number both go to onConnectionError.
     */
    static final int OK = 0;
    static final int CONNECTION_ERROR = 1;
    static final int AUTH_FAILED = 2;
    static final int LICENSE_REFUSED = 3;
    static final int PASSWORD_RESET = 4;

    private static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(30);

    private final EventHelper identity;
    private final LoginListener listener;
    private final Context context;
    /**
     * One thread, so two submitted attempts never overlap and run in submission order.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private String appId;
    private String tenantId;
    /**
     * Slots as setAcceptors fills them: 0 release, 1 staging, 2 development, 3 debug channel, 4
     * configured. All are null until set.
     */
    private String[] acceptors = new String[5];
    /**
     * 0 means no login has started since the last reset.
     */
    private long loginStart;
    /**
     * Only the most recently submitted or scheduled attempt; cancel reaches no other.
     */
    private Future<?> pending;
    private Runnable lastAttempt;

    public LoginHandler(EventHelper identity, LoginListener listener, Context context) {
        this.identity = identity;
        this.listener = listener;
        this.context = context;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUuid() {
        return identity.uuid;
    }

    /**
     * The acceptor logins go to: the configured one, else the debug channel, else the release
     * acceptor (staging or development in a non-release build).
     */
    public String getDefaultChannel() {
        // For example, with an empty configured slot and an empty debug slot, a release build gets
        // slot 0, and a non-release build gets slot 1 if it is non-empty, else slot 0.
        String configured = acceptors[4];
        if (!TextUtils.isEmpty(configured)) {
            return configured;
        }
        if (!TextUtils.isEmpty(acceptors[3])) {
            return acceptors[3];
        }
        return Version.IS_RELEASE_VER || TextUtils.isEmpty(acceptors[1]) ? acceptors[0] : acceptors[1];
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAcceptors(String release, String staging, String development, String debugChannel, String configured) {
        acceptors = new String[]{release, staging, development, debugChannel, configured};
    }

    /**
     * Kept in the "zcloud" preferences, where the service reads the current channel, and given to
     * the engine.
     */
    public void setCommunicationChannel(String channel) {
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().putString("COMMUNICATION_CHANNEL", channel).apply();
        // Writes the preference asynchronously with apply, then sets the channel on the engine.
        Zcloud.setCommunicationChannel(channel);
    }

    public long getLoginDuration() {
        // Measured from the first attempt since the last reset, or 0 if no attempt has started.
        return loginStart == 0 ? 0 : System.currentTimeMillis() - loginStart;
    }

    public synchronized void cancel() {
        if (pending != null) {
            // With false, an attempt that is already running is not interrupted; only one that has
            // not started yet is stopped.
            pending.cancel(false);
            pending = null;
        }
    }

    /**
     * Ends the current login: the next attempt starts a new login duration.
     */
    public synchronized void reset() {
        // The next attempt restarts the duration, and retry does nothing until a new attempt is
        // made.
        loginStart = 0;
        lastAttempt = null;
    }

    /**
     * Runs the last attempt again after a pause.
     */
    public synchronized void retry() {
        // Replaces pending, so a later cancel stops this scheduled retry.
        if (lastAttempt != null) {
            pending = executor.schedule(lastAttempt, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    public void clearLoginData() {
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().remove("login").apply();
        appId = null;
    }

    public void shutdown() {
        // Keeps the executor usable; destroy stops it for good, after which attempt and retry
        // throw RejectedExecutionException.
        cancel();
    }

    public void destroy() {
        executor.shutdownNow();
    }

    public void loginWithAuthToken(final String token) {
        // the token goes as the password of an empty user name
        attempt(LoginMethod.AUTH_TOKEN, new EngineLogin() {
            public String call() {
                return Zcloud.login("", token);
            }
        });
    }

    public void loginWithActivationToken(String appId, final String token) {
        setAppId(appId);
        attempt(LoginMethod.ACTIVATION_TOKEN, new EngineLogin() {
            public String call() {
                return Zcloud.loginWithActivationId(token);
            }
        });
    }

    public void loginWithForgotPassword(final String loginName) {
        attempt(LoginMethod.FORGOT_PASSWORD, new EngineLogin() {
            public String call() {
                // The numeric result is turned into a string so it goes through the same status
                // parsing; 4 reports the reset.
                return String.valueOf(Zcloud.resetPassword(loginName));
            }
        });
    }

    public void loginWithGood(final String email) {
        attempt(LoginMethod.GOOD, new EngineLogin() {
            public String call() {
                return Zcloud.loginForGood(email);
            }
        });
    }

    public void loginWithInTune(final String userName, final String password, String deviceGuid) {
        attempt(LoginMethod.IN_TUNE, new EngineLogin() {
            public String call() {
                return Zcloud.loginWithInTune(userName, password);
            }
        });
    }

    public void loginManually(final String email, final String password, String appKey) {
        if (!TextUtils.isEmpty(appKey)) {
            setAppId(appKey);
        }
        attempt(LoginMethod.MANUAL, new EngineLogin() {
            public String call() {
                return Zcloud.login(email, password);
            }
        });
    }

    public void loginWithConfig(final String userName, final String password, final String activationId) {
        attempt(LoginMethod.CONFIG, new EngineLogin() {
            public String call() {
                return TextUtils.isEmpty(activationId)
                        ? Zcloud.login(userName, password)
                        : Zcloud.loginWithIam(userName, password, getUuid(), activationId);
            }
        });
    }

    /**
     * The device logs in with the app's licence.
     */
    public void loginWithDevice() {
        attempt(LoginMethod.AUTO_HASH, new EngineLogin() {
            public String call() {
                // The licence result is turned into a string for the same parsing.
                return String.valueOf(Zcloud.login(ConfigController.getLicenseText()));
            }
        });
    }

    public void loginWithPing(final String email, final String password, String sessionId, String supportUrl, final String commChannel, String guid) {
        if (!TextUtils.isEmpty(commChannel)) {
            // Put in the configured slot, so getDefaultChannel chooses it for this login and for
            // later ones.
            acceptors[4] = commChannel;
        }
        attempt(LoginMethod.PING, new EngineLogin() {
            public String call() {
                return Zcloud.login(email, password);
            }
        });
    }

    public void loginWithSoftbank(final String serial) {
        attempt(LoginMethod.SOFTBANK, new EngineLogin() {
            public String call() {
                // On success, the listener gets this uuid as the device id.
                return Zcloud.loginWithSoftbank(serial, "", getUuid(), "");
            }
        });
    }

    private synchronized void attempt(final LoginMethod method, final EngineLogin login) {
        // Only the first attempt since reset sets the start time; retries and further attempts
        // keep it.
        if (loginStart == 0) {
            loginStart = System.currentTimeMillis();
        }
        // Wrapped in a Runnable so retry can schedule the same login again.
        lastAttempt = new Runnable() {
            @Override
            public void run() {
                runAttempt(method, login);
            }
        };
        pending = executor.submit(lastAttempt);
    }

    private void runAttempt(LoginMethod method, EngineLogin login) {
        // Read when the attempt runs, not when it is queued, so a setAcceptors call in between
        // takes effect.
        String channel = getDefaultChannel();
        listener.onConnectionAttempt(method, channel);
        try {
            // A null or empty channel is passed as "".
            Zcloud.setCommunicationChannel(TextUtils.isEmpty(channel) ? "" : channel);
            if (!TextUtils.isEmpty(tenantId)) {
                Zcloud.setTenantId(tenantId);
            }
            String answer = login.call();
            int sep = answer == null ? -1 : answer.indexOf(':');
            // For example, "0:abc" gives sep 1, status 0 and token "abc"; "2" gives sep -1 and
            // status 2; null gives CONNECTION_ERROR; a non-numeric prefix throws
            // NumberFormatException, which ends in onException.
            int status = answer == null ? CONNECTION_ERROR : Integer.parseInt(sep < 0 ? answer : answer.substring(0, sep));
            ZLog.i("LoginHandler: engine answered", "method", method, "status", status);
            switch (status) {
                case OK:
                    // An answer "0" with no colon gives an empty token.
                    listener.onLoginSuccess(method, sep < 0 ? "" : answer.substring(sep + 1),
                            method == LoginMethod.SOFTBANK ? getUuid() : null);
                    break;
                case AUTH_FAILED:
                    listener.onAuthFailed(method);
                    break;
                case LICENSE_REFUSED:
                    listener.onLicenseExpired(method);
                    break;
                case PASSWORD_RESET:
                    listener.onPasswordReset();
                    break;
                default:
                    listener.onConnectionError(method);
            }
        } catch (Exception e) {
            // Also receives exceptions thrown by the listener's own callbacks above, since they
            // run inside this try.
            listener.onException(e);
        }
    }
}
