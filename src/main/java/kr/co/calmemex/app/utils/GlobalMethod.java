package kr.co.calmemex.app.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalMethod {


	/**
	 * 웹뷰가 종료되는 URL를 체크한다.
	 */
	public boolean checkExitUrl(String url) {
		Log.d(Global.DEBUG_LOG, "checkCanGoBackUrl => " + url);
		// Matches the root with or without a trailing slash or query, and the login page with or
		// without a trailing slash. A null url throws.
		return url.equals("https://shop.example")
				|| url.equals("https://shop.example/")
				|| url.equals("https://shop.example/?")
				|| url.contains("https://shop.example//")
				|| url.contains("https://shop.example/?")
				|| url.contains("https://shop.example//?")
				|| url.equals(Global.URL_ROOT + Global.URL_PAGE_LOGIN)
				|| url.equals(Global.URL_ROOT + Global.URL_PAGE_LOGIN + "/");
	}


	/**
	 * 파라미터 붙일 JSON string 파싱
	 */
	public String parseParameter(String parameter) {

		String returnStr = "";

		try {

			JSONArray jArray = new JSONArray(parameter);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				// Each pair gets a leading "&" and is not URL-encoded, e.g. [{"k":"a","v":"1"}]
				// gives "&a=1". If parsing fails partway, the pairs built so far are returned.
				returnStr += "&" + jObject.getString("k") + "=" + jObject.getString("v");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// 파라미터 스트링 반환
		return returnStr;
	}


	/**
	 * 전달 받은 URL에 http:// 또는 https://가 없으면 도메인 주소를 앞에 붙임
	 */
	public String confirmUrlAddress(String url) {
		return (!url.startsWith("http://") && !url.startsWith("https://")) ? Global.URL_ROOT + url : url;
	}


	/**
	 * url에 물음표가 없으면 끝에 물음표를 붙이는 함수
	 */
	public String checkUrlQuestionMark(String p_url) {
		// Ensures parseParameter output can be appended, e.g. "/x" becomes "/x?".
		return (!p_url.contains("?")) ? (p_url + "?") : p_url;
	}

}
