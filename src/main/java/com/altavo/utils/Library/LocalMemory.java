/*
 * Wraps one private SharedPreferences file as a static singleton for reading and writing string
 * and int settings. create() stores the application context. sync() must then run before any save
 * or call, because the preferences handle stays null until it does.
 */
package com.altavo.utils.Library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 앱 설정값을 SharedPreferences 에 저장하고 읽는다.
 */
public class LocalMemory {

	private static final String PREFERENCES_NAME = "LocalMemory";
	private static LocalMemory instance = null;
	private Context mContext = null;
	private SharedPreferences mSharedPreferences = null;

	private LocalMemory(Context context) {
		mContext = context.getApplicationContext();
	}

	public static void create(Context context) {
		instance = new LocalMemory(context);
	}

	public static LocalMemory getInstance() {
		return instance;
	}

	/**
	 * 저장소를 다시 연결한다.
	 * @return
	 */
	public LocalMemory sync() {
		mSharedPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return this;
	}

	// 값이 없거나 빈 문자열이면 true
	public boolean isEmpty(String key) {
		// A missing key reads as the empty default, so an absent key and a stored "" both count as
		// empty; a key stored as an int makes getString throw ClassCastException.
		return call(key).length() == 0;
	}

	public void save(String key, String value) {
		// commit() writes synchronously, so the value is on disk when save returns, at the cost of
		// blocking the calling thread.
		mSharedPreferences.edit().putString(key, value).commit();
	}

	public void save(String key, int value) {
		mSharedPreferences.edit().putInt(key, value).commit();
	}

	public String call(String key) {
		return call(key, "");
	}

	public String call(String key, String defaultValue) {
		return mSharedPreferences.getString(key, defaultValue);
	}

	public int callForInt(String key) {
		// A missing int key reads as 0, which cannot be told apart from a stored 0.
		return mSharedPreferences.getInt(key, 0);
	}
}
