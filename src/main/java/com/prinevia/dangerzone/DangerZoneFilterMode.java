/*
 * Maps the three danger-zone filter levels between enum constants, fixed lowercase keys stored in
 * preferences, and localized display labels read from string resources.
 */
package com.prinevia.dangerzone;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.R;

public enum DangerZoneFilterMode {
    NORMAL,
    HIGH,
    PARANOID;
    
    /**
     * Compares str against each localized label and returns null when nothing matches, including a
     * null str, so callers must handle a missing mode.
     */
    public static DangerZoneFilterMode fromLocaleString(Context context, String str) {
        String normalName = context.getString(R.string.dz_normal_mode);
        String highName = context.getString(R.string.dz_high_mode);
        String paranoidName = context.getString(R.string.dz_paranoid_mode);
        if (TextUtils.equals(str, normalName)) {
            return NORMAL;
        }
        if (TextUtils.equals(str, highName)) {
            return HIGH;
        }
        if (TextUtils.equals(str, paranoidName)) {
            return PARANOID;
        }
        return null;
    }
    
    /**
     * Parses the stored key written by toString, and any unknown, empty or null value falls back
     * to NORMAL. For example, "Paranoid" with a capital P yields NORMAL because the match is
     * case-sensitive.
     */
    public static DangerZoneFilterMode fromString(String str) {
        if (TextUtils.equals(str, PARANOID.toString())) {
            return PARANOID;
        }
        if (TextUtils.equals(str, HIGH.toString())) {
            return HIGH;
        }
        if (TextUtils.equals(str, NORMAL.toString())) {
            return NORMAL;
        }
        return NORMAL;
    }
    
    public String toLocaleString(Context context) {
        if (this == NORMAL) {
            return context.getString(R.string.dz_normal_mode);
        } else if (this == HIGH) {
            return context.getString(R.string.dz_high_mode);
        } else if (this == PARANOID) {
            return context.getString(R.string.dz_paranoid_mode);
        } else {
            return "";
        }
    }
    
    /**
     * Overrides the enum name so fromString and the preference store use lowercase keys such as
     * "paranoid" rather than "PARANOID".
     */
    @Override
    public String toString() {
        if (this == NORMAL) {
            return "normal";
        } else if (this == HIGH) {
            return "high";
        } else if (this == PARANOID) {
            return "paranoid";
        } else {
            return "";
        }
    }
}
