/*
 * Receives push broadcasts from an MQTT connection or FCM, copies the MQTT JSON payload into
 * intent extras, optionally downloads an attached image, and then passes the intent to onMessage.
 * onMessage drops incomplete or repeated messages, records the message id in PMSDB, rebroadcasts
 * the extras to the app's own receiver and, depending on Prefs flags, wakes the screen, posts a
 * text or big-picture notification and starts a popup activity. onReceive must assign mPrefs
 * before any helper runs, because they all read it. The image callback stores mPushImage for the
 * image-style builder, and a delayed runnable releases the wake lock. On API 26 and later,
 * createNotiChannel keeps a notification channel in step with the badge, sound and vibration
 * settings, replacing it under an incremented id saved through DataKeyUtil.
 */
package com.drataro.sdk.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import androidx.core.app.g;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.PMS;
import com.drataro.sdk.api.QueueManager;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.bean.PushMsg;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.DataKeyUtil;
import com.drataro.sdk.common.util.DateUtil;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.PhoneState;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.common.util.StringUtil;
import com.drataro.sdk.db.PMSDB;
import com.drataro.sdk.push.mqtt.RestartReceiver;
import com.drataro.sdk.view.BitmapLruCache;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

/**
 * When the receiver is declared in the manifest, the system creates an instance for each
 * broadcast, so instance fields such as mPrefs, mPushImage and the wake lock belong to one
 * delivery, while the static sNotificationId persists for the life of the process.
 */
public class PushReceiver extends BroadcastReceiver implements IPMSConsts {

	/**
	 * Filled in by onMessage when screen wake-up is enabled; finishRunnable reads wl later to
	 * release it.
	 */
	private PowerManager pm;
	private PowerManager.WakeLock wl;

	/** 화면깨움 기본 시간 */
	private static final int DEFAULT_SHOWING_TIME = 1000 * 30;

	/**
	 * Id that getNewNotificationId steps over. The counter starts at 2 and only increases, so the
	 * skip can only trigger after the int counter wraps around.
	 */
	private static final int NOTIFICATION_GROUP_SUMMARY_ID = 1;
	private static final String NOTIFICATION_GROUP = "com.tms.sdk.notification_type";
	/**
	 * Fixed id used below API 26, so each new push replaces the previous notification instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 2438256;
	/**
	 * Value compared against the Prefs flags. Several checks below also treat an empty flag as
	 * enabled.
	 */
	private static final String USE = "Y";
	/**
	 * Compared with the reflected RunningAppProcessInfo.processState in isOtherApp to pick the top
	 * foreground process.
	 */
	private final int START_TASK_TO_FRONT = 2;

	private Prefs mPrefs;
	/**
	 * Static so ids keep increasing across broadcasts within the same process.
	 */
	private static int sNotificationId = 2;
	/**
	 * Set only by the image download callback in onReceive and read by showNotificationImageStyle.
	 * It stays null when the download fails.
	 */
	private Bitmap mPushImage;

	/**
	 * wakelock remove handler
	 */
	private Handler mFinishHandler = new Handler();
	/**
	 * Posted 30 seconds after the wake lock is set up. The isHeld check matters because the lock
	 * is acquired only when the screen was off.
	 */
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			if (wl != null && wl.isHeld())
				wl.release();
		}
	};

	/**
	 * Returns the channel id that notifications should use. Badge comes from the manifest
	 * meta-data, sound and vibration from Prefs. If no channel exists under channelid, one is
	 * created with those settings. If one exists but differs, it is deleted and recreated under
	 * channelid plus one, and the new id is saved. Example: channel "0" has a sound but ring_flag
	 * is now "N", so "0" is deleted, "1" is created muted and stored, and "1" is returned.
	 */
	@TargetApi(26)
	private String createNotiChannel(Context context, NotificationManager notimanager, String channelid) {
		boolean isShowBadge = false;
		boolean isPlaySound = false;
		boolean isEnableVibe = false;
		boolean isPlaySoundChanged = false;

		NotificationChannel channel = notimanager.getNotificationChannel(channelid);

		/**
		 * AppSettings
		 */
		try {
			// Badge setting is read from the application's manifest meta-data; only the exact
			// string "Y" enables it.
			android.content.pm.ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			isShowBadge = USE.equals((String) bundle.get("PMS_NOTI_O_BADGE"));
		} catch (PackageManager.NameNotFoundException e1) {
			CLog.e(e1.getMessage());
		}
		// Here only the exact value "Y" enables sound or vibration; an unset flag counts as off
		// for the channel.
		isPlaySound = USE.equals(mPrefs.getString("ring_flag"));
		isEnableVibe = USE.equals(mPrefs.getString("vibe_flag"));

		/**
		 * ManualSetting
		 */
		AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int currentRingerMode = aManager.getRingerMode();

		try {
			CLog.d("" + "AppSetting isShowBadge " + context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get("PMS_NOTI_O_BADGE")
					+ " isPlaySound " + mPrefs.getString("ring_flag") + " isEnableVibe " + mPrefs.getString("vibe_flag"));
		} catch (PackageManager.NameNotFoundException e) {
			CLog.e(e.getMessage());
		}

		// First use of this id: the channel is built directly from the current settings.
		if (channel == null) {
			CLog.d("notification initialized");
			channel = new NotificationChannel(channelid, PMSUtil.getApplicationName(context), NotificationManager.IMPORTANCE_HIGH);
			channel.setShowBadge(isShowBadge);
			channel.enableVibration(isEnableVibe);
			channel.setLightColor(1);
			channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			if (isEnableVibe) {
				channel.setVibrationPattern(new long[] { 1000, 1000 });
			}
			if (isPlaySound) {
				// noti_sound holds a raw resource id. A value of 0 or less throws on purpose so
				// the catch falls back to the default notification ringtone; for example,
				// noti_sound = 0 yields the RingtoneManager default URI.
				int notiSound = 0;
				Uri uri = null;
				try {
					notiSound = mPrefs.getInt("noti_sound");
					if (notiSound <= 0) {
						throw new Exception("default ringtone is set");
					}
					uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + notiSound);
					CLog.d("notiSound " + notiSound + " uri " + uri.toString());
				} catch (Exception e) {
					uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
					CLog.e(e.getMessage());
				}

				channel.setSound(uri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
				CLog.d("setChannelSound ring with initialize notichannel");
			} else {
				// A null sound makes the channel silent; the existing-channel branch below reads
				// that as sound disabled.
				channel.setSound(null, null);
				CLog.d("setChannelSound muted with initialize notichannel");
			}
			notimanager.createNotificationChannel(channel);
		} else {
			CLog.d("notification is exist");
			boolean channelShowBadge = channel.canShowBadge();
			boolean channelPlaySound = false;
			// A channel counts as playing sound whenever it has any sound URI. The expected URI is
			// built the same way as at creation, so comparing the two strings detects a changed
			// noti_sound even when sound stays enabled.
			if (channel.getSound() != null) {
				int notiSound = mPrefs.getInt("noti_sound");
				Uri uriPush;
				if (notiSound > 0) {
					uriPush = Uri.parse("android.resource://" + context.getPackageName() + "/" + notiSound);
				} else {
					uriPush = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				CLog.d("channel : " + (channel.getSound()).toString() + " set : " + uriPush.toString());
				channelPlaySound = true;
				if (!(channel.getSound()).toString().equals(uriPush.toString())) {
					isPlaySoundChanged = true;
				}
			}
			boolean channelEnableVibe = channel.shouldVibrate();
			CLog.d("ChannelSetting isShowBadge " + (channelShowBadge ? "Y" : "N") + " isPlaySound " + (channelPlaySound ? "Y" : "N")
					+ " isEnableVibe " + (channelEnableVibe ? "Y" : "N") + " isPlaySoundChanged " + (isPlaySoundChanged ? "Y" : "N"));
			// Recreate the channel under a new id when the app settings differ from the existing channel
			if (isShowBadge != channelShowBadge || isPlaySound != channelPlaySound || isEnableVibe != channelEnableVibe || isPlaySoundChanged) {
				CLog.d("notification setting is not matched");
				// Sound and vibration of an existing channel cannot be changed by the app after
				// creation, so the only way to apply new settings is to delete it and register a
				// new channel id.
				notimanager.deleteNotificationChannel(channelid);

				int currentChannel = 0;
				try {
					// A non-numeric stored id leaves currentChannel at 0, so the replacement id
					// becomes "1".
					currentChannel = Integer.parseInt(channelid);
				} catch (Exception e) {
					CLog.d("currentChannel parsing " + e.getMessage());
				}
				// Example: stored id "3" becomes "4". The addition runs before the string
				// concatenation, so this is numeric, not "31".
				String newchannelString = currentChannel + 1 + "";

				CLog.d("newchannelString : " + newchannelString);

				channel = new NotificationChannel(newchannelString, PMSUtil.getApplicationName(context), NotificationManager.IMPORTANCE_HIGH);
				channel.setShowBadge(isShowBadge);
				channel.enableVibration(isEnableVibe);
				channel.setLightColor(1);
				channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				if (isEnableVibe) {
					channel.setVibrationPattern(new long[] { 1000, 1000 });
				}
				if (isPlaySound) {
					int notiSound = 0;
					Uri uri = null;
					try {
						notiSound = mPrefs.getInt("noti_sound");
						if (notiSound <= 0) {
							throw new Exception("default ringtone is set");
						}
						uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + notiSound);
						CLog.d("notiSound " + notiSound + " uri " + uri.toString());
					} catch (Exception e) {
						uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
						CLog.e(e.getMessage());
					}
					channel.setSound(uri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
					CLog.d("setChannelSound ring with initialize notichannel");
				} else {
					channel.setSound(null, null);
					CLog.d("setChannelSound muted with initialize notichannel");
				}
				notimanager.createNotificationChannel(channel);
				// Persisted so the show methods start from the new id on the next push instead of
				// recreating the channel again.
				DataKeyUtil.setDBKey(context, "noti_channel_id", newchannelString);// set db
				return newchannelString;
			}
		}
		// Settings match, or the channel was just created, so the incoming id stays valid.
		return channelid;
	}

	/**
	 * True only when PhoneState.isNotificationNewStyle allows it and notiImg is a non-empty
	 * string. Either failing case is raised as an exception, logged, and returns false.
	 */
	private boolean isImagePush(Bundle bundle) {
		boolean is_image_style = false;
		try {
			if (!PhoneState.isNotificationNewStyle()) {
				throw new Exception(("wrong os version"));
			}

			String attachment = bundle.getString("notiImg");
			CLog.i("notiImg:" + attachment);

			if (attachment == null || "".equals(attachment)) {
				throw new Exception("no image type");
			}
			is_image_style = true;
		} catch (Exception e) {
			CLog.e("isImagePush:" + e.getMessage());
		}
		return is_image_style;
	}

	/**
	 * Decides whether a popup should be shown over whatever is in front. Returns false when the
	 * keyguard is showing. Otherwise it returns true only when PMSUtil.getPopupActivity is true
	 * and the top foreground process name contains "launcher" or "locker" in any case, equals one
	 * of the listed package names, or equals this app's own package.
	 */
	private boolean isOtherApp(Context c) {
		boolean isLock;
		KeyguardManager keyManager = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isScreenLock;

		// isKeyguardLocked on API 28 and later, inKeyguardRestrictedInputMode on older versions.
		if (Build.VERSION.SDK_INT >= 28) {
			isScreenLock = keyManager.isKeyguardLocked();
		} else {
			isScreenLock = keyManager.inKeyguardRestrictedInputMode();
		}

		// 현재 화면이 잠금 화면 인지 여부를 판별한다.
		if (isScreenLock) {
			isLock = true;
			CLog.d("screen is locked");
		} else {
			isLock = false;
			CLog.d("screen is unlocked");
		}

		if (isLock == false) {
			ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);

			String topPackageName;
			if (Build.VERSION.SDK_INT > 20) {
				// Android 5.0 이상에서는 getRunningAppProcess() 로 포그라운드 앱을 검색합니다.
				ActivityManager.RunningAppProcessInfo topApp = null;

				Field processStateField = null;
				try {
					// processState is read through reflection because the loop below needs it to
					// tell the top process apart from other foreground processes.
					processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
				} catch (NoSuchFieldException e) {
					CLog.e(e.getMessage());
				}

				// 최상위 포그라운드를 찾습니다. 최상위 포그라운드의 importance=100 이며,
				// RunningAppProcessInfo.processState=2 입니다.
				List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo app : processList) {
					// Only processes at IMPORTANCE_FOREGROUND are considered; the first one whose
					// processState equals START_TASK_TO_FRONT wins.
					if (app.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						continue;
					}
					Integer state = null;
					try {
						state = processStateField.getInt(app);
					} catch (IllegalAccessException e) {
						CLog.e(e.getMessage());
					} catch (IllegalArgumentException e) {
						CLog.e(e.getMessage());
					}
					if (state != null && state == START_TASK_TO_FRONT) {
						topApp = app;
						break;
					}
				}
				// No matching process means the top app is unknown, and the method answers false.
				if (topApp == null || topApp.processName == null) {
					return false;
				}
				topPackageName = topApp.processName;
			} else {
				// Android 5.0 미만에서는 getRunningTasks() 로 포그라운드 앱을 검색합니다.
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
				// Below API 21 the first running task is the one in front, and its top activity's
				// package is used.
				topPackageName = taskInfo.get(0).topActivity.getPackageName();
			}

			CLog.e("TOP Activity : " + topPackageName);
			boolean isOtherApp = false;
			// Matching ignores case for the substrings, so a process named "com.example.Launcher3"
			// counts as a launcher.
			if ((PMSUtil.getPopupActivity(c)) && topPackageName.toLowerCase().indexOf("launcher") != -1) {
				isOtherApp = true;
			} else if ((PMSUtil.getPopupActivity(c)) && topPackageName.toLowerCase().indexOf("locker") != -1) {
				isOtherApp = true;
			} else if ((PMSUtil.getPopupActivity(c)) && topPackageName.equals("com.google.android.googlequicksearchbox")) {
				isOtherApp = true;
			} else if ((PMSUtil.getPopupActivity(c)) && topPackageName.equals("com.cashslide")) {
				isOtherApp = true;
			} else if ((PMSUtil.getPopupActivity(c)) && topPackageName.equals("com.kakao.home")) {
				isOtherApp = true;
			} else if ((PMSUtil.getPopupActivity(c)) && topPackageName.equals(c.getPackageName())) {
				isOtherApp = true;
			} else if ((PMSUtil.getPopupActivity(c)) && topPackageName.equals(c.getPackageName())) {
				isOtherApp = true;
			}
			if (isOtherApp)
				return true;
		}
		return false;
	}

	/**
	 * Builds the tap action for a notification. If noti_receiver_class names a loadable class, an
	 * explicit broadcast to it is used, with noti_receiver as its action when set. Otherwise an
	 * implicit broadcast with noti_receiver or the default action is sent, limited to this
	 * package. Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
	 * PendingIntent whose extras are replaced by the latest push.
	 */
	private PendingIntent makePendingIntent(Context context, Bundle extras) {
		String receiverClass = mPrefs.getString("noti_receiver_class");
		String receiverAction = mPrefs.getString("noti_receiver");
		CLog.i("makePendingIntent receiverClass : " + receiverClass);
		CLog.i("makePendingIntent receiverAction : " + receiverAction);

		Intent innerIntent = null;
		if (receiverClass != null) {
			try {
				Class<?> receiver = Class.forName(receiverClass);
				innerIntent = new Intent(context, receiver).putExtras(extras);
				if (receiverAction != null) {
					innerIntent.setAction(receiverAction);
				}
			} catch (ClassNotFoundException e) {
				CLog.e(e.getMessage());
			}
		}

		if (innerIntent == null) {
			CLog.d("innerIntent == null");
			if (receiverAction == null) {
				receiverAction = "com.drataro.sdk.notification";
			}
			// setPackage keeps the implicit broadcast inside this app.
			innerIntent = new Intent(receiverAction).setPackage(context.getPackageName()).putExtras(extras);
		}

		if (innerIntent == null) {
			return null;
		}
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, innerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pIntent;
	}

	/**
	 * 서버로부터 수신된 메시지를 처리한다.
	 *
	 * @param context
	 * @param intent
	 */
	private synchronized void onMessage(Context context, Intent intent) {
		// PushMsg reads its fields from these extras; the same bundle is later forwarded unchanged
		// to receivers, notifications and the popup.
		Bundle extras = intent.getExtras();
		// 수신된 메시지를 MsgObj로 변환
		PushMsg push = new PushMsg(extras);

		// Push Message 외의 Message는 처리하지 않는다.(null)
		if (push.msgId == null || push.notiTitle == null || push.notiMsg == null || push.msgType == null) {
			// A bundle lacking any required field is not shown. When the MQTT flag is "Y", it is
			// forwarded to RestartReceiver with the MQTT.FORCE_START action, together with its
			// extras.
			CLog.i("msgId or notiTitle or notiMsg or msgType is null");
			if (PMSUtil.getMQTTFlag(context).equals(USE)) {
				intent = new Intent(context, RestartReceiver.class).setAction("MQTT.FORCE_START").putExtras(intent);
				context.sendBroadcast(intent);
			}
			return;
		}

		CLog.i("" + push);

		// 같은 메시지가 중복 되어서 들어오는 경우 처리 안함.
		PMSDB dba = PMSDB.getInstance(context);
		try {
			// A stored row with the same id stops processing unless DateUtil.isTimeAfter reports
			// true for its expireDate against push.data. Lookup failures are printed and the
			// message is handled as new.
			Msg test = dba.selectMsgWhereMsgId(push.msgId);
			if (test != null && test.msgId.equals(push.msgId) && !DateUtil.isTimeAfter(test.expireDate, push.data)) {
				CLog.i("already exist msg");
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// 수신된 메시지를 DB에 추가
		Msg msg = new Msg();
		// Only the id is meaningful here. The read flag, group code and expiry are fixed values,
		// and the row mainly marks this id as seen for the duplicate check above.
		msg.readYn = "N";
		msg.msgGrpCd = "999999";
		msg.expireDate = "0";
		msg.msgId = push.msgId;
		dba.insertMsg(msg);

		// 사용자가 등록해 놓은 Receiver에 Push 전송 전파
		Intent innerIntent = null;
		{
			// The payload is rebroadcast before the noti_flag check below, so the app's receiver
			// still gets it when notifications are turned off.
			String receiverClass = mPrefs.getString("push_receiver_class");
			if (receiverClass != null) {
				try {
					Class<?> receiver = Class.forName(receiverClass);
					innerIntent = new Intent(context, receiver).putExtras(extras);
					innerIntent.setAction("com.drataro.sdk.push");
				} catch (ClassNotFoundException e) {
					CLog.e(e.getMessage());
				}
			}
		}
		if (innerIntent == null) {
			innerIntent = new Intent("com.drataro.sdk.push").setPackage(context.getPackageName()).putExtras(extras);
		}
		if (innerIntent != null) {
			context.sendBroadcast(innerIntent);
		}

		// noti_flag unset or "Y" continues; any other non-empty value stops here, after the
		// message has been stored and rebroadcast.
		CLog.i("NOTI FLAG : " + mPrefs.getString("noti_flag"));

		// 푸쉬 등록만 해놓고 수신 거부하는 경우 처리안함.
		if (!USE.equals(mPrefs.getString("noti_flag")) && !StringUtil.isEmpty(mPrefs.getString("noti_flag"))) {
			return;
		}

		if (USE.equals(mPrefs.getString("screen_wakeup_flag")) || StringUtil.isEmpty(mPrefs.getString("screen_wakeup_flag"))) {
			/** 웨이크락 설정 */
			pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A new wake lock is created for each message, but it is acquired only when the screen
			// is off. The release is scheduled 30 seconds later in either case.
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:tag");
			if (!pm.isScreenOn()) {
				wl.acquire();
			}
			mFinishHandler.postDelayed(finishRunnable, DEFAULT_SHOWING_TIME /* milliseconds */);
		}
		/** 수신 메시지를 Notify 한다. */
		PMS pms = PMS.getInstance(context);

		CLog.i("version code :" + Build.VERSION.SDK_INT);
		// A registered listener that returns false suppresses only the notification; the popup
		// decision below still runs.
		if (pms.getOnReceivePushListener() != null) {
			if (pms.getOnReceivePushListener().onReceive(context, extras)) {
				showNotification(context, extras);
			}
		} else {
			showNotification(context, extras);
		}

		CLog.i("ALERT FLAG : " + mPrefs.getString("alert_flag"));
		// With alert_flag unset or "Y", a popup starts when the popup-activity setting is off, or
		// when isOtherApp finds a launcher, locker or this app in front.
		if (USE.equals(mPrefs.getString("alert_flag")) || StringUtil.isEmpty(mPrefs.getString("alert_flag"))) {
			if (!PMSUtil.getPopupActivity(context) || isOtherApp(context)) {
				showPopup(context, extras);
			}
		}
	}

	/**
	 * Chooses big-picture style when isImagePush accepts the extras, otherwise the text style.
	 */
	private void showNotification(Context context, Bundle extras) {
		CLog.i("showNotification");
		if (isImagePush(extras)) {
			showNotificationImageStyle(context, extras);
		} else {
			showNotificationTextStyle(context, extras);
		}
	}

	/**
	 * Posts a platform Notification with BigPictureStyle using the bitmap fetched in onReceive.
	 * mPushImage may be null after a failed download, and the notification is still posted.
	 */
	@SuppressLint("NewApi")
	private void showNotificationImageStyle(Context context, Bundle extras) {
		CLog.i("showNotificationImageStyle");
		PushMsg push = new PushMsg(extras);

		int smallIconId = PMSUtil.getIconId(context);
		int largeIconId = PMSUtil.getLargeIconId(context);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Channel id saved by createNotiChannel, with "0" as the starting id when nothing is
		// stored.
		String noti_channel_id = DataKeyUtil.getDBKey(context, "noti_channel_id");
		if (StringUtil.isEmpty(noti_channel_id)) {
			noti_channel_id = "0";
		}

		Notification.Builder builder;
		int num = 0;

		// API 26 and later resolve or replace the channel first. Older versions have no channels
		// and show the unread count from PMSDB as the notification number, while on newer ones num
		// stays 0.
		if (Build.VERSION.SDK_INT > 25) {
			noti_channel_id = createNotiChannel(context, mNotificationManager, noti_channel_id);
			builder = new Notification.Builder(context, noti_channel_id);
		} else {
			builder = new Notification.Builder(context);
			num = PMSDB.getInstance(context).selectNewMsgCnt();
		}

		// Notification 콘텐츠 설정
		builder.setNumber(num);
		builder.setContentIntent(makePendingIntent(context, extras));
		builder.setAutoCancel(true);
		builder.setContentText(push.notiMsg);
		builder.setContentTitle(push.notiTitle);
		builder.setTicker(push.notiMsg);

		// Setting notification led blinking
		builder.setLights(0xff00ff00, 1000, 2000);

		CLog.i("small icon :" + smallIconId);
		if (smallIconId > 0) {
			builder.setSmallIcon(smallIconId);
		}

		CLog.i("large icon :" + largeIconId);
		if (largeIconId > 0) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
		}

		// Sound is added only in normal ringer mode with ring_flag "Y" or unset. On API 26 and
		// later the channel's own sound setting governs instead.
		if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL && (USE.equals(mPrefs.getString("ring_flag")) || StringUtil.isEmpty(mPrefs.getString("ring_flag")))) {
			try {
				int notiSound = mPrefs.getInt("noti_sound");
				CLog.d("notiSound : " + notiSound);

				Uri uri;
				if (notiSound > 0) {
					uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + notiSound);
				} else {
					int type = android.media.RingtoneManager.TYPE_NOTIFICATION;
					uri = android.media.RingtoneManager.getDefaultUri(type);
				}
				builder.setSound(uri);
			} catch (Exception e) {
				CLog.e(e.getMessage());
			}
		}

		// 진동
		if (USE.equals(mPrefs.getString("vibe_flag")) || StringUtil.isEmpty(mPrefs.getString("vibe_flag"))) {
			// Unset vibe_flag counts as enabled here, unlike in createNotiChannel.
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		if (mPushImage == null) {
			CLog.e("mPushImage is null");
		}
		// The style is bound to the builder through its constructor, so builder.build() below
		// includes the big picture.
		Notification.BigPictureStyle style = new Notification.BigPictureStyle(builder);
		style.bigPicture(mPushImage).setBigContentTitle(push.notiTitle).setSummaryText(push.notiMsg).build();

		// On API 26 and later, every notification from this app is cancelled before a fresh id is
		// posted. Below 26 the fixed NOTIFICATION_ID replaces the previous one. Either way only
		// the newest push stays visible.
		int notificationId = getNewNotificationId();
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.cancelAll();
		} else {
			notificationId = NOTIFICATION_ID;
		}
		mNotificationManager.notify(notificationId, builder.build());
	}

	/**
	 * Notification 내용 설정 및 디스플레이
	 */
	private void showNotificationTextStyle(Context context, Bundle extras) {
		CLog.i("showNotificationTextStyle");
		PushMsg push = new PushMsg(extras);

		int smallIconId = PMSUtil.getIconId(context);
		int largeIconId = PMSUtil.getLargeIconId(context);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Channel resolution mirrors showNotificationImageStyle, so both styles share and update
		// the same stored channel id.
		String noti_channel_id = DataKeyUtil.getDBKey(context, "noti_channel_id");
		if (StringUtil.isEmpty(noti_channel_id)) {
			noti_channel_id = "0";
		}

		g.d builder;
		int num = 0;

		// Same version split as the image style: a channel on API 26 and later, the unread count
		// from PMSDB below that.
		if (Build.VERSION.SDK_INT > 25) {
			noti_channel_id = createNotiChannel(context, mNotificationManager, noti_channel_id);
			builder = new g.d(context, noti_channel_id);
		} else {
			builder = new g.d(context);
			num = PMSDB.getInstance(context).selectNewMsgCnt();
		}

		// Notification 콘텐츠 설정
		builder.b(num);
		builder.a(makePendingIntent(context, extras));
		builder.a(true);
		g.b style = new g.b(builder);
		builder.a((CharSequence) push.notiTitle);
		builder.b(push.notiMsg);
		style.a(push.notiTitle);
		style.b(push.notiMsg);
		builder.a(style);

		// Setting notification led blinking
		builder.c(push.notiMsg);
		builder.a(1, 1000, 2000);

		CLog.i("small icon :" + smallIconId);
		if (smallIconId > 0) {
			builder.a(smallIconId);
		}

		CLog.i("large icon :" + largeIconId);
		if (largeIconId > 0) {
			builder.a(BitmapFactory.decodeResource(context.getResources(), largeIconId));
		}

		// 소리
		if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL && (USE.equals(mPrefs.getString("ring_flag")) || StringUtil.isEmpty(mPrefs.getString("ring_flag")))) {
			// Same sound rule as the image style: normal ringer mode and ring_flag "Y" or unset;
			// noti_sound of 0 or less selects the default ringtone.
			try {
				int notiSound = mPrefs.getInt("noti_sound");
				CLog.d("notiSound : " + notiSound);

				Uri uri;
				if (notiSound > 0) {
					uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + notiSound);
				} else {
					int type = android.media.RingtoneManager.TYPE_NOTIFICATION;
					uri = android.media.RingtoneManager.getDefaultUri(type);
				}
				builder.a(uri);
			} catch (Exception e) {
				CLog.e(e.getMessage());
			}
		}
		// 진동
		if (USE.equals(mPrefs.getString("vibe_flag")) || StringUtil.isEmpty(mPrefs.getString("vibe_flag"))) {
			builder.c(Notification.DEFAULT_VIBRATE);
		}

		// Same id policy as the image style: a fresh id plus cancelAll on API 26 and later, the
		// fixed NOTIFICATION_ID below that.
		int notificationId = getNewNotificationId();
		builder.b();
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.cancelAll();
		} else {
			notificationId = NOTIFICATION_ID;
		}
		mNotificationManager.notify(notificationId, builder.c());
	}

	/**
	 * Notification 사용시 새로운 Notification Id 생성
	 *
	 * @return notification id
	 */
	public int getNewNotificationId() {
		// Post-increment: the first call returns 2 and leaves the counter at 3.
		int notificationId = sNotificationId++;
		// Skip the id reserved for the group summary notification
		if (notificationId == NOTIFICATION_GROUP_SUMMARY_ID) {
			notificationId = sNotificationId++;
		}
		return notificationId;
	}

	/**
	 * Starts the activity class named in pref_push_popup_activity, or PushPopupActivity when the
	 * pref is empty or the class cannot be loaded. FLAG_ACTIVITY_NEW_TASK is needed because a
	 * receiver's context is not an activity, and FLAG_ACTIVITY_NO_HISTORY keeps the popup out of
	 * the back stack.
	 */
	private void showPopup(Context context, Bundle bundle) {
		// Push 수신 Popup Activity
		// pref_push_popup_activity

		String tmpClzClz = mPrefs.getString("pref_push_popup_activity");
		if (StringUtil.isEmpty(tmpClzClz)) {
			tmpClzClz = "com.drataro.sdk.push.PushPopupActivity";
		}

		Class<?> clz;
		try {
			clz = Class.forName(tmpClzClz);
		} catch (ClassNotFoundException e) {
			clz = PushPopupActivity.class;
			CLog.e(e.getMessage());
		}

		CLog.i("pushPopupActivity :" + tmpClzClz);
		Intent appIntent = new Intent(context, clz);

		appIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		appIntent.putExtras(bundle);
		context.startActivity(appIntent);
	}

	/**
	 * Every action except the REGISTRATION action is handled as a message; the MQTT and FCM
	 * actions differ only in what is logged. mPrefs is assigned first because onMessage and every
	 * helper read it.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		CLog.i("onReceive() -> " + intent.toString());
		mPrefs = new Prefs(context);

		if (!intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			if (intent.getAction().equals("org.mosquitto.android.mqtt.MSGRECVD")) {
				CLog.i("onReceive:receive from private server");
			} else if (intent.getAction().equals("com.google.android.fcm.intent.RECEIVE")) {
				CLog.i("onReceive:receive from GCM");
			}

			// MQTT delivers the payload as one JSON string. When the extra is missing, as for
			// other sources, parsing throws, is caught, and the extras are left as delivered.
			String message = intent.getStringExtra("org.mosquitto.android.mqtt.MSG");
			try {
				JSONObject result = new JSONObject(message);
				// Each key is copied in its own try, so a missing key skips only that extra and
				// the rest are still copied.
				try {
					intent.putExtra("i", result.getString("i"));
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
				try {
					intent.putExtra("notiTitle", result.getString("notiTitle"));
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
				try {
					intent.putExtra("t", result.getString("t"));
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
				try {
					intent.putExtra("notiMsg", result.getString("notiMsg"));
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
				try {
					intent.putExtra("message", result.getString("message"));
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
				try {
					intent.putExtra("sound", result.getString("sound"));
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}

				try {
					intent.putExtra("notiImg", result.getString("notiImg"));
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}

				try {
					intent.putExtra("d", result.getString("d"));
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// For image pushes, the Volley cache is cleared so the image is fetched again, and
			// onMessage runs from the loader callback after onReceive has returned.
			if (isImagePush(intent.getExtras())) {
				RequestQueue queue = QueueManager.getInstance().getRequestQueue();
				queue.getCache().clear();

				ImageLoader imageLoader = new ImageLoader(queue, new BitmapLruCache());
				imageLoader.get(intent.getStringExtra("notiImg"), new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						CLog.e("onErrorResponse:" + error.getMessage());
						// On download failure the message is still processed, with mPushImage left
						// null.
						onMessage(context, intent);
					}

					@Override
					public void onResponse(final ImageLoader.ImageContainer response, boolean arg1) {
						if (response == null) {
							CLog.e("response is null");
							return;
						}

						// Volley's ImageLoader first calls onResponse right away with a null
						// bitmap when the image is not cached, and then again once it loads.
						// Returning here means onMessage runs only on the call that carries the
						// bitmap.
						if (response.getBitmap() == null) {
							CLog.e("bitmap is null");
							return;
						}

						mPushImage = response.getBitmap();
						CLog.i("imageWidth:" + mPushImage.getWidth());

						onMessage(context, intent);
					}
				});
			} else {
				// No image to fetch, so the message is processed at once.
				onMessage(context, intent);
			}
		}
	}
}
