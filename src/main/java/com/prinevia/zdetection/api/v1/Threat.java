package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

/**
 * Interface that represents generic threat 
 */

public interface Threat {
	ThreatType getThreatType();
	String getHumanThreatName();
	String getHumanThreatType();
	CharSequence getHumanThreatSummary();
	String getSSID();
	String getMalwareName();
	/**
	 * This is a primitive int, while getThreatId below returns a boxed Long that can carry null.
	 */
	int getThreatInternalID();
	String getThreatUUID();
	ThreatCategory getThreatCategory();
	
	//false if the threat is not shown
	boolean isAlertVisible(); 

	ThreatSeverity getThreatSeverity();

	//Timestamp of when the attack occured
	long getAttackTime();

	/**
	 * Threat summary text for alerts.
	 */
	CharSequence getAlertText();

	/**
	 * returns the threat ID from the threat object
	 */
	Long getThreatId();

	/**
	 * Distinct from getThreatSeverity: this returns a String rather than the ThreatSeverity enum.
	 */
	String getSeverity();
}
