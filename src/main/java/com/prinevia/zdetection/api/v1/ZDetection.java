package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import com.prinevia.urlscan.UrlScanTask;
import com.prinevia.config.ConfigController;
import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.StagefrightVulnerabilityChecker;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zips;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ZIAP Management class for the Android version.
 */
public class ZDetection {
	
	/**
	 * Created lazily by getInstance. It only holds the Danger Zone manager.
	 */
	private static ZDetection instance;

	public static void addDetectionStateCallback(DetectionStateCallback callback){
		ZDetectionInternal.addDetectionStateCallback(callback, true);
	}

	/**
	 * Skipped on emulators, as judged by isEmulator.
	 */
	public static void checkDeviceIntegrity(Context context) {
		if(isEmulator(context)) {
			ZLog.i("Device is emulator, ignoring");
			return;
		}
		ZDetectionInternal.checkDeviceIntegrity(context);
	}

	/**
	 * <p>Returns a new ZDetectionTester object, which is a facility to test the functionality of zIPS, and
	 * perform regular threat simulations.
	 * <pre class="prettyprint">{@code
	 *  // typical usage sample...
	 *
	 *  import java.util.List;
	 *  import com.prinevia.zdetection.api.v1.*;
	 *
	 *  ...
	 *
	 *  ZDetectionTester tester = ZDetection.createZDetectionTester();
	 *  tester.testRogueSSL();
	 *  tester.testRogueNetwork();
	 *  tester.testDeviceCompromised();
	 *  tester.testMaliciousApp();
	 *
	 *  ...
	 * }</pre>
	 * @return ZDetectionTester
	 */
	public static ZDetectionTester createZDetectionTester() {
		return new ZDetectionTester();
	}

	/** <p>Starts the detection of all threats, and sets the threat callback they will be reported to.
	 * @param ctx  App context
	 */
	public static void detectAllThreats(Context ctx, ThreatCallback callback) {
		// Unlike the other detect methods, this one starts detection without the emulator check.
		ZDetectionInternal.startDetectionWithGlobalCallback(ctx, callback);
	}
	
	/** <p>Detects threats of {@code ThreatSeverity.CRITICAL} severity.  Does nothing on an emulator.
	 * @param ctx  App context
	 */
	public static void detectCriticalThreats(Context ctx, ThreatCallback callback) {
		if(isEmulator(ctx)){
			ZLog.i("Device is emulator, ignoring");
			return;
		}
		ZDetectionInternal.startDetection(ctx, ThreatSeverity.CRITICAL,callback);
	}
	
	/**<p>Detects this list of threats:</p>
	 * <pre class="prettyprint">{@code
	 *
	 * 	// DEVICE_ROOTED
	 * 	// RUNNING_AS_ROOT
	 * 	// SYSTEM_TAMPERING
	 * 	// STAGEFRIGHT_EXPLOIT
	 * 	// TEST_THREAT_DEVICE_COMPROMISED
	 * }</pre>
	 * Does nothing on an emulator.
	 * @param ctx  App context
	 */
	public static void detectDeviceCompromised(Context ctx, ThreatCallback callback) {
		if(isEmulator(ctx)){
			ZLog.i("Device is emulator, ignoring");
			return;
		}
		// Each threat type is started by its own call, and all of them share the same callback.
		ZDetectionInternal.startDetection(ctx, ThreatType.DEVICE_ROOTED, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.RUNNING_AS_ROOT, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.SYSTEM_TAMPERING, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.STAGEFRIGHT_EXPLOIT, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.TEST_THREAT_DEVICE_COMPROMISED, callback);
	}
	
	/**<p>Detects this list of threats:</p>
	 * <pre class="prettyprint">{@code
	 *
	 * 	// APK_SUSPECTED
	 * 	// SUSPICIOUS_IPA
	 * 	// TEST_THREAT_MALICIOUS_APP
	 * }</pre>
	 * Does nothing on an emulator.
	 * @param ctx  App context
	 */
	
	public static void detectMaliciousApp(Context ctx, ThreatCallback callback) {
		if(isEmulator(ctx)){
			ZLog.i("Device is emulator, ignoring");
			return;
		}
		ZDetectionInternal.startDetection(ctx, ThreatType.APK_SUSPECTED, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.SUSPICIOUS_IPA, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.TEST_THREAT_MALICIOUS_APP, callback);
	}
	
	/**<p>Detects this list of threats:</p>
	 * <pre class="prettyprint">{@code
	 *
	 * // SSL_STRIP
	 * // ROGUE_ACCESS_POINT
	 * // ICMP_REDIR_MITM
	 * // ARP_MITM
	 * // TEST_THREAT_ROGUE_NETWORK
	 * }</pre>
	 * Does nothing on an emulator.
	 * @param ctx  App context
	 */
	
	public static void detectRogueNetwork(Context ctx, ThreatCallback callback) {
		if(isEmulator(ctx)){
			ZLog.i("Device is emulator, ignoring");
			return;
		}
		ZDetectionInternal.startDetection(ctx, ThreatType.SSL_STRIP, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.ROGUE_ACCESS_POINT, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.ICMP_REDIR_MITM, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.ARP_MITM, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.TEST_THREAT_ROGUE_NETWORK, callback);
	}
	
	/**<p>Detects this list of threats:</p>
	 * <pre class="prettyprint">{@code
	 *
	 * // SSL_MITM
	 * // TEST_THREAT_ROGUE_SSL
	 * }</pre>
	 * Does nothing on an emulator.
	 * @param ctx  App context
	 */
	
	public static void detectRogueSSLCert(Context ctx, ThreatCallback callback) {
		if(isEmulator(ctx)){
			ZLog.i("Device is emulator, ignoring");
			return;
		}
		ZDetectionInternal.startDetection(ctx, ThreatType.SSL_MITM, callback);
		ZDetectionInternal.startDetection(ctx, ThreatType.TEST_THREAT_ROGUE_SSL, callback);
	}
	
	/** <p>Returns the Danger Zone controller, creating it on first use.
	 * 
	 * @param context App context
	 */
	public static DangerZoneController getDangerZoneController(Context context) {
		// The manager is built once, with the first context passed in. Contexts passed on later
		// calls are not used.
		if (getInstance().dangerZoneManager == null) {
			getInstance().dangerZoneManager = new DangerZoneManager(context);
		}
		return getInstance().dangerZoneManager;
	}
	
	private DangerZoneManager dangerZoneManager;

	private ZDetection(){}
	
	private static ZDetection getInstance(){
		if (instance == null) {
			instance = new ZDetection();
		}
		return instance;
	}
	
	/**
	 * Returns -1 when no file exists at apkPath; otherwise the score comes from Zips. A null
	 * apkPath throws a NullPointerException from the File constructor.
	 */
	public static int getPrivacyScore(String apkPath) {
		File file = new File(apkPath);
		if(file.exists()){
			return Zips.getPrivacyScoreApk(apkPath);
		}
		return -1;
	}

	public static void initialize(Context context){
		// Uses whatever configuration is currently set, so setConfiguration must be called first
		// for a custom configuration to apply.
		ZDetectionInternal.init(context, ZDetectionInternal.getConfiguration());
	}
	
	/** <p>Checks if the app debugged  
	* 
	* @return true when adb is enabled, a debugger is connected or the device looks like an emulator
	**/
	public static boolean isDebugged(Context ctx) {
		// A missing ADB_ENABLED setting reads as 0, which counts as not enabled.
		boolean isDebugged = android.provider.Settings.Secure.getInt(ctx.getContentResolver(), android.provider.Settings.Secure.ADB_ENABLED, 0) == 1;
		// Any single signal makes the result true. These emulator checks are broader than
		// isEmulator, which looks at the hardware name only.
		isDebugged |= Build.FINGERPRINT.startsWith("generic");
		isDebugged |= "google_sdk".equals( Build.PRODUCT );
		isDebugged |= "goldfish".equals( Build.HARDWARE );
		isDebugged |= Debug.isDebuggerConnected();
		return isDebugged;
	}
	
	/** <p>Checks if the app is running on an emulator
	* 
	* @return true when the device is an emulator
	**/

	public static boolean isEmulator(Context ctx) {
		// Only a "goldfish" hardware name counts, so emulators that report another hardware name
		// are treated as devices.
		return "goldfish".equals( Build.HARDWARE );
	}
	
	/** <p>Checks if the app is running on a rooted or jailbroken
	* 
	* @return true if the device is rooted or jailbroken
	**/
   public static boolean isRootedOrJailbroken(Context ctx) {
		// Zips reports 1 for rooted; any other value counts as not rooted.
		return Zips.isRootedOrJailbroken() == 1;
	}
	
	public static VulnerabilityResult isStagefrightVulnerable(Context ctx) {
		// The checker fills this map. On any exception, the result carries the exception instead
		// of the map.
		HashMap<String, Boolean> results = new HashMap<String, Boolean>();
		
		try {
			StagefrightVulnerabilityChecker.check(results, ctx);
			return new VulnerabilityResult(results);
		} catch (Exception e) {
			return new VulnerabilityResult(e);
		}
	}

	public static boolean isZDetectionAvailable(Context ctx){
		// Always true, whatever context is passed.
		return true;
	}
	
	public static void removeDetectionStateCallback(DetectionStateCallback callback){
		ZDetectionInternal.removeDetectionStateCallback(callback);
	}

	public static String[] runQuickMalwareScan(Context context) {
		return ZDetectionInternal.runQuickMalwareScan(context);
	}

	public static void scanUrl(String url, UrlScanResultIF urlScanResultIF){
		// The single URL is wrapped in a list because UrlScanTask takes a list.
		List<String> list = new ArrayList();
		list.add(url);
		new UrlScanTask(list, urlScanResultIF).execute();
	}
	
	public static void setAppContext(Context context) {
		ZDetectionInternal.setAppContext(context);
	}

	public static void setConfiguration(ZiapDetectionConfiguration configuration){
		ZDetectionInternal.setConfiguration(configuration);
	}

	/** Enable/set user identification tags to custom values
	* 
	@param tag1 unique Id
	@param tag2 general tag
	**/
	public static void setCustomTags(String tag1, String tag2){
		// Sets the same tracking ids as setTrackingIds.
		ZDetectionInternal.setTrackingIds(tag1,tag2);
	}

	/** Set device unique identifier
	*
	@param deviceId
	**/
	public static void setDeviceId(String deviceId){
		ConfigController.setDeviceId(deviceId);
	}

	/** <p>Sets the license key.
	 *
	 * @return status of updating the license key
	 @param ctx app context, also set as the app context of the library
	 @param keyfile  the byte[] contents of the keyfile
	 */
	public static boolean setLicenseKey(Context ctx, byte[] keyfile){
		// The context is stored as the library's app context before the key is applied, even when
		// applying the key fails.
		setAppContext(ctx);
		return ConfigController.setLicenseKey(ctx,keyfile);
	}

	/**
	 * @return status of updating the license key
	 * @param allowOnlySelectedDetections
	 * @param keyfile
	 */
	public static boolean setLicenseKey(byte[] keyfile, boolean allowOnlySelectedDetections){
		return ConfigController.setLicenseKey(keyfile,allowOnlySelectedDetections);
	}

	/** Enable/set user identification tags to custom values
	*
	@param id unique Id to track a specific user
	@param idType to track if it is an employee or customer
	**/
	public static void setTrackingIds(String id, String idType ){
		ZDetectionInternal.setTrackingIds(id,idType);
	}

	public static void shutdownZIAPEngine(){
		// Stops all detection, not just the detection for one callback; compare stopDetecting.
		ZDetectionInternal.stopAllDetection();
	}
	

	/** <p>Starts the ZIAP engine on the device.</p>
     */
	public static void startDetecting(Context ctx) {
		ZDetectionInternal.startNativeDetection(ctx);
	}
	
	/** <p>Executes a malware scan using the 'local and server' option, and without interaction
	 * 
	 * <p>Returns the scanner for additional control from this default {@code ScanType LOCAL_AND_SERVER}.
	 * @param callback Callback received for the results of this scan operation
	 * @return a scanner controller reference
	 */
	public static MalwareScanController startMalwareScan(Context ctx, MalwareScanCallback callback) {
		// Defaults: LOCAL_AND_SERVER scanning, non-interactive, and null for the third argument.
		return ZDetectionInternal.startMalwareScan(ctx, callback, null, ScanType.LOCAL_AND_SERVER, false);
	}
	
	/** <p>Executes a malware scan, using the following options allowed by {@code ScanType}:
	 *     {@code LOCAL_ONLY}, {@code SERVER_ONLY}, {@code LOCAL_AND_SERVER}.
	 * 
	 * <p>Returns the scanner for additional control from this default.
	 * @param type Type of scanning requested
	 * @param callback Callback received for the results of this scan operation
	 * @return a scanner controller reference
	 */
	public static MalwareScanController startMalwareScan(Context ctx, ScanType type, MalwareScanCallback callback) {
		// Delegates with useInteractiveScanning set to false.
		return ZDetection.startMalwareScan(ctx, type, callback, false);
	}
	
	/** <p>Executes a malware scan, using the following options allowed by {@code ScanType}:
	 *   {@code LOCAL_ONLY}, {@code SERVER_ONLY}, {@code LOCAL_AND_SERVER}.</p>
	 *
	 * <p>Returns the scanner for additional control from this default
	 * @param scanType Type of scanning requested
	 @param useInteractiveScanning  If true, will involve the UI related to malware scanning
	 * @param callback Callback received for the results of this scan operation
	 * @return a scanner controller reference
	 */
	public static MalwareScanController startMalwareScan(Context ctx, ScanType scanType, MalwareScanCallback callback, boolean useInteractiveScanning) {
		return ZDetectionInternal.startMalwareScan(ctx, callback, null, scanType,useInteractiveScanning);
	}

	/** Stops the detection for the given callback */
	public static void stopDetecting(ThreatCallback callback){
		ZDetectionInternal.stopDetection(callback);
	}

}
