package com.prinevia.zdetection.vulntests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinevia.zdetection.vulntests.runner.VulnTestRunner;

/**
 * Runs the vulnerability tests again when connectivity, the proxy or Wi-Fi changes, or when the
 * user unlocks the device.
 */
public class VulnTestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new VulnTestRunner(context.getApplicationContext()).runTests();
    }
}
