/*
 * Shows a popup Activity that turns the screen on and appears over the lock screen, then styles a
 * title and a description taken from a RecordData in the starting Intent, coloring inline segments
 * it parses out of the description. onCreate must run first: it sets mPopUpData, mLauncherIntent
 * and the views that every other method reads. The accept button either hands the record to
 * DialogLauncher through processGoSendListForReply or, while the keyguard is up, starts another
 * activity and waits. Reject, back and the Lifecycle callbacks put the record's summary in a
 * PrefStore and start an FCCLaunchThread before finishing. LauncherSession holds the current
 * popup, and a new one finishes the previous one.
 */
package com.pririra.launcher.fcc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririra.util.Logger;
import com.pririra.util.ResourceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.launcher.RecordData;
import app.launcher.PrefStore;
import app.launcher.SettingsStore;
import app.launcher.ResponseTable;
import app.launcher.LauncherSession;
import app.launcher.CheckType;
import app.launcher.PopUpReceiver;
import app.launcher.StringUtils;
import app.launcher.StampFlags;
import app.launcher.StringCodec;
import app.launcher.ScreenReceiver;
import app.launcher.DialogLauncher;
import app.launcher.CallLockManager;
import app.launcher.Lifecycle;
import app.launcher.TextCodec;
import app.launcher.FCCLaunchThread;
import app.launcher.PreferenceStore;

/**
 * Acts as the click listener for both buttons and as the Lifecycle object stored in listener, so
 * onShow and onHide can be reached through the static getListener accessor.
 */
public class FCCServicePopUp extends Activity implements View.OnClickListener,
		Lifecycle {

	private static final String PRESET_HEADER = StringCodec.decode("");
	private static final String PRESET_FOOTER = TextCodec.decode("");
	private static final String PRESET_PREFIX = StringCodec.decode("");
	private static final String PRESET_SUFFIX = TextCodec.decode("");

	private Button mBtnReject;
	private Button mBtnAccept;
	/**
	 * Read from a serializable extra in onCreate, which finishes when it is null, so later methods
	 * use it without null checks.
	 */
	private RecordData mPopUpData;
	/**
	 * Parcelable extra nested in the starting intent, forwarded unchanged to FCCLaunchThread and
	 * DialogLauncher; it may be null, which canShowFCCPopup checks.
	 */
	private Intent mLauncherIntent = null;
	private LinearLayout mParentLayout;
	private TextView mTvTitle;
	private TextView mTvDescription;
	/**
	 * True when any of the C, A or SC bits is set in the record's flags; forwarded to every
	 * DialogLauncher.show call.
	 */
	private boolean mStampFlag = false;
	private String mExtraText;

	private CallLockManager mCallReceiptManager = null;

	/**
	 * Millisecond timestamp from a long extra that defaults to 0; canShowFCCPopup treats 0 or less
	 * as unknown and refuses to show.
	 */
	private long mReceiveTimeForC = 0;

	private Lifecycle listener;
	private PopUpReceiver receiver;

	/**
	 * Registered only when accept is tapped under the keyguard; each new tap unregisters the
	 * previous receiver before creating a replacement.
	 */
	private ScreenReceiver mScrRecv = null;

	private final String mPresetHeader = StringCodec.decode("");
	private final String mPresetFooter = TextCodec.decode("");
	private final String mPresetPrefix = StringCodec.decode("");
	private final String mPresetSuffix = TextCodec.decode("");
	private final String mPresetOpen = StringCodec.decode("");
	private final String mPresetClose = TextCodec.decode("");
	private final int mMode = 0;

	/**
	 * Parallel lists filled by parseColors, one text segment and one six-character color code per
	 * match; mColorString keeps any text after the last match.
	 */
	private ArrayList<String> mColorSplit = null;
	private ArrayList<String> mColorValues = null;
	private String mColorString = null;

	public Intent getLaunchIntent() {
		return mLauncherIntent;
	}

	public void setLaunchIntent(Intent intent) {
		mLauncherIntent = intent;
	}

	/**
	 * These static accessors give outside code this instance's screen receiver, its Lifecycle
	 * listener and its private reply path.
	 */
	public static ScreenReceiver getScreenReceiver(FCCServicePopUp popUp) {
		return popUp.mScrRecv;
	}

	public static Lifecycle getListener(FCCServicePopUp popUp) {
		return popUp.listener;
	}

	public static void processGoSendList(FCCServicePopUp popUp) {
		popUp.processGoSendListForReply();
	}

	/**
	 * Cuts str into chunks that each end just after an occurrence of cond. Each chunk is read as
	 * finder, one character, a six-character color code, one character, then text up to cond. With
	 * a five-character finder the code is chunk characters 6 to 11 and the text starts at 13 (5 +
	 * 8). A chunk shorter than that layout makes substring throw, and onCreate, the caller, does
	 * not catch it.
	 */
	private void parseColors(String str) {

		String finder = StringCodec.decode("");
		String cond = TextCodec.decode("");
		int offset = 0;
		int index = 0;

		do {

			index = str.indexOf(cond, offset);

			if (index >= 0) {

				// Moving index past cond makes the chunk include cond, so part1 finds cond's
				// position inside the chunk and offset restarts right after it.
				index += cond.length();
				String output = str.substring(offset, index);
				int prefix = finder.length() + 8;
				int part1 = output.indexOf(cond);
				int part2 = finder.length()
						+ 1;
				String colorCode = output.substring(part2, part2 + 6);
				mColorSplit.add(output.substring(prefix, part1));
				mColorValues.add(colorCode);

				offset = index;
			}

		} while (index >= 0);

		// Trailing text is kept only when at least two characters follow the last match. For a
		// 20-character string with offset 19 the test is 20 > 20, so the single character is
		// dropped and mColorString stays null.
		if (str.length() >   (offset+1)) {
			mColorString = str.substring(offset, str.length());
		}

	}

	/**
	 * Each call starts a new thread that shares pref; callers set the user id and token first and
	 * finish the activity right after.
	 */
	private void startDialog(PrefStore pref) {
		FCCLaunchThread launchThread = new FCCLaunchThread(this, pref,
				mLauncherIntent);
		launchThread.start();
	}

	/**
	 * Returns true, and starts the dialog itself, once the time since mReceiveTimeForC reaches a
	 * wait derived from the intent's current date, the record's start date and a seconds value.
	 */
	private boolean canShowFCCPopup() {

		if (mLauncherIntent == null || mReceiveTimeForC <= 0) {
			return false;
		}

		boolean isShowFlag = false;
		final String currentDateString = mLauncherIntent
				.getStringExtra(StringCodec.decode(""));
		final String startDateString = mPopUpData.getNotes();
		final String ngwTo = mPopUpData.getCover();

		Logger.debug(TextCodec.decode(""), StringCodec.decode("")
				+ currentDateString);
		Logger.debug(TextCodec.decode(""), StringCodec.decode("")
				+ startDateString);
		Logger.debug(TextCodec.decode(""), StringCodec.decode("") + ngwTo);

		if (!StringUtils.isBlank(currentDateString)
				&& !StringUtils.isBlank(startDateString)
				&& !StringUtils.isBlank(ngwTo)) {
			SimpleDateFormat format = new SimpleDateFormat(TextCodec.decode(""));
			try {

				final long currentDateLong = format.parse(currentDateString)
						.getTime();
				final long startDateLong = format.parse(startDateString)
						.getTime();
				// The record's value is in seconds and is scaled to milliseconds to match the
				// parsed dates.
				final long ngwToLong = Long.parseLong(ngwTo) * 1000;

				if (ngwToLong <= 0) {
					return false;
				}

				Logger.debug(StringCodec.decode(""), TextCodec.decode("")
						+ currentDateLong);
				Logger.debug(StringCodec.decode(""), TextCodec.decode("")
						+ startDateLong);
				Logger.debug(StringCodec.decode(""), TextCodec.decode("")
						+ ngwToLong);

				// Example: a value of 60 gives 60000 ms. A start date 10 s after the current date
				// subtracts 10000, leaving 50000, so the popup qualifies 50 s after receipt. A
				// start date before the current date lengthens the wait.
				final long timeResultWaitLong = ngwToLong
						- (startDateLong - currentDateLong);
				Logger.debug(StringCodec.decode(""), TextCodec.decode("")
						+ timeResultWaitLong);
				Logger.debug(StringCodec.decode(""), TextCodec.decode("")
						+ (System.currentTimeMillis() - mReceiveTimeForC));

				if ((System.currentTimeMillis() - mReceiveTimeForC) >= timeResultWaitLong) {
					isShowFlag = true;
					final PrefStore pref = new PrefStore(this);
					String text = mPopUpData.getSummary();
					if (StringUtils.isBlank(text)) {
						text = StringCodec.decode("");
					}
					pref.setToken(text);
					pref.setUserId(TextCodec.decode(""));
					startDialog(pref);
				}

			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		return isShowFlag;
	}

	// Screen state
	@SuppressLint("NewApi")
	private boolean getScreenState() {
		// Below API 20 the PowerManager state decides. From API 20 on, the screen counts as on if
		// any display reports STATE_ON.
		if (Build.VERSION.SDK_INT < 20) {
			PowerManager pm = (PowerManager) getSystemService(TextCodec.decode(""));
			return pm.isScreenOn();
		}

		DisplayManager dm = (DisplayManager) getSystemService(StringCodec.decode(""));
		boolean screenOn = false;
		for (Display display : dm.getDisplays()) {
			if (display.getState() == Display.STATE_ON) {
				screenOn = true;
				break;
			}
		}
		return screenOn;

	}

	/**
	 * Picks a DialogLauncher.show overload from the record's subtitle, compared
	 * case-insensitively. One value passes date, format and MIME type. The other passes the
	 * decoded hash, adding the file name only when the file path matches a given value. A subtitle
	 * matching neither shows nothing.
	 */
	private void processGoSendListForReply() {
		Logger.debug(TextCodec.decode(""), StringCodec.decode(""));

		DialogLauncher launcher = new DialogLauncher(this, mLauncherIntent,
				mPopUpData.getSummary());
		if (mPopUpData.getSubtitle().equalsIgnoreCase(
				TextCodec.decode(""))) {
			launcher.show(mPopUpData.getDate(), mPopUpData.getFormat(),
					mPopUpData.getMimeType(), null, mStampFlag,
					mPopUpData.getIndex());
		} else if (mPopUpData.getSubtitle().equalsIgnoreCase(
				StringCodec.decode(""))) {
			if (mPopUpData.getFilePath().equalsIgnoreCase(
					TextCodec.decode(""))) {

				launcher.show(mPopUpData.getDecodedHash(),
						mPopUpData.getFileName(), mStampFlag, null,
						mPopUpData.getIndex());
			} else {

				launcher.show(mPopUpData.getDecodedHash(), mStampFlag, null,
						mPopUpData.getIndex());
			}

		}
	}

	private boolean isKeyguardLock() {
		// Reports whether the keyguard currently restricts input, which onCreate, onClick, onShow
		// and onHide all use to choose their path.
		return ((KeyguardManager) getSystemService(StringCodec.decode("")))
				.inKeyguardRestrictedInputMode();
	}

	// 전송사유 테이블 추출하기
	public String getSendStateMessage(CheckType value) {

		Logger.debug(TextCodec.decode(""), StringCodec.decode(""));
		// When a table is stored, the CheckType is looked up in it, with a fixed fallback for a
		// blank result. Without a table, PreferenceStore.readFlagOrTrue chooses between two fixed
		// strings.
		String jsonTable = new SettingsStore(this).getEntriesJson();

		if (!StringUtils.isBlank(jsonTable)) {
			ResponseTable jsonST = new ResponseTable(jsonTable);
			String data = jsonST.valueOf(value);

			if (StringUtils.isBlank(data)) {
				data = TextCodec.decode("");
			}

			return data;
		} else {
			PreferenceStore pref = new PreferenceStore(this);
			Logger.debug(StringCodec.decode(""), TextCodec.decode("")
					+ pref.toString());
			if (pref.readFlagOrTrue()) {
				return StringCodec.decode("");
			} else {
				return TextCodec.decode("");
			}
		}

	}

	/**
	 * From Android R on, when the keyguard is up and onClick has set the accept button's tag to
	 * true, this call only clears the tag and returns. That consumes the first callback after an
	 * accept tap under lock without starting the dialog or finishing.
	 */
	@Override
	public void onShow() {

		Logger.debug(TextCodec.decode(""), StringCodec.decode(""));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

			if (isKeyguardLock()
					&& ((mBtnAccept.getTag(ResourceHelper
							.getResourceId(
									this,
									TextCodec.decode(""),
									StringCodec.decode(""))) != null)
							&& (boolean) (mBtnAccept
									.getTag(ResourceHelper
											.getResourceId(
													this,
													TextCodec.decode(""),
													StringCodec.decode("")))))) {
				mBtnAccept.setTag(ResourceHelper.getResourceId(this,
						TextCodec.decode(""),
						StringCodec.decode("")), false);
				return;

			}

		}

		// The user id and token are set before startDialog because the launch thread receives this
		// same PrefStore.
		final PrefStore pref = new PrefStore(this);
		pref.setUserId(TextCodec.decode(""));
		String text = mPopUpData.getSummary();
		if (StringUtils.isBlank(text)) {
			text = StringCodec.decode("");
		}
		pref.setToken(text);
		startDialog(pref);
		finish();

	}

	/**
	 * Mirrors onShow, including the one-time skip keyed on a tag of the accept button, but stores
	 * a different user id value before starting the dialog.
	 */
	@Override
	public void onHide() {

		Logger.debug(StringCodec.decode(""), TextCodec.decode(""));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (isKeyguardLock()
					&& ((mBtnAccept.getTag(ResourceHelper.getResourceId(this,
							StringCodec.decode(""),
							TextCodec.decode(""))) != null)
							&& ((boolean) (mBtnAccept
									.getTag(ResourceHelper
											.getResourceId(
													this,
													StringCodec.decode(""),
													TextCodec.decode(""))))))) {
				mBtnAccept.setTag(ResourceHelper.getResourceId(this,
						StringCodec.decode(""),
						TextCodec.decode("")), false);
				return;
			}
		}

		final PrefStore pref = new PrefStore(this);
		pref.setUserId(StringCodec.decode(""));
		String text = mPopUpData.getSummary();
		if (StringUtils.isBlank(text)) {
			text = TextCodec.decode("");
		}

		pref.setToken(text);
		startDialog(pref);
		finish();

	}

	/**
	 * Does not call super, so back does not close the activity by itself; it follows the reject
	 * path and finishes explicitly.
	 */
	@Override
	public void onBackPressed() {

		final PrefStore pref = new PrefStore(this);
		pref.setUserId(StringCodec.decode(""));
		String text = mPopUpData.getSummary();
		if (StringUtils.isBlank(text)) {
			text = TextCodec.decode("");
		}
		pref.setToken(text);
		startDialog(pref);
		finish();

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Accept button branch.
		if (id == ResourceHelper.getResourceId(this, StringCodec.decode(""),
				TextCodec.decode(""))) {

			if (((KeyguardManager) getSystemService(StringCodec.decode("")))
					.inKeyguardRestrictedInputMode()) {

				// From Android R on, the tag marks that accept was tapped while locked, so the
				// next onShow or onHide returns early instead of launching the dialog.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

					mBtnAccept
							.setTag(ResourceHelper.getResourceId(this,
									TextCodec.decode(""),
									StringCodec.decode("")),
									true);
				}

				Logger.debug(TextCodec.decode(""), StringCodec.decode(""));

				// Unregistering first keeps only one ScreenReceiver registered when accept is
				// tapped repeatedly under lock.
				if (mScrRecv != null) {
					unregisterReceiver(mScrRecv);
					mScrRecv = null;
				}

				// 브로드캐스트리시버
				mScrRecv = new ScreenReceiver(this, null);
				try {
					IntentFilter userFilter = new IntentFilter(
							TextCodec.decode(""));
					registerReceiver(mScrRecv, userFilter);
					final Intent intent = new Intent();
					intent.setAction(StringCodec.decode(""));
					intent.addCategory(TextCodec.decode(""));
					startActivity(intent);

				} catch (Exception e) {
					Logger.logException(e);
				}

				// Returns without finishing, so the popup stays up while the keyguard is handled.
				return;
			}

			// A failure to start the activity is only logged; the reply dialog still runs and the
			// popup still finishes.
			try {
				final Intent launchIntent = new Intent();
				launchIntent.setAction(StringCodec.decode(""));
				launchIntent
						.addCategory(TextCodec.decode(""));
				startActivity(launchIntent);
			} catch (Exception e) {
				Logger.logException(e);
			}

			processGoSendListForReply();
			finish();

		} else if (id == ResourceHelper.getResourceId(this, StringCodec.decode(""),
				TextCodec.decode(""))) {

			// Reject button branch: same PrefStore preparation and launch as back and onHide.
			final PrefStore pref = new PrefStore(this);
			pref.setUserId(StringCodec.decode(""));
			String text = mPopUpData.getSummary();
			if (StringUtils.isBlank(text)) {
				text = TextCodec.decode("");
			}
			pref.setToken(text);
			startDialog(pref);
			finish();

		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TextCodec.decode(""), StringCodec.decode(""));


		// Only one popup is kept: the previous one is finished and cleared here, and this instance
		// is stored at the end of onCreate.
		if (LauncherSession.getActivity() != null) {
			Logger.debug(TextCodec.decode(""), StringCodec.decode(""));
			LauncherSession.getActivity().finish();
			LauncherSession.setActivity((Activity) null);

		}

		final int FCC_DIALOG_LAYOUT = ResourceHelper.getResourceId(this,
				TextCodec.decode(""),
				StringCodec.decode(""));
		setContentView(FCC_DIALOG_LAYOUT);

		final int FCC_FLAG_KEY_GUARD_FULL_SCREEN = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // 화면
																								// 켜기
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // 절전 모드 해체
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED; // 키가드
																	// 상태

		getWindow().addFlags(FCC_FLAG_KEY_GUARD_FULL_SCREEN); // 플레그 적용

		final int FCC_POP_UP_PARENT_ID = ResourceHelper.getResourceId(this,
				TextCodec.decode(""),
				StringCodec.decode(""));

		mParentLayout = (LinearLayout) findViewById(FCC_POP_UP_PARENT_ID);

		final int FCC_POP_UP_TITLE_VIEW_ID = ResourceHelper.getResourceId(this,
				TextCodec.decode(""), StringCodec.decode(""));

		mTvTitle = (TextView) findViewById(FCC_POP_UP_TITLE_VIEW_ID);

		final int FCC_POP_UP_DESCRIPTION_VIEW_ID = ResourceHelper.getResourceId(
				this, TextCodec.decode(""),
				StringCodec.decode(""));

		mTvDescription = (TextView) findViewById(FCC_POP_UP_DESCRIPTION_VIEW_ID);

		final int FCC_APP_LAUNCHER_BUTTON_ID = ResourceHelper.getResourceId(this,
				TextCodec.decode(""),
				StringCodec.decode(""));

		mBtnAccept = (Button) findViewById(FCC_APP_LAUNCHER_BUTTON_ID);
		mBtnAccept.setOnClickListener(this);

		final int FCC_DIALOG_CANCEL_BUTTON_ID = ResourceHelper.getResourceId(
				this, TextCodec.decode(""), StringCodec.decode(""));

		mBtnReject = (Button) findViewById(FCC_DIALOG_CANCEL_BUTTON_ID);
		mBtnReject.setOnClickListener(this);


		// The background stays transparent only when the screen is on and unlocked; otherwise it
		// is opaque black.
		boolean screen = getScreenState();

		if (screen && !(isKeyguardLock())) {
			mParentLayout.setBackgroundColor(Color.TRANSPARENT);
		} else {
			mParentLayout.setBackgroundColor(Color.rgb(0, 0, 0));
		}

		// The views are bound before these checks, so an early finish still leaves them set;
		// receiver stays null, which onDestroy checks.
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		mLauncherIntent = intent
				.getParcelableExtra(TextCodec.decode(""));

		mPopUpData = (RecordData) intent
				.getSerializableExtra(StringCodec.decode(""));

		mReceiveTimeForC = intent.getLongExtra(TextCodec.decode(""),
				0);

		if (mPopUpData == null) {
			finish();
			return;
		}

		mCallReceiptManager = new CallLockManager(this);

		byte flags = mPopUpData.getFlags();

		// mStampFlag is false only when all three of the C, A and SC bits are clear.
		if ((((StampFlags.C.byteValue()) & flags) == 0)
				&& ((StampFlags.A.byteValue() & flags) == 0)
				&& (((flags & StampFlags.SC.byteValue()) == 0))) {
			mStampFlag = false;
		} else {
			mStampFlag = true;
		}

		Logger.info(StringCodec.decode(""),
				TextCodec.decode("") + mStampFlag);

		String strTitle = mPopUpData.getAbstract();
		if (StringUtils.isBlank(strTitle) || strTitle == null) {
			// A blank title or description falls back to a string resource.
			strTitle = (String) getText(ResourceHelper.getResourceId(this,
					StringCodec.decode(""), TextCodec.decode("")));
		}
		String strDescription = mPopUpData.getTranslator();
		if (StringUtils.isBlank(strDescription)
				|| strDescription == null) {
			strDescription = (String) getText(ResourceHelper.getResourceId(
					this, StringCodec.decode(""),
					TextCodec.decode("")));
		}
		String strTitleColor = mPopUpData.getLanguage();
		if (StringUtils.isBlank(strTitleColor) || strTitleColor == null) {
			strTitleColor = StringCodec.decode("");
		} else {
			// A color without the leading prefix gets it added. Color.parseColor throws
			// IllegalArgumentException on a value it cannot parse.
			if (!strTitleColor.startsWith(TextCodec.decode("")))
				strTitleColor = StringCodec.decode("")
						+ strTitleColor;
		}
		String strTitleSize = mPopUpData.getSortKey();
		if (StringUtils.isBlank(strTitleSize) || strTitleSize == null) {
			strTitleSize = TextCodec.decode("");
		}
		String strTitleStrike = mPopUpData.getRegion();
		if (StringUtils.isBlank(strTitleStrike) || strTitleStrike == null) {
			strTitleStrike = StringCodec.decode("");
		}

		String strContentsColor = mPopUpData.getAuthor();
		if (StringUtils.isBlank(strContentsColor)
				|| strContentsColor == null) {
			strContentsColor = TextCodec.decode("");
		} else {
			if (!strContentsColor.startsWith(StringCodec.decode(""))) {
				strContentsColor = TextCodec.decode("")
						+ strContentsColor;
			}
		}

		String strContentsSize = mPopUpData.getThumbnailUrl();
		if (StringUtils.isBlank(strContentsSize)
				|| strContentsSize == null) {
			strContentsSize = StringCodec.decode("");
		}

		String strContentsStrike = mPopUpData.getPublisher();
		if (StringUtils.isBlank(strContentsStrike)
				|| strContentsStrike == null) {
			strContentsStrike = TextCodec.decode("");
		}

		// A matching strike value makes the title use fake bold.
		if (strTitleStrike.equalsIgnoreCase(StringCodec.decode(""))) {
			mTvTitle.setPaintFlags(mTvTitle.getPaintFlags()
					| Paint.FAKE_BOLD_TEXT_FLAG);
		}

		// Three recognized size values give 16, 18 or 20 sp. Any other value leaves the layout's
		// size.
		if (strTitleSize.equalsIgnoreCase(TextCodec.decode(""))) {
			mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		} else if (strTitleSize
				.equalsIgnoreCase(StringCodec.decode(""))) {
			mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		} else if (strTitleSize
				.equalsIgnoreCase(TextCodec.decode(""))) {
			mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		}
		mTvTitle.setTextColor(Color.parseColor(strTitleColor));
		mTvTitle.setText(strTitle);

		if (strContentsStrike.equalsIgnoreCase(StringCodec.decode(""))) {
			mTvDescription.setPaintFlags(mTvDescription.getPaintFlags()
					| Paint.FAKE_BOLD_TEXT_FLAG);
		}

		// Description sizes are 12, 14 or 16 sp, chosen the same way as the title.
		if (strContentsSize.equalsIgnoreCase(TextCodec.decode(""))) {
			mTvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		} else if (strContentsSize
				.equalsIgnoreCase(StringCodec.decode(""))) {
			mTvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		} else if (strContentsSize
				.equalsIgnoreCase(TextCodec.decode(""))) {
			mTvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		}

		// The lists are created fresh before parsing, so parseColors always appends to empty
		// lists.
		mColorSplit = new ArrayList<String>();
		mColorValues = new ArrayList<String>();

		parseColors(strDescription);

		if (mColorSplit.size() > 0 && mColorValues.size() > 0
				&& (mColorSplit.size() == mColorValues.size())) {
			mTvDescription.setTextColor(Color.parseColor(strContentsColor));
			String rawMsg = "";
			// Non-blank segments are joined, each followed by a separator. The span loop below
			// moves one character past each segment, so it assumes the separator is one character
			// long.
			for (int i = 0; i < mColorSplit.size(); i++) {
				String text = mColorSplit.get(i);
				if (!StringUtils.isBlank(text)) {
					rawMsg += text + StringCodec.decode("");
				}
			}

			if (!StringUtils.isBlank(mColorString)) {
				rawMsg += mColorString;
			}
			SpannableStringBuilder sb = new SpannableStringBuilder(rawMsg);
			int startc = 0;
			int endc = 0;
			String colorCode = "";
			String colorSpl = "";
			// Blank segments are skipped here as they were when building rawMsg, which keeps the
			// offsets aligned. Example: segments "ab" and "cde" get spans [0,2) and [3,6).
			// Trailing mColorString text keeps the base color.
			for (int j = 0; j < mColorValues.size(); j++) {
				colorSpl = mColorSplit.get(j);
				colorCode = TextCodec.decode("")
						+ mColorValues.get(j);
				if (!StringUtils.isBlank(colorSpl)) {
					endc += colorSpl.length();
					sb.setSpan(new ForegroundColorSpan(Color.parseColor(colorCode)),
							startc, endc, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
					endc += 1;
					// the next colored segment starts after the separator
					startc = endc;
				}
			}
			mTvDescription.setText(sb);
		} else {
			mTvDescription.setTextColor(Color.parseColor(strContentsColor));
			mTvDescription.setText(strDescription);
		}

		listener = this;

		// Registered here and unregistered in onDestroy.
		receiver = new PopUpReceiver(this);
		registerReceiver(receiver,
				new IntentFilter(StringCodec.decode("")));

		LauncherSession.setActivity(this);
	}

	@Override
	public void onDestroy() {
		// receiver is null when onCreate finished early, so nothing was registered and nothing is
		// unregistered.
		if (receiver != null) {
			unregisterReceiver(receiver);
			listener = null;
		}
		super.onDestroy();
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
	}
}
