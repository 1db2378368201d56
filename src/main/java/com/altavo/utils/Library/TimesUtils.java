package com.altavo.utils.Library;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimesUtils {

	/**
	 * 현재 시각을 pattern 형식의 문자열로 돌려준다.
	 */
	public static String currentTime(String pattern) {
		return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date(System.currentTimeMillis()));
	}
}
