/*
 * Stores one on/off flag per FEATURE constant in the private SharedPreferences file ziap_features,
 * keyed by the constant's name; a flag never set reads as false.
 */
package com.prinevia.zdetection;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.ZDetectionInternal;

public class SupportedFeatures {
	public enum FEATURE {

		VULNERABLE_OS, COMBINED_WHITE_BLACKLIST, VULNERABLE_BLUEBORNE

	}

	private static SharedPreferences getFeaturePreferences() {
		return ZDetectionInternal.getAppContext().getSharedPreferences("ziap_features", Context.MODE_PRIVATE);
	}

	@TargetApi(9)
	private static void applyOrCommit(final SharedPreferences.Editor editor) {
		// apply writes asynchronously; if it throws, the same edit is written synchronously with
		// commit.
		try {
			editor.apply();
		} catch (final Exception e) {
			editor.commit();
		}
	}

	public static boolean isSupported(final FEATURE feature) {
		return getFeaturePreferences().getBoolean(feature.toString(), false);
	}

	public static void setAllFeatures(final boolean supported) {
		// Each constant gets its own edit and write.
		for (final FEATURE f : FEATURE.values()) {
			SupportedFeatures.setSupported(f, supported);
		}

	}

	public static void setSupported(final FEATURE feature, final boolean supported) {
		applyOrCommit(getFeaturePreferences().edit().putBoolean(feature.toString(), supported));
	}

}
