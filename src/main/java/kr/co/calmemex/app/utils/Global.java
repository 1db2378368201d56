package kr.co.calmemex.app.utils;

import android.os.Environment;

public class Global {
	public static final String APP_SCHEME = "calmemex";						// 스킴 주소 : URL 앞에 붙는 문자열
	public static final String APP_SCHEME_HOST = "mobileapp";				// 스킴 주소 호스트 : URL 앞에 붙는 문자열의 서브 도메인

	/**
	 * Has no trailing slash; page paths start with "/", so URL_ROOT + URL_PAGE_LOGIN gives a
	 * single slash.
	 */
	public static final String URL_ROOT =   "https://shop.example";				// 운영 주소

	public static final String URL_PAGE_MAIN = "/";									// 메인 페이지
	public static final String URL_PAGE_MAIN2 = "/";									// 메인 페이지 2
	public static final String URL_PAGE_MAIN3 = "/";									// 메인 페이지 3

	public static final String URL_PAGE_LOGIN = "/member/memberLogin";				// 로그인 페이지
	public static final String URL_PAGE_JOIN = "/member/memberJoin";				// 회원가입 페이지
	public static final String URL_PAGE_AUTO_LOGIN = "/member/app_auto_login";		// 자동 로그인 페이지

	public static final String URL_PUSH_TOKEN_UPDATE = "/member/app_update_token";	// Push Token 업데이트


	/**
	 * Compared against returned request codes, so it must differ from any other request code the
	 * app uses.
	 */
	public static final int REQ_ACT_RESULT_LOGIN_CODE = 32342;						// 로그인 페이지 호출하면서 사용하는 Request Code
	public static final String USER_AGENT_KEY = "calmemex_android_app";			// 앱용 유저 에이전트 Key


	public static final String DEBUG_LOG = "sampleapp";

	/**
	 * Evaluated once, when this class is first loaded.
	 */
	public static final String LOCAL_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sampleapp";
}
