/*
 * Holds process-wide constants and mutable flags that other code reads and sets directly, plus a
 * helper that turns message identifiers into short toasts. Several of the integer constants are
 * the cases ToastMessage switches on. mainBtmBanners is the shared list that MainBannerAsyncTask
 * clears and refills with parsed banner items.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

public final class Global {
    public static final int HEADUP_ROOTING_NOTI_ID = 481747582;
    public static final int MESSAGE_ID = 12345;
    public static final int MESSAGE_ID1 = 123456;
    public static final int MVACCINE_CHECK_RT = 15;
    public static final int MVACCINE_CONFIG_NOT_SET = 5;
    public static final int MVACCINE_LATEST_ENGINE = 9;
    public static final int MVACCINE_LATEST_PATTERN = 13;
    public static final int MVACCINE_NETWORK_FAIL = 14;
    public static final String MVACCINE_NOTICE = "";
    public static final int MVACCINE_SHOW_LICENSE = 12;
    public static final int REALTIME_SCAN_NOTI_ID = 13233;
    public static int bBackgroundScan = -1;
    public static boolean bDualEngine = false;
    public static int bShowAbout = -1;
    public static boolean bShowToast = true;
    public static boolean bShowWarning = true;
    public static boolean checkRootProcess = true;
    public static boolean debug = false;
    /**
     * Raw list that MainBannerAsyncTask fills with BannerItem objects, so readers must cast the
     * elements themselves.
     */
    public static ArrayList mainBtmBanners = new ArrayList();
    public static boolean useBroadcast = true;

    /**
     * Shows nothing while bShowToast is false. Identifiers 5 and 14 also need bShowWarning.
     * Identifiers 9, 12 and 13 pick a text that is shown after the switch, 15 shows its own toast
     * and returns, and any other identifier returns without a toast.
     */
    public static void ToastMessage(Context context, int id) {
        if (bShowToast) {
            String text = "";
            switch (id) {
                case 5:
                    if (bShowWarning) {
                        text = "";
                        break;
                    }
                    return;
                case 9:
                    text = "";
                    break;
                case MVACCINE_SHOW_LICENSE /*12*/:
                    text = "";
                    break;
                case MVACCINE_LATEST_PATTERN /*13*/:
                    text = "";
                    break;
                case MVACCINE_NETWORK_FAIL /*14*/:
                    if (bShowWarning) {
                        text = "";
                        break;
                    }
                    return;
                case MVACCINE_CHECK_RT /*15*/:
                    // Duration 0 equals Toast.LENGTH_SHORT.
                    Toast.makeText(context, ScanStrings.text(""), 0).show();
                    return;
                default:
                    return;
            }
            // Reached only through the break statements, so text has been set by one of the cases
            // above.
            Toast.makeText(context, ScanStrings.text(text), 0).show();
        }
    }
}
