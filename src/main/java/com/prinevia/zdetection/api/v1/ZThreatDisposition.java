/*
 * Gathers a device's threat picture from three classifiers, for malware, host and network, each
 * built from the same Context in the constructor. calculateAll runs calculate on each in that
 * order. Every getter reads the classification the matching classifier holds at the time of the
 * call. Active-threat lists are merged or searched in the same malware, host, network order, while
 * the last scan time comes from shared preferences rather than a classifier.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zdetection.threats.HostThreatClassifier;
import com.prinevia.zdetection.threats.MalwareThreatClassifier;
import com.prinevia.zdetection.threats.NetworkThreatClassifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Facility to assist applications in determining the threat disposition of a device.
 * 
 * <p>This class contains several methods that help an app using the zIPS library determine the currently observed threats in the device.
 * The {@link #calculateAll()} method performs the threat calculations upon invocation.
 * 
 */
public class ZThreatDisposition {
	private final Context context;
	private final MalwareThreatClassifier malwareThreatClassifier;
	private final HostThreatClassifier hostThreatClassifier;
	private final NetworkThreatClassifier networkThreatClassifier;

	public ZThreatDisposition(Context context){
		this.context = context;
		this.malwareThreatClassifier = new MalwareThreatClassifier(context);
		this.hostThreatClassifier = new HostThreatClassifier(context);
		this.networkThreatClassifier = new NetworkThreatClassifier(context);
	}

	public void calculateAll(){
		malwareThreatClassifier.calculate();
		hostThreatClassifier.calculate();
		networkThreatClassifier.calculate();
	}

	public List<Threat> getActiveThreats() {
		// Builds a fresh list on each call; entries from the three classifiers are appended in
		// turn and duplicates are not removed.
		List<Threat> threatList = new ArrayList<>();
		threatList.addAll(malwareThreatClassifier.getClassification().getActiveThreats());
		threatList.addAll(hostThreatClassifier.getClassification().getActiveThreats());
		threatList.addAll(networkThreatClassifier.getClassification().getActivateThreats());
		return threatList;
	}

	public List<File> getDownloadedMalware() {
		return malwareThreatClassifier.getClassification().getDownloadedMalware();
	}

	public List<String> getInstalledMalware(){
		return malwareThreatClassifier.getClassification().getInstalledMalware();
	}

	public long getLastScanTimestamp() {
		SharedPreferences prefs = context.getSharedPreferences("zcore_stats", Context.MODE_PRIVATE);
		// Reads the malware scan date from the private zcore_stats preferences; 0 means no value
		// was stored.
		return prefs.getLong("STAT_MALWARE_DATE", 0);
	}

	public boolean hasMalwareThreat() {
		// Reports only an active critical malware threat, judged by the malware classifier alone.
		return malwareThreatClassifier.getClassification().hasActiveCriticalThreat();
	}

	public boolean isBlueBorneVulnerable() {
		return hostThreatClassifier.getClassification().isBlueBorneVulnerable();
	}

	public boolean isCompromised() {
		return hostThreatClassifier.getClassification().isCompromised();
	}

	public boolean isOsVulnerable() {
		return hostThreatClassifier.getClassification().isOSVulnerable();
	}

	public boolean isRooted() {
		return hostThreatClassifier.getClassification().isRooted();
	}

	public boolean isStageFrightVulnerable() {
		return hostThreatClassifier.getClassification().isStageFrightVulnerable();
	}

	public boolean isThreatActive(String uuid) {
		// Null or empty uuids never match, so they return false without touching the classifiers.
		if (TextUtils.isEmpty(uuid)) {
			return false;
		}

		// malware threats
		for (Threat t : malwareThreatClassifier.getClassification().getActiveThreats()) {
			// TextUtils.equals is null-safe, so a threat whose UUID is null is simply skipped; the
			// search stops at the first match.
			if (TextUtils.equals(t.getThreatUUID(), uuid)) {
				return true;
			}
		}

		// host threats
		for (Threat t : hostThreatClassifier.getClassification().getActiveThreats()) {
			if (TextUtils.equals(t.getThreatUUID(), uuid)) {
				return true;
			}
		}

		// network threats
		for (Threat t : networkThreatClassifier.getClassification().getActivateThreats()) {
			if (TextUtils.equals(t.getThreatUUID(), uuid)) {
				return true;
			}
		}

		return false;
	}
}
