/*
 * Static helpers that read package and process state: the app's versionName, whether the app's
 * process is in the foreground, and bringing the app's tasks to the front.
 */
package com.altavo.utils.Library;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class PublicUtils {

	/**
	 * 앱의 versionName, 못 읽으면 빈 문자열.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 앱이 화면 맨 앞에서 실행 중인지 확인한다.
	 */
	public static boolean isRunAppTopFront(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				// Only the process named exactly after the package is considered; a null process
				// list or no match gives false.
				if (info.processName.equals(context.getPackageName())) {
					// Only IMPORTANCE_FOREGROUND counts, so a visible but not foreground process
					// returns false.
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/**
	 * 앱의 작업(Task)을 화면 맨 앞으로 가져온다.
	 */
	public static void moveAppTopFront(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Each of the app's tasks is moved to the front in list order; an empty list does nothing.
		for (ActivityManager.AppTask task : am.getAppTasks()) {
			task.moveToFront();
		}
	}
}
