/*
 * Builds a Notification for whatever API level the device runs, using either Notification.Builder
 * or the bare Notification constructor. createNotification is the entry point: on API 11 and up it
 * first registers a channel (which happens only on API 26 and up) and then builds through that
 * channel. Below 11 it fills a bare Notification through a reflective call. One fixed channel id
 * links createChannel, buildNotification and deleteChannel, so changing it in one place detaches
 * the others.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;

import com.runtime.resources.strings.ResourceStrings;
import com.solrelia.smartmedic.VLog;

public final class NotificationUtil {
    private static String TAG;

    static {
        NotificationUtil.TAG = "NotificationUtil";
    }

    @TargetApi(value = 11)
    private static Notification buildNotification(final Context context, final PendingIntent pendingIntent, final String title, final String ticker, final String contentText, final int smallIcon, final boolean cancelable) {
        Notification.Builder builder;
        // On API 26 and up the builder must name a channel, which createChannel has already
        // created by this point. The sound is the default notification ringtone (type 2), with no
        // audio attributes.
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(context, "Mobile Guard");
            builder.setSound(RingtoneManager.getDefaultUri(2), null);
        }
        else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title);
        builder.setTicker(ticker);
        builder.setContentText(contentText);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(smallIcon);
        builder.setWhen(System.currentTimeMillis());
        // Marking the notification ongoing stops the user from swiping away a non-cancelable one;
        // cancelable ones keep the default.
        if (!cancelable) {
            builder.setOngoing(true);
        }
        // build() exists from API 16; older builders only offer getNotification().
        if (Build.VERSION.SDK_INT >= 16) {
            return builder.build();
        }
        return builder.getNotification();
    }
    
    public static Notification createNotification(final Context context, final PendingIntent pendingIntent, final String title, final String ticker, final String contentText, final int smallIcon, final boolean cancelable, final boolean showBadge) {
        if (isHoneycombOrLater()) {
            createChannel(context, title, showBadge);
            return buildNotification(context, pendingIntent, title, ticker, contentText, smallIcon, cancelable);
        }
        return buildLegacyNotification(context, pendingIntent, title, ticker, contentText, smallIcon, cancelable);
    }
    
    private static NotificationManager getNotificationManager(final Context context) {
        return (NotificationManager)context.getSystemService(ResourceStrings.get(""));
    }
    
    private static void createChannel(final Context context, final String name, final boolean shouldShowBadge) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 2 is IMPORTANCE_LOW, so the channel posts without sound by default.
            final NotificationChannel notificationChannel = new NotificationChannel("Mobile Guard", name, 2);
            notificationChannel.setShowBadge(shouldShowBadge);
            getNotificationManager(context).createNotificationChannel(notificationChannel);
        }
    }
    
    private static boolean isHoneycombOrLater() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 11) {
            result = true;
        }
        else {
            result = false;
        }
        // Both the SDK level and the decision are logged on every call.
        VLog.log(NotificationUtil.TAG, ResourceStrings.get("") + Build.VERSION.SDK_INT);
        VLog.log(NotificationUtil.TAG, ResourceStrings.get("") + result);
        return result;
    }
    
    private static Notification buildLegacyNotification(final Context context, final PendingIntent pendingIntent, final String title, final String ticker, final String contentText, final int smallIcon, final boolean cancelable) {
        final Notification notification = new Notification(smallIcon, ticker, System.currentTimeMillis());
        try {
            // A four-argument method, whose name comes from a ResourceStrings entry, is looked up
            // at run time and invoked to set the title, text and tap intent. Any Throwable is
            // swallowed, so the notification still comes back, holding only the icon, ticker and
            // time.
            notification.getClass().getMethod(ResourceStrings.get(""), Context.class, CharSequence.class, CharSequence.class, PendingIntent.class).invoke(notification, context, title, contentText, pendingIntent);
        }
        catch (Throwable t) {}
        if (!cancelable) {
            // FLAG_NO_CLEAR
            notification.flags |= 0x20;
        }
        return notification;
    }
    
    public static void deleteChannel(final Context context) {
        getNotificationManager(context).deleteNotificationChannel("Mobile Guard");
    }
}
