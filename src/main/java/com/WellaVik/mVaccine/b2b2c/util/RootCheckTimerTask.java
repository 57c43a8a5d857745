/*
 * Timer job that, when it fires, stops the rooting-check thread through CommonUtil, logging first
 * if Global.debug is set.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.util.Log;

import com.WellaVik.mVaccine.b2b2c.AppStrings;
import com.runtime.resources.strings.ResourceStrings;

import java.util.TimerTask;

final class RootCheckTimerTask extends TimerTask
{
    final ScanStrings scanStrings;
    
    RootCheckTimerTask(final ScanStrings scanStrings) {
        this.scanStrings = scanStrings;
    }
    
    @Override
    public void run() {
        try {
            if (Global.debug) {
                Log.d(ResourceStrings.get(""), AppStrings.get(""));
            }
            CommonUtil.stopRootingCheckThread();
        }
        catch (Exception ex) {
            // Catching here keeps an exception from leaving run, which would end the Timer thread
            // and cancel its later tasks.
            ex.printStackTrace();
        }
    }
}
