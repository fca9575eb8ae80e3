/*
 * Turns a Threat record into user-facing Spanned text by choosing a localized string template for
 * the threat's type and filling in its placeholders. getHardcodedAlertText and
 * getHardcodedDescription both resolve the type from the threat's internal ID. Each then switches
 * on it to pick an alert_ or detail_ string resource from the application context held by
 * ZDetectionInternal, and passes that template to replaceVariables. replaceVariables replaces each
 * bracketed placeholder with a value from the threat, the installed-package list or the OS build,
 * and parses the result as HTML. A null return from either getter means the type, the context or a
 * template could not be resolved.
 */
package com.prinevia.zdetection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.Date;

/**
 * Holds only static methods and no state; each call reads the shared application context again
 * from ZDetectionInternal, and both getters return null while that context is unavailable.
 */
public class HardcodedHelper {
    /**
     * fetch and parse the threat text for the threat the zIPS lib generated.
     */
    @SuppressWarnings("deprecation")
    public static Spanned getHardcodedAlertText(final Threat threat) {
        // The stored internal ID is converted to a threat_type constant; the check below returns
        // null when no constant or no context is obtained, so the switch never runs on a null
        // type.
        final ZipsZcloud.threat_type type = ZipsZcloud.threat_type.valueOf(threat.getThreatInternalID());
        String fixedString = null; // instead of defaulting to something bogus, defalt to null
        final Context context = ZDetectionInternal.getAppContext();

        if ((null == type) || (null == context)) {
            return null;
        }

        // Several detection types share one template: the five interception kinds below all use
        // alert_mitm, and the eight scan kinds, IPv4 and IPv6 alike, use alert_scan. A threat_type
        // constant with no case here falls to the default branch and gets null alert text.
        switch (type) {
            case ARP_MITM:
            case ICMP_REDIR_MITM:
            case SSL_STRIP:
            case TRAFFIC_TAMPERING:
            case SSL_MITM:
                fixedString = context.getString(R.string.alert_mitm);
                break;
            case SYN_SCAN:
            case ARP_SCAN:
            case IP_SCAN:
            case UDP_SCAN:
            case TCP_SCAN:
            case TCP_SCAN6:
            case UDP_SCAN6:
            case IP_SCAN6:
                fixedString = context.getString(R.string.alert_scan);
                break;
            case ABNORMAL_PROCESS_ACTIVITY:
                fixedString = context.getString(R.string.alert_abnormal_process_activity);
                break;
            case RUNNING_AS_ROOT:
                fixedString = context.getString(R.string.alert_eop);
                break;
            case SUSPICIOUS_IPA:
            case APK_SUSPECTED:
                // Only the exact, case-sensitive source value DOWNLOADED selects the downloaded
                // variant; every other source string gets the generic malicious-app template. The
                // description getter makes no such split.
                if (threat.getMalwareSource().equals("DOWNLOADED")) {
                    fixedString = context.getString(R.string.alert_malicious_app_downloaded);
                } else {
                    fixedString = context.getString(R.string.alert_malicious_app);
                }
                break;
            case PROXY_CHANGE:
                fixedString = context.getString(R.string.alert_proxy_change);
                break;
            case GATEWAY_CHANGE:
                fixedString = context.getString(R.string.alert_gateway_changed);
                break;
            case DNS_CHANGE:
                fixedString = context.getString(R.string.alert_dns_change);
                break;
            case ACCESS_POINT_CHANGE:
                fixedString = context.getString(R.string.alert_access_point_change);
                break;
            case FILES_SYSTEM_CHANGED:
                fixedString = context.getString(R.string.alert_file_system_changed);
                break;
            case NETWORK_HANDOFF:
                fixedString = context.getString(R.string.alert_network_handoff);
                break;
            case SYSTEM_TAMPERING:
                fixedString = context.getString(R.string.alert_system_tampering);
                break;
            case ROGUE_ACCESS_POINT:
                fixedString = context.getString(R.string.alert_rogue_access_point);
                break;
            case ROGUE_ACCESS_POINT_NEARBY:
                fixedString = context.getString(R.string.alert_rogue_access_point_nearby);
                break;
            case DEVICE_ROOTED:
                fixedString = context.getString(R.string.alert_jailbroken);
                break;
            case DAEMON_ANOMALY:
                fixedString = context.getString(R.string.alert_daemon_anomaly);
                break;
            case INTERNAL_NETWORK_ACCESS:
                fixedString = context.getString(R.string.alert_internal_network_access);
                break;
            case KERNEL_ANOMALY:
                fixedString = context.getString(R.string.alert_kernel_anomaly);
                break;
            case SUSPICIOUS_ROOT_PROCESS:
                fixedString = context.getString(R.string.alert_suspicious_root_process);
                break;
            case SUSPICIOUS_NETWORK_CONNECTION:
                fixedString = context.getString(R.string.alert_suspicious_network_connection);
                break;

            case FINGERPRINT_MISMATCH:
                fixedString = context.getString(R.string.alert_fingerprint_mismatch);
                break;

            case UNSECURED_WIFI_NETWORK:
                fixedString = context.getString(R.string.alert_unsecured_wifi_network);
                break;
            case CAPTIVE_PORTAL:
                fixedString = context.getString(R.string.alert_captive_portal);
                break;
            case BLUEBORNE_VULNERABLE:
                fixedString = context.getString(R.string.alert_blueborne);
                break;
            case MALICIOUS_WEBSITE:
                fixedString = context.getString(R.string.alert_malicious_website);
                break;
            case MALICIOUS_WEBSITE_OPENED:
                fixedString = context.getString(R.string.alert_malicious_website_opened);
                break;
            case ACCESSED_BLOCKED_DOMAIN:
                fixedString = context.getString(R.string.alert_access_blocked_domain);
                break;
            case ZIPS_NOT_RUNNING_ON_CONTAINER:
                fixedString = context.getString(R.string.alert_zips_not_running_on_container);
                break;
            case TLS_DOWNGRADE:
                fixedString = context.getString(R.string.alert_zips_tls_downgrade);
                break;
            case ANDROID_BASIC_INTEGRITY:
                fixedString = context.getString(R.string.alert_android_integrity);
                break;
            case ANDROID_COMPATIBILITY_TESTING:
                fixedString = context.getString(R.string.alert_android_compatibility);
                break;
            case SIDELOADED_APP:
                fixedString = context.getString(R.string.alert_sideloaded_app);
                break;
            // The eight cases from here down have alert templates but no description case, so
            // getHardcodedDescription returns null for them while this method returns text.
            case VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION:
                fixedString = context.getString(R.string.alert_android_not_updated_unupgradable);
                break;
            case STAGEFRIGHT_VULNERABLE:
                fixedString = context.getString(R.string.alert_stagefright_vulnerable);
                break;
            case UNKNOWN_SOURCES_ON:
                fixedString = context.getString(R.string.alert_unknown_sources);
                break;
            case USB_DEBUGGING_ON:
                fixedString = context.getString(R.string.alert_usb_debugging_on);
                break;
            case DEVELOPER_OPTIONS_ON:
                fixedString = context.getString(R.string.alert_developer_mode_on);
                break;
            case ENCRYPTION_NOT_ENABLED:
                fixedString = context.getString(R.string.alert_encryption_not_enabled);
                break;
            case PASSCODE_NOT_ENABLED:
                fixedString = context.getString(R.string.alert_passcode_not_enabled);
                break;
            case ANDROID_NOT_UPDATED:
                fixedString = context.getString(R.string.alert_android_not_updated);
                break;

            // Types not listed, including DANGERZONE_CONNECTED, DANGERZONE_NEARBY and
            // TEST_THREAT_ROGUE_SSL, which do have descriptions, leave fixedString null.
            default:
                break;
        }

        // A missing template comes back as null rather than an empty Spanned, so callers must
        // check for null before displaying the result.
        if (null == fixedString) {
            return null;
        }

        // Placeholders are filled only after the template is chosen, so one template serves every
        // threat of its type, each with its own SSID, IP, time and other values.
        return replaceVariables(threat, fixedString);
    }

    /**
     * fetch and parse the description for the threat the zIPS lib generated.
     *
     * @param threat
     * @return the description with its variables replaced, parsed as HTML
     */
    @SuppressWarnings("deprecation")
    public static Spanned getHardcodedDescription(final Threat threat) {
        final ZipsZcloud.threat_type type = ZipsZcloud.threat_type.valueOf(threat.getThreatInternalID());
        String fixedString = null;
        final Context context = ZDetectionInternal.getAppContext();
        if ((null == type) || (null == context)) {
            return null;
        }

        // For the types both switches share, the grouping matches the alert switch, except that
        // the scan group uses detail_wifi_scan and both suspicious-app types share
        // detail_malicious_app regardless of malware source.
        switch (type) {
            case ARP_MITM:
            case ICMP_REDIR_MITM:
            case SSL_STRIP:
            case TRAFFIC_TAMPERING:
            case SSL_MITM:
                fixedString = context.getString(R.string.detail_mitm);
                break;
            case SYN_SCAN:
            case ARP_SCAN:
            case IP_SCAN:
            case UDP_SCAN:
            case TCP_SCAN:
            case TCP_SCAN6:
            case UDP_SCAN6:
            case IP_SCAN6:
                fixedString = context.getString(R.string.detail_wifi_scan);
                break;
            case ABNORMAL_PROCESS_ACTIVITY:
                fixedString = context.getString(R.string.detail_abnormal_process_activity);
                break;
            case RUNNING_AS_ROOT:
                fixedString = context.getString(R.string.detail_eop);
                break;
            case SUSPICIOUS_IPA:
            case APK_SUSPECTED:
                fixedString = context.getString(R.string.detail_malicious_app);
                break;
            case PROXY_CHANGE:
                fixedString = context.getString(R.string.detail_proxy_change);
                break;
            case GATEWAY_CHANGE:
                fixedString = context.getString(R.string.detail_gateway_changed);
                break;
            case DNS_CHANGE:
                fixedString = context.getString(R.string.detail_dns_change);
                break;
            case ACCESS_POINT_CHANGE:
                fixedString = context.getString(R.string.detail_access_point_change);
                break;
            case FILES_SYSTEM_CHANGED:
                fixedString = context.getString(R.string.detail_file_system_changed);
                break;
            case NETWORK_HANDOFF:
                fixedString = context.getString(R.string.detail_network_handoff);
                break;
            case SYSTEM_TAMPERING:
                fixedString = context.getString(R.string.detail_system_tampering);
                break;
            case ROGUE_ACCESS_POINT:
                fixedString = context.getString(R.string.detail_rogue_access_point);
                break;
            case ROGUE_ACCESS_POINT_NEARBY:
                fixedString = context.getString(R.string.detail_rogue_access_point_nearby);
                break;
            case DEVICE_ROOTED:
                fixedString = context.getString(R.string.detail_jailbreak);
                break;
            case DAEMON_ANOMALY:
                fixedString = context.getString(R.string.detail_daemon_anomaly);
                break;
            case INTERNAL_NETWORK_ACCESS:
                fixedString = context.getString(R.string.detail_internal_network_access);
                break;
            case KERNEL_ANOMALY:
                fixedString = context.getString(R.string.detail_kernel_anomaly);
                break;
            case SUSPICIOUS_ROOT_PROCESS:
                fixedString = context.getString(R.string.detail_suspicious_root_process);
                break;
            case SUSPICIOUS_NETWORK_CONNECTION:
                fixedString = context.getString(R.string.detail_suspicious_network_connection);
                break;
            case FINGERPRINT_MISMATCH:
                fixedString = context.getString(R.string.detail_fingerprint_mismatch);
                break;

            case UNSECURED_WIFI_NETWORK:
                fixedString = context.getString(R.string.detail_unsecured_wifi_network);
                break;
            case CAPTIVE_PORTAL:
                fixedString = context.getString(R.string.detail_captive_portal);
                break;
            case BLUEBORNE_VULNERABLE:
                fixedString = context.getString(R.string.detail_blueborne);
                break;
            case MALICIOUS_WEBSITE:
                fixedString = context.getString(R.string.detail_malicious_website);
                break;
            case MALICIOUS_WEBSITE_OPENED:
                fixedString = context.getString(R.string.detail_malicious_website_opened);
                break;
            case ACCESSED_BLOCKED_DOMAIN:
                fixedString = context.getString(R.string.detail_access_blocked_domain);
                break;
            case ZIPS_NOT_RUNNING_ON_CONTAINER:
                fixedString = context.getString(R.string.detail_zips_not_running_on_container);
                break;
            // The two danger-zone types, like TEST_THREAT_ROGUE_SSL below, have a description but
            // no alert text.
            case DANGERZONE_CONNECTED:
                fixedString = context.getString(R.string.detail_dangerzone_connected);
                break;
            case DANGERZONE_NEARBY:
                fixedString = context.getString(R.string.detail_dangerzone_nearby);
                break;

            case TLS_DOWNGRADE:
                fixedString = context.getString(R.string.detail_zips_tls_downgrade);
                break;

            case ANDROID_BASIC_INTEGRITY:
                fixedString = context.getString(R.string.detail_android_integrity);
                break;

            case ANDROID_COMPATIBILITY_TESTING:
                fixedString = context.getString(R.string.detail_android_compatibility);
                break;

            case SIDELOADED_APP:
                fixedString = context.getString(R.string.detail_sideloaded_app);
                break;

            case TEST_THREAT_ROGUE_SSL:
                fixedString = context.getString(R.string.detail_fake_ssl);
                break;

            default:
                break;
        }

        if (null == fixedString) {
            return null;
        }

        // Alert and description templates go through the same routine, so a placeholder behaves
        // identically in both.
        return replaceVariables(threat, fixedString);
    }

    /**
     * Replaces the placeholders in the given text with the threat's values and returns the result parsed as HTML.
     *
     * @param threat
     * @param toParse
     * @return
     */
    public static Spanned replaceVariables(final Threat threat, String toParse) {
        String parsedString;

        // The context is read once here but used only for [host_app_name]; the [app_name] branch
        // fetches it again from ZDetectionInternal.
        final Context context = ZDetectionInternal.getAppContext();
        parsedString = toParse;

        // Each contains check skips the work when the template lacks the placeholder, and
        // String.replace then substitutes every occurrence, not just the first. The steps run in
        // this order on the string built so far, so a value inserted early that itself contains a
        // later placeholder, for example an SSID reading [ip], has that text replaced too.
        if (parsedString.contains("[wifi_ssid]")) {
            parsedString = parsedString.replace("[wifi_ssid]", threat.getSSID());
        }
        // The attack time is read as milliseconds since the epoch and printed by Date.toString in
        // the device's default time zone, using its fixed English pattern of weekday, month, day,
        // time, zone and year whatever the locale.
        if (parsedString.contains("[date]")) {
            parsedString = parsedString.replace("[date]", new Date(threat.getAttackTime()).toString());
        }
        if (parsedString.contains("[ip]")) {
            parsedString = parsedString.replace("[ip]", threat.getAttackerIP());
        }
        if (parsedString.contains("[system_process_name]")) {
            parsedString = parsedString.replace("[system_process_name]", threat.getProcessName());
        }

        // The package name is turned into the installed app's visible label only when this
        // placeholder is present, because that needs a package manager lookup.
        if (parsedString.contains("[app_name]")) {

            String packageName = threat.getPackageName();

            // Flag 0 requests no extra metadata. For a package that isn't installed,
            // getApplicationInfo throws NameNotFoundException; that and any other exception leave
            // packageName as the raw package string, so a missing com.example.app appears
            // literally.
            try {
                final PackageManager pm = ZDetectionInternal.getAppContext().getPackageManager();
                final ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                packageName = ai.loadLabel(ZDetectionInternal.getAppContext().getPackageManager()).toString();
            } catch (final Exception e) {
                // falls back to the package name
            }
            parsedString = parsedString.replace("[app_name]", packageName);
        }

        // Build.VERSION.RELEASE is the user-visible Android version string, not the API level.
        if (parsedString.contains("[os_version]")) {
            parsedString = parsedString.replace("[os_version]", Build.VERSION.RELEASE);
        }

        // This is the label of the app that embeds the library, read from its own ApplicationInfo,
        // unlike [app_name], which names the app the threat concerns.
        if (parsedString.contains("[host_app_name]")) {
            parsedString = parsedString.replace("[host_app_name]", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        // The placeholders from here on each copy one threat field as it is: the malicious URL,
        // the danger-zone nearby-network value, the blocked domain, and the sideloaded app's
        // developer, name and package.
        if (parsedString.contains("[malicious_url]")) {
            parsedString = parsedString.replace("[malicious_url]", threat.getMaliciousUrl());
        }

        if (parsedString.contains("[nearby_ssids]")) {
            parsedString = parsedString.replace("[nearby_ssids]", threat.getDangerZoneNearbyNetwork());
        }

        if (parsedString.contains("[blocked_domain]")) {
            parsedString = parsedString.replace("[blocked_domain]", threat.getBlockedDomain());
        }

        if (parsedString.contains("[sideloaded_developer]")) {
            parsedString = parsedString.replace("[sideloaded_developer]", threat.getSideloadedAppDeveloper());
        }

        // [sideloaded_app] and [sideloaded_package] do not overlap as text, so their order here
        // does not change the result.
        if (parsedString.contains("[sideloaded_app]")) {
            parsedString = parsedString.replace("[sideloaded_app]", threat.getSideloadedAppName());
        }

        if (parsedString.contains("[sideloaded_package]")) {
            parsedString = parsedString.replace("[sideloaded_package]", threat.getSideloadedAppPackage());
        }
        // HTML is parsed once, after all substitutions, so markup in the template and in inserted
        // values is read together; the one-argument fromHtml used here is deprecated from API 24.
        return Html.fromHtml(parsedString);
    }
}
