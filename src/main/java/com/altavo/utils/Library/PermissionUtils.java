/*
 * Checks a set of runtime permissions for one Activity and reports the outcome through complete()
 * or refuse(). request() asks only for the permissions still denied. The Activity must forward its
 * permission results to onRequestPermissionsResult and its resumes to onResumeRequest. When a
 * re-confirm message is set, a denial shows a dialog that either refuses or sends the user to the
 * app's settings screen, and the next onResumeRequest after that checks again. Builder options
 * persist on the static instance until create() replaces it.
 */
package com.altavo.utils.Library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * 권한 확인과 요청. 모두 허용이면 complete(), 아니면 refuse().
 */
public class PermissionUtils {

	/**
	 * Tags this class's permission request so that onRequestPermissionsResult ignores results
	 * belonging to other requests.
	 */
	private static final int REQUEST_CODE_PERMISSION = 7301;
	private static PermissionUtils instance = null;
	private CallBackReturnResult mCallBackReturnResult = null;
	private Activity mActivity = null;
	private String[] permissionList = new String[0];
	private boolean isOnlyPermissionCheckProcess = false;	// true 면 확인만 하고 요청하지 않는다.
	private String reConfirmAlertComment = null;			// 거부시 다시 안내할 문구
	private boolean isWaitSettingsResult = false;			// 앱 설정 화면에서 돌아오길 기다리는 중

	//Delegate
	public interface CallBackReturnResult {
		void refuse();
		void complete();
	}

	private PermissionUtils(Activity activity) {
		mActivity = activity;
	}

	public static void create(Activity activity) {
		instance = new PermissionUtils(activity);
	}

	public static PermissionUtils builder() {
		return instance;
	}

	public PermissionUtils addPermissionList(String... permissions) {
		// Replaces rather than appends: a second call discards the earlier list.
		permissionList = permissions;
		return this;
	}

	public PermissionUtils enableOnlyPermissionCheckProcess() {
		isOnlyPermissionCheckProcess = true;
		return this;
	}

	public PermissionUtils setAutoReConfirmAlertComment(String comment) {
		reConfirmAlertComment = comment;
		return this;
	}

	public PermissionUtils setOnCallBackReturnResult(CallBackReturnResult customSetting) {
		this.mCallBackReturnResult = customSetting;
		return this;
	}

	/**
	 * 권한을 요청합니다.
	 */
	public void request() {
		// An empty list, or one that is fully granted, calls complete() immediately without any
		// system prompt.
		String[] denied = getDeniedList();
		if (denied.length == 0) {
			mCallBackReturnResult.complete();
		} else if (isOnlyPermissionCheckProcess) {
			mCallBackReturnResult.refuse();
		} else {
			mActivity.requestPermissions(denied, REQUEST_CODE_PERMISSION);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CODE_PERMISSION) {
			return;
		}
		// The result arrays are not used; the current state is read again, so only what is
		// actually granted now counts.
		if (getDeniedList().length == 0) {
			mCallBackReturnResult.complete();
		} else if (reConfirmAlertComment != null) {
			showReConfirmAlert();
		} else {
			mCallBackReturnResult.refuse();
		}
	}

	/**
	 * 앱 설정 화면에서 돌아왔을 때 다시 확인한다.
	 */
	public void onResumeRequest() {
		// Only the resume that follows the settings button acts; ordinary resumes return early.
		if (!isWaitSettingsResult) {
			return;
		}
		// Cleared first so that each trip to settings produces exactly one result.
		isWaitSettingsResult = false;
		if (getDeniedList().length == 0) {
			mCallBackReturnResult.complete();
		} else {
			mCallBackReturnResult.refuse();
		}
	}

	private String[] getDeniedList() {
		ArrayList<String> denied = new ArrayList<String>();
		for (String permission : permissionList) {
			// Activity.checkSelfPermission and requestPermissions exist from API level 23, so this
			// class needs that minimum.
			if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		return denied.toArray(new String[0]);
	}

	// 거부 안내: 확인이면 refuse(), 설정이면 앱 설정 화면으로 가서 돌아올 때(onResumeRequest) 다시 확인
	private void showReConfirmAlert() {
		// Not cancelable, so the user must pick a button and one of the two paths always follows.
		new AlertDialog.Builder(mActivity)
				.setMessage(reConfirmAlertComment)
				.setCancelable(false)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCallBackReturnResult.refuse();
					}
				})
				.setNegativeButton("설정", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set before leaving so onResumeRequest knows that the next resume is the
						// return from settings.
						isWaitSettingsResult = true;
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + mActivity.getPackageName()));
						mActivity.startActivity(intent);
					}
				})
				.show();
	}
}
