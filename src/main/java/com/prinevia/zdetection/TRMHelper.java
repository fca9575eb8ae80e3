/*
 * Keeps per-threat display texts and severities in memory, keyed by threat_type number. It saves
 * them as an encrypted JSON array in the app-private file trm.dat, and saves knoxLicenseKey and
 * commandsUrl, encrypted, in shared preferences. Each public getter calls ensureLoaded() first,
 * and only while the map is empty does it read the file and then give every threat_type constant
 * an entry and a severity. updateTRM() merges a server update into the map under the same lock and
 * then writes everything back on a background thread. Text lookups pick the entry for the device's
 * default language, and a set of HIDDEN threat ids is kept alongside the map.
 */
package com.prinevia.zdetection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.mapping.ThreatSeverityMapper;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton class to fetch TRM configuration from a local in-memory map, or disk, in case the application was fully closed and reopened.
 * <p>
 *     This maintains a single large map of threat types, and which language code should be used
 *     to display these texts and button labels.
 * </p>
 *
 * This class stores and serializes its own objects in its own file -- trm.dat
 */
public class TRMHelper {

    /** The default instance used to interact with the helper */
    public static final TRMHelper INSTANCE = new TRMHelper();

    /**
     * Prefixes every message with the class tag so these lines can be told apart in the shared
     * log.
     */
    private static void log(String msg) {
        ZLog.i("TRMHelper: " + msg);
    }

    /**
     * The constructor is private, so INSTANCE is the only instance this code creates.
     */
    private TRMHelper() {
    }

    /**
     * Monitor held by the loading, lookup, update and save code while they touch threatEntries and
     * hiddenThreatIds.
     */
    private final Object lock = new Object();
    /**
     * Stays empty until it is restored from preferences in loadTrmFromFile() or set by
     * updateTRM().
     */
    private String knoxLicenseKey = "";
    private String commandsUrl = "";
    /**
     * An empty map is the signal ensureLoaded() uses to start loading. loadTrmFromFile() replaces
     * this object with a fresh SparseArray before reading the file.
     */
    private SparseArray<ThreatEntry> threatEntries = new SparseArray<>();
    /**
     * Derived from severities. loadDefaultTrm() rebuilds it from scratch, while loadTrmFromFile()
     * and updateTRM() adjust it one entry at a time.
     */
    private HashSet<Integer>hiddenThreatIds = new HashSet<>();

    /**
     * Does not call ensureLoaded(), so the value stays empty until a load or an update has run.
     */
    public String getKnoxLicenseKey() {
        return knoxLicenseKey;
    }

    public String getCommandsUrl() {
        return commandsUrl;
    }



    /**
     * One language's text, link and button label for a threat. It is stored in
     * ThreatEntry.languageMap under languageCode and round-tripped through JSON in trm.dat.
     */
    public static final class LocalizedThreatText {
        public final String languageCode;
        public final String text;
        public final String moreInfoLink;
        public final String buttonLabel;

        public LocalizedThreatText(String languageCode, String text, String moreInfoLink, String buttonLabel) {
            this.languageCode = languageCode;
            this.text = text;
            this.moreInfoLink = moreInfoLink;
            this.buttonLabel = buttonLabel;
        }


        /**
         * langCode is required, and getString throws JSONException if it is absent, which makes
         * the whole file load fail. The other three fields fall back to an empty string through
         * optString.
         */
        static LocalizedThreatText fromJson(JSONObject json) throws JSONException {
            return new LocalizedThreatText(
                    json.getString("langCode"),
                    json.optString("localizedText"),
                    json.optString("moreInfoLink"),
                    json.optString("localizedButtonLabel")
            );
        }

        /**
         * Writes the same keys fromJson reads, so a saved entry reads back unchanged. A null field
         * makes put drop its key, and fromJson then reads that field as an empty string.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("langCode", languageCode);
            json.put("localizedText", text);
            json.put("moreInfoLink", moreInfoLink);
            json.put("localizedButtonLabel", buttonLabel);
            return json;
        }
    }


    /**
     * One threat's record: its threat_type number, an optional severity, and its texts keyed by
     * lowercase language code.
     */
    static final class ThreatEntry {
        final int threatType;

        // null isn't a legal ThreatSeverity value; so we are using null to indicate 'lazy-load' default severity mode.
        ThreatSeverity severity = null;
        /**
         * A repeated language code overwrites the earlier text, so each language has at most one
         * text per threat.
         */
        final Map<String, LocalizedThreatText> languageMap = new HashMap<>();

        ThreatEntry(int threatType) {
            this.threatType = threatType;
        }

        /**
         * Rebuilds an entry from one trm.dat record. An unknown severity name makes valueOf throw
         * IllegalArgumentException, which loadTrmFromFile() handles like any other read failure.
         */
        static ThreatEntry fromJson(JSONObject json) throws JSONException {
            ThreatEntry out = new ThreatEntry(
                    json.getInt("threatType"));

            // A missing threatSeverity key gives null, so the severity is decided later by
            // loadDefaultTrm() or getSeverityForThreat().
            out.severity = json.has("threatSeverity") ?
                    ThreatSeverity.valueOf(json.getString("threatSeverity")) :
                    null;
            // langMap is required, and getJSONArray throws if it is missing.
            JSONArray jsonLangMap = json.getJSONArray("langMap");

            for (int i = 0; i < jsonLangMap.length(); i++) {
                LocalizedThreatText text =
                        LocalizedThreatText.fromJson(
                                jsonLangMap.getJSONObject(i)
                        );
                // A later record with the same langCode replaces an earlier one.
                out.languageMap.put(text.languageCode, text);
            }
            return out;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("threatType", threatType);
            // A null severity makes JSONObject.put remove the key, so the saved record has no
            // threatSeverity field and fromJson restores null.
            json.put("threatSeverity", severity == null ? null : severity.name());

            JSONArray jsonLangMap = new JSONArray();
            // HashMap iteration order is unspecified, which does not matter because fromJson keys
            // the texts by langCode again.
            for (LocalizedThreatText text : languageMap.values())
                jsonLangMap.put(
                        text.toJson());
            json.put("langMap", jsonLangMap);
            return json;
        }

    }

    /**
     * Built-in fallback severity for each threat_type, used when neither the file nor an update
     * set one. Any constant not listed falls to default and gets HIDDEN. Example: ARP_MITM maps to
     * CRITICAL and is never hidden by default, while UDP_SCAN maps to HIDDEN, so loadDefaultTrm()
     * puts its number in hiddenThreatIds.
     */
    private ThreatSeverity defaultSeverity(ZipsZcloud.threat_type threat) {
        switch (threat) {
            case TCP_SCAN:
                return ThreatSeverity.IMPORTANT;
            case UDP_SCAN:
                return ThreatSeverity.HIDDEN;
            case IP_SCAN:
                return ThreatSeverity.LOW;
            case TCP_SCAN6:
                return ThreatSeverity.IMPORTANT;
            case UDP_SCAN6:
                return ThreatSeverity.HIDDEN;
            case IP_SCAN6:
                return ThreatSeverity.LOW;
            case ARP_SCAN:
                return ThreatSeverity.LOW;
            case ARP_MITM:
                return ThreatSeverity.CRITICAL;
            case ICMP_REDIR_MITM:
                return ThreatSeverity.CRITICAL;
            case SYN_SCAN:
                return ThreatSeverity.HIDDEN;
            case ACCESS_POINT_CHANGE:
                return ThreatSeverity.HIDDEN;
            case EMAIL_SUSPECTED:
                return ThreatSeverity.IMPORTANT;
            case FILE_SUSPECTED:
                return ThreatSeverity.IMPORTANT;
            case MALICIOUS_WEBSITE:
                return ThreatSeverity.LOW;
            case MALICIOUS_WEBSITE_OPENED:
                return ThreatSeverity.CRITICAL;
            case ACCESSED_BLOCKED_DOMAIN:
                return ThreatSeverity.CRITICAL;
            case ABNORMAL_PROCESS_ACTIVITY:
                return ThreatSeverity.IMPORTANT;
            case RUNNING_AS_ROOT:
                return ThreatSeverity.CRITICAL;
            case APK_SUSPECTED:
                return ThreatSeverity.CRITICAL;
            case SSL_STRIP:
                return ThreatSeverity.CRITICAL;
            case GATEWAY_CHANGE:
                return ThreatSeverity.LOW;
            case PROXY_CHANGE:
                return ThreatSeverity.LOW;
            case DNS_CHANGE:
                return ThreatSeverity.LOW;
            case FILES_SYSTEM_CHANGED:
                return ThreatSeverity.CRITICAL;
            case SUSPICIOUS_PROFILE:
                return ThreatSeverity.HIDDEN;
            case UNTRUSTED_PROFILE:
                return ThreatSeverity.HIDDEN;
            case UNKNOWN_SOURCES_ON:
                return ThreatSeverity.IMPORTANT;
            case SUSPICIOUS_SMS:
                return ThreatSeverity.HIDDEN;
            case SUSPICIOUS_CELLULAR_TOWER_CHANGE:
                return ThreatSeverity.CRITICAL;
            case BENEVOLENT_PENTESTING_APP:
                return ThreatSeverity.HIDDEN;
            case SMS_CONFIG_CHANGED:
                return ThreatSeverity.IMPORTANT;
            case ROGUE_CELLULAR_TOWER_MITM:
                return ThreatSeverity.CRITICAL;
            case APPLICATION_CLOSED_BY_USER:
                return ThreatSeverity.CRITICAL;
            case TRAFFIC_TAMPERING:
                return ThreatSeverity.CRITICAL;
            case SYSTEM_TAMPERING:
                return ThreatSeverity.CRITICAL;
            case SSL_MITM:
                return ThreatSeverity.CRITICAL;
            case NETWORK_HANDOFF:
                return ThreatSeverity.LOW;
            case STAGEFRIGHT_EXPLOIT:
                return ThreatSeverity.CRITICAL;
            case STAGEFRIGHT_ANOMALY:
                return ThreatSeverity.IMPORTANT;
            case ROGUE_ACCESS_POINT:
                return ThreatSeverity.CRITICAL;
            case ROGUE_ACCESS_POINT_NEARBY:
                return ThreatSeverity.IMPORTANT;
            case DEVICE_ROOTED:
                return ThreatSeverity.CRITICAL;
            case STAGEFRIGHT_VULNERABLE:
                return ThreatSeverity.CRITICAL;
            case VULNERABILITY_MITIGATION:
                return ThreatSeverity.HIDDEN;
            case DAEMON_ANOMALY:
                return ThreatSeverity.HIDDEN;
            case USB_DEBUGGING_ON:
                return ThreatSeverity.IMPORTANT;
            case DEVELOPER_OPTIONS_ON:
                return ThreatSeverity.IMPORTANT;
            case INTERNAL_NETWORK_ACCESS:
                return ThreatSeverity.HIDDEN;
            case PASSCODE_NOT_ENABLED:
                return ThreatSeverity.IMPORTANT;
            case ENCRYPTION_NOT_ENABLED:
                return ThreatSeverity.IMPORTANT;
            case KERNEL_ANOMALY:
                return ThreatSeverity.HIDDEN;
            case TEST_THREAT_DEVICE_COMPROMISED:
                return ThreatSeverity.CRITICAL;
            case TEST_THREAT_ROGUE_SSL:
                return ThreatSeverity.CRITICAL;
            case TEST_THREAT_MALICIOUS_APP:
                return ThreatSeverity.CRITICAL;
            case TEST_THREAT_ROGUE_NETWORK:
                return ThreatSeverity.CRITICAL;
            case ANDROID_NOT_UPDATED:
                return ThreatSeverity.IMPORTANT;
            case VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION:
                return ThreatSeverity.IMPORTANT;
            case SELINUX_DISABLED:
                return ThreatSeverity.HIDDEN;
            case SUSPICIOUS_ROOT_PROCESS:
                return ThreatSeverity.HIDDEN;
            case SUSPICIOUS_NETWORK_CONNECTION:
                return ThreatSeverity.HIDDEN;
            case FINGERPRINT_MISMATCH:
                return ThreatSeverity.HIDDEN;
            case UNSECURED_WIFI_NETWORK:
                return ThreatSeverity.LOW;
            case CAPTIVE_PORTAL:
                return ThreatSeverity.LOW;
            case BLUEBORNE_VULNERABLE:
                return ThreatSeverity.HIDDEN;
            case ZIPS_NOT_RUNNING_ON_CONTAINER:
                return ThreatSeverity.IMPORTANT;
            case DANGERZONE_CONNECTED:
                return ThreatSeverity.IMPORTANT;
            case DANGERZONE_NEARBY:
                return ThreatSeverity.LOW;
            case ANDROID_BASIC_INTEGRITY:
                return ThreatSeverity.IMPORTANT;
            case ANDROID_COMPATIBILITY_TESTING:
                return ThreatSeverity.LOW;
            case SIDELOADED_APP:
                return ThreatSeverity.LOW;
            default:
                return ThreatSeverity.HIDDEN;
        }
    }

    /**
     * Returns the text for the device's default language. It returns null when the threat has no
     * entry or no text in that language; no other language is tried.
     */
    private LocalizedThreatText findLocalizedText(Integer threatId) {
        LocalizedThreatText rc = null;
        synchronized (lock) {
            ThreatEntry threatEntry = threatEntries.get(threatId);
            String lang = null;

            if (threatEntry == null) {
                // threat_type.valueOf is used here only to print a readable name in the log.
                log("\tgetTRMThreatInfoForThreat() No language map available for threat: " + ZipsZcloud.threat_type.valueOf(threatId.intValue()));
            } else {
                // getISO3Language gives a three-letter code; an English locale yields "eng", for
                // example. A text is found only if the update stored the same three-letter code,
                // and the keys were lowercased when stored, matching the lowercasing here.
                lang = Locale.getDefault().getISO3Language().toLowerCase(Locale.US);

                log("\tgetTRMThreatInfoForThreat() defaultLang: " + lang);
                rc = threatEntry.languageMap.get(lang);

                if (rc != null) {
                    // No error
                } else {
                    log("\t\tNo language map available for threat, even though threat exists: " + ZipsZcloud.threat_type.valueOf(threatId.intValue()));
                }
            }
        }

        return rc;
    }

    /**
     * Lazy initialization run by every public getter. Once the map holds anything, including
     * entries from updateTRM(), neither the file load nor the defaults run again.
     */
    private void ensureLoaded() {
        synchronized (lock) {
            // Size zero is the only trigger. A file that is absent or fails to load still leaves
            // every threat_type filled by the defaults that follow.
            if (threatEntries.size() == 0) {
                log("\tinitializeTRM(): Empty MAP. Attempting load from file.");
                // If attempting load from TRM fails
                if (!loadTrmFromFile()) {
                    log("\tNo file TRM - initializing default.");
                }
                // Also after a load, for what the file lacks and for the hidden set.
                loadDefaultTrm();
            } else {
                log("\tTRM is already initialized.");
            }
        }

    }

    /**
     * Very cheap way to read to end of stream.
     */
    private byte[] readAll(InputStream is) throws IOException {
        // Reads in 4096-byte chunks until read() returns -1 at end of stream. The stream is not
        // closed here; the caller's finally block closes it.
        byte[] buf = new byte[4096];

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (true) {
            int rc = is.read(buf);
            if (rc < 0)
                break;
            // Copies only the rc bytes actually read, since the last chunk is usually shorter than
            // the buffer.
            baos.write(buf, 0, rc);
        }

        return baos.toByteArray();
    }

    /**
     * @return a non-null ThreatEntry, which may be empty if there is no record in the file
     */
    private ThreatEntry getOrCreateEntry(Integer threatId) {
        // Used by getSeverityForThreat(). An inserted entry has a null severity and no texts, so
        // the caller falls back to defaultSeverity. Afterwards the map holds an entry for every id
        // ever queried.
        synchronized (lock) {
            ThreatEntry entry = threatEntries.get(threatId);
            if (entry == null) {

                entry = new ThreatEntry(threatId);
                threatEntries.put(threatId, entry);
            }
            return entry;
        }
    }

    /**
     * This method populates this class's state using ZipsZcloud.threat_type
     */
    private void loadDefaultTrm() {
        // Walks every threat_type constant. It creates an empty entry for any number not yet in
        // the map, gives null severities their default, and rebuilds the hidden set from the
        // resulting severities. Severities loaded from the file are kept: if trm.dat stored
        // UDP_SCAN as LOW, it stays LOW and is not hidden, whereas UDP_SCAN with no stored
        // severity becomes HIDDEN.
        synchronized (lock) {
            log("\tinitializeDefaultTRM():");

            if (threatEntries.size() == 0) {
                log("\tLoading the whole default TRM...");
            }

            // Because the set is cleared first and only threat_type constants are visited
            // afterwards, a hidden entry whose number has no constant is left out of the set.
            hiddenThreatIds.clear();

            for (ZipsZcloud.threat_type e : ZipsZcloud.threat_type.values()) {

                ThreatEntry entry = threatEntries.get(e.getNumber());

                if (entry == null) {
                    entry = new ThreatEntry(e.getNumber());
                    threatEntries.put(e.getNumber(), entry);
                }

                if (entry.severity == null)
                    entry.severity = defaultSeverity(e);
                if (entry.severity == ThreatSeverity.HIDDEN) {
                    hiddenThreatIds.add(e.getNumber());
                }

            }
        }
    }

    /**
     * Uses the secret key that ApiCrypto returns for the same key-name argument decrypt() tries
     * first. If encryption throws, the error is logged and the input string is returned as is.
     */
    private String encrypt(final String s) {
        SecretKey keyCrypto = com.prinevia.zdetection.apisecurity.ApiCrypto.getSecretKey(ZDetectionInternal.getAppContext(), "ENCRYPTION_KEY_PLACEHOLDER");
        String encrypted = s;
        try {
            encrypted = com.prinevia.zdetection.apisecurity.ApiCrypto.encrypt(keyCrypto, s);
        } catch (Exception e) {
            log("Error encrypting json:" + e);
        }
        return encrypted;
    }

    /**
     * Tries ApiCrypto with the same key as encrypt(). If that throws, it tries ApiCipher with a
     * key built from two fixed strings. If both fail, the second exception propagates, so every
     * caller wraps this call in try/catch.
     */
    private String decrypt(String encryptedJSon) {
        String rc = null;

        try {
            SecretKey secretKey = com.prinevia.zdetection.apisecurity.ApiCrypto.getSecretKey(ZDetectionInternal.getAppContext(),
                    "ENCRYPTION_KEY_PLACEHOLDER");

            rc = com.prinevia.zdetection.apisecurity.ApiCrypto.decrypt(
                    secretKey,
                    encryptedJSon);

        } catch (Exception e) {
            // Fall back to the other cipher when the first one can't decrypt
            try {
                com.prinevia.zdetection.apisecurity.ApiCipher.ApiCipherInput apiCipherInput = new com.prinevia.zdetection.apisecurity.ApiCipher.ApiCipherInput(encryptedJSon);

                rc = com.prinevia.zdetection.apisecurity.ApiCipher.decrypt(
                        apiCipherInput,
                        com.prinevia.zdetection.apisecurity.ApiCipher.createKey("CIPHER_SECRET_PLACEHOLDER", "ENCRYPTION_KEY_PLACEHOLDER"));


            } catch (Exception ex) {
                throw ex;
            }

        }

        return rc;


    }

    /**
     * Attempts to load the TRM from its file.
     *
     * @return true if the file was read into threatEntries; false if it is
     * blank and ensureLoaded() needs to somehow fill it.
     */
    private boolean loadTrmFromFile() {
        // Restores the two preference values, then rebuilds the map from trm.dat. It returns true
        // only after the whole array has parsed. On any exception the file is deleted and false is
        // returned, but entries parsed before the failure stay in the new map.
        synchronized (lock) {
            log("\tloadTRMFromFile(trm.dat):");

            final Context appContext = ZDetectionInternal.getAppContext();

            // Without an application context no file can be opened, so the map is left untouched
            // and false is returned.
            if (appContext == null) {
                log("\t\tcontext is null. Can't attempt a load yet.");
            } else {
                //Load Knox License Key from shared preferences
                SharedPreferences prefs = appContext.getSharedPreferences("knox", Context.MODE_PRIVATE);
                String savedKnoxKey = prefs.getString("key", "");

                // An empty preference leaves the field as it was. A value that cannot be decrypted
                // sets the field to empty instead of failing the load.
                if (!TextUtils.isEmpty(savedKnoxKey)) {
                    try {
                        knoxLicenseKey = decrypt(savedKnoxKey);
                    } catch (Exception e) {
                        knoxLicenseKey = "";
                    }
                }
                // Logs only whether a key exists, masking its value.
                log("\tLoaded Knox Key:" + (TextUtils.isEmpty(knoxLicenseKey) ? "" : "****"));

                //Load Commands URL from shared preferences
                prefs = appContext.getSharedPreferences("commands", Context.MODE_PRIVATE);
                String savedCommandsUrl = prefs.getString("url", "");

                if (!TextUtils.isEmpty(savedCommandsUrl)) {
                    try {
                        commandsUrl = decrypt(savedCommandsUrl);
                    } catch (Exception e) {
                        commandsUrl = "";
                    }
                }
                log("\tLoaded Command Url:" + commandsUrl);

                // Replacing the map before reading means a partial read can leave only entries
                // from this file.
                threatEntries = new SparseArray<>();
                if (appContext.getFileStreamPath("trm.dat").exists()) {
                    FileInputStream fin = null;
                    try {
                        log("\t\tLoading TRM from disk..");

                        fin = appContext.openFileInput("trm.dat");
                        // The file holds the encrypted text of the JSON array. new String uses the
                        // platform default charset, matching the getBytes() call in
                        // saveTrmToDisk().
                        JSONArray list = new JSONArray(decrypt(new String(readAll(fin))));
                        for (int i = 0; i < list.length(); i++) {
                            ThreatEntry entry = ThreatEntry.fromJson(list.getJSONObject(i));
                            // hiddenThreatIds is not cleared here, because ensureLoaded() calls
                            // loadDefaultTrm() right after, and that rebuilds the set.
                            if (entry.severity == ThreatSeverity.HIDDEN)
                                hiddenThreatIds.add(entry.threatType);
                            threatEntries.put(entry.threatType, entry);
                        }
                        return true;
                    } catch (Exception e) {
                        /* Reading the file may fail, e.g. when it is corrupted or missing.
                         * This is logged at info level and the TRM file is deleted so that it does not cause further exceptions in the future */
                        ZLog.infoException("\t\tTRMHelper: Could not load TRM language file, may not be downloaded yet", e);
                        deleteTrmFile();
                    } finally {
                        try {
                            if (fin != null)
                                fin.close();
                        } catch (Exception e) {
                        }
                    }

                } else {
                    log("\t\tTRM file does not exist -- using blank TRM");
                }
            }

            log("\tDid not load TRM from file.");

            return false;
        }
    }

    /**
     * Saves the TRM to disk on a background thread.
     */
    private void saveTrmToDisk() {
        // Starts a new thread on each call, so it returns at once. When called from updateTRM(),
        // the thread's synchronized block waits until updateTRM() releases the lock, so the
        // snapshot includes the whole update.
        new Thread(new Runnable() {
            @Override
            public void run() {
                log("\tsaveTRMToDisk(trm.dat):");

                // Only non-empty values are written. apply() commits the preference edit
                // asynchronously.
                if (!TextUtils.isEmpty(knoxLicenseKey)) {
                    //Save licence Key in shared preferences
                    log("\tSaving Knox Key: ****");
                    ZDetectionInternal.getAppContext().getSharedPreferences("knox", Context.MODE_PRIVATE)
                            .edit()
                            .putString("key", encrypt(knoxLicenseKey))
                            .apply();
                }

                if (!TextUtils.isEmpty(commandsUrl)) {
                    //Save commands url in shared preferences
                    log("\tSaving Command Url: " + commandsUrl);
                    ZDetectionInternal.getAppContext().getSharedPreferences("commands", Context.MODE_PRIVATE)
                            .edit()
                            .putString("url", encrypt(commandsUrl))
                            .apply();
                }

                FileOutputStream fout = null;
                try {
                    JSONArray json = new JSONArray();
                    // Only the JSON snapshot is taken under the lock, so lookups wait for
                    // serialization but not for encryption or the file write.
                    synchronized (lock) {
                        for (int i = 0; i < threatEntries.size(); i++) {
                            ThreatEntry entry = threatEntries.valueAt(i);
                            json.put(entry.toJson());
                        }
                    }

                    // getBytes() uses the platform default charset, matching the new String()
                    // decoding in loadTrmFromFile().
                    byte[] jsonBytes = encrypt(json.toString()).getBytes();

                    // MODE_PRIVATE replaces the file's previous content.
                    fout = ZDetectionInternal.getAppContext().openFileOutput("trm.dat", Context.MODE_PRIVATE);
                    fout.write(jsonBytes);
                } catch (Exception e) {
                    // A failed save is only logged. The in-memory map still holds the update, and
                    // the file keeps whatever the failed write left.
                    ZLog.errorException("\t\tCould not save TRM", e);
                } finally {
                    try {
                        if (fout != null)
                            fout.close();
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }


    /**
     * Removes trm.dat if it exists and logs whether delete() succeeded. Nothing else reacts to a
     * failed delete.
     */
    private void deleteTrmFile() {
        log("deleteTrmFile: trm.dat");
        if(ZDetectionInternal.getAppContext().getFileStreamPath("trm.dat").exists()){
            if(ZDetectionInternal.getAppContext().getFileStreamPath("trm.dat").delete()) {
                log("\tSuccessfully deleted");
            } else {
                log("\tNot deleted");
            }
        }
    }

    /**
     * Gets the TRM information in the localized language selected in the phone's default locale.
     *
     * @param threatId - The threat_type
     * @return the message to display to the users, in their locale's language.
     */
    public String getLocalizedMessageForThreat(Integer threatId) {
        // Returns an empty string rather than null when no entry or language matches, so callers
        // can display the result directly.
        ensureLoaded();
        LocalizedThreatText texts = findLocalizedText(threatId);

        return texts != null ? texts.text : "";
    }

    /**
     * Gets the TRM information in the localized language selected in the phone's default locale.
     *
     * @param threatId - The threat_type
     * @return the more information link to open in a browser, in the user's locale's language.
     */
    public String getMoreInfoURLForThreat(Integer threatId) {
        // Same lookup as the message getter; only the returned field differs.
        ensureLoaded();
        LocalizedThreatText texts = findLocalizedText(threatId);

        return texts != null ? texts.moreInfoLink : "";
    }

    /**
     * Gets the TRM information in the localized language selected in the phone's default locale.
     *
     * @param threatId - The threat_type
     * @return the button label to display to the users, in their locale's language.
     */
    public String getLocalizedButtonForThreat(Integer threatId) {
        // Same lookup as the message getter, returning the button label or an empty string.
        ensureLoaded();
        LocalizedThreatText texts = findLocalizedText(threatId);

        return texts != null ? texts.buttonLabel : "";
    }

    /**
     * Gets the threat severity for a given threat.
     *
     * @param threatId - The threat_type
     * @return the stored severity, or the default severity for the threat type if none is stored.
     */
    public ThreatSeverity getSeverityForThreat(Integer threatId) {
        ensureLoaded();

        // Example: after updateTRM() replaces TCP_SCAN's entry with texts but sends no severity
        // for it, the severity here is null, and the method returns IMPORTANT from
        // defaultSeverity.
        ThreatSeverity rc = getOrCreateEntry(threatId).severity;

        return rc != null ? rc :
                defaultSeverity(ZipsZcloud.threat_type.valueOf(threatId.intValue()));
    }

    /**
     *
     * @return the IDs of all threat types whose severity is HIDDEN.
     */
    public Collection<Integer> getHiddenThreatTypeIDs() {
        // Returns the set itself, not a copy, so later loads and updates show through it.
        ensureLoaded();

        return hiddenThreatIds;
    }

    /**
     * Applies a server update in two passes. First, every threat in the message list gets a
     * brand-new entry with texts and a null severity. Second, every threat in the severity list
     * gets its severity set on its existing or new entry, adding the id to or removing it from
     * hiddenThreatIds.
     */
    public void updateTRM(final ZipsZcloud.TRMUpdate update) {
        synchronized (lock) {
            log("updateTRM():");

            //Get commands url
            commandsUrl = update.getCommandsUrl();
            log("\tUpdating commands url: " + commandsUrl);
            log("\tInterval: " + update.getCommandsUrlPoolingInterval());
            //Get Knox Key
            knoxLicenseKey = update.getKnoxLicenseKey();
            log("\tUpdating Knox Key: " + (TextUtils.isEmpty(knoxLicenseKey) ? "" : "****"));

            /*
             * Updating threats Messages
             */
            List<ZipsZcloud.ThreatMessage> messageList = update.getThreatMessagesList();
            log("\tMessageList from TRM: " + messageList.size());

            // Entries added here make the map non-empty, so if ensureLoaded() has not run yet,
            // later getters skip both the file and the defaults.
            for (ZipsZcloud.ThreatMessage m : messageList) {
                ZipsZcloud.threat_type threat = m.getThreat();

                // Replaces any existing entry for this threat
                ThreatEntry entry = new ThreatEntry(threat.getNumber());
                // A new entry has a null severity, so an earlier severity for this threat is
                // dropped unless the severity list below sets it again.
                threatEntries.put(threat.getNumber(), entry);

                if (entry.severity == ThreatSeverity.HIDDEN)
                    hiddenThreatIds.add(threat.getNumber());

                for (ZipsZcloud.LocalizedString localized : m.getMessagesList()) {

                    // Codes are lowercased to match the lowercase lookup in findLocalizedText(). A
                    // code repeated within one message keeps the last text.
                    String languageCode = localized.getLanguageCode().toLowerCase(Locale.US);

                    LocalizedThreatText text = new LocalizedThreatText(
                            languageCode,
                            localized.getLocalizedText(),
                            localized.getLocalizedLink(),
                            localized.getLocalizedButtonLabel());
                    entry.languageMap.put(languageCode, text);
                }
            }

            /*
             * Updating Severities
             */
            List<ZipsZcloud.ThreatSeverity> severityList = update.getThreatSeverityList();
            log("\tSeverityList from TRM: " + severityList.size());

            // Each severity goes through ThreatSeverityMapper into the API enum. HIDDEN adds the
            // id to the hidden set and any other value removes it, so an update can unhide a
            // threat.
            for (ZipsZcloud.ThreatSeverity s : severityList) {
                ZipsZcloud.threat_type threat = s.getThreat();

                ThreatEntry entry = threatEntries.get(threat.getNumber());
                if (entry == null) {
                    entry = new ThreatEntry(threat.getNumber());
                    threatEntries.put(threat.getNumber(), entry);
                }
                entry.severity = ThreatSeverityMapper.toThreatSeverity(s.getSeverity());
                if (entry.severity == ThreatSeverity.HIDDEN)
                    hiddenThreatIds.add(threat.getNumber());
                else
                    hiddenThreatIds.remove(threat.getNumber());
            }

            /*
             * Saving up to a file
             */
            saveTrmToDisk();
        }
    }

}
