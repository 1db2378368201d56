package com.altavo.utils.Library;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

/**
 * 지정한 url 의 웹뷰 쿠키(CookieManager)와 앱에 저장한 사본을 맞춘다.
 */
public class WebUtilsCookieSet {

	private static final String PREFERENCES_NAME = "WebUtilsCookieSet";
	private static WebUtilsCookieSet instance = null;
	private SharedPreferences mSharedPreferences = null;
	private String mUrl = "";

	private WebUtilsCookieSet(Context context, String url) {
		mSharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		mUrl = url;
	}

	public static void create(Context context, String url) {
		instance = new WebUtilsCookieSet(context, url);
	}

	public static WebUtilsCookieSet getInstance() {
		return instance;
	}

	public static void remove() {
		instance = null;
	}

	// 쿠키 동기화 시작
	public void onResume() {
		CookieManager.getInstance().setAcceptCookie(true);
	}

	// 쿠키 동기화 멈춤: 지금까지의 쿠키를 저장소에 기록한다.
	public void onPause() {
		CookieManager.getInstance().flush();
	}

	/**
	 * 웹뷰(CookieManager)가 가진 url 의 쿠키
	 */
	public String getCookieStringLiveData() {
		String cookie = CookieManager.getInstance().getCookie(mUrl);
		return cookie == null ? "" : cookie;
	}

	/**
	 * 앱에 저장한 쿠키 사본
	 */
	public String getCookieStringLocalData() {
		return mSharedPreferences.getString(mUrl, "");
	}

	/**
	 * 쿠키 문자열을 저장하고 웹뷰에도 넣는다.
	 */
	public void setChangeDirectCookieData(String cookieString) {
		mSharedPreferences.edit().putString(mUrl, cookieString).commit();
		for (String cookie : cookieString.split(";")) {
			if (cookie.trim().length() > 0) {
				CookieManager.getInstance().setCookie(mUrl, cookie.trim());
			}
		}
		CookieManager.getInstance().flush();
	}

	/**
	 * 저장한 사본과 웹뷰 쿠키를 모두 비운다.
	 */
	public void clearCookieData() {
		mSharedPreferences.edit().remove(mUrl).commit();
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
	}
}
