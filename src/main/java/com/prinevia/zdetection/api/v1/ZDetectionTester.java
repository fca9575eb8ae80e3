/*
 * Simulates threats by building a zIPS threat event for a ThreatType value and handing it to
 * Zcloud.notifyZipsEvent as EVENT_THREAT_DETECTED. The no-argument tests go through testThreat,
 * which uses the plain threatEvent factory. The network tests take a ZSimulatedAttack and first
 * copy its IP, MAC, gateway MAC and gateway IP into a builder. No state is kept between calls, so
 * tests can run in any order.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.ZipsEventBuilder;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Class for testing threats by using the {@link ZDetection#createZDetectionTester()}.
 * 
 */
public class ZDetectionTester {

	/**
	 * Shared path for the fixed test threats: only the type's value goes into the event, with no
	 * network details.
	 */
	private void testThreat(ThreatType type ){
		ZipsZcloud.zIPSEvent ev = ZipsEventBuilder.threatEvent(type.getValue());
		Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ev);
	}

	public void testARPMITMThreat(ZSimulatedAttack sim){
		ThreatType type = ThreatType.ARP_MITM;
		// Each address field falls back to null when sim is null, so a simulation can be sent with
		// no network details at all; the four getters are read separately for each setter.
		ZipsZcloud.zIPSEvent ev = ZipsEventBuilder.newBuilder().
				setIp(sim != null ? sim.getIp() : null).
				setMac(sim != null ? sim.getMac() : null).
				setGatewayMac(sim != null ? sim.getGatewayMAC() : null).
				setGatewayIp(sim != null ? sim.getGatewayIP() : null).
				buildThreatEvent(type.getValue());
		// The event is sent under the same threat-detected name that testThreat uses, so both
		// kinds of test are delivered under one event name.
		Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ev);
	}

	/**
	 * Same builder sequence as the ARP MITM test; only the ThreatType passed to buildThreatEvent
	 * differs, which also holds for the ICMP, proxy, rogue access point and SSL strip tests.
	 */
	public void testARPScanThreat(ZSimulatedAttack sim){
		ThreatType type = ThreatType.ARP_SCAN;
		ZipsZcloud.zIPSEvent ev = ZipsEventBuilder.newBuilder().
				setIp(sim != null ? sim.getIp() : null).
				setMac(sim != null ? sim.getMac() : null).
				setGatewayMac(sim != null ? sim.getGatewayMAC() : null).
				setGatewayIp(sim != null ? sim.getGatewayIP() : null).
				buildThreatEvent(type.getValue());
		Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ev);
	}

	/**
	 *  Test device is compromised:
	 *  {@link ZDetectionTester#testDeviceCompromised}
	 */
	public void testDeviceCompromised() {
		testThreat(ThreatType.TEST_THREAT_DEVICE_COMPROMISED);
	}

	public void testICMPRedirectThreat(ZSimulatedAttack sim){
		ThreatType type = ThreatType.ICMP_REDIR_MITM;
		ZipsZcloud.zIPSEvent ev = ZipsEventBuilder.newBuilder().
				setIp(sim != null ? sim.getIp() : null).
				setMac(sim != null ? sim.getMac() : null).
				setGatewayMac(sim != null ? sim.getGatewayMAC() : null).
				setGatewayIp(sim != null ? sim.getGatewayIP() : null).
				buildThreatEvent(type.getValue());
		Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ev);
	}

	/**
	 *  Test detection of a malicious app is present on the device:
	 */
	public void testMaliciousApp() {
		testThreat(ThreatType.TEST_THREAT_MALICIOUS_APP);
	}

	public void testProxyChangeThreat(ZSimulatedAttack sim){
		ThreatType type = ThreatType.PROXY_CHANGE;
		ZipsZcloud.zIPSEvent ev = ZipsEventBuilder.newBuilder().
				setIp(sim != null ? sim.getIp() : null).
				setMac(sim != null ? sim.getMac() : null).
				setGatewayMac(sim != null ? sim.getGatewayMAC() : null).
				setGatewayIp(sim != null ? sim.getGatewayIP() : null).
				buildThreatEvent(type.getValue());
		Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ev);
	}

	public void testRogueAccessPointThreat(ZSimulatedAttack sim){
		ThreatType type = ThreatType.ROGUE_ACCESS_POINT;
		ZipsZcloud.zIPSEvent ev = ZipsEventBuilder.newBuilder().
				setIp(sim != null ? sim.getIp() : null).
				setMac(sim != null ? sim.getMac() : null).
				setGatewayMac(sim != null ? sim.getGatewayMAC() : null).
				setGatewayIp(sim != null ? sim.getGatewayIP() : null).
				buildThreatEvent(type.getValue());
		Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ev);
	}

	/**
	 *
	 * Test detection a rogue network:
	 * {@link ZDetectionTester#testRogueNetwork}
	 */
	public void testRogueNetwork() {
		testThreat(ThreatType.TEST_THREAT_ROGUE_NETWORK);
	}

	/**
	 *  Test detection for rogue ssl:
	 *  {@link ZDetectionTester#testRogueSSL()}
	 */
	public void testRogueSSL() {
		testThreat(ThreatType.TEST_THREAT_ROGUE_SSL);
	}

	public void testSSLStripThreat(ZSimulatedAttack sim){
		ThreatType type = ThreatType.SSL_STRIP;
		ZipsZcloud.zIPSEvent ev = ZipsEventBuilder.newBuilder().
				setIp(sim != null ? sim.getIp() : null).
				setMac(sim != null ? sim.getMac() : null).
				setGatewayMac(sim != null ? sim.getGatewayMAC() : null).
				setGatewayIp(sim != null ? sim.getGatewayIP() : null).
				buildThreatEvent(type.getValue());
		Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ev);
	}

	/**
	 * Public entry to testThreat for any ThreatType, including ones without a dedicated test
	 * method; unlike the ZSimulatedAttack variants, network details are left out.
	 */
	public void testThreatWithThreatType(ThreatType type){
		testThreat(type);
	}
}
