package com.prinevia.zdetection.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.vpn.ShadowVpnServiceBuilder;

/**
 * The fourth handler (the other three: HandlersTest): the DNS sinkhole service starts, and without
 * a VPN interface, which Robolectric has none of, it stops itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ZVpnServiceStartTest {
    @Test
    public void startsAndStopsWithoutAVpnInterface() {
        ZVpnService vpn = Robolectric.buildService(ZVpnService.class).create().get();
        assertTrue(ZVpnService.running);
        assertTrue(shadowOf(vpn).isStoppedBySelf());
    }
}
