/*
 * Decides how a scan event reaches the user and passes the scan result code on to receivers.
 * handleScanIntent is the entry point: on API 29 and up, with the app in the background, it
 * broadcasts the result code and posts a high-importance notification instead of opening a screen;
 * in every other case it starts an activity directly. sendScanBroadcast delivers explicitly to
 * this app's own receivers when it finds any, and otherwise falls back to an implicit action. The
 * two notification builders set up their channels the same way but post under different ids
 * (123456 and 481747582), so a detection alert and a result alert can be shown side by side.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.WellaVik.mVaccine.b2b2c.AppStrings;
import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScan;
import com.WellaVik.mVaccine.b2b2c.activity.ResultLogActivity;
import com.WellaVik.mVaccine.b2b2c.service.DetectionResultSendService;
import com.runtime.resources.strings.ResourceStrings;
import com.solrelia.smartmedic.VLog;

import java.util.List;

public final class ScanNotificationHelper {
    private static final String TAG;
    
    static {
        TAG = "";
    }
    
    /**
     * Resolves a resource by name and type inside this app's package; getIdentifier returns 0 for
     * an unknown name, and getString(0) then throws Resources.NotFoundException.
     */
    private static int getResourceId(final Context context, final String type, final String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
    
    private static void showDetectionNotification(final Context context) {
        AppStrings.get("");
        ResourceStrings.get("");
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(AppStrings.get(""));
        notificationManager.cancel(123456);
        // Channel with importance 4 (IMPORTANCE_HIGH), a red light (-65536 is 0xFFFF0000),
        // vibration and private lockscreen visibility (0), so the alert can pop up over other
        // apps.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel notificationChannel = new NotificationChannel(ResourceStrings.get(""), AppStrings.get(""), 4);
            notificationChannel.setDescription(context.getString(getResourceId(context, ResourceStrings.get(""), AppStrings.get(""))));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(-65536);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[0]);
            notificationChannel.setLockscreenVisibility(0);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Tapping opens ResultLogActivity with fixed extras, and the same PendingIntent also
        // serves as the full-screen intent.
        final Intent intent = new Intent(context, ResultLogActivity.class);
        intent.putExtra(ResourceStrings.get(""), AppStrings.get(""));
        intent.putExtra(ResourceStrings.get(""), false);
        intent.putExtra(AppStrings.get(""), false);
        intent.putExtra(ResourceStrings.get(""), false);
        intent.putExtra(AppStrings.get(""), ResourceStrings.get(""));
        // 134217728 is PendingIntent.FLAG_UPDATE_CURRENT
        final PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 134217728);
        // Request code 0 with FLAG_UPDATE_CURRENT means each post reuses one PendingIntent per
        // target and refreshes its extras instead of creating a new one.
        final PendingIntent service = PendingIntent.getService(context, 0, new Intent(context, DetectionResultSendService.class), 134217728);
        // The small-icon resource name is different on API 21 and up; both names are resolved
        // through getResourceId.
        final String iconName = (Build.VERSION.SDK_INT >= 21) ? AppStrings.get("") : ResourceStrings.get("");
        final String title = context.getString(getResourceId(context, AppStrings.get(""), ResourceStrings.get("")));
        final String message = context.getString(getResourceId(context, AppStrings.get(""), ResourceStrings.get("")));
        notificationManager.notify(123456, new NotificationCompat.Builder(context, AppStrings.get("")).a(getResourceId(context, ResourceStrings.get(""), iconName)).a((CharSequence)title).b((CharSequence)message).d(2).c(-1).a(AppStrings.get("")).a(true).b(service).setFullScreenIntent(activity, true).c());
    }
    
    public static void sendScanBroadcast(final Context context, final int resultCode) {
        final Intent intent = new Intent(AppStrings.get(""));
        intent.putExtra(ResourceStrings.get(""), resultCode);
        int delivered = 0;
        // Only receivers whose package matches this app, compared case-insensitively, get an
        // explicit copy. With two matching receivers, two broadcasts go out, each naming one
        // component.
        final List<ResolveInfo> queryBroadcastReceivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (int i = 0; i < queryBroadcastReceivers.size(); ++i) {
            if (context.getPackageName().equalsIgnoreCase(queryBroadcastReceivers.get(i).activityInfo.applicationInfo.packageName)) {
                delivered = 1;
                VLog.log(ScanNotificationHelper.TAG, AppStrings.get("") + context.getPackageName() + ResourceStrings.get("") + intent.getAction());
                VLog.log(ScanNotificationHelper.TAG, AppStrings.get("") + queryBroadcastReceivers.get(i).activityInfo.applicationInfo.packageName + ResourceStrings.get("") + queryBroadcastReceivers.get(i).activityInfo.name);
                final Intent intent2 = new Intent(intent);
                intent2.setComponent(new ComponentName(queryBroadcastReceivers.get(i).activityInfo.applicationInfo.packageName, queryBroadcastReceivers.get(i).activityInfo.name));
                context.sendBroadcast(intent2);
            }
        }
        // no receiver in this package: fall back to a package-scoped action
        if (delivered == 0) {
            intent.setAction(context.getPackageName() + AppStrings.get(""));
            context.sendBroadcast(intent);
            VLog.log(ScanNotificationHelper.TAG, ResourceStrings.get("") + intent.getAction());
        }
    }
    
    public static void handleScanIntent(final Context context, final Intent intent) {
        // Foreground state is read once and decides the branch for the whole call.
        final boolean appOnForeground = CommonUtil.isAppOnForeground(context, context.getPackageName());
        VLog.log(ScanNotificationHelper.TAG, AppStrings.get("") + appOnForeground);
        // Both conditions must hold; below API 29, or with the app visible, control always goes to
        // startScanActivity.
        if (Build.VERSION.SDK_INT > 28 && !appOnForeground) {
            // A result code in the extras (anything but the -1 default) marks a finished scan. It
            // is broadcast first and then mapped to a notification: 1200, 1210, 1220 and 1240
            // share one title, 1250 uses another, and any other code, such as 1230, is only
            // broadcast.
            if (intent != null && intent.getIntExtra(ResourceStrings.get(""), -1) != -1) {
                VLog.log(ScanNotificationHelper.TAG, ResourceStrings.get(""));
                final int intExtra = intent.getIntExtra(AppStrings.get(""), -1);
                final String stringExtra = intent.getStringExtra(ResourceStrings.get(""));
                sendScanBroadcast(context, intExtra);
                if (intExtra != 1200 && intExtra != 1210 && intExtra != 1220 && intExtra != 1240) {
                    if (intExtra == 1250) {
                        showResultNotification(context, context.getString(getResourceId(context, AppStrings.get(""), ResourceStrings.get(""))), stringExtra, intent);
                    }
                    return;
                }
                showResultNotification(context, context.getString(getResourceId(context, AppStrings.get(""), ResourceStrings.get(""))), stringExtra, intent);
                return;
            }
            // With no intent, or no result code in it, a detection alert is posted instead.
            VLog.log(ScanNotificationHelper.TAG, AppStrings.get(""));
            showDetectionNotification(context);
            return;
        }
        VLog.log(ScanNotificationHelper.TAG, AppStrings.get(""));
        startScanActivity(context, intent);
    }
    
    private static void showResultNotification(final Context context, final String title, final String message, final Intent intent) {
        AppStrings.get("");
        ResourceStrings.get("");
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(AppStrings.get(""));
        notificationManager.cancel(481747582);
        final String string = context.getString(getResourceId(context, ResourceStrings.get(""), AppStrings.get("")));
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel notificationChannel = new NotificationChannel(ResourceStrings.get(""), AppStrings.get(""), 4);
            notificationChannel.setDescription(string);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(-65536);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[0]);
            notificationChannel.setLockscreenVisibility(0);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The caller's scan intent becomes both the tap target and the full-screen target, so the
        // screen it opens receives that intent's extras.
        final PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 134217728);
        final String iconName = (Build.VERSION.SDK_INT >= 21) ? ResourceStrings.get("") : AppStrings.get("");
        notificationManager.notify(481747582, new NotificationCompat.Builder(context, ResourceStrings.get("")).a(getResourceId(context, AppStrings.get(""), iconName)).a((CharSequence)title).b((CharSequence)message).d(2).c(-1).a(ResourceStrings.get("")).a(true).a(activity).setFullScreenIntent(activity, true).c());
    }
    
    private static void startScanActivity(final Context context, final Intent intent) {
        // A null intent opens BackgroundScan, and FLAG_ACTIVITY_NEW_TASK lets that start from a
        // context that is not an Activity. A non-null intent requires context to be an Activity,
        // because it is cast for startActivityForResult with request code 777.
        if (intent == null) {
            final Intent intent2 = new Intent(context, BackgroundScan.class);
            // Intent.FLAG_ACTIVITY_NEW_TASK
            intent2.addFlags(268435456);
            intent2.putExtra(ResourceStrings.get(""), AppStrings.get(""));
            intent2.putExtra(ResourceStrings.get(""), false);
            context.startActivity(intent2);
        }
        else {
            ((Activity)context).startActivityForResult(intent, 777);
        }
    }
}
