package com.prinevia.zdetection.vulntests.runner;

import android.content.Context;

import com.prinevia.zdetection.internal.internalevent.vulnerabilities.VulnerabilityChecker;
import com.prinevia.zdetection.utils.ZipsStatistics;

/**
 * Runs the device vulnerability checks and records when they last ran.
 */
public class VulnTestRunner {
    private final Context context;

    public VulnTestRunner(Context context) {
        this.context = context;
    }

    public void runTests() {
        VulnerabilityChecker.check(context);
        ZipsStatistics.setStat("STAT_VULN_TEST_DATE", System.currentTimeMillis());
    }

    /**
     * Forgets the last run, so the next service start reports afresh.
     */
    public void cleanup() {
        ZipsStatistics.setStat("STAT_VULN_TEST_DATE", 0L);
    }
}
