package com.prinevia.zdetection.db.model;

import android.text.Spanned;
import android.text.TextUtils;

import com.prinevia.zdetection.HardcodedHelper;
import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.localization.ThreatNames;
import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stored threat record; every JSON-backed getter reads from one lazily parsed copy of
 * threatForensicJSON.
 */
public class Threat implements com.prinevia.zdetection.api.v1.Threat {

	public Threat() {

	}

	/**
	 * cached json object for all json string functions to use.
	 */
	private transient JSONObject cachedJSON = null;

	/**
	 * get cached json object, or parse the json and cache the value.
	 * On a parse error an empty object is returned and nothing is cached.
	 * @return parsed forensic json
     */
	private JSONObject getCachedJSON() {
		// The parse is kept after the first success and never refreshed, so assigning
		// threatForensicJSON later does not change what the JSON getters return. The field is
		// transient, so it is left out of serialization and rebuilt on first use.
		if (cachedJSON == null) {
			try {
				cachedJSON = new JSONObject(threatForensicJSON);
			} catch (Exception e) {
				ZLog.errorException("Error parsing json string " + threatForensicJSON, e);
				// A failed parse is not cached, so every later getter call parses and logs again.
				return new JSONObject();
			}
		}
		return cachedJSON;
	}

	private String[] getStringArrayFromJSON(String key) {
		JSONArray jsonArray = getCachedJSON().optJSONArray(key);
		// A missing key gives a zero-length array, never null, so callers can loop without a
		// check.
		if (jsonArray == null) {
			return new String[0];
		}
		String[] response = new String[jsonArray.length()];
		for (int i = 0; i < response.length; i++) {
			response[i] = jsonArray.optString(i, "");
		}
		return response;
	}

	private String getStringFromJSON(String key) {
		return getCachedJSON().optString(key, "");
	}

	/////////////////////// THREAT INTERFACE ///////////////////////////

	/**
	 * threat uuid
	 */
	public String threatUUID;

	/**
	 * the internal ID of the threat, mapping to a ThreatType
	 */
	public int threatInternalId;
	
	/**
	 * unix time of the attack.
	 */
	public long threatTime;

	/**
	 * threat json file
	 */
	public String threatForensicJSON;

	/**
	 * Is the alert currently shown in the UI?
	 */
	private transient Boolean _alertVisible = false; 
	
	/**
	 * The database id of the threat, used for references
	 */
	public Long _id;
	
	@Override
	public Long getThreatId() {
		return _id;
	}

	@Override
	public String getThreatUUID() {
		return threatUUID;
	}

	/**
	 * return the internal threat type string, if available, otherwise the
	 * one from the threat json
	 */
	@Override
	public String getHumanThreatType() {
		String result = ThreatNames.INSTANCE.getThreatTypeName(threatInternalId).toString();
		if (TextUtils.isEmpty(result)) {
			result = getStringFromJSON("HumanThreatType");
		}
		return result;
	}

	
	/**
	 * The severity of the threat. (low, medium, high)
	 */
	@Override
	public String getSeverity() {
		// This is the enum constant's declared name, so renaming a ThreatSeverity constant changes
		// this string.
		return getThreatSeverity().name();
	}

    @Override
	public ThreatSeverity getThreatSeverity() {
		return TRMHelper.INSTANCE.getSeverityForThreat(threatInternalId);
    }

	/**
	 * return the hardcoded threat description, if available, otherwise the
	 * alert text
	 */
	@Override
	public CharSequence getHumanThreatSummary() {

		// Summary precedence is hardcoded description, then localized alert text with variables
		// replaced, then hardcoded alert text.
		Spanned threatDescription = HardcodedHelper.getHardcodedDescription(this);
		if (!TextUtils.isEmpty(threatDescription)) {
			return threatDescription;
		}
		return getAlertText();
	}

	/**
	 * return the localized alert text with its variables replaced, if
	 * available, otherwise the hardcoded alert text.
	 */
	@Override
	public CharSequence getAlertText() {

		String resultText = TRMHelper.INSTANCE.getLocalizedMessageForThreat(threatInternalId); 
		
		if (!TextUtils.isEmpty(resultText)) {
			return HardcodedHelper.replaceVariables(this, resultText);
		}

		return HardcodedHelper.getHardcodedAlertText(this);

	}


	@Override
	public ThreatCategory getThreatCategory() {
		// The id is used as an ordinal index, so it must be between 0 and values().length - 1 or
		// this throws ArrayIndexOutOfBoundsException, and reordering ThreatType constants changes
		// which category an id maps to. getThreatType goes through ThreatType.getThreatType
		// instead.
		ThreatType threatType = ThreatType.values()[threatInternalId]; 
		
		switch (threatType) {
		case COGITO_APK_DETECTION:
		case APK_SUSPECTED:
		case SIDELOADED_APP:
		case SUSPICIOUS_IPA:
		case TEST_THREAT_MALICIOUS_APP:
			return ThreatCategory.APPLICATION;
		case ABNORMAL_PROCESS_ACTIVITY: 
		case BENEVOLENT_PENTESTING_APP: 
		case DEVELOPER_OPTIONS_ON: 
		case ANDROID_BASIC_INTEGRITY:
		case ANDROID_COMPATIBILITY_TESTING:
		case ANDROID_NOT_UPDATED: 
		case APPLICATION_CLOSED_BY_USER: 
		case BLUEBORNE_VULNERABLE: 
		case DAEMON_ANOMALY: 
		case DEVICE_ROOTED:
		case DYNAMIC_LIBRARY_INJECTION: 
		case ENCRYPTION_NOT_ENABLED:
		case FILES_SYSTEM_CHANGED: 
		case FINGERPRINT_MISMATCH: 
		case IOS_NOT_UPDATED: 
		case KERNEL_ANOMALY: 
		case MEDIASERVER_ANOMALY:  
		case PASSCODE_NOT_ENABLED: 
		case RUNNING_AS_ROOT: 
		case SELINUX_DISABLED: 
		case SMS_CONFIG_CHANGED: 
		case STAGEFRIGHT_ANOMALY:
		case STAGEFRIGHT_EXPLOIT: 
		case STAGEFRIGHT_VULNERABLE: 
		case SUSPICIOUS_PROFILE: 
		case SUSPICIOUS_ROOT_PROCESS: 
		case SUSPICIOUS_SMS: 
		case SYSTEM_TAMPERING: 
		case TEST_THREAT_DEVICE_COMPROMISED:
		case UNCLASSIFIED_CERTIFICATE: 
		case UNKNOWN_SOURCES_ON: 
		case UNTRUSTED_PROFILE: 
		case USB_DEBUGGING_ON:
		case VULNERABILITY_MITIGATION: 
		case WINDOWS_NOT_UPDATED: 
		case MALICIOUS_WEBSITE_OPENED:
		case ACCESSED_BLOCKED_DOMAIN:
		case ZIPS_NOT_RUNNING_ON_CONTAINER:
		case DEVICE_SERVICE_COMPROMISED:
		case APP_COMPROMISED:
			return ThreatCategory.DEVICE;
		case EMAIL_SUSPECTED: 
		case FILE_SUSPECTED: 
		case ACCESS_POINT_CHANGE: 
		case ARP_MITM: 
		case ARP_SCAN: 
		case DANGERZONE_CONNECTED:
		case DANGERZONE_NEARBY:
		case DNS_CHANGE: 
		case GATEWAY_CHANGE: 
		case ICMP_REDIR_MITM: 
		case IP_SCAN: 
		case IP_SCAN6: 
		case MALICIOUS_WEBSITE: 
		case NETWORK_HANDOFF: 
		case PROXY_CHANGE: 
		case SUSPICIOUS_CELLULAR_TOWER_CHANGE: 
		case TCP_SCAN: 
		case TCP_SCAN6: 
		case UDP_SCAN: 
		case UDP_SCAN6: 
		case SUSPICIOUS_NETWORK_CONNECTION:
		case ROGUE_ACCESS_POINT:
		case INTERNAL_NETWORK_ACCESS:
		case ROGUE_ACCESS_POINT_NEARBY:
		case UNSECURED_WIFI_NETWORK:
		case CAPTIVE_PORTAL:
		case SSL_MITM:
		case SSL_STRIP:
		case ROGUE_CELLULAR_TOWER_MITM:
		case TEST_THREAT_ROGUE_NETWORK:
		case TEST_THREAT_ROGUE_SSL:
		case TRAFFIC_TAMPERING:
		case TLS_DOWNGRADE:
		case TRACEROUTE_MITM:
		case SYN_SCAN:
			return ThreatCategory.NETWORK;
		// Any type not listed here, including newly added constants, is reported as UNKNOWN until
		// added to a case.
		default:
			return ThreatCategory.UNKNOWN;
		}
	}


	///////////////// Get threat JSON data  /////////////////////////

    /**
     * Getters for the data within the threat JSON. Missing values are
     * returned as an empty string.
     */


    //////////////////// Common Values Start /////////// 

	/**
	 * attacker's host address.
	 * Only a populated in certain threats.
	 * @return attacker's host address
	 */
	public String getAttackerHost() {
		return getStringFromJSON("AttackerHost");
	}
	
	/**
	 * attacker's IP address.
	 * Only a populated in certain threats.
	 * @return attacker's IP address
	 */
	public String getAttackerIP() {
		return getStringFromJSON("AttackerIp");
	}
	
	/**
	 * attacker's mac address.
	 * Only a populated in certain threats.
	 * @return attacker's mac address
	 */
	public String getAttackerMAC() {
		return getStringFromJSON("AttackerMac");
	}

	
	/**
	 * access point's or device's BSSID.
	 * Only a populated in certain threats.
	 * @return BSSID
	 */
	public String getBSSID() {
		return getStringFromJSON("Bssid");
	}
	
	/**
	 * Get the malicous domain that was blocked
	 * Only a populated in certain threats.
	 * @return blocked domain
	 */
	public String getBlockedDomain() {
		return getStringFromJSON("BlockedDomain");
	}
	
    /**
     * The Nearby DangerZone Network
     * Only populated in specific dangerzone threats.
     * @return nearby dangerzone networks
     */
    public String getDangerZoneNearbyNetwork() {
        return getStringFromJSON("DangerZoneNearbyNetworks");
    }

    /**
     * True only when the JSON value is "true" in any letter case; a missing key gives an empty
     * string and therefore false.
     */
    public boolean getDetectedLocally() {  
        return TextUtils.equals(getStringFromJSON("DetectedLocally").toLowerCase(), "true");
    }
	/**
	 * the device's IP address.
	 * Only a populated in certain threats.
	 * @return DeviceIP
	 */
	public String getDeviceIP() {
		return getStringFromJSON("DeviceIp");
	}
	
	/**
	 * the device MAC Address
	 * Only a populated in certain threats.
	 * @return DeviceMAC
	 */
	public String getDeviceMAC() {
		return getStringFromJSON("DeviceMac");
	}
	
	
	/**
	 * the local file path of the threat. (hashes, application installed, etc)
	 * Only a populated in certain threats.
	 * @return file path
	 */
	public String getFilePath() {
		return getStringFromJSON("FilePath");
	}

	/**
	 * Gateway IP Address
	 * Only a populated in certain threats.
	 * @return Gateway IP
	 */

	public String getGatewayIP() {
		return getStringFromJSON("GatewayIp");
	}
	
	/**
	 * Gateway MAC
	 * Only a populated in certain threats.
	 * @return gateway's mac address
	 */
	public String getGatewayMAC() {
		return getStringFromJSON("GatewayMac");
	}


	/**
	 * Get the internal threat name, if available, otherwise the one from
	 * the threat json.
	 * @return Human readable Threat Name.
	 */
	@Override
	public String getHumanThreatName() {
		String result = ThreatNames.INSTANCE.getThreatName(threatInternalId).toString();
		if (TextUtils.isEmpty(result)) {
			result = getStringFromJSON("HumanThreatName");
		}
		return result;
	}
	
	/**
	 * the network interface used in a threat event
	 * Only a populated in certain threats.
	 * @return interface name
	 */

	public String getInterface() {
		return getStringFromJSON("Interface");
	}
	
	/**
	 * if the threat had a URL, this threat provides the malicious or tampered
	 * URL.
	 * Only a populated in certain threats.
	 * @return url, or an empty string if not available.
	 */

	public String getMaliciousUrl() {
		return getStringFromJSON("MaliciousUrl");
	}
	
	
	/**
	 * the hash value of the malicious URL or the apk.
     * Only a populated in certain threats.
	 * @return mal hash
	 */

	public String getMalwareHash() {
		return getStringFromJSON("MalwareHash");
	}
	

	/**
	 * if the threat provided a malware name, this threat provides the name
	 * of the malware.
	 * Only a populated in certain threats.
	 * @return malware name
	 */

	@Override
	public String getMalwareName() {
		return getStringFromJSON("MalwareName");
	}
	
	
	/**
	 * The path of the malware.
	 * Only a populated in certain threats.
	 * @return malware path
	 */

	public String getMalwarePath() {
		return getStringFromJSON("MalwarePath");
	}
	
	
	/**
	 * The Source of the malware.
	 * Only a populated in certain threats.
	 * @return malware source
	 */
	public String getMalwareSource() {
		return getStringFromJSON("MalwareSource");
	}

	/**
	 * This threat provides the package name that triggered the threat.  
     * Only a populated in certain threats.
	 * @return package name
	 */

	public String getPackageName() {
		return getStringFromJSON("PackageName");
	}
	
	/**
	 * This threat provides the process name that triggered the threat.
     * Only a populated in certain threats.
	 * @return process package name
	 */
	public String getProcessName() {
		return getStringFromJSON("ProcessName");
	}


	
	/**
	 * access point's or device's SSID.
     * Only a populated in certain threats.
	 * @return SSID
	 */
	@Override
	public String getSSID() {
		return getStringFromJSON("Ssid");
	}




	/**
	 * Side loaded app developer, name and package.
     * Only a populated in certain threats.
	 */


	public String getSideloadedAppDeveloper() {
		return getStringFromJSON("SideloadedAppDeveloper");
	}

	public String getSideloadedAppName() {
		return getStringFromJSON("SideloadedAppName");
	}

	public String getSideloadedAppPackage() {
		return getStringFromJSON("SideloadedAppPackage");
	}

	/**
	 * if this detection has a tampered URL, provides the URL.
     * Only a populated in certain threats.
	 * @return tampered url
	 */
	public String getTamperedUrl() {
		return getStringFromJSON("TamperedUrl");
	}

	
	/**
	 * if this threat has a user responded action, return the user's response choice. 
     * Only a populated in certain threats.
	 * @return Array of user responses.  Empty if no user response.
	 */
	public String[] getThreatResponses() {
		// Never null: a missing "Responses" key yields an empty array.
		return getStringArrayFromJSON("Responses");

	}

	
	//////////////////// CommonValues End /////////// 
	
	
	
	//////////////////// Unique Values Start /////////// 


	
	/**
	 * the internal id of the threat, mapping to a ThreatType.
	 * @return threat id
	 */
	@Override
	public int getThreatInternalID() {
		return threatInternalId;
	}

	
	/**
	 * Get's the unix time of the attack.
	 * @return attack time
	 */
	@Override
	public long getAttackTime() {
		return threatTime;
	}

	
	/**
	 * Get's the specific threat type for this alert.
	 * @return threat type
	 */
	@Override
	public ThreatType getThreatType() {
		// Lookup goes through ThreatType.getThreatType rather than the ordinal indexing used in
		// getThreatCategory.
		return ThreatType.getThreatType(threatInternalId);
	}

	//////////////////// Unique Values End /////////// 


	/**
	 * getter for threatForensicJSON. This can be used for debugging and 3rd party libraries
	 * to get the data within each threat.
	 * @return threat forensic string
	 */
	public String getThreatForensicJSON() {
		return threatForensicJSON;
	}


	@Override
	public boolean isAlertVisible() {
		// Starts false and is transient, so visibility is not kept with the stored threat and
		// resets when the object is rebuilt.
		return this._alertVisible;
	}

	/**
	 * Takes a primitive, so the boxed field only ever holds true or false and unboxing in
	 * isAlertVisible cannot hit null.
	 */
	public void setAlertVisible(boolean alertVisible) {
		this._alertVisible = alertVisible;
	}

}
