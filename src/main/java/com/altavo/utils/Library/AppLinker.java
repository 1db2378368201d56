/*
 * Reads the link that launched the app, once, and reports it to a CallBackReturnResult so the host
 * can open the main page or a sub page. Data set through putExcuteActivityDirectData comes first.
 * Otherwise the data comes from the Activity's intent, where each key is read from the URI query
 * and then from an extra of the same name. chkWebMainUrl only peeks at the data, while excute()
 * consumes it: it clears the direct data or stamps the intent with EXTRA_EXCUTED, so later calls
 * on the same intent find nothing. create() must run before getInstance(), and the callback must
 * be set before excute() posts its work.
 */
package com.altavo.utils.Library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * 앱을 연 링크(인텐트의 링크/Extra, 또는 직접 넘긴 데이터)를 한 번만 읽어 메인/서브 페이지를 연다.
 */
public class AppLinker {

	/**
	 * Marker extra set on the intent once its link has been consumed; readData returns null for
	 * any intent carrying it, so repeated excute() calls on the same intent open the link only
	 * once.
	 */
	private static final String EXTRA_EXCUTED = "AppLinker.excuted";	// 이미 전달한 인텐트 표시
	private static AppLinker instance = null;
	/**
	 * Static, so it can be stored before any AppLinker exists; it wins over the intent in readData
	 * and is cleared only when excute() takes it.
	 */
	private static AppLinkerDirectData excuteDirectData = null;		// 다음 excute() 에서 쓸 직접 데이터
	private CallBackReturnResult mCallBackReturnResult = null;
	private Activity mActivity = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Delay in milliseconds before a subpage callback, applied through postDelayed; 0 means the
	 * next turn of the main loop.
	 */
	private long subPageDelayTime = 0;
	/**
	 * Holds the action=main link between excute() and its posted runnable, so chkWebMainUrl called
	 * in that gap still returns it even though the data has already been consumed.
	 */
	private String mainPageUrl = null;

	public enum SUBPAGE_TYPE {
		SELF, BLANK
	}

	/**
	 * 링크 데이터 (control, action, target, linkurl, params, mode)
	 */
	public static class AppLinkerDirectData {
		public String control;
		public String action;		// main / subpage
		public String target;		// _self / _blank
		public String linkurl;
		public String params;
		public String mode;			// browser / viewer
		public String notify_id;
		public String badge;
	}

	//Delegate
	public interface CallBackReturnResult {
		void error(String errMsg);
		void clearNotification(String notify_id);
		void updateBadgeCount(int badge_count);
		void openSubPageViewer(SUBPAGE_TYPE _subpageType, String url);
		void openSubPageBrowser(SUBPAGE_TYPE _subpageType, String url);
		void openMainPageViewer(String mainUrl);
		void openMainPageBrowser(String mainUrl);
	}

	private AppLinker(Activity activity) {
		mActivity = activity;
	}

	public static void create(Activity activity) {
		instance = new AppLinker(activity);
	}

	public static AppLinker getInstance() {
		return instance;
	}

	public static void remove() {
		instance = null;
	}

	public static void putExcuteActivityDirectData(Context context, AppLinkerDirectData data) {
		excuteDirectData = data;
	}

	public AppLinker setChangeSubPageDelayTime(long delayTime) {
		subPageDelayTime = delayTime;
		return this;
	}

	public AppLinker setOnCallBackReturnResult(CallBackReturnResult customSetting) {
		this.mCallBackReturnResult = customSetting;
		return this;
	}

	/**
	 * 아직 열지 않은 action=main 링크가 있으면 그 주소, 없으면 defaultUrl
	 */
	public String chkWebMainUrl(String defaultUrl) {
		if (mainPageUrl != null) {
			return mainPageUrl;
		}
		// Peek only (isTake false), so the data stays available for excute().
		AppLinkerDirectData data = readData(false);
		return (data != null && "main".equals(data.action) && data.linkurl != null) ? data.linkurl : defaultUrl;
	}

	/**
	 * 링크 데이터를 한 번만 꺼내 콜백으로 알린다. 콜백은 메인 루퍼를 거쳐 온다.
	 */
	public void excute() {
		final AppLinkerDirectData data = readData(true);
		if (data == null) {
			return;
		}
		// Captured now so the posted runnables use the callback set at call time, even if
		// setOnCallBackReturnResult runs again before they execute.
		final CallBackReturnResult callBack = mCallBackReturnResult;
		if (data.action != null && data.action.equals("main") && data.linkurl != null) {
			mainPageUrl = data.linkurl;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The main URL is handed over below, so from here chkWebMainUrl falls back to its
				// default again.
				mainPageUrl = null;
				if (data.notify_id != null) {
					callBack.clearNotification(data.notify_id);
				}
				if (data.badge != null) {
					try {
						callBack.updateBadgeCount(Integer.parseInt(data.badge));
					} catch (NumberFormatException e) {
						callBack.error("badge : " + data.badge);
					}
				}
				// Without an action, a notification-only or badge-only link is valid; only data
				// that has none of the three is an error.
				if (data.action == null) {
					if (data.notify_id == null && data.badge == null) {
						callBack.error("action 이 없습니다.");
					}
				} else if (data.linkurl == null || data.linkurl.length() == 0) {
					callBack.error("linkurl 이 없습니다. action : " + data.action);
				} else if (data.action.equals("main")) {
					// Any mode other than viewer, null included, goes to the browser variant.
					if ("viewer".equals(data.mode)) {
						callBack.openMainPageViewer(data.linkurl);
					} else {
						callBack.openMainPageBrowser(data.linkurl);
					}
				} else if (data.action.equals("subpage")) {
					// Any target other than _blank, null included, opens as SELF.
					final SUBPAGE_TYPE type = "_blank".equals(data.target) ? SUBPAGE_TYPE.BLANK : SUBPAGE_TYPE.SELF;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if ("viewer".equals(data.mode)) {
								callBack.openSubPageViewer(type, data.linkurl);
							} else {
								callBack.openSubPageBrowser(type, data.linkurl);
							}
						}
					}, subPageDelayTime);
				} else {
					callBack.error("알 수 없는 action : " + data.action);
				}
			}
		});
	}

	// 직접 데이터가 먼저, 없으면 아직 전달하지 않은 인텐트의 링크(또는 같은 이름의 Extra)
	private AppLinkerDirectData readData(boolean isTake) {
		if (excuteDirectData != null) {
			AppLinkerDirectData data = excuteDirectData;
			if (isTake) {
				excuteDirectData = null;
			}
			return data;
		}
		Intent intent = mActivity.getIntent();
		if (intent == null || intent.getBooleanExtra(EXTRA_EXCUTED, false)) {
			return null;
		}
		Uri uri = intent.getData();
		AppLinkerDirectData data = new AppLinkerDirectData();
		data.control = read(intent, uri, "control");
		data.action = read(intent, uri, "action");
		data.target = read(intent, uri, "target");
		data.linkurl = read(intent, uri, "linkurl");
		data.params = read(intent, uri, "params");
		data.mode = read(intent, uri, "mode");
		data.notify_id = read(intent, uri, "notify_id");
		data.badge = read(intent, uri, "badge");
		// An intent with no URI and none of action, notify_id or badge is not treated as a link,
		// and it is not marked, so a later call checks it again.
		if (uri == null && data.action == null && data.notify_id == null && data.badge == null) {
			return null;
		}
		if (isTake) {
			intent.putExtra(EXTRA_EXCUTED, true);
		}
		return data;
	}

	private static String read(Intent intent, Uri uri, String key) {
		// The URI query wins over an extra of the same key, e.g. ?action=main with extra
		// action=subpage gives main; opaque URIs such as mailto: are skipped because
		// getQueryParameter throws on them.
		if (uri != null && uri.isHierarchical() && uri.getQueryParameter(key) != null) {
			return uri.getQueryParameter(key);
		}
		Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
		// Extras of any type come back as text, so an int extra badge=3 becomes "3" and is parsed
		// again in excute().
		return value == null ? null : String.valueOf(value);
	}
}
