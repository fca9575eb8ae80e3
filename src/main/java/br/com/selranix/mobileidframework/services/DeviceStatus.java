/*
 * Reports whether input is currently restricted by the keyguard, using the KeyguardManager system
 * service.
 */
package br.com.selranix.mobileidframework.services;

import android.app.KeyguardManager;
import android.content.Context;

public class DeviceStatus {

    private Context mContext;

    public DeviceStatus(Context mContext) {
        this.mContext = mContext;
    }

    public boolean isLockScreenEnabled() {

        // The result is true only while the keyguard is showing or restricting input, so a
        // locked-capable device that is unlocked gives false.
        KeyguardManager myKM = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        if(myKM.inKeyguardRestrictedInputMode()) {
            return true;
        } else {
            return false;
        }

    }
}
