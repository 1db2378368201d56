/*
 * Decides once, in create(), whether WvM use is rejected: isReject stays true unless the package's
 * requested permissions include INTERNET, including when the package lookup fails. getInstance()
 * returns the last created object, or null before create().
 */
package com.altavo.utils.Library.WVM;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * WvM 구성 확인: 앱의 AndroidManifest.xml 이 android.permission.INTERNET 을 요청하지 않으면 거부한다.
 */
public class WvMConfig {

	public static final String ERROR_MESSAGE = "[WvM] AndroidManifest.xml 에 android.permission.INTERNET 권한이 없습니다.";
	private static WvMConfig instance = null;
	private boolean isReject = true;

	private WvMConfig(Context context) {
		try {
			String[] requested = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			// A package that requests no permissions at all gives null here, which counts as a
			// rejection.
			isReject = requested == null || !Arrays.asList(requested).contains(Manifest.permission.INTERNET);
		} catch (PackageManager.NameNotFoundException e) {
			isReject = true;
		}
	}

	public static void create(Context context) {
		instance = new WvMConfig(context);
	}

	public static WvMConfig getInstance() {
		return instance;
	}

	public boolean isReject() {
		return isReject;
	}
}
